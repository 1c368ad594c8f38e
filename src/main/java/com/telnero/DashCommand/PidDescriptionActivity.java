/*
 * Shows one PID's details, passed in through intent extras, and lets the user add that PID
 * elsewhere with a single button. onCreate builds a PidInfo from the extras and fills in the code,
 * name, units and an availability icon and label. The button handler uses the "caller" extra to
 * pick the destination, then opens a confirmation dialog whose OK button closes the screen. With
 * no extras, the views stay unfilled and the button gets no listener.
 */
package com.telnero.DashCommand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/* ---------------------------------------------------------------------------------------------------------------------- */
public class PidDescriptionActivity extends PPE_Activity implements View.OnClickListener
{
	/**
	 * Stays null without extras; onClick and the dialog read it, but they are reached only through
	 * the button wired up when extras exist.
	 */
	PidInfo pInfo = null;
	/**
	 * Defaults to 0; only 1 and 2 route the PID anywhere.
	 */
	int caller = 0; 
	//
    // Local Defines
    //
    private final int DIALOG_ADDED = 1;

	/* ---------------------------------------------------------------------------------------------------------------------- */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the base implementation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pid_description);

        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
        	// The last two constructor arguments are always empty strings here.
        	pInfo = new PidInfo(extras.getString("PID"), extras.getString("PID_name"), extras.getString("category"), extras.getString("english_units"), 
        		extras.getString("metric_units"), extras.getString("descriptive_text"), extras.getBoolean("available"),"", ""); 
        	caller = extras.getInt("caller");
        	((TextView)findViewById(R.id.PID)).setText(pInfo.PID);
        	((TextView)findViewById(R.id.PID_name)).setText(pInfo.PID_name);
        	((TextView)findViewById(R.id.units)).setText(pInfo.unitsStr);
        	
        	int iconResourceId;
        	if (pInfo.available)
        		iconResourceId = R.drawable.android_icons_okay;
            else
            	iconResourceId = R.drawable.android_icons_nodata;
	        ((ImageView)findViewById(R.id.image_active)).setImageResource(iconResourceId);
	        String s;
	        if (pInfo.available)
	        	s = "Available";
	        else
	        	s = "Not available";
	        ((TextView)findViewById(R.id.text_active)).setText(s);
	        ((Button)findViewById(R.id.persistent_pids_button_add)).setOnClickListener(this);
        }

    }

    /* ---------------------------------------------------------------------------------------------------------------------- */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
        case DIALOG_ADDED:
            // Because the dialog is not cancelable, pressing OK is the only way to dismiss it.
            dialog = new AlertDialog.Builder(this)
            .setMessage(pInfo.PID + " has been added.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // removeDialog drops the cached dialog, so the next showDialog rebuilds its
                    // message from the current pInfo.
                    removeDialog(DIALOG_ADDED);
                    finish();
                }
            })
            .setCancelable(false)
            .show();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return(dialog);
    }
    
	/* ---------------------------------------------------------------------------------------------------------------------- */
    public void onClick(View button)
    {
    	// this is our callback routine for an onClick event
        if (caller == 1)
        	MainActivity.Logging_AddToMandatoryPidList(pInfo.PID);
    	else if (caller==2)
        	MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(350, new Object[] {  pInfo.PID });
		// Runs for every caller value, so a caller of 0 still reports the PID as added.
		showDialog(DIALOG_ADDED);
    }   

}
