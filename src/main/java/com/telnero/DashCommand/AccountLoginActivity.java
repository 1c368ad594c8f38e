/*
 * Login screen for the account. It prefills the username from MainActivity.s_accountCallApi and
 * shows a password prompt built from a host string fetched through MainActivity.JniCall. On a
 * button press it passes the typed username and password to Login. An optional LoginType extra is
 * stored and exposed through getLoginType.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AccountLoginActivity extends PPE_Activity implements View.OnClickListener {

	static public final int LOGIN_TYPE_ACCOUNT = 0;
	static public final int LOGIN_TYPE_MANAGE = 1;
	
	/**
	 * Defaults to LOGIN_TYPE_ACCOUNT, and Bundle.getInt also yields 0 when the extra is missing.
	 */
	private int m_loginType = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		Bundle b = getIntent().getExtras();
    	if (b != null) {
    		m_loginType = b.getInt("LoginType");
    	}
		setContentView(R.layout.account_login);
		fixBottomNavigationOverlap();
		
		((Button)findViewById(R.id.button_login)).setOnClickListener(this);
		((EditText)findViewById(R.id.edittext_username)).setText(MainActivity.s_accountCallApi.getUsername());

		String serverHost = (String) MainActivity.JniCall(42, null);
		((TextView)findViewById(R.id.text_message)).setText(getString(R.string.account_enter_your_password, serverHost));
	}

	/**
	 * Posts a task that pads the content view's bottom by the navigation bar height plus 24
	 * pixels. If the platform lacks that dimension, the padding is 24.
	 */
	private void fixBottomNavigationOverlap() {
		try {
			getWindow().getDecorView().post(() -> {
				View rootView = findViewById(android.R.id.content);
				if (rootView != null) {
					int bottomInset = 0;
					int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
					if (resourceId > 0) {
						bottomInset = getResources().getDimensionPixelSize(resourceId);
					}
					bottomInset += 24;
					rootView.setPadding(0, 0, 0, bottomInset);
					rootView.setFitsSystemWindows(true);
				}
			});
		} catch (Exception e) {
			System.out.println("Exception " + e.getMessage());
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the login button is registered, so every click here is a login attempt. Fields are
		// sent untrimmed, so empty input still reaches Login.
		String username = ((EditText)findViewById(R.id.edittext_username)).getText().toString();
		String password = ((EditText)findViewById(R.id.edittext_password)).getText().toString();
		MainActivity.s_accountCallApi.Login(username, password);
	}
	
	public int getLoginType() {
		return m_loginType;
	}
}
