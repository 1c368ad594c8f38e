/*
 * Shows the details of the dashboard held in DownloadDashboards.selectedDashboard and lets the
 * user download or install it. Each onResume starts DashboardDetailsThread, which fills that
 * shared struct through MainActivity.GetDashboardDetails and then posts ACTION_DASHBOARD_DETAILS
 * to DashboardDetailsHandler. The handler runs DisplayDashboard on the main thread, which fetches
 * the preview image and wires the buttons. The buttons open confirmation dialogs, and a confirmed
 * choice schedules JniCall 302 on the render thread with the dashboard's fields.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DashboardDetails extends PPE_Activity
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Members
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private DashboardDetailsHandler handler = null;

	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Overrides
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_details);
		// Created in onCreate on the main thread, so its messages are handled there.
		handler = new DashboardDetailsHandler(this);
	}
	
	@Override
	public void onResume()
	{
		// A new fetch starts on every resume, so returning to the screen reloads the details.
		DashboardDetailsThread thread = new DashboardDetailsThread(this);
		thread.start();
		
		super.onResume();
	}
	
	/**
	 * Each force id is its base id plus one; the click handler relies on this to step from a first
	 * prompt to its overwrite prompt.
	 */
	private static final int DIALOG_DOWNLOAD = 1;
	private static final int DIALOG_DOWNLOAD_FORCE = 2;
	private static final int DIALOG_INSTALL = 3;
	private static final int DIALOG_INSTALL_FORCE = 4;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_DOWNLOAD:
		case DIALOG_INSTALL:
			// The positive button is labelled "Cancel" and has no listener, so only the negative
			// "OK" button reaches AlertOnClickHandler.
			return new AlertDialog.Builder(MainActivity.currentActivity).
			setMessage("You are about to download this dashboard. Do you want to continue?").
			setPositiveButton("Cancel", null).
			setNegativeButton("OK", new AlertOnClickHandler(id)).
			setTitle("Confirm Download").create();
		case DIALOG_DOWNLOAD_FORCE:
		case DIALOG_INSTALL_FORCE:
			return new AlertDialog.Builder(MainActivity.currentActivity).
			setMessage("This dashboard file already exists! Do you want to overwrite it?").
			setPositiveButton("Cancel", null).
			setNegativeButton("OK", new AlertOnClickHandler(id)).
			setTitle("Confirm Download").create();
		}
		
		return super.onCreateDialog(id);
	}
	
	private class AlertOnClickHandler implements DialogInterface.OnClickListener
	{
		private int handleNum;
		
		AlertOnClickHandler(int num)
		{
			this.handleNum = num;
			DashboardDetails.this.removeDialog(num);
		}
		
		public void CommenceDownload(boolean Force)
		{
			// Queued for the render thread; the boolean in the last slot comes from the caller.
			MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(302,
					new Object[] {
				new Integer(DownloadDashboards.selectedDashboard.dashId),
				DownloadDashboards.selectedDashboard.userFilename,
				DownloadDashboards.selectedDashboard.skinsetName,
				DownloadDashboards.selectedDashboard.title,
				new Boolean(Force)
					});
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (this.handleNum)
			{
			case DIALOG_DOWNLOAD:
			case DIALOG_INSTALL:
				// Ask before overwriting an existing file.
				File f = new File(MainActivity.GetConfigDirPath() + "/dashxl/" + DownloadDashboards.selectedDashboard.userFilename);
				if (f.exists())
				{
					// For example, DIALOG_DOWNLOAD (1) becomes DIALOG_DOWNLOAD_FORCE (2), and
					// DIALOG_INSTALL (3) becomes DIALOG_INSTALL_FORCE (4).
					showDialog(this.handleNum + 1);
				}
				else
				{
					// The flag passed is true on the install path and false for a plain download.
					CommenceDownload(this.handleNum == DIALOG_INSTALL);
				}
				break;
				
			case DIALOG_DOWNLOAD_FORCE:
			case DIALOG_INSTALL_FORCE:
				// The same rule holds for the overwrite prompts: the flag is true only after
				// DIALOG_INSTALL_FORCE.
				CommenceDownload(this.handleNum == DIALOG_INSTALL_FORCE);
				break;
				
			}
		}
	}
	
	public void DisplayDashboard()
	{
		DashboardStruct db = DownloadDashboards.selectedDashboard;
		
		try
		{
			// A blocking network read on the main thread, which the handler allows by relaxing
			// StrictMode first.
			URL location = new URL(db.imageUrl);
			URLConnection conn = location.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// On any caught exception the image keeps whatever value the struct already held, and
			// the text fields are still filled.
			db.image = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		((ImageView)findViewById(R.id.dashboard_image)).setImageBitmap(db.image);
		((TextView)findViewById(R.id.dashboard_title)).setText(db.title);
		((TextView)findViewById(R.id.dashboard_size)).setText(db.size);
		((TextView)findViewById(R.id.dashboard_version)).setText("ver: " + db.version);
		((TextView)findViewById(R.id.dashboard_date)).setText(db.date);
		((TextView)findViewById(R.id.dashboard_author)).setText(db.author);
		((TextView)findViewById(R.id.dashboard_description)).setText(db.description);
		
		Button install = (Button)findViewById(R.id.dashboard_install);
		Button download = (Button)findViewById(R.id.dashboard_download);
		Button dashxl = (Button)findViewById(R.id.dashxl_net);
		
		install.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If the folder cannot be made, no dialog is shown.
				if (!MainActivity.EnsureDirectoryExists(MainActivity.GetConfigDirPath() + "/dashxl"))
				{
					return;
				}
				showDialog(DIALOG_INSTALL);
			}
		});
		
		download.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!MainActivity.EnsureDirectoryExists(MainActivity.GetConfigDirPath() + "/dashxl"))
				{
					return;
				}
				showDialog(DIALOG_DOWNLOAD);
			}
		});
		
		dashxl.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		    	Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.dashboard-library.example"));
		        startActivity(browserIntent);
			}
		});
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Helper classes
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public class DashboardDetailsThread extends Thread
	{
		private DashboardDetails parentClass;
		
		public DashboardDetailsThread(DashboardDetails parent)
		{
			this.parentClass = parent;
		}
		
		@Override
		public void run()
		{
			// The indicator stays up while the fetch writes into the shared selectedDashboard
			// struct.
			MainActivity.globalMainActivity.ShowBusyIndicator("Contacting dashboard-library.example...");
			MainActivity.GetDashboardDetails(DownloadDashboards.selectedDashboard.fileId, DownloadDashboards.selectedDashboard);
			MainActivity.globalMainActivity.HideBusyIndicator();
			
			Message msg = this.parentClass.handler.obtainMessage();
			msg.what = DashboardDetailsHandler.ACTION_DASHBOARD_DETAILS;
			
			// Hands the view work to the handler's main thread, since this thread does not touch
			// views.
			this.parentClass.handler.sendMessage(msg);
		}
	}
	
	class DashboardDetailsHandler extends Handler
	{
		public static final int ACTION_DASHBOARD_DETAILS = 1;
		
		private DashboardDetails parentClass = null;
		
		public DashboardDetailsHandler(DashboardDetails parent)
		{
			this.parentClass = parent;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case ACTION_DASHBOARD_DETAILS:
				// Allows everything on the main thread, so the image download in DisplayDashboard
				// is not rejected.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				parentClass.DisplayDashboard();
				break;
			}
		}
	}
}
