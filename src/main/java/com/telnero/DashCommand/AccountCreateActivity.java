/*
 * Builds the account sign-up form, pre-filling the email from the first Google account on the
 * device and filling the purpose text with the product name. Pressing the button runs
 * createAccount, which reads every field, stops at the first failed check (blank username or
 * password, mismatched passwords, badly formed email) with a dialog, and only then passes
 * everything to the shared account API's CreateAccount. Name, company, address and phone are not
 * checked and may be empty.
 */
package com.telnero.DashCommand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class AccountCreateActivity extends PPE_Activity
	implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_create);
        fixBottomNavigationOverlap();

        ((Button)findViewById(R.id.button_create_account)).setOnClickListener(this);

        String email = getAndroidAccountEmail();
        ((EditText)findViewById(R.id.edittext_email)).setText(email);
        
    	// The returned string fills the placeholder in the account_purpose string resource.
    	String productName = (String)MainActivity.JniCall(42, null);
        TextView purposeTextView = (TextView)findViewById(R.id.text_purpose);
        purposeTextView.setText(getString(R.string.account_purpose, productName));
    }

    /**
     * Pads the content bottom by the navigation bar height plus 24 pixels after layout; a missing
     * platform dimen leaves just 24.
     */
    private void fixBottomNavigationOverlap() {
        try {
            getWindow().getDecorView().post(() -> {
                View content = findViewById(android.R.id.content);
                if (content != null) {
                    int navBarHeight = 0;
                    int navBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                    if (navBarId > 0) {
                        navBarHeight = getResources().getDimensionPixelSize(navBarId);
                    }
                    
                    int extraPadding = 24;
                    int bottomPadding = navBarHeight + extraPadding;
                    
                    content.setPadding(0, 0, 0, bottomPadding);
                    content.setFitsSystemWindows(true);
                }
            });
        } catch (Exception e) {
            System.out.println("Exception" + e.getMessage());
        }
    }
    @Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so the fullscreen flag is cleared again whenever this form comes
		// back into view.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

    private boolean validateEmail(String email)
    {
    	int k = email.indexOf("@");
    	int J = email.lastIndexOf(".");
    	if (k<1 || J<k+2) return false;
    	if (J>=email.length()-2) return false;
    	
    	return true;
    }
    private void createAccount() {
        EditText username = (EditText)findViewById(R.id.edittext_username);
        String sUsername = username.getText().toString();

        EditText password = (EditText)findViewById(R.id.edittext_password);
        String sPassword = password.getText().toString();

        EditText verify_password = (EditText)findViewById(R.id.edittext_verify_password);
        String sVerifyPassword = verify_password.getText().toString();

        EditText email = (EditText)findViewById(R.id.edittext_email);
        String sEmail = email.getText().toString();

        EditText edittext_name = (EditText)findViewById(R.id.edittext_name);
        String sName = edittext_name.getText().toString();

        EditText edittext_company = (EditText)findViewById(R.id.edittext_company);
        String sCompany = edittext_company.getText().toString();

        EditText edittext_address = (EditText)findViewById(R.id.edittext_address);
        String sAddress = edittext_address.getText().toString();

        EditText edittext_phone = (EditText)findViewById(R.id.edittext_phone);
        String sPhone = edittext_phone.getText().toString();

        CheckBox checkbox_optin = (CheckBox)findViewById(R.id.checkbox_optin);
        boolean optIn = checkbox_optin.isChecked();
 
        // The checks run in this order and each one returns after showing its dialog, so only the
        // first problem found is reported. The dialogs are built on MainActivity.currentActivity,
        // not on this activity.
        if (sUsername.equals("") || sPassword.equals("")) {
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.currentActivity).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("The username and password cannot be blank.");
            alertDialog.show();
            return;
        }
        
        if (!sPassword.equals(sVerifyPassword)) {
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.currentActivity).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("The passwords do not match.");
            alertDialog.show();
            return;
        }

        if (!validateEmail(sEmail)) {
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.currentActivity).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("The email is not formatted correctly.");
            alertDialog.show();
            return;
        }

        MainActivity.s_accountCallApi.CreateAccount(sUsername, sPassword, sEmail, sName, sCompany, sAddress, sPhone, optIn);
    }
    
    /**
     * Returns the name of the first account whose type equals "com.google" (case ignored) and
     * whose name contains "@". Any exception from the account lookup is swallowed, and no match
     * gives "", so the email field may simply start empty.
     */
    private String getAndroidAccountEmail() {
    	try {
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                if ((account.name.indexOf("@")==-1) || (account.type.compareToIgnoreCase("com.google")!=0)) continue;
                return account.name;
            }
    	} catch (Exception ex) {
    	}
        return "";
    }

    @Override
	public void onClick(View v) {
        createAccount();
	}
}
