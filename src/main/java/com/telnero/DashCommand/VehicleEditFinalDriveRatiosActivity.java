/*
 * Edits a vehicle's per-gear final drive ratios and its axle ratio. The stored form is a
 * semicolon-separated list in which each gear's ratio is already multiplied by the axle ratio,
 * while the screen shows each gear's own ratio. parseFinalDriveRatiosString divides by the axle on
 * the way in, and getFinalDriveRatiosString multiplies by the axle text on the way out; both round
 * to two decimals. Save writes the rebuilt list and the axle ratio through MainActivity, and back
 * press rebuilds the list without alerts to compare it with the starting text. Example: stored
 * "12.30;8.20" with axle "4.10" shows gears 3.00 and 2.00, which save back as "12.30;8.20".
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

public class VehicleEditFinalDriveRatiosActivity extends PPE_Activity implements View.OnClickListener {	
	
	/**
	 * Vehicle key passed to MainActivity.SetVehicleSetting; stays -1 when the intent has no
	 * extras.
	 */
	private int mKey = -1;
	/**
	 * Starting stored list and axle text from the intent; onBackPressed compares the rebuilt
	 * values against them.
	 */
	private String m_strFinalDriveRatios = "";
	private String m_strAxleRatio = "";
	
	/**
	 * Per-gear text shown in the seven gear fields; setupEditTexts reads all MAX_GEARS entries, so
	 * this must be built first.
	 */
	private String[] m_strGearRatio = null;
	
	/**
	 * Matches the seven gear fields; stored ratios beyond the seventh are not shown and are
	 * dropped when the list is rebuilt on save.
	 */
	private final int MAX_GEARS = 7;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.vehicle_edit_final_drive_ratios);
		
		getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_HIDDEN |
				LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mKey = extras.getInt("key");
			m_strFinalDriveRatios = extras.getString("value");
			m_strAxleRatio = extras.getString("axle");
		}
		
		// Must run before setupEditTexts, which indexes m_strGearRatio.
		parseFinalDriveRatiosString();
		
		Button button = (Button) findViewById(R.id.vehicle_edit_field_save);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.vehicle_edit_field_cancel);
		button.setOnClickListener(this);
		
		setupEditTexts();
	}
	
	private void setupEditTexts()
	{
		((EditText) findViewById(R.id.axle_edit)).setText( m_strAxleRatio );
		((EditText) findViewById(R.id.first_gear_edit)).setText( m_strGearRatio[ 0 ] );
		((EditText) findViewById(R.id.second_gear_edit)).setText( m_strGearRatio[ 1 ] );
		((EditText) findViewById(R.id.third_gear_edit)).setText( m_strGearRatio[ 2 ] );
		((EditText) findViewById(R.id.fourth_gear_edit)).setText( m_strGearRatio[ 3 ] );
		((EditText) findViewById(R.id.fifth_gear_edit)).setText( m_strGearRatio[ 4 ] );
		((EditText) findViewById(R.id.sixth_gear_edit)).setText( m_strGearRatio[ 5 ] );
		((EditText) findViewById(R.id.seventh_gear_edit)).setText( m_strGearRatio[ 6 ] );
	}
	
	/**
	 * Returns 0 for text that Double.parseDouble rejects, which callers treat as a missing axle
	 * ratio or save as a 0.00 gear.
	 */
	private double convertRatioFromStringToDouble(String strRatio)
	{
		double ratio = 0;
		try
		{
			ratio = Double.parseDouble(strRatio);
		}
		catch (NumberFormatException e)
		{
			
		}
		return ratio;
	}
	
	private void parseFinalDriveRatiosString()
	{
		// put this data into individual gear ratio strings
		String [] arrStrFinalDriveRatios;
		
		if (m_strFinalDriveRatios.equals(""))
		{
			arrStrFinalDriveRatios = new String[0];
		}
		else
		{
			arrStrFinalDriveRatios = m_strFinalDriveRatios.split( ";" );
		}
		
		// get the axle ratio
		double axleRatio = convertRatioFromStringToDouble(m_strAxleRatio);
		// A missing, unparsable, zero or negative axle ratio becomes 1, so gear values pass
		// through undivided and no division by zero occurs.
		if (axleRatio <= 0) axleRatio = 1;
		
		// for each gear, calculate true gear ratio (off flywheel)
		m_strGearRatio = new String[ MAX_GEARS ];
		
		for (int i = 0; i < MAX_GEARS; ++i)
		{
			// Vehicles with fewer than seven stored ratios leave the remaining fields empty; an
			// empty stored list leaves all seven empty.
			if (i >= arrStrFinalDriveRatios.length)
			{
				// we're beyond the length of the gears in this vehicle
				m_strGearRatio[ i ] = "";
			}
			else
			{
				// convert string to ratio
				double ratio = convertRatioFromStringToDouble( arrStrFinalDriveRatios[ i ] );
				// get the gear (off flywheel) ratio
				ratio = ratio / axleRatio;
				// convert to string and store in member m_strGearRatio
				m_strGearRatio[ i ] = String.format( Locale.US, "%.2f", ratio );
			}
		}
	}
	
	/**
	 * Rebuilds the stored list from the fields. Gears are read in order and the first empty field
	 * ends the list, so a value typed after a gap is dropped. With bAllowAlert true, a gear larger
	 * than the one before it shows an alert and returns null; with false it never returns null.
	 */
	private String getFinalDriveRatiosString(boolean bAllowAlert)
	{
		// get the gear ratios from the text fields
		String strAxle = ( (EditText) findViewById(R.id.axle_edit) ).getText().toString();
		String [] strGearRatioArray = {
			( (EditText) findViewById( R.id.first_gear_edit ) ).getText().toString().trim(),
			( (EditText) findViewById( R.id.second_gear_edit ) ).getText().toString().trim(),
			( (EditText) findViewById( R.id.third_gear_edit ) ).getText().toString().trim(),
			( (EditText) findViewById( R.id.fourth_gear_edit ) ).getText().toString().trim(),
			( (EditText) findViewById( R.id.fifth_gear_edit ) ).getText().toString().trim(),
			( (EditText) findViewById( R.id.sixth_gear_edit ) ).getText().toString().trim(),
			( (EditText) findViewById( R.id.seventh_gear_edit ) ).getText().toString().trim()			
		};
				
		// for each gear, calculate ratio including gear/axle product
		String strFinalDriveRatios = "";
		
		double axleRatio = convertRatioFromStringToDouble( strAxle );
		if (axleRatio <= 0) axleRatio = 1;
		
		double gearRatio;
		// Starting at the largest double means gear 1 is never rejected; each later gear may equal
		// but not exceed the previous one. Example: 3.00 followed by 3.10 alerts about gear 2.
		double largestGearRatio = Double.MAX_VALUE;
		
		for (int i = 0; i < MAX_GEARS; ++i)
		{
			if (strGearRatioArray[ i ].equalsIgnoreCase( "" ))
			{
				// no set value for this gear/no gear present
				break;
			}
			else
			{
				if (i != 0)
				{
					// separator
					strFinalDriveRatios += ";";
				}
				
				// parse gear ratio
				gearRatio = convertRatioFromStringToDouble( strGearRatioArray[ i ] );
				
				if (bAllowAlert && gearRatio > largestGearRatio)
				{
					// create popup scolding the user
					new AlertDialog.Builder( MainActivity.currentActivity )
					.setMessage( "Gear " + ( i + 1 ) + " should be smaller than gear " + ( i ) )
					.setPositiveButton( this.getString( R.string.yes ), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {  
					    	dialog.dismiss();
					    }
					})
					.setTitle( "Error" )
					.create().show();
					
					return null;
				}
				largestGearRatio = gearRatio;
				
				// multiply flywheel gear ratio by axle
				String strFinalRatio = String.format( Locale.US, "%.2f", gearRatio * axleRatio );
				
				// set as the output final ratio for this gear
				strFinalDriveRatios += strFinalRatio;
			}
		}		
		
		return strFinalDriveRatios;
	}
	
	/**
	 * Writes nothing when the ordering check fails. Otherwise it stores the rebuilt list, then the
	 * axle text as typed, cleared when no gear remains.
	 */
	private boolean Save() {
		// Set the resulting values
		String strFinalDriveRatios = getFinalDriveRatiosString(true);
		
		if (strFinalDriveRatios != null)
		{
			MainActivity.SetVehicleSetting( mKey, "Final drive ratios", "", strFinalDriveRatios);
			String strAxle = ( (EditText) findViewById(R.id.axle_edit) ).getText().toString();
			if (strFinalDriveRatios.equalsIgnoreCase( "" )) strAxle = "";
			MainActivity.SetVehicleSetting( mKey, "Axle ratio", "", strAxle);
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.vehicle_edit_field_save)
		{
			if (Save()) finish();
		}
		else if (v.getId() == R.id.vehicle_edit_field_cancel)
		{
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// If there are changes, prompt to save before exiting.
		boolean isDirty = false;

		// The comparison is textual, so a starting list not in the two-decimal form produced here,
		// such as "12.3", counts as changed even when no field was edited.
		String finalDriveRatios = getFinalDriveRatiosString(false); // no ordering alert here
		String axleRatio = ( (EditText) findViewById( R.id.axle_edit ) ).getText().toString();
		
		isDirty = !m_strFinalDriveRatios.equals( finalDriveRatios ) || !m_strAxleRatio.equals( axleRatio );
		
		if (isDirty) {
			AlertDialog dialog;
			AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.currentActivity).
				setMessage(getString(R.string.save_your_changes)).
				setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Closes only when the gear order passes; otherwise the alert from
							// Save appears and the screen stays open.
							if (Save()) finish();
						}
					}).
				setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setTitle("");
			dialog = alert.create();
			dialog.show();
		} else {
			finish();
		}
	}
}
