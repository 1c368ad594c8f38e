/*
 * Lets the user pick a color from a grid of swatches or with red, green and blue text fields and
 * seek bars, and returns it to the caller as the "selectedColor" extra on OK. Every input path
 * ends in setSelectedColor(int), which stores the color, paints the preview and writes the
 * channels back into the other controls. m_disableListeners is raised around those writes so the
 * seek bar and text listeners do not re-enter. m_readingEditText keeps the user's typed text from
 * being overwritten. When an "allowedColors" array is passed, only the grid is usable.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

public class ColorPickerActivity extends PPE_Activity implements AdapterView.OnItemClickListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextWatcher
{
	ColorPickerAdapter m_adapter = null;
	/**
	 * Packed ARGB int; stays 0 when the starting intent has no extras.
	 */
	int m_selectedColor = 0;
	/**
	 * True only while setSelectedColor is writing into the controls; while it is set, the change
	 * listeners return at once.
	 */
	private boolean m_disableListeners = false;
	/**
	 * True only while a text edit is being applied, so setSelectedColor leaves the text fields as
	 * the user typed them.
	 */
	private boolean m_readingEditText = false;
	private String[] m_allowedColors = null;
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
	    setContentView(R.layout.color_picker);
	    
	    Bundle b = this.getIntent().getExtras();
	    if (b != null)
	    {
	    	// Runs after setContentView so the views exist, and before any listener is attached,
	    	// so filling the controls here triggers no reads back.
	    	setSelectedColor(b.getInt("selectedColor"));
	    	if (b.containsKey("allowedColors"))
	    	{
	    		// Passed on to the adapter; a non-null array also switches off the RGB controls
	    		// below.
	    		m_allowedColors = b.getStringArray("allowedColors");
	    	}
	    }
	    
		GridView colorGrid = (GridView)findViewById(R.id.grid_colors);
		colorGrid.setAdapter(m_adapter = new ColorPickerAdapter(colorGrid, this, m_allowedColors));
		colorGrid.setOnItemClickListener(this);
		
		((Button)findViewById(R.id.button_ok)).setOnClickListener(this);
		((Button)findViewById(R.id.button_cancel)).setOnClickListener(this);
		
		EditText editRed = ((EditText)findViewById(R.id.edittext_red));
		EditText editGreen = ((EditText)findViewById(R.id.edittext_green));
		EditText editBlue = ((EditText)findViewById(R.id.edittext_blue));
		SeekBar seekRed = ((SeekBar)findViewById(R.id.seekbar_red));
		SeekBar seekGreen = ((SeekBar)findViewById(R.id.seekbar_green));
		SeekBar seekBlue = ((SeekBar)findViewById(R.id.seekbar_blue));
		editRed.addTextChangedListener(this);
		editGreen.addTextChangedListener(this);
		editBlue.addTextChangedListener(this);		
		seekRed.setOnSeekBarChangeListener(this);
		seekGreen.setOnSeekBarChangeListener(this);
		seekBlue.setOnSeekBarChangeListener(this);
		
		if (m_allowedColors != null)
		{
			// Disable RGB controls as they will not be used.
			editRed.setEnabled(false);
			editGreen.setEnabled(false);
			editBlue.setEnabled(false);
			seekRed.setEnabled(false);
			seekGreen.setEnabled(false);
			seekBlue.setEnabled(false);
		}
	}

	@Override
    public void onResume() 
	{
		super.onResume();
		
		// Keeps the keyboard from opening for the RGB fields when the screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Back does nothing here, so the picker closes only through OK or Cancel.
	 */
	@Override
	public void onBackPressed() 
	{
	}
	
	/**
	 * An empty or non-numeric field counts as 0, and a value above 255 as 255.
	 */
	private void readEditTextColor()
	{
		EditText editRed = ((EditText)findViewById(R.id.edittext_red));
		EditText editGreen = ((EditText)findViewById(R.id.edittext_green));
		EditText editBlue = ((EditText)findViewById(R.id.edittext_blue));
		
		int r  = 0, g = 0, b = 0;
		
		try
		{
			r = Math.min(255, Integer.valueOf(editRed.getText().toString()).intValue());
		}
		catch (NumberFormatException e){}

		try
		{
			g = Math.min(255, Integer.valueOf(editGreen.getText().toString()).intValue());
		}
		catch (NumberFormatException e){}

		try
		{
			b = Math.min(255, Integer.valueOf(editBlue.getText().toString()).intValue());
		}
		catch (NumberFormatException e){}

		// Alpha is always full. For example, typing 300 into red gives r = 255 and moves the seek
		// bar to 255, while the field still shows 300 because setSelectedColor skips the text
		// during edits.
		setSelectedColor(255,r,g,b);
	}

	private void readSeekBarColor()
	{
		SeekBar seekRed = ((SeekBar)findViewById(R.id.seekbar_red));
		SeekBar seekGreen = ((SeekBar)findViewById(R.id.seekbar_green));
		SeekBar seekBlue = ((SeekBar)findViewById(R.id.seekbar_blue));
		
		setSelectedColor(255,seekRed.getProgress(),seekGreen.getProgress(),seekBlue.getProgress());
	}
	
	private void setSelectedColor(int alpha, int r, int g, int b)
	{
		// Shifts each channel into its byte by multiplying. With alpha 255 the sum passes
		// Integer.MAX_VALUE and wraps negative, which is the normal signed form of an opaque
		// color; for example, (255, 255, 0, 0) gives 0xFFFF0000.
		int color = (alpha * 0x01000000) + (r * 0x00010000) + (g * 0x00000100) + b;
		
		setSelectedColor(color);
	}
	
	private void setSelectedColor(int color)
	{
		m_disableListeners = true;

		// Set the selected color and update the preview swatch.
		m_selectedColor = color;
		((ImageView)findViewById(R.id.image_selected_color)).setBackgroundColor(m_selectedColor);
		
		// Rewriting the fields while the user types would replace the text under the cursor, for
		// instance turning a cleared field into "0".
		if (!m_readingEditText)
		{
			// Update the RGB text
			((EditText)findViewById(R.id.edittext_red)).setText("" + Color.red(color));
			((EditText)findViewById(R.id.edittext_green)).setText("" + Color.green(color));
			((EditText)findViewById(R.id.edittext_blue)).setText("" + Color.blue(color));
		}
		
		// Update the seekbars
		((SeekBar)findViewById(R.id.seekbar_red)).setProgress(Color.red(color));
		((SeekBar)findViewById(R.id.seekbar_green)).setProgress(Color.green(color));
		((SeekBar)findViewById(R.id.seekbar_blue)).setProgress(Color.blue(color));
		
		m_disableListeners = false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		// Grid clicks go through the same path, so the RGB fields and seek bars follow the chosen
		// swatch.
		setSelectedColor(m_adapter.getItemColor(position));
		((ImageView)findViewById(R.id.image_selected_color)).setBackgroundColor(m_selectedColor);
	}

	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.button_cancel)
		{
			setResult(RESULT_CANCELED,new Intent());
			finish();
		}
		else if (v.getId() == R.id.button_ok)
		{
			Intent result = new Intent();
			// Returns the stored packed int, even when it is unchanged from the one passed in.
			result.putExtra("selectedColor", m_selectedColor);
			setResult(RESULT_OK,result);
			finish();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// Skips the progress changes that setSelectedColor itself makes.
		if (m_disableListeners) { return; }
		// Rebuilds the color from all three bars, not just the one that moved.
		readSeekBarColor();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	@Override
	public void afterTextChanged(Editable s) { }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// Skips the text changes made by setSelectedColor.
		if (m_disableListeners) { return; }
		m_readingEditText = true;
		readEditTextColor();
		m_readingEditText = false;
	}
}
