/*
 * Shows the signed-in account's details and lets the user edit and save name, company, address,
 * phone and the opt-in flag. All of these are read from and written to the shared
 * MainActivity.s_accountCallApi object. onCreate wires three buttons to onClick, and onResume
 * fills the fields through Layout. The save button gathers the fields and passes them to
 * EditDetails. Username and email are display-only here and change through the two screens the
 * other buttons open.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class AccountEditDetailsActivity extends PPE_Activity implements View.OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_edit_details);
		fixBottomNavigationOverlap();
		
		((Button)findViewById(R.id.button_change_password)).setOnClickListener(this);
		((Button)findViewById(R.id.button_change_email)).setOnClickListener(this);
		((Button)findViewById(R.id.button_save)).setOnClickListener(this);
	}

	/**
	 * Pads the bottom of the content view by the navigation bar height plus 24 pixels so the last
	 * controls sit above it. The work is posted to the decor view, so it runs on the UI thread
	 * after onCreate returns. The try covers only the posting, not the padding code that runs
	 * later.
	 */
	private void fixBottomNavigationOverlap() {
		try {
			getWindow().getDecorView().post(() -> {
				View rootView = findViewById(android.R.id.content);
				if (rootView != null) {
					int bottomInset = 0;
					int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
					// getIdentifier returns 0 when the platform has no such dimension, which
					// leaves only the extra 24. With a 126 px bar the padding becomes 150 px.
					if (resourceId > 0) {
						bottomInset = getResources().getDimensionPixelSize(resourceId);
					}
					bottomInset += 24;
					// Left, top and right padding are set to 0, replacing any padding the layout
					// gave the content view.
					rootView.setPadding(0, 0, 0, bottomInset);
					rootView.setFitsSystemWindows(true);
				}
			});
		} catch (Exception e) {
			System.out.println("Exception " + e.getMessage());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume refills the fields, so edits that were typed but not saved are replaced by
		// the account object's values when the user returns from another screen.
		Layout();
	}
	
	public void Layout() {
		((TextView)findViewById(R.id.text_username)).setText(MainActivity.s_accountCallApi.getUsername());
		((TextView)findViewById(R.id.text_email)).setText(MainActivity.s_accountCallApi.getEmail());
		((EditText)findViewById(R.id.edittext_name)).setText(MainActivity.s_accountCallApi.getName());
		((EditText)findViewById(R.id.edittext_company)).setText(MainActivity.s_accountCallApi.getCompany());
		((EditText)findViewById(R.id.edittext_address)).setText(MainActivity.s_accountCallApi.getAddress());
		((EditText)findViewById(R.id.edittext_phone)).setText(MainActivity.s_accountCallApi.getPhone());
		((CheckBox)findViewById(R.id.checkbox_optin)).setChecked(MainActivity.s_accountCallApi.getOptin());
	}
	
	private void EditDetailsButtonPressed() {
		String name = ((EditText)findViewById(R.id.edittext_name)).getText().toString();
		String company = ((EditText)findViewById(R.id.edittext_company)).getText().toString();
		String address = ((EditText)findViewById(R.id.edittext_address)).getText().toString();
		String phone = ((EditText)findViewById(R.id.edittext_phone)).getText().toString();
		boolean optin = ((CheckBox)findViewById(R.id.checkbox_optin)).isChecked();
		// Values are passed exactly as typed, untrimmed, so an empty field sends an empty string.
		MainActivity.s_accountCallApi.EditDetails(name, company, address, phone, optin);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_change_password) {
			Intent i= new Intent(this, AccountChangePasswordActivity.class);
			startActivity(i);
		}
		else if (v.getId() == R.id.button_change_email) {
			Intent i= new Intent(this, AccountChangeEmailActivity.class);
			startActivity(i);
		}
		else if (v.getId() == R.id.button_save) {
			EditDetailsButtonPressed();
		}
	}
}
