/*
 * Coupon redemption screen. It shows a message formatted with a host string fetched through
 * MainActivity.JniCall. When the redeem button is pressed, it reads the coupon field and hands it
 * to MainActivity.s_accountCallApi.RedeemCoupon.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AccountRedeemActivity extends PPE_Activity implements View.OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_redeem);
		fixBottomNavigationOverlap();
		
		((Button)findViewById(R.id.button_redeem)).setOnClickListener(this);
		
		String serverHost = (String) MainActivity.JniCall(42, null);
		((TextView)findViewById(R.id.text_message)).setText(getString(R.string.account_redeem_message, serverHost));
	}

	/**
	 * Once the posted task runs, the content view's bottom padding becomes the navigation bar
	 * height plus 24 pixels. If that platform dimension is absent, the padding is 24.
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
	public void onResume() {
		super.onResume();
		Layout();
	}
	
	public void Layout() {
		
	}
	
	public void RedeemCoupon() {
		// The code is passed exactly as typed, including surrounding spaces or an empty string.
		String coupon_code = ((EditText)findViewById(R.id.edittext_coupon)).getText().toString();
		MainActivity.s_accountCallApi.RedeemCoupon(coupon_code);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_redeem) {
			RedeemCoupon();
		}
	}
}
