/*
 * Account menu with two disclosure rows: one opens the device list and one opens the account
 * details editor. Layout rebuilds the rows from MainActivity.s_accountCallApi on every resume, so
 * the device count reflects the account object's current value. onItemClick maps the tapped
 * position to the matching screen.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class AccountManageActivity extends PPE_Activity implements AdapterView.OnItemClickListener {

	PListAdapter listAdapter = null;

	/**
	 * These positions must match the order in which Layout adds rows, so adding or reordering rows
	 * means updating both.
	 */
	private final int ROW_MANAGE_DEVICES = 0;
	private final int ROW_EDIT_ACCOUNT_INFO = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_plain);
		fixBottomNavigationOverlap();
		
		listAdapter = new PListAdapter(this);

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(listAdapter);

		if (MainActivity.USE_CARBON_BACKGROUND){
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}
	}

	/**
	 * Posted to the decor view so it runs after setup. It pads the bottom by the navigation bar
	 * height (0 if not found) plus 24 pixels.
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
		// Layout runs before super.onResume. Because Layout calls Clear before addItem, the list
		// does not grow by two rows on each resume.
		Layout();
		super.onResume();
	}

	public void Layout() {
        listAdapter.Clear();
		
		// 3 = disclosure row type
		listAdapter.addItem(new PListItem(3, "Manage Devices", MainActivity.s_accountCallApi.getDeviceCount()+" devices added to your account"));
		listAdapter.addItem(new PListItem(3, "Edit Account Info", "Change password"));
		
        listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		Intent intent;
		
		switch (position) {
		case ROW_MANAGE_DEVICES:
			// Starts from MainActivity.currentActivity rather than this, so the new screen is
			// launched from whatever activity that field holds.
			intent = new Intent(MainActivity.currentActivity, AccountDevicesActivity.class);
			MainActivity.currentActivity.startActivity(intent);
			break;
		case ROW_EDIT_ACCOUNT_INFO:
			intent = new Intent(MainActivity.currentActivity, AccountEditDetailsActivity.class);
			MainActivity.currentActivity.startActivity(intent);
			break;
		}
	}
}
