/*
 * Shows the console output. From its options menu the user can toggle debug mode, clear the
 * output, choose a sequential debug-writing file, or send a tech log. All state lives in static
 * MainActivity members, which this screen reads on creation and after each menu action. Sending
 * needs debug mode both now and when the screen opened. A SendEmailThread then writes the log
 * bytes to a file in the config directory and opens a share chooser with that file attached.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConsoleActivity extends PPE_Activity {

	/**
	 * Captured once in onCreate. It lets the send action tell debugging that was on before the
	 * user came here apart from debugging just switched on.
	 */
	boolean WasDebuggingOnScreenOpen = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.console);
		fixBottomNavigationOverlap();
		ShowText();
		WasDebuggingOnScreenOpen = MainActivity.GetConsoleDebugMode();
	}

	/**
	 * Posts a task that pads the content view's bottom by the navigation bar height plus 24
	 * pixels. A missing dimension leaves only the 24.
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
	
	/**
	 * Called on creation and after each menu action that changes the output or the debug mode, so
	 * the view shows the current console string.
	 */
	private void ShowText() {
		String text = MainActivity.GetConsoleOutputString();
		((TextView)findViewById(R.id.console_text)).setText(text);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.console_menu, menu);
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuDebugging = menu.findItem(R.id.menu_console_debug);
		// Runs each time the menu is shown, so the debug item's title follows the current mode
		// after every toggle.
		if (MainActivity.GetConsoleDebugMode())
			menuDebugging.setTitle(R.string.console_menu_title1_);
		else
			menuDebugging.setTitle(R.string.console_menu_title1);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_console_debug)
		{
			MainActivity.ToggleConsoleDebugMode();
			ShowText();
			return true;
		}
		else if (item.getItemId() == R.id.menu_console_send)
		{
			// Example: debugging was off when the screen opened, and the user turns it on here and
			// taps send. The first check passes, but WasDebuggingOnScreenOpen is still false, so
			// the second dialog asks them to reproduce the issue and come back.
			if (MainActivity.GetConsoleDebugMode() == false)
			{
	        	AlertDialog.Builder builder = new AlertDialog.Builder(ConsoleActivity.this);
		        builder.setMessage("Debugging must be enabled before generating a tech log!\nPlease enable debugging, and then reproduce your concern or issue.");
		        builder.setTitle("Error");
		        builder.setPositiveButton("OK", null);
		        builder.setCancelable(true);
		        builder.create().show();
		        return true;
			}
			else if (WasDebuggingOnScreenOpen == false)
			{
	        	AlertDialog.Builder builder = new AlertDialog.Builder(ConsoleActivity.this);
		        builder.setMessage("Please reproduce your concern and then return the the Console to generate a tech log.");
		        builder.setTitle("Error");
		        builder.setPositiveButton("OK", null);
		        builder.setCancelable(true);
		        builder.create().show();
		        return true;
			}
			
			// The log is written and shared on a separate thread, and the menu handler returns at
			// once.
			new SendEmailThread().start();
			return true;
		}
		else if (item.getItemId() == R.id.menu_console_clear)
		{
			MainActivity.ClearConsoleOutputStrings();
			ShowText();
			return true;
		}
		else if (item.getItemId() == R.id.menu_console_sequential_logging)
		{
			SequentialLoggingMenuItemSelected();
			return true;
		}
	    return super.onOptionsItemSelected(item);
	}

	private void SequentialLoggingMenuItemSelected()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Sequential Writing");
		alert.setMessage("Set filename:");
		View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_input_view, null);
		
		final EditText input = (EditText)dialogLayout.findViewById(R.id.edittext);
		// The suggested path is the external storage root plus a fixed file name. Whatever the
		// user edits it to is passed on as-is when Ok is pressed.
		input.setText(Environment.getExternalStorageDirectory().getPath() + "/DashCommand_debug.tr");
		alert.setView(dialogLayout);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = input.getText().toString();
				MainActivity.SetDebugSequentialWriting(value);
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancelled.
			}
		});

		alert.show();
	}

	/**
	 * Writes the log data to techlog.tr in the config directory and offers it to a mail or share
	 * app with the subject, body and recipient filled in.
	 */
	public class SendEmailThread extends Thread
	{
		@Override
		public void run()
		{
			File attachFile = new File(MainActivity.GetConfigDirPath() + "/techlog.tr");
			
			byte[] attachData = MainActivity.GetLogfileData();
			try {
		        // deleteOnExit only marks the file for deletion when the VM exits, so the file
		        // remains while the process lives.
		        attachFile.deleteOnExit();
		        // The file is closed on every way out of this block.
		        try (FileOutputStream f = new FileOutputStream(attachFile)) {
		        	// With no log data the thread ends here and nothing is shared.
		        	if (attachData == null) return;
		        	f.write(attachData);
		        }
			} catch (IOException e) {
				MainActivity.globalMainActivity.ShowAlertCallback("Error", "Could not create attachment");
				return;
			}

			// attachData is non-null from here on, since the null case returned above.
			String filesize = MainActivity.GetFilesizeString(attachData.length);
			String localtime = MainActivity.GetLocalTimeString();
			String appVersion = (String) MainActivity.JniCall(41, null);	// app version string
			
	        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
	        // Installs a VM policy built with no penalties, replacing whatever VM policy was in
	        // effect for the whole process.
	        StrictMode.setVmPolicy(builder.build());
	        
	        String theSubject = "DashCommand Techlog " + localtime;
	        String theBody = "DashCommand Techlog" + "\n" + "Size: " + filesize + "\n" + "Date/Time: " + localtime + "\n" + "\n" + "Sent from " + "DashCommand" + " " + appVersion + " on my " + Build.MODEL + ".";
	        
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("application/octet-stream");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { (String) MainActivity.JniCall(54, null) });
			sendIntent.putExtra(Intent.EXTRA_TEXT, theBody);
			// Private label type 3 uses one authority and every other type uses the other. The
			// chosen authority must match a declared FileProvider, since getUriForFile throws
			// IllegalArgumentException if the authority or path is not configured.
			String providerName = MainActivity.s_privateLabelType==3 ? "com.autometer.DashLink.FileProvider":"com.telnero.DashCommand.FileProvider";
			sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ConsoleActivity.this, providerName, attachFile));
			// This flag lets the app chosen from the chooser read the content URI.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(sendIntent, "Send mail..."));
		}
	}

	public class SendEmailThreadOld extends Thread
	{
		@Override
		public void run()
		{
			File attachFile = new File(MainActivity.GetConfigDirPath() + "/techlog.tr");
			
			byte[] attachData = MainActivity.GetLogfileData();
			try {
		        attachFile.deleteOnExit();
		        FileOutputStream f = new FileOutputStream(attachFile);
		        if (attachData == null) return;
				f.write(attachData);
			} catch (IOException e) {
				MainActivity.globalMainActivity.ShowAlertCallback("Error", "Could not create attachment");
				return;
			}

			String filesize = MainActivity.GetFilesizeString(attachData.length);
			String localtime = MainActivity.GetLocalTimeString();
			String appVersion = (String) MainActivity.JniCall(41, null);	// app version string
			
	        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
	        StrictMode.setVmPolicy(builder.build());
	        
	        String theSubject = "DashCommand Techlog " + localtime;
	        String theBody = "DashCommand Techlog" + "\n" + "Size: " + filesize + "\n" + "Date/Time: " + localtime + "\n" + "\n" + "Sent from " + "DashCommand" + " " + appVersion + " on my " + Build.MODEL + ".";
	        
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("application/octet-stream");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { (String) MainActivity.JniCall(54, null) });
			sendIntent.putExtra(Intent.EXTRA_TEXT, theBody);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + MainActivity.GetConfigDirPath() + "/techlog.tr"));
			startActivity(Intent.createChooser(sendIntent, "Send mail..."));
		}
	}
	
}
