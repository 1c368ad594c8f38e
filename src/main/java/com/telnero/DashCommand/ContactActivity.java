/*
 * Shows a contact list with a single "Email support" row; tapping a row opens a link or composes a
 * support email, unless MainActivity reports the head unit as connected. The email path runs on
 * ContactEmailThread, which fetches its strings through JniCall and passes a send intent to a
 * chooser.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class ContactActivity extends PPE_Activity implements AdapterView.OnItemClickListener
{	
	//////////////////////////////////////////////////////////////////////////
	// instance variables and constants
	//////////////////////////////////////////////////////////////////////////

	ListView listView = null;
	/**
	 * Row ids given to the adapter; the click handler switches on these ids, not on the row
	 * position.
	 */
	private final int ID_EMAIL 		 	=  1;
	private final int ID_FORUM 		 	=  2;
	private final int ID_USER_SURVEY 	= -1;

	//////////////////////////////////////////////////////////////////////////
	// Lifecycle functions
	/////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_plain);
		
		// Queried from native code; the result is not used.
		MainActivity.JniCall(51, null);
		
		listView = (ListView)findViewById(R.id.list);
		
		listView.setOnItemClickListener(this);
		PListAdapter listAdapter = new PListAdapter(this);
		// Only this row is added, with id ID_EMAIL.
		listAdapter.addItemWithId(new PListItem(1,"Email support"),ID_EMAIL);
		
		listView.setAdapter(listAdapter);
	}
	
	//////////////////////////////////////////////////////////////////////////
	// AdapterView interface methods
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Checked before the switch, so no row acts while the head unit is connected; the user
		// gets an alert instead.
		if (MainActivity.globalMainActivity.IsPioneerAppRadioConnected())
		{
			MainActivity.globalMainActivity.ShowAlertCallback("","This feature is disabled while connected to the Pioneer head unit.");
			return;
		}
		
		switch ((int)id)
		{
		case ID_FORUM:
		{
			// The address to open is the string returned by JniCall, parsed as a Uri.
			Intent browseIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse((String)MainActivity.JniCall(50, null)));
	        startActivity(browseIntent);
			break;
		}
		
		case ID_EMAIL:
		{
			(new ContactEmailThread()).start();
			break;
		}
		
		case ID_USER_SURVEY:
		{
	        Intent browseIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse((String)MainActivity.JniCall(49, null)));
	        startActivity(browseIntent);
			break;
		}
		}
	}

	/**
	 * Runs off the UI thread; it makes several JniCall and time lookups before it starts the
	 * chooser.
	 */
	public class ContactEmailThread extends Thread
	{
		@Override
		public void run()
		{
			String localTimeString = MainActivity.GetLocalTimeString();
			String versionString = (String)MainActivity.JniCall(41, null);
			String appName = (String)MainActivity.JniCall(42, null);
			String emailAddress = (String)MainActivity.JniCall(54, null);

			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// A generic MIME type, so the chooser is not limited to apps that claim plain text.
			emailIntent.setType("application/octet-stream");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
			// The subject is the app name followed by the local time string.
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " " + localTimeString);
			// The body ends with the app name, version and device model, so the sender need not
			// type them.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "If you have a comment or question, we'd love to hear from you.\n\nIf you require technical support, please provide a description of the issue you're experiencing, your device type, operating system, brand and model of OBD-II hardware, and any screenshots that may assist in identifying and resolving the issue.\n\n" + "Sent from " + appName + " " + versionString + " on my " + Build.MODEL + ".\n\n" );
			// Starts the chooser through the outer activity, since the thread has no context of
			// its own.
			ContactActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
	}
}
