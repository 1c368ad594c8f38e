/*
 * Lets the user edit one vehicle setting, picked by an integer setting ID that arrives in the
 * launching intent. The intent also carries a vehicle key, the current text, its units, a keyboard
 * input type and a title. onCreate copies those extras into fields, then Layout fills the text
 * box, chooses a hint and builds either a fixed units label or a units spinner from the same ID.
 * Save reads the text and the chosen unit back and hands them to a static MainActivity setter
 * chosen by the ID. The result is RESULT_OK only after Save succeeds, and back press compares the
 * current text and unit with the starting ones to decide whether to ask about saving.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class VehicleEditFieldActivity extends PPE_Activity implements View.OnClickListener, TextWatcher {

	/**
	 * Filled by CreateUnitsArray from mSettingId. It stays null for settings without units, holds
	 * one entry for a fixed unit shown as a label, or holds several entries listed in the spinner
	 * in the same order, so a spinner position indexes this array directly.
	 */
	private String[] unitsArray = null;
	/**
	 * Selects the hint, the units list and the branch of Save; IDs with no case in those switches
	 * get a blank hint, no units and no write.
	 */
	private int mSettingId = 0;
	/**
	 * Passed unchanged as the first argument to every MainActivity setter called from Save.
	 */
	private int mKey = 0;
	/**
	 * Starting text and unit from the intent; onBackPressed compares against them to decide
	 * whether there are unsaved changes.
	 */
	private String mValue = "";
	private String mUnits = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stays 0 when the intent has no extras, and is still applied to the text box below.
		int inputType = 0;
		
		// Opens with the soft keyboard shown and resizes the window to fit above it.
		getWindow().setSoftInputMode(
			LayoutParams.SOFT_INPUT_STATE_VISIBLE |
			LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setContentView(R.layout.vehicle_edit_field);
		
		// Missing extras leave the field defaults: setting 0, key 0, and empty text and units.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mSettingId = extras.getInt("setting");
			mKey = extras.getInt("key");
			mValue = extras.getString("value");
			mUnits = extras.getString("units");
			inputType = extras.getInt("keyboard");
			setTitle(extras.getString("title"));
		}
		
		// Must follow setContentView, because Layout looks up views, and must follow the extras
		// read, because it branches on mSettingId.
		Layout(mValue, mUnits);
		
		Button button = (Button) findViewById(R.id.vehicle_edit_field_save);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.vehicle_edit_field_cancel);
		button.setOnClickListener(this);
		EditText editText = (EditText) findViewById(R.id.vehicle_edit_field_value);
		editText.addTextChangedListener(this);
		// The caller decides the keyboard type through the "keyboard" extra.
		editText.setInputType(inputType);
		// Preset cancel result: any exit that does not pass through a successful Save reports
		// RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Fills the text box with the starting value and shows the units UI that matches unitsArray:
	 * both unit views hidden when there are no units, the static label when there is one, and the
	 * spinner when there are several.
	 */
	private void Layout(String value, String units) {
		EditText editText = (EditText) findViewById(R.id.vehicle_edit_field_value);
		editText.setText(value);
		TextView textView = null;

		int hintResId = GetHintResourceId();
		textView = (TextView) findViewById(R.id.vehicle_edit_field_desc);
		textView.setText(hintResId);
		
		// CreateUnitsArray assigns only for IDs that have units; for the rest unitsArray keeps its
		// null initial value, which takes the branch that hides both unit views.
		CreateUnitsArray();
		if (unitsArray == null) {
			findViewById(R.id.vehicle_edit_field_units_choice).setVisibility(View.GONE);
			findViewById(R.id.vehicle_edit_field_units_static).setVisibility(View.GONE);
		} else {
			if (unitsArray.length == 1) {
				findViewById(R.id.vehicle_edit_field_units_choice).setVisibility(View.GONE);
				textView = (TextView) findViewById(R.id.vehicle_edit_field_units_static);
				textView.setText(unitsArray[0]);
			} else {
				findViewById(R.id.vehicle_edit_field_units_static).setVisibility(View.GONE);
				Spinner spinner = (Spinner) findViewById(R.id.vehicle_edit_field_units_choice);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
				// Preselects the entry equal to the starting unit and falls back to the first
				// entry when none matches. For example, setting 6 with units "l" selects position
				// 2, and with units "" it selects position 0.
				int unitsSelectPosition = 0;
				for (int i = 0; i < unitsArray.length; i++) {
					adapter.add(unitsArray[i]);
					if (unitsArray[i].equals(units)) {
						unitsSelectPosition = i;
					}
				}
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(unitsSelectPosition);
			}
		}
	}

	/**
	 * Maps the setting ID to the string resource shown as the description above the field; IDs 12,
	 * 13, 21 and anything above 24 fall through to the blank string.
	 */
	private int GetHintResourceId() {
		switch (mSettingId) {
			case 0:
				return R.string.vehicle_owner_hint;
			case 1:
				return R.string.vehicle_vin_hint;
			case 2:
				return R.string.vehicle_isokwp_keep_alive_hint;
			case 3:
				return R.string.vehicle_obdii_response_timeout_hint;
			case 4:
				return R.string.vehicle_minimum_bus_idle_time_hint;
			case 5:
				return R.string.vehicle_fuel_tank_capacity_hint;
			case 6:
				return R.string.vehicle_engine_displacement_hint;
			case 7:
				return R.string.vehicle_volumetric_efficiency_hint;
			case 8:
				return R.string.vehicle_maf_pid_hint;
			case 9:
				return R.string.vehicle_map_pid_hint;
			case 10:
				return R.string.vehicle_lambda_actual_pid_hint;
			case 11:
				return R.string.vehicle_lambda_commanded_pid_hint;
			case 14:
				return R.string.vehicle_curb_weight_hint;
			case 15:
				return R.string.vehicle_additional_weight_hint;
			case 16:
				return R.string.vehicle_drag_coefficient_hint;
			case 17:
				return R.string.vehicle_frontal_area_hint;
			case 18:
				return R.string.vehicle_maximum_engine_speed_hint;
			case 19:
				return R.string.vehicle_minimum_engine_speed_hint;
			case 20:
				return R.string.vehicle_shift_point_hint;
			case 22:
				return R.string.vehicle_speed_correction_hint;
			case 23:
				return R.string.vehicle_brake_specific_fuel_consumption_hint;
			case 24:
				return R.string.vehicle_mileage;
			default:
				return R.string.blank;
		}
	}

	/**
	 * Ten setting IDs get units: 5, 6, 14, 15 and 17 get a choice of several, while 7, 18, 19, 20
	 * and 23 get exactly one. Any other ID leaves unitsArray untouched.
	 */
	private void CreateUnitsArray() {
		switch (mSettingId) {
			case 5:
				unitsArray = new String[3];
				unitsArray[0] = "gal (US)";
				unitsArray[1] = "gal (UK)";
				unitsArray[2] = "l";
				break;
			case 6:
				unitsArray = new String[4];
				unitsArray[0] = "in\u00B3";
				unitsArray[1] = "cc";
				unitsArray[2] = "l";
				unitsArray[3] = "ml";
				break;
			case 7:
				unitsArray = new String[1];
				unitsArray[0] = "%";
				break;
			case 14:
			case 15:
				unitsArray = new String[2];
				unitsArray[0] = "lb";
				unitsArray[1] = "kg";
				break;
			case 17:
				unitsArray = new String[2];
				unitsArray[0] = "ft\u00B2";
				unitsArray[1] = "m\u00B2";
				break;
			case 18:
			case 19:
			case 20:
				unitsArray = new String[1];
				unitsArray[0] = "rpm";
				break;
			case 23:
				unitsArray = new String[1];
				unitsArray[0] = "lb/(hp*h)";
				break;
		}
	}

	/**
	 * Returns the unit to save: empty when the setting has none, the only entry when there is one,
	 * and otherwise the spinner's current entry looked up by position in unitsArray. The lookup
	 * relies on Layout having filled the adapter in the same order.
	 */
	private String getUnitString() {
		if (unitsArray == null) {
			return "";
		}
		if (unitsArray.length == 1) {
			return unitsArray[0];
		}

		Spinner spinner = (Spinner) findViewById(R.id.vehicle_edit_field_units_choice);
		int position = spinner.getSelectedItemPosition();
		return unitsArray[position];
	}

	/**
	 * Empty or non-numeric text gives -1, which is below the minimum of IDs 2-4, so it gets their
	 * range alert.
	 */
	private static int parseIntegerSetting(String value) {
		try {
			// Integer.parseInt rejects empty text, surrounding spaces and decimals such as
			// "1500.0" with NumberFormatException, so all of those become -1.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Writes the edited value through MainActivity and returns true, or shows an alert and returns
	 * false when a numeric setting fails its check; callers finish the activity only on true.
	 */
	private boolean Save() {
		// Set the resulting values
		EditText editText = (EditText) findViewById(R.id.vehicle_edit_field_value);
		String value = editText.getText().toString();
		String units = getUnitString();

		// An empty value is saved without a unit, so clearing the field also clears the stored
		// unit.
		if (value.equals("")) {
			units = "";
		}

		// IDs 2-4 must parse as integers within inclusive bounds. Out of range or unparsable text
		// shows an alert and returns false, so the screen stays open. Every other ID stores the
		// text as typed, under a display name.
		switch (mSettingId) {
			case 0:
				MainActivity.SetVehicleOwnerName(mKey, value);
				break;
			case 1:
				MainActivity.SetVehicleVIN(mKey, value);
				break;
			case 2:
				final int minimumTP = 1000;
				final int maximumTP = 5000;
				// Example: "2000" parses to 2000, which lies within 1000..5000 and is stored;
				// "abc" becomes -1 and triggers the alert.
				int keepAlive = parseIntegerSetting(value);
				if (keepAlive < minimumTP || keepAlive > maximumTP) {
					MainActivity.globalMainActivity.ShowAlertCallback("Error", "Must be between 1000 and 3000");
					return false;
				}
				MainActivity.SetVehicleIsoKwpKeepAliveInterval(mKey, keepAlive);
				break;
			case 3:
				final int minimumTO = 50;
				final int maximumTO = 1000;
				// Example: "40" is below 50 and is rejected; "50" and "1000" are accepted because
				// both bounds are inclusive.
				int obdiiResponseTimeoutMs = parseIntegerSetting(value);
				if (obdiiResponseTimeoutMs < minimumTO || obdiiResponseTimeoutMs > maximumTO) {
					MainActivity.globalMainActivity.ShowAlertCallback("Error", "Must be between 5 and 1000");
					return false;
				}
				MainActivity.SetVehicleObdiiResponseTimeout(mKey, obdiiResponseTimeoutMs);
				break;
			case 4:
				final int minimumMBIT = 0;
				final int maximumMBIT = 300;
				// Zero is allowed here, so "0" is saved, while empty text, parsed as -1, is
				// rejected.
				int busIdleTime = parseIntegerSetting(value);
				if (busIdleTime < minimumMBIT || busIdleTime > maximumMBIT) {
					MainActivity.globalMainActivity.ShowAlertCallback("Error", "Must be between " + minimumMBIT + " and " + maximumMBIT);
					return false;
				}
				MainActivity.SetVehicleMinimumBusIdleTime(mKey, busIdleTime);
				break;
			// From here on the value is stored as typed with no parsing; units are the empty
			// string for IDs without a units list, such as 8 through 11, 16, 22 and 24.
			case 5:
				MainActivity.SetVehicleSetting(mKey, "Fuel tank capacity", units, value);
				break;
			case 6:
				MainActivity.SetVehicleSetting(mKey, "Engine displacement", units, value);
				break;
			case 7:
				MainActivity.SetVehicleSetting(mKey, "Volumetric efficiency", units, value);
				break;
			case 8:
				MainActivity.SetVehicleSetting(mKey, "MAF PID", units, value);
				break;
			case 9:
				MainActivity.SetVehicleSetting(mKey, "MAP PID", units, value);
				break;
			case 10:
				MainActivity.SetVehicleSetting(mKey, "Lambda (actual) PID", units, value);
				break;
			case 11:
				MainActivity.SetVehicleSetting(mKey, "Lambda (commanded) PID", units, value);
				break;
			case 14:
				MainActivity.SetVehicleSetting(mKey, "Curb weight", units, value);
				break;
			case 15:
				MainActivity.SetVehicleSetting(mKey, "Additional weight", units, value);
				break;
			case 16:
				MainActivity.SetVehicleSetting(mKey, "Drag coefficient", units, value);
				break;
			case 17:
				MainActivity.SetVehicleSetting(mKey, "Frontal area", units, value);
				break;
			case 18:
				MainActivity.SetVehicleSetting(mKey, "Maximum engine speed", units, value);
				break;
			case 19:
				MainActivity.SetVehicleSetting(mKey, "Minimum engine speed", units, value);
				break;
			case 20:
				MainActivity.SetVehicleSetting(mKey, "Shift point", units, value);
				break;
			case 22:
				MainActivity.SetVehicleSetting(mKey, "Vehicle speed correction factor", units, value);
				break;
			case 23:
				MainActivity.SetVehicleSetting(mKey, "Brake specific fuel consumption", units, value);
				break;
			case 24:
				MainActivity.SetVehicleSetting(mKey, "Mileage", units, value);
				break;
		}
		// IDs with no case above write nothing but still return true, so the screen closes as if
		// saved.
		return true;
	}
	
	/**
	 * The Save button closes with RESULT_OK only when Save succeeds; on failure its alert is shown
	 * and the screen stays open for correction. Cancel closes with RESULT_CANCELED.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.vehicle_edit_field_save) {
			if (Save()) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (v.getId() == R.id.vehicle_edit_field_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		String value = s.toString();
		if (value.equals(mValue)) {
			String units = getUnitString();
			if (units.equals(mUnits)) {
			}
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void onBackPressed() {
		// If there are changes, prompt to save before exiting.
		boolean isDirty = false;

		EditText editText = (EditText) findViewById(R.id.vehicle_edit_field_value);
		String value = editText.getText().toString();
		String units = getUnitString();
		// A unit change counts only when the screen started with a non-empty unit. Example:
		// starting units "" with the spinner on "lb" and unchanged text is not dirty, while
		// starting units "kg" with the spinner on "lb" is.
		isDirty = ((!mValue.equals(value)) || (!mUnits.equals(units) && !mUnits.equals("")));
		
		if (isDirty) {
			AlertDialog dialog;
			// The dialog is built on MainActivity.currentActivity rather than on this activity;
			// its Yes path repeats the Save button's logic, so a failed check leaves the screen
			// open.
			AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.currentActivity).
				setMessage(getString(R.string.save_your_changes)).
				setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (Save()) {
								setResult(RESULT_OK);
								finish();
							}
						}
					}).
				setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// No discards the edits and closes with RESULT_CANCELED.
							setResult(RESULT_CANCELED);
							finish();
						}
					}).setTitle("");
			dialog = alert.create();
			dialog.show();
		} else {
			// Nothing changed, so leave without prompting.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
