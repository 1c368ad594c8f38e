/*
 * Base activity that the app's screens extend to share lifecycle handling and dialogs. On resume
 * it registers itself as MainActivity.currentActivity, updates the resumed-activity count,
 * reapplies full screen and orientation, and refreshes a status line from the native layer. It
 * finishes itself when the main activity is missing or closing. Each dialog helper stores its text
 * in static fields and then calls showDialog with an id. onCreateDialog builds the dialog for that
 * id, and onPrepareDialog pushes the latest message into it on every show. Button presses on a
 * user-choice dialog go through onClick to MainActivity.UserChoiceMade. Pausing with a choice
 * still open reports -1.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.analytics.tracking.android.EasyTracker;

public abstract class PPE_Activity extends AppCompatActivity implements OnClickListener {


	// TYPES OF DIALOGS
	public static final int DIALOG_ALERT = 12;
	public static final int DIALOG_BUSYINDICATOR = 10;
	public static final int DIALOG_CANCELABLE_BUSYINDICATOR = 11;
	public static final int DIALOG_USERCHOICE = 13;
	private final String MY_BANNER_UNIT_ID = "YOUR_BANNER_UNIT_ID";

	// STATIC VARIABLES
	public static int resumedCount = 0;

	// PRIVATE VARIABLES
	static private String busyMessage;
	/**
	 * Attached only to the cancelable busy dialog, in onPrepareDialog.
	 */
	private OnCancelListener m_busyCancelListener = null;
	static private String alertMessage;
	static private String alertTitle;
	static private String userchoiceMessage;
	static private String userchoiceTitle;
	/**
	 * Its length, 1 to 3, decides which buttons the user-choice dialog gets.
	 */
	static private String[] userchoiceOptions;
	/**
	 * Set by ShowUserChoiceInActivity and cleared by HideUserChoice; onPause reads it to tell
	 * whether a choice is still pending.
	 */
	private boolean isUserchoiceShowing = false;
	private PPE_ActivityHandler ppe_activityHandler = null;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem aMenu)
	{
		switch(aMenu.getItemId())
		{

			// The action bar home button behaves like the back button.
			case android.R.id.home:
			{
				onBackPressed();
				return true;
			}
		}

	    return super.onOptionsItemSelected(aMenu);
	}
    
    // Called when the activity is first created.
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Keep screen turned on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Create handler to handle GUI commands
        ppe_activityHandler = new PPE_ActivityHandler();

		// With the hamburger option on, the up arrow is replaced by the hamburger icon.
		if (MainActivity.USE_HAMBURGER_BUTTON && getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.hamburger_icon);
		}
    }
	
	public void onStart() {
		super.onStart();
		// Analytics activity tracking starts here and is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	

	
    // Called at the end of the active lifetime
	@Override
	protected void onPause() 
	{
		super.onPause();
		resumedCount--;

		// A choice still open when the activity leaves the foreground is reported as -1 and its
		// dialog removed. onClick also sends -1 for an unmapped button.
		if(isUserchoiceShowing)
		{
			MainActivity.UserChoiceMade(-1);
			HideUserChoice();
		}
    }

	
	@Override
	protected void onResume() 
	{
		super.onResume();

		// With no main activity, the error goes to native call 250 and the activity closes. The
		// early return keeps it from being registered or counted.
		if(MainActivity.globalMainActivity == null)
		{
			String error = "Error resuming PPE_Activity: globalMainActivity is null";
			MainActivity.JniCall(250, new Object[] { error });
			finish();
			return;
		}
				
		// Remember the current activity
		MainActivity.currentActivity = this;

		// The count of resumed activities
		resumedCount++;
		
		// If we have already initialized ...
		if(MainActivity.globalMainActivity.IsInitialized())
		{
			// Refresh full screen mode
	       	SwitchFullScreenMode();
	       	// Full screen and rotation are refreshed only after the main activity reports it is
	       	// initialized. The orientation below is applied in both cases.
	       	Rotate();
		}

       	setRequestedOrientation(MainActivity.s_appOrientation);

		setStatusText();

       // If Dashcommand is closing, then don't resume
       if(MainActivity.globalMainActivity.s_appIsClosing)
       {
    	   finish();
       }
       else
    	   
       {
    	   // Check if we need to go to a different activity
    	   MainActivity.globalMainActivity.CheckRevertToActivity();
       }
	}

	// Helper method: Set the status message text reported by the native layer
	public void setStatusText()
	{
		// Skipped while MainActivity is the current class.
		if( MainActivity.IsCurrentClass("MainActivity") )
			return;
		
		// Native call 9 supplies the status text. It must not be null, since equalsIgnoreCase is
		// called on it. An empty string hides the status view.
		String status = (String) MainActivity.JniCall(9, null);
		
		TextView statusMsgArea = (TextView)findViewById(R.id.status_message);
		// Layouts without a status_message view are left untouched.
		if(statusMsgArea != null) {
			if(status.equalsIgnoreCase("")) {
				statusMsgArea.setVisibility(View.GONE);
			}
			else {
				statusMsgArea.setVisibility(View.VISIBLE);
				statusMsgArea.setText( status );
				statusMsgArea.setTextColor(0XFF666666);
			}
		}
	}

	public static void tintMenuIcon(MenuItem item, int color) {
		Drawable normalDrawable = item.getIcon();
		// The icon is wrapped so the tint can be applied, and the wrapped copy is set back on the
		// item so the tint shows.
		Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
		DrawableCompat.setTint(wrapDrawable, color);

		item.setIcon(wrapDrawable);
	}


	public void Rotate()
	{        	
    	// Set display mode
       	setRequestedOrientation(MainActivity.s_appOrientation);
	}
    
	/* Create a handler component to deal with messages
	 * these messages commands the gui */
	private class PPE_ActivityHandler extends Handler
	{
		// Handler messages
		public static final int HANDLER_FADE_AD = 1;
		public static final int HANDLER_HIDE_AD = 2;

		@Override
        public void handleMessage(Message msg)
        {
			switch (msg.what)
			{

			} // end switch

        } // end handleMessage

    };//end class PPE_ActivityHandler
    
    /**
     * Waits 12 seconds, sends the fade message, waits 3 more and sends the hide message. An
     * interrupt only prints the stack trace and the sequence continues.
     */
    private class ShowAdThread extends Thread
    {
    	@Override
    	public void run()
    	{
    		// The Ad will appear in 12 seconds
    		try {
				Thread.sleep(12000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
    		ppe_activityHandler.sendEmptyMessage(PPE_ActivityHandler.HANDLER_FADE_AD);
    		
    		// Remove the headerbar from the display after 3 seconds
    		try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
    		ppe_activityHandler.sendEmptyMessage(PPE_ActivityHandler.HANDLER_HIDE_AD);
    	}
    }

	
    
    /////////////// ALERT/DIALOG STUFF //////////////////////////////
    
    protected void onPrepareDialog(int id, Dialog dialog)
    {
   	 // Runs on every showDialog, even when the dialog object is reused, so the current static
   	 // message is pushed in each time. Titles are set only at creation.
   	 switch (id) {
   	   	 case DIALOG_ALERT:
   		   ((AlertDialog) dialog).setMessage(alertMessage);
   		   break;
   	   	 case DIALOG_USERCHOICE:
   	   		 break;
		 case DIALOG_BUSYINDICATOR:
			 ((ProgressDialog)dialog).setMessage(busyMessage);
			 break;
		 case DIALOG_CANCELABLE_BUSYINDICATOR:
			 ((ProgressDialog)dialog).setMessage(busyMessage);
		 	 dialog.setOnCancelListener(m_busyCancelListener);
			 break;
		 default:
			 break;
   	 	}
   }

	/**
	 * Called once per id until removeDialog discards that dialog; the next showDialog then builds
	 * a new one.
	 */
	protected Dialog onCreateDialog(final int dialog_id)
    {
   	 Dialog dialog;
   	 switch (dialog_id)
   	 {
		 case DIALOG_BUSYINDICATOR:
			 ProgressDialog progressdialog = new ProgressDialog(this);
			 progressdialog.setCancelable(false);
			 dialog = progressdialog;
			 break;
		 case DIALOG_CANCELABLE_BUSYINDICATOR:
			 progressdialog = new ProgressDialog(this);
			 progressdialog.setCancelable(true);
			 dialog = progressdialog;
			 break;

   	   case DIALOG_ALERT:
   		   AlertDialog alertdialog = new AlertDialog.Builder(this).setMessage(alertMessage).setPositiveButton("OK",  
   			   new DialogInterface.OnClickListener() 
   		   {  
   			   public void onClick(DialogInterface dialog, int whichButton) 
   			   {  
   				   // The alert is removed rather than dismissed, so the next alert is rebuilt and
   				   // picks up a new title.
   				   removeDialog(dialog_id);
   			   }  
   		   })
   		   .setTitle(alertTitle)
   		   .setCancelable(false)
   		   .create();
   		   dialog = alertdialog;
   		   break;

   	   case DIALOG_USERCHOICE:
   		   AlertDialog userchoiceDialog = new AlertDialog.Builder(this).setTitle(userchoiceTitle).setMessage(userchoiceMessage)
   			   .setCancelable(false)
   			   .create();
   		   dialog = userchoiceDialog;
   		   // Example: options {"Yes","No","Later"} put Yes on positive (result 0), No on negative
   		   // (1) and Later on neutral (2), matching onClick. Any other length shows an error
   		   // message with no buttons. A null array throws.
   		   switch(userchoiceOptions.length)
   		   {
   		   case 1:
   			   userchoiceDialog.setButton(AlertDialog.BUTTON_POSITIVE, userchoiceOptions[0], this);
   			   break;
   		   case 2:
   			   userchoiceDialog.setButton(AlertDialog.BUTTON_POSITIVE, userchoiceOptions[0], this);
   			   userchoiceDialog.setButton(AlertDialog.BUTTON_NEGATIVE, userchoiceOptions[1], this);
   			   break;
   		   case 3:
   			   userchoiceDialog.setButton(AlertDialog.BUTTON_POSITIVE, userchoiceOptions[0], this);
   			   userchoiceDialog.setButton(AlertDialog.BUTTON_NEUTRAL, userchoiceOptions[2], this);
   			   userchoiceDialog.setButton(AlertDialog.BUTTON_NEGATIVE, userchoiceOptions[1], this);
   			   break;
   		   default:
   			   userchoiceDialog.setMessage("Error: We only support 1-3 options on a user choice dialog!");
   		   }
   		   break;

   	   default:
   		   // Unknown ids fall back to the framework and are made non-cancelable.
   		   dialog = super.onCreateDialog(dialog_id);
   		   dialog.setCancelable(false);
   		   break;
   	 }

   	 return dialog;
    }



   @Override
   public void onClick(DialogInterface dialogI, int button)
   {
	   // Map the pressed button to the option index: positive 0, negative 1, neutral 2
	   int result = -1;
	   switch(button)
	   {
	   case AlertDialog.BUTTON_POSITIVE:
		   result = 0;
		   break;
	   case AlertDialog.BUTTON_NEUTRAL:
		   result = 2;
		   break;
	   case AlertDialog.BUTTON_NEGATIVE:
		   result = 1;
		   break;
	   }

	   //send result to main activity
	   MainActivity.UserChoiceMade(result);

	   //hide dialog
	   HideUserChoice();
   }

   /**
    * The message and listener are stored before showDialog so that onPrepareDialog can apply them.
    */
   public void ShowCancelableBusyIndicatorInActivity(final String message, OnCancelListener cancelListener)
   {
	   busyMessage = message;
	   m_busyCancelListener = cancelListener;
	   showDialog(DIALOG_CANCELABLE_BUSYINDICATOR);
   }

   public void HideCancelableBusyIndicatorInActivity()
   {
	   // Removing the dialog, rather than dismissing it, means the next show runs onCreateDialog
	   // again.
	   removeDialog(DIALOG_CANCELABLE_BUSYINDICATOR);
   }

   public void ShowBusyIndicatorInActivity(final String message)
   {
	   busyMessage = message;
	   showDialog(DIALOG_BUSYINDICATOR);
   }

   public void HideBusyIndicatorInActivity()
   {
	   removeDialog(DIALOG_BUSYINDICATOR);
   }

   public void ShowAlertInActivity(String title, String msg)
   {
	   alertMessage = msg;
	   alertTitle = title;

	   showDialog(DIALOG_ALERT);
   }

	public void ShowUserChoiceInActivity(String title, String msg, String[] options)
	{
		userchoiceMessage = msg;
		userchoiceTitle = title;
		// The array is stored as passed and read when the dialog is created.
		userchoiceOptions = options;

		//Display our user choice
		isUserchoiceShowing = true;
		showDialog(DIALOG_USERCHOICE);
	}

	/**
	 * These playback and logging hooks do nothing here; subclasses may override them.
	 */
	public void showPlaybackControls()
	{
	}
	
	public void hidePlaybackControls()
	{
	}
	
	public void togglePlaybackControls()
	{
	}

	public void loggingStateChanged(int passedState)
	{

	}

	public void showPlaybackProgress(int startFrame, int endFrame)
	{
	}
	
	private void HideUserChoice()
	{
		// The flag is cleared first so that a later onPause does not report a second result.
		isUserchoiceShowing = false;
		removeDialog(DIALOG_USERCHOICE);	
	}
	
	/**
	 * Called from onResume once the main activity is initialized. It sets or clears the
	 * full-screen window flag to match the saved setting.
	 */
	protected void SwitchFullScreenMode()
	{
		// Apply the full screen setting
		if(MainActivity.Settings_GetFullScreenMode())
		{
			// Hide status bar
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			// Show current application's status bar
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
    }
	
	
	
}
