/*
 * Shows a list of five tunes, with the row matching the active tune number from the intent
 * checked. Tapping a row or changing its check asks for a switch: positionSelected schedules call
 * 204 on MainActivity's render thread with the 1-based tune number and shows a busy indicator.
 * onSendCSP5RequestFinished receives the outcome, records the new tune on success or offers a
 * purchase on result 503, then hides the indicator. It then posts a refresh to CSP5Handler, which
 * rebuilds the list.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class VehicleManagerCSP5Activity extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * 1-based number of the active tune; 0, the default when no extras arrive, leaves every row
	 * unchecked.
	 */
	private int m_currentTune = 0;
	
	PListAdapter m_listAdapter = null;
	CSP5Handler m_handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ListView listView;
		
		setContentView(R.layout.list_plain);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_currentTune = extras.getInt("currentTune");
		}
		
		setTitle("Select Tune");
		listView = (ListView) findViewById(R.id.list);
		m_listAdapter = new PListAdapter(this);
		m_listAdapter.SetOnCheckedChangeListener(this);
		if (MainActivity.USE_CARBON_BACKGROUND) {
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}
		SetListItems();
		listView.setAdapter(m_listAdapter);
		listView.setOnItemClickListener(this);
		
		// The no-argument Handler constructor binds to the Looper of the creating thread, here the
		// one running onCreate.
		m_handler = new CSP5Handler();
	}
	
	private void SetListItems() {			
		// Clears before adding, so each refresh shows exactly five rows.
		m_listAdapter.Clear();
		
		// Tunes
		
		m_listAdapter.addItem(new PListItem(
			6,
			"Tune 1",
			m_currentTune == 1));
		
		m_listAdapter.addItem(new PListItem(
			6,
			"Tune 2",
			m_currentTune == 2));
		
		m_listAdapter.addItem(new PListItem(
			6,
			"Tune 3",
			m_currentTune == 3));
		
		m_listAdapter.addItem(new PListItem(
			6,
			"Tune 4",
			m_currentTune == 4));
		
		m_listAdapter.addItem(new PListItem(
			6,
			"Tune 5",
			m_currentTune == 5));
		
		m_listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		positionSelected( position );
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Expects the check box's tag to hold its row position as an Integer.
		Integer position = (Integer) buttonView.getTag();
		positionSelected( position );
	}
	
	/**
	 * Rows are 0-based and tunes are 1-based: tapping the first row requests tune 1.
	 */
	private void positionSelected(int position)
	{
		// send csp5 request, get activity indicator
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( 204, new Object[] { position + 1 } );
		ShowBusyIndicatorInActivity( "Sending tune switch request" );
	}
	
	public void onSendCSP5RequestFinished(int resultCode, int p1) {

		if (resultCode == 0) {
			// On success p1 becomes the active tune; after any other result the list is still
			// redrawn with the previous tune checked.
			m_currentTune = p1;
		} else if (resultCode == 503) {
			// Require purchase.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("");
			alertDialog.setMessage(getString(R.string.csp5_purchase_message));
			alertDialog.setCancelable(false);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Take the user to the purchase PID page.
						MainActivity.globalMainActivity.LaunchPurchasePidPage("EFILIVE", MainActivity.GetVehicleYear(MainActivity.GetCurrentVehicleKey()));
					}
				});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.no),
				(DialogInterface.OnClickListener) null);
			alertDialog.show();
		}
		
		HideBusyIndicatorInActivity();
		// The refresh goes through the handler, so SetListItems runs on m_handler's thread
		// regardless of which thread calls this method.
		m_handler.sendEmptyMessage( CSP5Handler.HANDLER_REFRESH_LIST );
	}
	
	private class CSP5Handler extends Handler
	{
		public static final int HANDLER_REFRESH_LIST = 1;
		@Override
		public void handleMessage(Message msg)
		{
			switch ( msg.what )
			{
				case HANDLER_REFRESH_LIST:
					SetListItems();
					break;
			}
		}
	}
}
