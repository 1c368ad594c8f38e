/*
 * Single-choice picker. The caller passes a values array, the currently selectedValue and an
 * optional title as extras. Each value becomes a radio row, with the matching one checked. Tapping
 * a row or its radio button returns that row's index as the SelectedValue result and closes the
 * screen, since row clicks and check changes both go through positionSelected.
 */
package com.telnero.DashCommand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

public class ListViewWithSelection extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	private ListView listView = null;

	String selectedValue = null;
	private String[] values = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_plain);
		fixBottomNavigationOverlap();

    	Bundle b = getIntent().getExtras();
    	if (b != null) {
    		values = b.getStringArray("values");
    		selectedValue = b.getString("selectedValue");
    		String title = b.getString("title");
    		if (title != null)
    			setTitle(title);
    	}
    	
		listView = (ListView)findViewById(R.id.list);
		PListAdapter adapter = new PListAdapter(this);
		adapter.SetOnCheckedChangeListener(this);
		
		if (MainActivity.USE_CARBON_BACKGROUND){
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}

		AddListItems(adapter);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Posts a task that pads the content view's bottom by the navigation bar height plus 24
	 * pixels, or 24 alone if that dimension is absent.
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
			System.out.println("Exception" + e.getMessage());
		}
	}
	
	private void AddListItems(PListAdapter adapter) {
		// Both extras are required; if either is missing, the list stays empty and only a verbose
		// log line records it. Example: values {"A","B","C"} with selectedValue "B" checks row 1
		// only. Repeated entries equal to selectedValue would each be checked.
		if (values != null && selectedValue != null) {
			for (int i=0; i<values.length; ++i) {
				String textItem = values[i];
				// 6 = radio button row type
				PListItem item = new PListItem(6,textItem,selectedValue.equals(textItem));
				adapter.addItem(item);
			}
		}
		else {
			Log.v("PPE", "Error: No values or selectedValue not set in ListViewWithSelection");
		}
	}
	
	/**
	 * The result holds the row index as an int, not the chosen string, so picking "C" in the
	 * example above returns 2.
	 */
	private void SetResult(int value) {
		Intent intent=new Intent();
		intent.putExtra("SelectedValue", value);
		setResult(Activity.RESULT_OK, intent);
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		positionSelected(position);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The button's tag must hold its row position as an Integer. isChecked is ignored, so any
		// check change, on or off, reports that row.
		int position = (Integer) buttonView.getTag();
		positionSelected(position);
	}

	private void positionSelected(int position) {
		// setResult comes before finish, so the result is set when the screen closes.
		SetResult(position);
		PListAdapter adapter = (PListAdapter)listView.getAdapter();
		adapter.RadioSelected(position);
		finish();
	}
}
