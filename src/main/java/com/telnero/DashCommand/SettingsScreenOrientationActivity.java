/*
 * Lets the user pick the app's screen orientation from a five-row radio list and stores the choice
 * as one of five display strings through MainActivity's settings accessors. onCreate reads the
 * stored string to decide which row starts checked. A row tap and a radio toggle both go through
 * saveSelection, which updates MainActivity.s_appOrientation, persists the string and calls
 * Rotate(), and then tell the adapter which row is selected. GetOrientationFromSettings turns the
 * stored string back into an ActivityInfo constant without needing an instance.
 */
package com.telnero.DashCommand;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

public class SettingsScreenOrientationActivity extends PPE_Activity
	implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * These strings are both the row labels and the exact values persisted, so changing one
	 * changes what is saved and what onCreate can match.
	 */
	private static final String STR_AUTO = "Auto";
	private static final String STR_PORTRAIT = "Portrait";
	private static final String STR_REVERSE_PORTRAIT = "Reverse Portrait";
	private static final String STR_LANDSCAPE = "Landscape";
	private static final String STR_REVERSE_LANDSCAPE = "Reverse Landscape";
	
	/**
	 * Row indexes must follow the order of the addItem calls in onCreate, because saveSelection
	 * maps list positions through them.
	 */
	private final int ROW_AUTO = 0;
	private final int ROW_PORTRAIT = 1;
	private final int ROW_REVERSE_PORTRAIT = 2;
	private final int ROW_LANDSCAPE = 3;
	private final int ROW_REVERSE_LANDSCAPE = 4;
	
	private ListView listView = null;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.list_plain);

        // Fix bottom navigation bar overlap
        fixBottomNavigationOverlap();

		listView = findViewById(R.id.list);
		PListAdapter adapter  = new PListAdapter(this);
		adapter.SetOnCheckedChangeListener(this);
		
		if (MainActivity.USE_CARBON_BACKGROUND == true)
		{
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}
		
		// Exact-match comparison: at most one row starts checked, and a stored value matching no
		// label leaves every row unchecked. For example, "Landscape" checks only row 3.
		String strSetting = MainActivity.Settings_GetScreenOrientation();
		
		adapter.addItem(new PListItem(6, STR_AUTO, strSetting.equals(STR_AUTO)));
		adapter.addItem(new PListItem(6, STR_PORTRAIT, strSetting.equals(STR_PORTRAIT)));
		adapter.addItem(new PListItem(6, STR_REVERSE_PORTRAIT, strSetting.equals(STR_REVERSE_PORTRAIT)));
		adapter.addItem(new PListItem(6, STR_LANDSCAPE, strSetting.equals(STR_LANDSCAPE)));
		adapter.addItem(new PListItem(6, STR_REVERSE_LANDSCAPE, strSetting.equals(STR_REVERSE_LANDSCAPE)));
        
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

	}
	
	/**
	 * Fix bottom navigation bar overlap - ensure content doesn't get cut off
	 */
	private void fixBottomNavigationOverlap() {
	    try {
			// Run once the layout is ready
	    	getWindow().getDecorView().post(() -> {
				// Get the parent layout
				View rootView = findViewById(android.R.id.content);
				if (rootView != null) {
					// Get navigation bar height
					int navBarHeight = 0;
					// getIdentifier returns 0 when the platform has no such dimension, leaving the
					// padding at just the extra 24 px. A 126 px bar gives 150 px.
					int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
					if (resourceId > 0) {
						navBarHeight = getResources().getDimensionPixelSize(resourceId);
					}
					
					// Add padding to account for navigation bar
					int bottomPadding = navBarHeight + 24; // Extra 24px padding
					
					// Any left, top or right padding already on the content view is replaced with
					// 0.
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
	
	public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3)
	{
		saveSelection(position);
		
		PListAdapter pListAdapter = (PListAdapter)listView.getAdapter();
    	pListAdapter.RadioSelected(position);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The button's tag must have been set to its row index as an Integer for this unboxing to
		// yield a usable position.
		int position = (Integer)buttonView.getTag();
		saveSelection(position);
		
		PListAdapter pListAdapter = (PListAdapter)listView.getAdapter();
    	pListAdapter.RadioSelected(position);
	}
	
	private void saveSelection(int position)
	{
		// A position outside 0–4 matches no branch, so s_appOrientation keeps its old value and
		// null is passed on as the selection. The first two checks stand alone, but any position
		// still matches at most one branch.
		String selection = null;
		
		if (position == ROW_AUTO)
		{
			MainActivity.s_appOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			selection = STR_AUTO;
		}
		
		if (position == ROW_PORTRAIT)
		{
			MainActivity.s_appOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			selection = STR_PORTRAIT;
		}
		
		if (position == ROW_REVERSE_PORTRAIT)
		{
			MainActivity.s_appOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			selection = STR_REVERSE_PORTRAIT;
		}
		else if (position == ROW_LANDSCAPE)
		{
			MainActivity.s_appOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			selection = STR_LANDSCAPE;
		}
		else if (position == ROW_REVERSE_LANDSCAPE)
		{
			MainActivity.s_appOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			selection = STR_REVERSE_LANDSCAPE;
		}		
		
		MainActivity.Settings_SetScreenOrientation(selection);
		
	    Rotate();
	}
	
	/**
	 * Any stored value other than the four fixed orientations, including "Auto", falls through to
	 * SCREEN_ORIENTATION_SENSOR. For example, "Reverse Landscape" yields
	 * SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
	 */
	public static int GetOrientationFromSettings()
	{
		String strOrientation = MainActivity.Settings_GetScreenOrientation();
		if (strOrientation.equals(STR_PORTRAIT))
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		else if (strOrientation.equals(STR_REVERSE_PORTRAIT))
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		else if (strOrientation.equals(STR_LANDSCAPE))
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		else if (strOrientation.equals(STR_REVERSE_LANDSCAPE))
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		else
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}
}
