/*
 * Edits one vehicle's tire size as three fields (width, profile and diameter) around fixed "/" and
 * "R" labels. onCreate splits the incoming "value" extra into the fields, and getTireSizeString
 * rebuilds the combined string from them. Save writes that string through
 * MainActivity.SetVehicleSetting under the "key" extra and the name "Tire size specification".
 * Pressing back compares the rebuilt string with the original and asks before discarding changes.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class VehicleEditTireSizeActivity extends PPE_Activity
	implements View.OnClickListener
{
	/**
	 * Stays -1 until the "key" extra is read, and is passed unchanged to SetVehicleSetting.
	 */
	private int m_key = -1;
	private String m_strTireSize = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_edit_tire_size);
        
        // Apply bottom navigation padding
        fixBottomNavigationOverlap();
        
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );        
    	
		Bundle b = getIntent().getExtras();
		
		if(b != null)
		{
			m_key = b.getInt("key");
			m_strTireSize = b.getString("value");
		}
		
		Button b1 = (Button) findViewById(R.id.vehicle_edit_field_save);
		b1.setOnClickListener(this);
		
		Button b2 = (Button) findViewById(R.id.vehicle_edit_field_cancel);
		b2.setOnClickListener(this);
		
		TextView tv = (TextView) findViewById(R.id.text_slash);
		tv.setText("/");
		
		tv = (TextView) findViewById(R.id.text_r);
		tv.setText("R");
		
		// Split a size like "225/45R17" into width, profile and diameter
		String[] a = m_strTireSize.split("[/R]");
		if (a.length == 3)
		{
			((EditText) findViewById(R.id.edit_width)).setText(a[0]);
			((EditText) findViewById(R.id.edit_profile)).setText(a[1]);
			((EditText) findViewById(R.id.edit_diameter)).setText(a[2]);
		}
	}
	
	private void fixBottomNavigationOverlap() {
	    try {
			// Run once the layout is ready
	    	getWindow().getDecorView().post(() -> {
				// Get the parent layout
				View rootView = findViewById(android.R.id.content);
				if (rootView != null) {
					// Get navigation bar height
					int navBarHeight = 0;
					// A missing dimension gives 0, so the bottom padding is then just 24 px.
					int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
					if (resourceId > 0) {
						navBarHeight = getResources().getDimensionPixelSize(resourceId);
					}
					
					// Add padding to account for navigation bar
					int bottomPadding = navBarHeight + 24; // Extra 24px padding
					
					rootView.setPadding(
						0, // left
						0, // top
						0, // right
						bottomPadding // bottom
					);
					
					rootView.setFitsSystemWindows(true);
				}
			});
		} catch (Exception e) {
			System.out.println("Exception " + e.getMessage());
		}
	}
	
	private String getTireSizeString()
	{
		EditText e = (EditText)findViewById(R.id.edit_width);
		String strWidth = e.getText().toString().trim();
		
		e = (EditText)findViewById(R.id.edit_profile);
		String strProfile = e.getText().toString().trim();
		
		e = (EditText)findViewById(R.id.edit_diameter);
		String strDiameter = e.getText().toString().trim();
		
		String strNewValue = "";
		
		// All three trimmed parts are needed: " 225 ", "45", "17" gives "225/45R17", while any
		// blank part gives "" for the whole value.
		if (strWidth.equals("") == false && strProfile.equals("") == false && strDiameter.equals("") == false)
		{
			strNewValue = strWidth + "/" + strProfile + "R" + strDiameter;
		}
		
		return strNewValue;
	}
	
	private boolean Save()
	{
		String strNewValue = getTireSizeString();

		// Saving with a blank part therefore stores an empty string as the tire size.
		MainActivity.SetVehicleSetting(m_key, "Tire size specification", "", strNewValue);
			
		// Always true, so both save paths always finish the activity.
		return true;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.vehicle_edit_field_save)
		{
			boolean b = Save();
			if (b)
				finish();
		}
		else if (v.getId() == R.id.vehicle_edit_field_cancel)
		{
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		String strNewValue = getTireSizeString();
		// Fields left as loaded rebuild the original ("225/45R17" to itself) and finish at once. A
		// non-empty original that did not split into three parts rebuilds as "" and so prompts
		// even without edits.
		if (m_strTireSize.equals(strNewValue) == false)
		{
			new AlertDialog.Builder(MainActivity.currentActivity)
		    .setMessage(getString(R.string.save_your_changes))
		    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					boolean b = Save();
					if (b)
						finish();
				}
		    })
		    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
		    })
		    .setTitle("")
		    .create()
		    .show();  
			
	        return;
		}
		
		finish();
	}
}
