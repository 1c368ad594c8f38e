/*
 * Lists the available dashboards, both built-in ones and those found in the dashxl folder under
 * the config directory, and lets the user pick the active one or delete file-based ones. A
 * background thread fills three parallel arrays of name, title and path, then posts a message
 * whose handler builds the list on the activity's thread. List positions map to array indexes by
 * subtracting the three leading rows; selection, the context menu and deletion all rely on that
 * mapping. The deletion target is kept in fields saved across recreation so the confirmation
 * dialog can still use it.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

public class SelectedDashboard extends PPE_Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private PListAdapter listAdapter = null;
	/**
	 * The three arrays are parallel: one index refers to the same dashboard in each, and all three
	 * are replaced together on every reload.
	 */
	private String[] skinsetNameArray = null;	
	private String[] skinsetTitleArray = null;
	private String[] dashboardPathArray = null;
	
	
	/**
	 * Created in onCreate without an explicit looper, so messages are handled on the activity's
	 * thread, and ListDashboards touches the adapter there rather than on the loader thread.
	 */
	class SelectedDashboardHandler extends Handler {
		public static final int ACTION_GET_LOCAL_DASHBOARDS = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ACTION_GET_LOCAL_DASHBOARDS:
                ListDashboards();
                break;
            }
        }
	};
	
	private SelectedDashboardHandler handler = null;
	
	/**
	 * Built-in skin sets come first, then directory ones, in the order returned. For example, 4
	 * built-in and 2 from the directory give arrays of 6 with the directory ones at 4 and 5. The
	 * handler is messaged only after all three arrays are filled.
	 */
	public class GetLocalDashboardsThread extends Thread {
		public void run() {
			// get default skin sets
			SkinsetInfo[] skinsets = MainActivity.AddDefaultSkins();
			SkinsetInfo[] directorySkinsets = MainActivity.AddSkinsFromDirectory(MainActivity.GetConfigDirPath()+"/dashxl");
			int totalDashboards = skinsets.length + directorySkinsets.length;

			skinsetNameArray = new String[totalDashboards];
			skinsetTitleArray = new String[totalDashboards];
			dashboardPathArray = new String[totalDashboards];

			int dashboardIndex = 0;
			
			for (int i = 0; i < skinsets.length; i++) {
				skinsetNameArray[dashboardIndex] = skinsets[i].name;
				skinsetTitleArray[dashboardIndex] = skinsets[i].title;
				dashboardPathArray[dashboardIndex] = skinsets[i].filepath;
				dashboardIndex++;
			}
			
			skinsets = directorySkinsets;
			
			for (int i = 0; i < skinsets.length; i++) {
				skinsetNameArray[dashboardIndex] = skinsets[i].name;
				skinsetTitleArray[dashboardIndex] = skinsets[i].title;
				dashboardPathArray[dashboardIndex] = skinsets[i].filepath;
				dashboardIndex++;
			}
			
            Message msg = handler.obtainMessage();
            msg.what = SelectedDashboardHandler.ACTION_GET_LOCAL_DASHBOARDS;
            handler.sendMessage(msg);
		}
		
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	onBackPressed();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(savedInstanceState != null){
        	deletingPosition = savedInstanceState.getInt("deletingPosition");
        	deletingTitle = savedInstanceState.getString("deletingTitle");
        	deletingPath = savedInstanceState.getString("deletingPath");
        }
        
        handler = new SelectedDashboardHandler();
        
        this.setContentView(R.layout.list_plain);
        
        ListView list = (ListView)findViewById(R.id.list);
    	listAdapter = new PListAdapter(this);
    	listAdapter.SetOnCheckedChangeListener(this);
        
        if (MainActivity.USE_CARBON_BACKGROUND)
            list.setBackgroundResource(R.drawable.background_portrait_carbon);
        
    	list.setAdapter(listAdapter);
    	list.setOnItemClickListener(this);
    	list.setOnItemLongClickListener(this);
    	
    	registerForContextMenu(list);
    }
	
	@Override
	public void onResume() {
	    // Rescans on every resume, so dashboards added in another screen or deleted here are
	    // listed when the activity returns to the foreground.
	    GetLocalDashboards();
	    
	    super.onResume();
	}
	
	@Override
	public void onPause() {
		// Native call 2 returns an Integer; only a value of 1 schedules call 303 on the render
		// thread before pausing.
		int inCustomMode = (Integer)MainActivity.JniCall(2, null);
		
		if (inCustomMode == 1)
			MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(303, null);
		
		super.onPause();
	}
	
	private void GetLocalDashboards() {
		new GetLocalDashboardsThread().start();		
	}
	
	/**
	 * Row order is fixed: a Download header at 0, the download entry at 1, a My Dashboards header
	 * at 2, then one row per dashboard from 3 on. ROW_DOWNLOAD_DASHBOARDS and
	 * DASHBOARD_ITEMS_START depend on this order. The row whose name equals the current skin set
	 * name is shown checked.
	 */
	private void ListDashboards() {
    	listAdapter.Clear();

    	listAdapter.addItem(new PListItem(0, "Download"));

    	listAdapter.addItem(new PListItem(1, this.getString(R.string.download_dashboards)));
    	
    	listAdapter.addItem(new PListItem(0, "My Dashboards"));
    	
    	String currentDashboard = MainActivity.Dashboard_GetSkinSetName();
    	
    	for (int i = 0; i < skinsetNameArray.length; i++) {
    		listAdapter.addItem(new PListItem(6, skinsetTitleArray[i], currentDashboard.equals(skinsetNameArray[i])));
    	}
    	
    	listAdapter.notifyDataSetChanged();
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
    	super.onSaveInstanceState(savedInstanceState);
    	savedInstanceState.putInt("deletingPosition", deletingPosition);
    	savedInstanceState.putString("deletingTitle", deletingTitle);
    	savedInstanceState.putString("deletingPath", deletingPath);
    }

    /**
     * Takes a list position, not an array index; for example, position 5 is array index 2. Sends
     * that dashboard's path, name and title to the render thread with call 27, then marks the row
     * at that position as selected.
     */
    public void SetSelectedDashboard(int position) {
    	int skinsetArray = getDashboardNumber(position);

    	MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(27, new Object[] { dashboardPathArray[skinsetArray], skinsetNameArray[skinsetArray], skinsetTitleArray[skinsetArray] });
    	listAdapter.RadioSelected(position);
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_DELETE:
        	((AlertDialog)dialog).setMessage("Are you sure you want to delete "+deletingTitle+"?");
        	break;
        default:
        	break;
        }    
    }

    private final int DIALOG_DELETE = 1;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
	        case DIALOG_DELETE:
	            // The button labelled Cancel is the positive button and does nothing; the one
	            // labelled OK is the negative button and runs DeleteDashboard.
	            dialog = new AlertDialog.Builder(MainActivity.currentActivity)
	                .setMessage("")
	                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                })
	                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	DeleteDashboard();
	                    }
	                })
	                .setTitle(getString(R.string.confirm_delete))
	                .create();
	            break;
	        default:
	        	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
	private final int ROW_DOWNLOAD_DASHBOARDS = 1;
	private final int DASHBOARD_ITEMS_START = 3;

	/**
	 * Subtracts the three leading rows, so a header position passed in would give a negative
	 * index.
	 */
	private int getDashboardNumber(int rowNumber) {
		return rowNumber - DASHBOARD_ITEMS_START;
	}
    
	private int deletingPosition = -1;
	private String deletingTitle = "";
	private String deletingPath = "";
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        deletingPosition = getDashboardNumber(adapterMenuInfo.position);
        
        menu.setHeaderTitle(skinsetTitleArray[deletingPosition]);
             
		menu.add(R.string.delete_dashboard);
    }
	
	public boolean onContextItemSelected(MenuItem item) {
		// The item is recognised by its title text, since it is added to the menu without an id.
		if (item.getTitle().equals(getString(R.string.delete_dashboard))) {		
			deletingPath = dashboardPathArray[deletingPosition]; 
			deletingTitle = skinsetTitleArray[deletingPosition];
			
			// Only paths beginning with a slash, which are absolute file paths, may be deleted;
			// other entries get an error alert instead of the dialog.
			if (deletingPath.substring(0, 1).equals("/")) {
				showDialog(DIALOG_DELETE);
			} else {
				MainActivity.globalMainActivity.ShowAlertCallback("Delete Dashboard", "Error: This dashboard cannot be deleted.");
			}
		}
		
		return true;
	}

	/**
	 * Checks the path again before deleting, and reports either success or the default error,
	 * including when File.delete returns false. Reloads the list afterwards whatever the outcome.
	 */
	private void DeleteDashboard() {
		String message = "Error: This dashboard cannot be deleted.";
		
		if (deletingPath.substring(0, 1).equals("/")) {
			if(new File(deletingPath).delete())
				message = "Dashboard " + deletingTitle + " was deleted";
		} 
		
		MainActivity.globalMainActivity.ShowAlertCallback("Delete Dashboard", message);
		
		GetLocalDashboards();
	}
	
	/**
	 * Treats the toggled control's tag as the list position of its row.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SetSelectedDashboard((Integer)buttonView.getTag());
	}
	
	/**
	 * Header rows 0 and 2 are ignored. Row 1 opens the download screen, and from row 3 on only
	 * items of type 6 change the selection.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(position == ROW_DOWNLOAD_DASHBOARDS)
			startActivity(new Intent(this, DownloadDashboards.class));
		
		else if(position >= DASHBOARD_ITEMS_START) {
			PListItem pItem = (PListItem)listAdapter.getItem(position);
			if (pItem.getType() == 6)
			{
				SetSelectedDashboard(position);
				listAdapter.notifyDataSetChanged();			
			}
		}
	}
	
	
	/**
	 * Returning true consumes the long press on the first three rows, so no context menu opens
	 * there; returning false lets dashboard rows open the registered context menu.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(position < DASHBOARD_ITEMS_START)
			return true;
		else
			return false;
	}
}
