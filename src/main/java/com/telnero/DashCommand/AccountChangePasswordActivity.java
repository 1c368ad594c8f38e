/*
 * Takes a new password typed twice and passes it to the shared account API's ChangePassword only
 * when both entries match exactly; otherwise an error alert is shown through MainActivity. The
 * save button is the only click source, so onClick does not check which view was clicked.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AccountChangePasswordActivity extends PPE_Activity
    implements View.OnClickListener
{ 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.account_change_password);
        fixBottomNavigationOverlap();

        ((Button)findViewById(R.id.button_save)).setOnClickListener(this);
    }

    /**
     * Adds bottom padding equal to the navigation bar height plus 24 pixels once the content view
     * is laid out; for example, a 126 px bar gives 150 px.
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
            System.out.println("Exception: " + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        EditText password = (EditText)findViewById(R.id.edittext_password);
        String sPassword = password.getText().toString();

        EditText password2 = (EditText)findViewById(R.id.edittext_confirm_password);
        String s_password2 = password2.getText().toString();
        // The comparison is exact and case-sensitive. Two empty fields count as matching and are
        // sent as an empty password.
        if (!sPassword.equals(s_password2)) {
        	MainActivity.globalMainActivity.ShowAlertCallback("Error", "The passwords do not match");
        } else {
            MainActivity.s_accountCallApi.ChangePassword(sPassword);
		}
    }
}
