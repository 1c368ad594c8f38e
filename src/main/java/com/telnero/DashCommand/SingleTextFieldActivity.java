/*
 * Shows one editable text field seeded from the launching intent's "value", "keyboard", "title"
 * and "description" extras. It returns the edited text as the "value" extra with RESULT_OK on
 * save, or RESULT_CANCELED on cancel. Bottom padding for the navigation bar comes from
 * applyPadding, which is rerun on creation, on field focus changes, on every global layout pass
 * and when the window gains focus. Pressing back with unsaved edits asks whether to save before
 * leaving.
 */
package com.telnero.DashCommand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class SingleTextFieldActivity extends PPE_Activity implements View.OnClickListener
{    
	/**
	 * Original text from the caller; onBackPressed compares the field against it to decide whether
	 * to prompt.
	 */
	String m_value = "";

    private int navBarHeight = 0;
    private View rootView;	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	
    	// Resize the layout for the keyboard and show the keyboard on start
    	getWindow().setSoftInputMode(
    	    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
    	    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
    	);    	

        setContentView(R.layout.single_text_field_activity);
        
        // Initialize navigation bar height detection
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        
        rootView = findViewById(android.R.id.content);
        
        // Apply initial padding
        applyPadding();
             
        Bundle b = getIntent().getExtras();
    	
    	// Defaults used when no extras arrive: input type 0 and an empty description.
    	int inputType = 0;
    	String strDescription = "";

    	if(b != null)
		{
			this.m_value = b.getString("value");	
			inputType = b.getInt("keyboard");			
    		this.setTitle(b.getString("title"));   		
    		strDescription = b.getString("description");
		}    	
    	
		Button b1 = (Button) findViewById(R.id.button_save);
		b1.setOnClickListener(this);
		
		Button b2 = (Button) findViewById(R.id.button_cancel);
		b2.setOnClickListener(this);	

		EditText e = (EditText)findViewById(R.id.edit_field);
		e.setInputType(inputType);
		e.setText(this.m_value);		

        // Reapply padding when focus changes (like when keyboard appears)
        e.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                applyPadding();
            }
        });
        
        // Add global layout listener to detect system changes
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                applyPadding();
            }
        });		
 
		TextView t = (TextView)findViewById(R.id.description);
		t.setText(strDescription);
	}
	
    private void applyPadding() {
        if (rootView != null) {
            // Posted so the work runs after the current layout. Each run sets the bottom padding
            // to navBarHeight + 24 (126 + 24 = 150 px), zeroes the other sides and moves focus to
            // the save button on every call.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    int bottomPadding = navBarHeight + 24; // Extra 24px padding
                    rootView.setPadding(0, 0, 0, bottomPadding);
                    rootView.setFitsSystemWindows(true);
                    
                    // Give the save button focus
                    Button saveButton = (Button) findViewById(R.id.button_save);
                    if (saveButton != null) {
                        saveButton.requestFocus();
                    }                    
                }
            });
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyPadding();
        }
    }  	   	
	
	private void save()
	{
		EditText e = (EditText)findViewById(R.id.edit_field);
		String strNewValue = e.getText().toString();		
        
        Intent i = new Intent();
        i.putExtra("value", strNewValue);

        setResult(Activity.RESULT_OK, i);
        finish();
	}
	
	private void cancel()
	{
        Intent i = new Intent();
        // No extras are attached, so on cancel the caller gets no "value".
        setResult(Activity.RESULT_CANCELED, i);
        finish();		
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button_save)
		{
			save();
		}
		else if (v.getId() == R.id.button_cancel)
		{
			cancel();
		}
	}

	@Override
	public void onBackPressed()
	{
		EditText e = (EditText)findViewById(R.id.edit_field);
		String strNewValue = e.getText().toString();
		
		// An unchanged field finishes without setResult, which leaves the caller with the default
		// RESULT_CANCELED. Any edit opens a dialog where Yes runs save() and No runs cancel().
		if (m_value.equals(strNewValue) == false)
		{						
			new AlertDialog.Builder(this)
		    .setMessage(getString(R.string.save_your_changes))
		    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					save();
				}
		    })
		    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					cancel();
				}
		    })
		    .setTitle("")
		    .create()
		    .show();  
			
	        // Returning here keeps the activity open until a dialog button is chosen.
	        return;
		}

	    finish();	    
	}
}
