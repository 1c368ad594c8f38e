/*
 * Lists the devices registered to the account and lets the user remove one through a long-press
 * context menu. onResume rebuilds the list from the shared account API each time, marking the
 * entry whose uuid equals the string from JniCall 70 as the current device. onCreateContextMenu
 * records the pressed position in menuPosition, and onContextItemSelected later uses that position
 * to choose which device id to remove, so the two calls must happen in that order.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class AccountDevicesActivity extends PPE_Activity

{
	PListAdapter listAdapter = null;
	/**
	 * List position captured when the context menu opens, since onContextItemSelected does not
	 * receive it; it stays -1 until a menu has been opened.
	 */
	int menuPosition = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.list_plain);
        fixBottomNavigationOverlap();

        listAdapter = new PListAdapter(this);

        ListView listview = (ListView) findViewById(R.id.list);
        listview.setAdapter(listAdapter);
        
        this.registerForContextMenu(listview);
    }

    /**
     * Pads the content bottom by the navigation bar height plus 24 pixels once the view is posted;
     * with no platform dimen found, only 24 pixels are added.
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
            System.out.println("Exception " + e.getMessage());
        }
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	Layout();
    }
    
    public void Layout()
    {
    	// Clears the adapter first, so each resume shows only the API's current devices instead of
    	// appending duplicates.
    	listAdapter.Clear();

    	String this_uuid = (String)MainActivity.JniCall(70, null);
		for (int k=0;k<MainActivity.s_accountCallApi.getDeviceCount();k++) {
    		AccountCallAPI.AccountDevice device = MainActivity.s_accountCallApi.getAccountDeviceAtPosition(k);
    		// The current device gets a type 3 item with a second line of text, and every other
    		// device gets a plain type 1 item. List positions therefore match the API's device
    		// indices one-to-one.
    		if (device.uuid.equals(this_uuid)) {
        		listAdapter.addItem(new PListItem(3, device.description, "This is your device."));
    		} else {
        		listAdapter.addItem(new PListItem(1, device.description));
    		}
    	}
                
    	listAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	menuPosition = info.position;
   	
		menu.add("Remove device");
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// The title is compared to the exact text added in onCreateContextMenu, so the two strings
		// must stay identical.
		if (item.getTitle().equals("Remove device")) {	
			AccountCallAPI.AccountDevice device = MainActivity.s_accountCallApi.getAccountDeviceAtPosition(menuPosition);
			// Asks the API to remove the device by id; the list on screen is rebuilt only when
			// Layout runs again.
			MainActivity.s_accountCallApi.RemoveDevice(device.id);
		}

		// Returns true for every context item, including any that do not match, so none are passed
		// on to other handlers.
		return true;
    }

}
