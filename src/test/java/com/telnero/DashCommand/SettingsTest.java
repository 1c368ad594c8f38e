/*
 * Exercises the settings and vehicle-editing screens under Robolectric. Each test seeds stored
 * values through MainActivity's static setters, opens a screen with Host.open and a Bundle built
 * by extras, then taps, types or presses back. It then checks both what the screen shows and what
 * was stored or handed back in the result. The startApp method runs before every test, so each one
 * begins with a reset Engine and a newly started app. List rows are read through checked, which
 * relies on each adapter item being a PListItem. After a dialog button is pressed, the tests call
 * Host.settle before they look at its effect.
 */
package com.telnero.DashCommand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.telnero.DashCommand.host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private MainActivity main;

	@Before
	public void startApp()
	{
		// Reset first so the app started on the next line comes up against a freshly reset Engine
		// rather than one left over from the previous test.
		Engine.reset();
		main = Host.startApp();
	}

	/**
	 * Reads the checked flag straight from the adapter's model item instead of a row view, so no
	 * layout pass is needed; a ClassCastException here means the screen's adapter does not hold
	 * PListItem rows.
	 */
	private static boolean checked(ListView list, int position)
	{
		return ((PListItem) list.getAdapter().getItem(position)).checked;
	}

	/**
	 * Takes alternating key and value arguments, so extras("key", 0, "title", "Level") puts int 0
	 * under "key" and the string "Level" under "title".
	 */
	private static Bundle extras(Object... pairs)
	{
		Bundle b = new Bundle();
		for (int i = 0; i < pairs.length; i += 2)
		{
			// Hex colours such as 0xFF102030 are int literals that autobox to Integer and land in
			// putInt; any value that is neither Integer nor String[] must be a String or the cast
			// throws ClassCastException, and an odd argument count throws
			// ArrayIndexOutOfBoundsException at pairs[i + 1].
			if (pairs[i + 1] instanceof Integer)
				b.putInt((String) pairs[i], (Integer) pairs[i + 1]);
			else if (pairs[i + 1] instanceof String[])
				b.putStringArray((String) pairs[i], (String[]) pairs[i + 1]);
			else
				b.putString((String) pairs[i], (String) pairs[i + 1]);
		}
		return b;
	}

	@Test
	public void currencyChecksTheSavedSymbolAndSavesATap()
	{
		// The euro sign is one of the four fixed rows, so the screen should check row 1 and leave
		// the custom radio button off.
		MainActivity.SetSettingCurrentValue("Currency symbol", "\u20AC");
		CurrencyActivity currency = Host.open(CurrencyActivity.class, null);
		ListView list = Host.rows(currency, R.id.list_view);
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(checked(list, 1));
		assertFalse(((RadioButton) currency.findViewById(R.id.radio)).isChecked());

		// Tapping row 2 saves the pound sign at once, with no save button, and moves the single
		// check mark from row 1 to row 2.
		list.performItemClick(null, 2, 0);
		assertEquals("\u00A3", MainActivity.GetSettingCurrentValue("Currency symbol"));
		assertTrue(checked(list, 2));
		assertFalse(checked(list, 1));
	}

	@Test
	public void currencyKeepsAndSavesACustomSymbol()
	{
		// CHF matches none of the fixed rows, so it should appear in the free-text field with the
		// custom radio button selected.
		MainActivity.SetSettingCurrentValue("Currency symbol", "CHF");
		CurrencyActivity currency = Host.open(CurrencyActivity.class, null);
		assertEquals("CHF", Host.text(currency, R.id.edittext));
		assertTrue(((RadioButton) currency.findViewById(R.id.radio)).isChecked());

		// Typing alone stores the new symbol, and row 0 staying unchecked shows a custom value
		// leaves every fixed row clear.
		Host.type(currency, R.id.edittext, "kr");
		assertEquals("kr", MainActivity.GetSettingCurrentValue("Currency symbol"));
		assertFalse(checked(Host.rows(currency, R.id.list_view), 0));
	}

	@Test
	public void fuelTypeChecksTheSavedValueAndSavesATapForTheVehicle()
	{
		// The vehicle is addressed by key 0, which the screen receives through the "key" extra and
		// uses again when it saves.
		MainActivity.SetVehicleSetting(0, "Fuel type", "", "Diesel");
		FuelTypeActivity fuel = Host.open(FuelTypeActivity.class, extras("key", 0));
		ListView list = Host.rows(fuel, R.id.list);
		assertTrue(checked(list, 1));
		assertFalse(checked(list, 0));

		list.performItemClick(null, 2, 0);
		// The stored setting reads back as value then units, and a fuel type is saved with an
		// empty units string.
		assertArrayEquals(new String[] { "E85", "" }, MainActivity.GetFirstVehicleSetting(0, "Fuel type"));
		assertTrue(checked(list, 2));
	}

	@Test
	public void orientationChoiceIsSavedSetAndApplied()
	{
		// Portrait is expected at row 1, and the tap on row 4 below expects Reverse Landscape.
		MainActivity.Settings_SetScreenOrientation("Portrait");
		SettingsScreenOrientationActivity screen = Host.open(SettingsScreenOrientationActivity.class, null);
		ListView list = Host.rows(screen, R.id.list);
		assertTrue(checked(list, 1));

		// One tap has three effects that are checked separately: the saved string, the static
		// s_appOrientation, and the orientation requested by the open screen itself.
		list.performItemClick(null, 4, 0);
		assertEquals("Reverse Landscape", MainActivity.Settings_GetScreenOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, MainActivity.s_appOrientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, screen.getRequestedOrientation());
		assertTrue(checked(list, 4));
		assertFalse(checked(list, 1));
	}

	@Test
	public void orientationSettingMapsToTheActivityConstant()
	{
		// "unknown" is included to show that any unrecognised saved string falls back to
		// SCREEN_ORIENTATION_SENSOR, the same as "Auto".
		String[] saved = { "Portrait", "Reverse Portrait", "Landscape", "Reverse Landscape", "Auto", "unknown" };
		int[] expected = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_SENSOR };
		for (int i = 0; i < saved.length; i++)
		{
			MainActivity.Settings_SetScreenOrientation(saved[i]);
			// The saved string is the assertion message, so a failure names the setting that
			// mapped wrongly.
			assertEquals(saved[i], expected[i], SettingsScreenOrientationActivity.GetOrientationFromSettings());
		}
	}

	@Test
	public void listWithSelectionReturnsTheTappedIndex()
	{
		// The screen receives the choices, the current choice as a string, and a window title; it
		// marks the row whose text equals selectedValue, so "Medium" checks row 1.
		ListViewWithSelection pick = Host.open(ListViewWithSelection.class,
			extras("values", new String[] { "Low", "Medium", "High" }, "selectedValue", "Medium", "title", "Level"));
		ListView list = Host.rows(pick, R.id.list);
		assertEquals("Level", pick.getTitle().toString());
		assertTrue(checked(list, 1));

		// The result carries the tapped index, 2, not the text "High", and the screen finishes
		// itself without a separate confirm step.
		list.performItemClick(null, 2, 0);
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(2, shadowOf(pick).getResultIntent().getIntExtra("SelectedValue", -1));
	}

	@Test
	public void singleTextFieldSavesCancelsAndAsksOnBack()
	{
		// The same Bundle is reused for all three screens below, so each one starts from "Old".
		Bundle in = extras("value", "Old", "title", "Name", "description", "Your name", "keyboard", 1);
		SingleTextFieldActivity edit = Host.open(SingleTextFieldActivity.class, in);
		assertEquals("Old", Host.text(edit, R.id.edit_field));
		Host.type(edit, R.id.edit_field, "New");
		Host.click(edit, R.id.button_save);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("New", shadowOf(edit).getResultIntent().getStringExtra("value"));

		// Cancel still sets a result intent, since getResultIntent is dereferenced below, but that
		// intent carries no "value" extra.
		SingleTextFieldActivity cancelled = Host.open(SingleTextFieldActivity.class, in);
		Host.click(cancelled, R.id.button_cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertNull(shadowOf(cancelled).getResultIntent().getStringExtra("value"));

		SingleTextFieldActivity back = Host.open(SingleTextFieldActivity.class, in);
		Host.type(back, R.id.edit_field, "Changed");
		// With unsaved edits, back must not finish the screen straight away; it asks first, and
		// the positive answer saves and returns the edited text.
		back.onBackPressed();
		AlertDialog ask = Host.latestAlert();
		assertEquals("Save your changes?", Host.message(ask));
		assertFalse(back.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("Changed", shadowOf(back).getResultIntent().getStringExtra("value"));
	}

	@Test
	public void colorPickerKeepsGridFieldsAndSeekBarsInAgreement()
	{
		// 0xFF102030 splits into red 0x10 (16), green 0x20 and blue 0x30 (48), which should show
		// in the red field and on the blue seek bar.
		ColorPickerActivity picker = Host.open(ColorPickerActivity.class, extras("selectedColor", 0xFF102030));
		assertEquals("16", Host.text(picker, R.id.edittext_red));
		assertEquals(0x30, ((SeekBar) picker.findViewById(R.id.seekbar_blue)).getProgress());

		android.widget.GridView grid = picker.findViewById(R.id.grid_colors);
		// Grid cell 6 is expected to be pure red, so the red field, green field and red seek bar
		// must all update from one tap.
		grid.performItemClick(null, 6, 6);
		assertEquals("255", Host.text(picker, R.id.edittext_red));
		assertEquals("0", Host.text(picker, R.id.edittext_green));
		assertEquals(255, ((SeekBar) picker.findViewById(R.id.seekbar_red)).getProgress());

		// Each control drives the others: typing 128 moves the green bar, and moving the blue bar
		// to 64 rewrites the blue field.
		Host.type(picker, R.id.edittext_green, "128");
		assertEquals(128, ((SeekBar) picker.findViewById(R.id.seekbar_green)).getProgress());
		((SeekBar) picker.findViewById(R.id.seekbar_blue)).setProgress(64);
		assertEquals("64", Host.text(picker, R.id.edittext_blue));
		// Red stays at 0xFF in the result after 300 is typed, so the result is 0xFF alpha, red
		// 0xFF, green 128 (0x80) and blue 64 (0x40), giving 0xFFFF8040.
		Host.type(picker, R.id.edittext_red, "300");

		Host.click(picker, R.id.button_ok);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(0xFFFF8040, shadowOf(picker).getResultIntent().getIntExtra("selectedColor", 0));

		ColorPickerActivity cancelled = Host.open(ColorPickerActivity.class, extras("selectedColor", 0xFF000000));
		Host.click(cancelled, R.id.button_cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void colorPickerWithAllowedColorsOffersOnlyTheGrid()
	{
		// With allowedColors given, the grid holds only those two colours, and the number fields
		// and seek bars are disabled so no other colour can be made.
		ColorPickerActivity picker = Host.open(ColorPickerActivity.class,
			extras("selectedColor", 0xFF000000, "allowedColors", new String[] { "#00FF00", "#0000FF" }));
		android.widget.GridView grid = picker.findViewById(R.id.grid_colors);
		assertEquals(2, grid.getAdapter().getCount());
		assertFalse(picker.findViewById(R.id.edittext_red).isEnabled());
		assertFalse(picker.findViewById(R.id.seekbar_green).isEnabled());
		// Grid position 1 is the second allowed colour, "#0000FF", returned as the opaque int
		// 0xFF0000FF.
		grid.performItemClick(null, 1, 1);
		Host.click(picker, R.id.button_ok);
		assertEquals(0xFF0000FF, shadowOf(picker).getResultIntent().getIntExtra("selectedColor", 0));
	}

	@Test
	public void vehicleFieldSavesThroughItsSetterWithUnits()
	{
		// Setting 5 saves under "Fuel tank capacity", and the "l" units select spinner entry 2.
		VehicleEditFieldActivity edit = Host.open(VehicleEditFieldActivity.class,
			extras("setting", 5, "key", 0, "value", "16", "units", "l", "title", "Fuel tank capacity"));
		assertEquals(2, ((Spinner) edit.findViewById(R.id.vehicle_edit_field_units_choice)).getSelectedItemPosition());
		// Choosing spinner entry 0 before saving stores its units text, "gal (US)", next to the
		// typed value.
		Host.type(edit, R.id.vehicle_edit_field_value, "15");
		((Spinner) edit.findViewById(R.id.vehicle_edit_field_units_choice)).setSelection(0);
		Host.click(edit, R.id.vehicle_edit_field_save);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertArrayEquals(new String[] { "15", "gal (US)" }, MainActivity.GetFirstVehicleSetting(0, "Fuel tank capacity"));

		// When the passed units are empty, this setting saves with "rpm" under "Maximum engine
		// speed", so the units come from the setting itself.
		VehicleEditFieldActivity rpm = Host.open(VehicleEditFieldActivity.class,
			extras("setting", 18, "key", 0, "value", "", "units", ""));
		Host.type(rpm, R.id.vehicle_edit_field_value, "6500");
		Host.click(rpm, R.id.vehicle_edit_field_save);
		assertArrayEquals(new String[] { "6500", "rpm" }, MainActivity.GetFirstVehicleSetting(0, "Maximum engine speed"));
	}

	@Test
	public void vehicleFieldRefusesValuesOutOfRangeAndKeepsTheScreen()
	{
		// Settings 2, 3 and 4 each get one value above their range and one empty value; both must
		// be refused.
		int[] ids = { 2, 3, 4 };
		String[] tooLarge = { "6000", "1001", "301" };
		String[] names = { "ISO/KWP keep alive interval", "OBD-II response timeout", "Minimum bus idle time" };
		for (int i = 0; i < ids.length; i++)
		{
			for (String typed : new String[] { tooLarge[i], "" })
			{
				VehicleEditFieldActivity edit = Host.open(VehicleEditFieldActivity.class,
					extras("setting", ids[i], "key", 0, "value", "", "units", ""));
				Host.type(edit, R.id.vehicle_edit_field_value, typed);
				Host.click(edit, R.id.vehicle_edit_field_save);
				// A refused value shows a range alert, keeps the screen open and leaves the stored
				// value and units empty.
				assertTrue(Host.alertMessage().startsWith("Must be between"));
				assertFalse(edit.isFinishing());
				assertArrayEquals(new String[] { "", "" }, MainActivity.GetFirstVehicleSetting(0, names[i]));
			}
		}
		// 200 is inside setting 3's range, so it is accepted, the screen finishes, and the value
		// is stored with "ms" units.
		VehicleEditFieldActivity edit = Host.open(VehicleEditFieldActivity.class, extras("setting", 3, "key", 0, "value", "", "units", ""));
		Host.type(edit, R.id.vehicle_edit_field_value, "200");
		Host.click(edit, R.id.vehicle_edit_field_save);
		assertTrue(edit.isFinishing());
		assertArrayEquals(new String[] { "200", "ms" }, MainActivity.GetFirstVehicleSetting(0, "OBD-II response timeout"));
	}

	@Test
	public void vehicleFieldAsksOnBackWithChanges()
	{
		VehicleEditFieldActivity edit = Host.open(VehicleEditFieldActivity.class,
			extras("setting", 0, "key", 0, "value", "Pat", "units", ""));
		// Back with the value unchanged from "Pat" finishes straight away, with no question asked.
		edit.onBackPressed();
		assertTrue(edit.isFinishing());

		// Once the value changes to "Sam", back asks first, and only the positive answer saves and
		// finishes the screen.
		edit = Host.open(VehicleEditFieldActivity.class, extras("setting", 0, "key", 0, "value", "Pat", "units", ""));
		Host.type(edit, R.id.vehicle_edit_field_value, "Sam");
		edit.onBackPressed();
		AlertDialog ask = Host.latestAlert();
		assertFalse(edit.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(edit.isFinishing());
		assertEquals("Sam", MainActivity.GetFirstVehicleSetting(0, "Owner")[0]);
	}

	@Test
	public void tireSizeSplitsAndJoins()
	{
		// "225/45R17" is split at the slash and the R into width 225, profile 45 and diameter 17.
		VehicleEditTireSizeActivity tire = Host.open(VehicleEditTireSizeActivity.class, extras("key", 0, "value", "225/45R17"));
		assertEquals("225", Host.text(tire, R.id.edit_width));
		assertEquals("45", Host.text(tire, R.id.edit_profile));
		assertEquals("17", Host.text(tire, R.id.edit_diameter));
		// The padded " 40 " is trimmed before the parts are joined, giving "225/40R17".
		Host.type(tire, R.id.edit_profile, " 40 ");
		Host.click(tire, R.id.vehicle_edit_field_save);
		assertEquals("225/40R17", MainActivity.GetFirstVehicleSetting(0, "Tire size specification")[0]);

		// With the diameter cleared, no partial size is stored; the whole specification saves as
		// an empty string.
		tire = Host.open(VehicleEditTireSizeActivity.class, extras("key", 0, "value", "225/45R17"));
		Host.type(tire, R.id.edit_diameter, "");
		Host.click(tire, R.id.vehicle_edit_field_save);
		assertEquals("", MainActivity.GetFirstVehicleSetting(0, "Tire size specification")[0]);
	}

	@Test
	public void finalDriveRatiosShowGearRatiosAndSaveThemMultipliedBack()
	{
		// A comma-decimal locale must not change the numbers shown or stored.
		java.util.Locale before = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try
		{
			// Each stored final drive ratio is a gear ratio times the axle ratio, so the fields
			// show 12.60/3.60 = 3.50, 7.20/3.60 = 2.00 and 3.60/3.60 = 1.00, and the fourth gear
			// stays empty.
			VehicleEditFinalDriveRatiosActivity ratios = Host.open(VehicleEditFinalDriveRatiosActivity.class,
				extras("key", 0, "value", "12.60;7.20;3.60", "axle", "3.60"));
			assertEquals("3.50", Host.text(ratios, R.id.first_gear_edit));
			assertEquals("1.00", Host.text(ratios, R.id.third_gear_edit));
			assertEquals("", Host.text(ratios, R.id.fourth_gear_edit));

			// On save, every gear is multiplied by the new axle 4.00: 3.50, 2.00, 1.00 and 0.80
			// become 14.00, 8.00, 4.00 and 3.20, joined with semicolons and written with dots.
			Host.type(ratios, R.id.axle_edit, "4.00");
			Host.type(ratios, R.id.fourth_gear_edit, "0.80");
			Host.click(ratios, R.id.vehicle_edit_field_save);
			assertTrue(ratios.isFinishing());
			assertEquals("14.00;8.00;4.00;3.20", MainActivity.GetFirstVehicleSetting(0, "Final drive ratios")[0]);
			assertEquals("4.00", MainActivity.GetFirstVehicleSetting(0, "Axle ratio")[0]);
		}
		finally
		{
			java.util.Locale.setDefault(before);
		}
	}

	@Test
	public void finalDriveRatiosRefuseAGearLargerThanTheOneBefore()
	{
		// Gear ratios must get smaller from one gear to the next, so 3.5 after 3.0 is refused.
		VehicleEditFinalDriveRatiosActivity ratios = Host.open(VehicleEditFinalDriveRatiosActivity.class,
			extras("key", 0, "value", "", "axle", ""));
		Host.type(ratios, R.id.first_gear_edit, "3.0");
		Host.type(ratios, R.id.second_gear_edit, "3.5");
		Host.click(ratios, R.id.vehicle_edit_field_save);
		// The alert names both gear numbers, the screen stays open, and nothing is stored.
		assertEquals("Gear 2 should be smaller than gear 1", Host.alertMessage());
		assertFalse(ratios.isFinishing());
		assertEquals("", MainActivity.GetFirstVehicleSetting(0, "Final drive ratios")[0]);
	}

	@Test
	public void tuneSwitchGoesToTheEngineAndChecksTheAnsweredTune()
	{
		// currentTune 2 is shown as a check on row 1, one below the tune number.
		VehicleManagerCSP5Activity tunes = Host.open(VehicleManagerCSP5Activity.class, extras("currentTune", 2));
		ListView list = Host.rows(tunes, R.id.list);
		assertTrue(checked(list, 1));

		// Tapping row 3 sends a request through the engine and shows a busy dialog while it runs;
		// the check moves only once the answer arrives.
		list.performItemClick(null, 3, 0);
		assertTrue(shadowOf(tunes).getDialogById(PPE_Activity.DIALOG_BUSYINDICATOR).isShowing());
		Host.settle();
		assertTrue(checked(list, 3));
		assertFalse(checked(list, 1));
		// After the answer, the busy dialog is removed rather than just hidden, so looking it up
		// returns null.
		assertNull(shadowOf(tunes).getDialogById(PPE_Activity.DIALOG_BUSYINDICATOR));
	}

	@Test
	public void tuneSwitchAnswered503OffersThePurchasePage()
	{
		VehicleManagerCSP5Activity tunes = Host.open(VehicleManagerCSP5Activity.class, extras("currentTune", 1));
		// The request callback is called directly with status 503 to take the purchase branch
		// without going through the engine.
		tunes.onSendCSP5RequestFinished(503, 0);
		AlertDialog offer = Host.latestAlert();
		assertEquals(tunes.getString(R.string.csp5_purchase_message), Host.message(offer));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// The positive button opens AccountPurchaseActivity with the feature and year extras
		// checked below.
		Intent started = shadowOf(tunes).getNextStartedActivity();
		assertEquals(AccountPurchaseActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("EFILIVE", started.getStringExtra("feature"));
		assertEquals("2015", started.getStringExtra("year"));
		// The refused switch leaves the original tune, 1, checked on row 0.
		assertTrue(checked(Host.rows(tunes, R.id.list), 0));
	}
}
