/*
 * Lists the .lgf logs in the video log directory by base name, opens a tapped one in
 * VideoLogPlaybackActivity, and deletes one through a context menu and a confirm dialog. onResume
 * rebuilds the list each time. A long press stores the chosen name in selectedFilename, which the
 * delete dialog's OK button later uses to remove both the video and the log file before relisting.
 * An empty listing shows a dialog whose OK ends the activity.
 */
package com.telnero.DashCommand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

public class VideoLogLoadActivity extends PPE_Activity implements AdapterView.OnItemClickListener
{
	private static final int VIDEOLOG_LOAD_DIALOG_DELETE = 1;
	private static final int VIDEOLOG_LOAD_DIALOG_NOLOGS = 2;
	private static final int MENU_ITEM_DELETE = 1;
	
	private PListAdapter m_adapter = null;
	/**
	 * Base name of the log picked by the last long press; it stays empty until a context menu has
	 * opened.
	 */
	private String selectedFilename = "";
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_adapter = new PListAdapter(this);
		
		ListView listView = new ListView(this);
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		setContentView(listView);
		
		// Create the videolog directory
		if( false==MainActivity.EnsureDirectoryExists(VideoLogRecordActivity.getVideoLogDirectory()) )
		{
			new AlertDialog.Builder(this)
			.setMessage("Unable to create the video log directory.")
			.setNegativeButton("OK",new DialogNotSupportedClickListener())
	    	.setTitle("Error")
	    	.create()
	    	.show();
			
			finish();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		layout();
	}
		
	private void layout()
	{
		// Clearing first keeps repeated resumes and deletes from listing the same log twice.
		m_adapter.Clear();
		
		int numLogs = 0;

		File directory = new File( VideoLogRecordActivity.getVideoLogDirectory() );
		File[] files = directory.listFiles();
		// A directory that is gone or cannot be read lists as empty, which shows the no-logs dialog.
		if( files==null )
			files = new File[0];
	    for (File file : files)
	    {
			String filename = file.getName();
			 int i = filename.lastIndexOf('.');
	    	
	    	// Needs a dot that is neither the first nor the last character, so ".lgf" and "trip."
	    	// are skipped, while "trip1.LGF" lists as "trip1" because the extension test ignores
	    	// case.
	    	if( i>0 && i<filename.length()-1 )
	    	{
	    		String logfileExtension = filename.substring(i+1);
	        	if( logfileExtension.equalsIgnoreCase("lgf") )
	        	{
	        		// Add the log to the listing
	        		String displayName = filename.substring(0, i);
	        		
	        		m_adapter.addItem( new PListItem(1,displayName) );
	        		numLogs++;
	        	}
	    	}	    		
	    }
	    
	    m_adapter.notifyDataSetChanged();
	    
	    // This also fires after a delete removes the last log, so the screen then closes through
	    // the no-logs dialog.
	    if( numLogs==0 )
	    {
	    	showDialog(VIDEOLOG_LOAD_DIALOG_NOLOGS);
	    }
	}
	    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		PListItem item = (PListItem)m_adapter.getItem(info.position);
		selectedFilename = item.labelText;

		menu.add(0, MENU_ITEM_DELETE, 0, "Delete");
		menu.setHeaderTitle(selectedFilename);
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem menuItem)
	{
      switch (menuItem.getItemId())
      {
      case MENU_ITEM_DELETE:
    	  showDialog(VIDEOLOG_LOAD_DIALOG_DELETE);
        break;
      }
      return true;
	}	
	
	private void deleteSelectedLog()
	{
    	// Both paths are built from the same base name; the results of delete are ignored, and the
    	// relisting shows what is really left.
    	File videoFile = new File( VideoLogRecordActivity.getVideoFilePath(selectedFilename) );
    	File logFile = new File( VideoLogRecordActivity.getLogFilePath(selectedFilename) );
    	
    	videoFile.delete();
    	logFile.delete();
    	
    	layout();
	}
	
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog alertDialog;
    	
        // The platform builds the dialog for each id once and reuses it on later showDialog calls;
        // only selectedFilename, read when OK is pressed, differs between deletes.
        switch(id)
        {
        case VIDEOLOG_LOAD_DIALOG_DELETE:	
    	 	// The button labelled Cancel sits in the positive slot and does nothing, while the one
    	 	// labelled OK sits in the negative slot and performs the delete.
    	 	alertDialog = new AlertDialog.Builder(MainActivity.currentActivity)
	    	.setMessage( getString(R.string.delete_videolog_warning) )
	    	.setPositiveButton(
				"Cancel",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
	                {
	                }
				}
    		)		    			    	 	
	    	.setNegativeButton(
	    	 	"OK",
	    	 	new DialogInterface.OnClickListener()
	    	 	{
	    	 		public void onClick(DialogInterface dialog, int which)
	    	 		{
	    	    		deleteSelectedLog();
	                }
	    	 	}
	    	)
	    	.setTitle( getString(R.string.confirm_delete) )
	    	.create();
		 	break;
		 	
        case VIDEOLOG_LOAD_DIALOG_NOLOGS:
		 	alertDialog = new AlertDialog.Builder(MainActivity.currentActivity)
	    	.setMessage("You do not have any recorded videologs. To load a videolog, you must first record one.")
	    	.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}
	    	)
	    	.create();
		 	break;
		 	
        default:
        	alertDialog = super.onCreateDialog(id);
        	break;
        }
 
        return alertDialog;
    }
    
    private class DialogNotSupportedClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			finish();
		}
	}
    
    
	/**
	 * Called when an item in the list view is clicked
	 */
	public void onItemClick(AdapterView<?> parent, View view, int postion, long id)
	{
		PListItem item = (PListItem)m_adapter.getItem(postion);

		Intent intentVideoLogLoad = new Intent(this, VideoLogPlaybackActivity.class);
		// The extra is the base name without ".lgf"; the playback activity builds the video and
		// log paths from it.
		intentVideoLogLoad.putExtra("filename", item.labelText);
  	
		startActivity(intentVideoLogLoad);
	}
}
