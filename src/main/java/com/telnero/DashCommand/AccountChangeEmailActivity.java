/*
 * Lets the user edit the account email. The field is pre-filled from the shared account API, and
 * the save button passes the text to ChangeEmail. The bottom padding helper keeps the form clear
 * of the system navigation bar.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AccountChangeEmailActivity extends PPE_Activity
    implements View.OnClickListener
{ 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_change_email);
        fixBottomNavigationOverlap();

        ((Button)findViewById(R.id.button_save)).setOnClickListener(this);

        EditText edittext_email = (EditText)findViewById(R.id.edittext_email);
        // Pre-fills the field with the email the API currently holds, so a user who saves without
        // typing resubmits the same value.
        edittext_email.setText(MainActivity.s_accountCallApi.getEmail());
	}

    /**
     * Sets the bottom padding to the platform navigation bar height plus 24 pixels, posted so that
     * it runs after the content view is in place; if the platform dimen does not exist, only the
     * 24 pixels are added.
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
            System.out.println("Exception :" + e.getMessage());
        }
    }

		
	@Override
    public void onClick(View v) {
        // Sends whatever the field holds, empty text included, with no format check on this
        // screen.
        EditText email = (EditText)findViewById(R.id.edittext_email);
        String sEmail = email.getText().toString();

        MainActivity.s_accountCallApi.ChangeEmail(sEmail);
    }
}
