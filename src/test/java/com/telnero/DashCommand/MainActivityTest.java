/*
 * Robolectric tests that bring the app up through Host and check start-up and orientation, the
 * status line, engine alerts, the busy indicator and user choices shown on the current screen, a
 * screen closing itself when no main activity exists, the engine-code info screen, the radio-row
 * adapter and PID record parsing. Host starts MainActivity first, so the screens opened after it
 * find it in MainActivity's static fields. The Engine's static state is reset before every test,
 * so flags set by one test (connection, last choice) do not carry into the next.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telnero.DashCommand.host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void newEngine()
	{
		Engine.reset();
	}

	@Test
	public void startSetsUpTheAppWithTheSavedOrientation()
	{
		// The setting is stored before start-up so that set-up reads it. The saved "Landscape"
		// must appear as SCREEN_ORIENTATION_LANDSCAPE both in the static s_appOrientation and in
		// the activity's requested orientation.
		MainActivity.SetSettingCurrentValue("Screen orientation", "Landscape");
		MainActivity main = Host.startApp();

		assertSame(main, MainActivity.globalMainActivity);
		assertSame(main, MainActivity.currentActivity);
		assertNotNull(MainActivity.s_accountCallApi);
		assertTrue(main.IsInitialized());
		assertFalse(main.m_isDashCommandPurchased);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, MainActivity.s_appOrientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
	}

	@Test
	public void statusLineFollowsTheEngineAndHidesWhenEmpty()
	{
		Host.startApp();
		// With no extras, the status line shows what the freshly reset engine reports, which the
		// test expects to be "Not connected".
		AccountDevicesActivity screen = Host.open(AccountDevicesActivity.class, null);
		TextView status = screen.findViewById(R.id.status_message);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals("Not connected", status.getText().toString());

		// Flipping the engine's flag is followed by an explicit setStatusText, so the label is
		// read from the engine again before it is checked.
		Engine.setConnected(true);
		screen.setStatusText();
		assertEquals("Connected", status.getText().toString());
	}

	@Test
	public void engineAlertsAndBusyIndicatorShowOnTheCurrentScreen()
	{
		MainActivity main = Host.startApp();
		AccountDevicesActivity screen = Host.open(AccountDevicesActivity.class, null);

		// The call goes to MainActivity, but the dialog is expected on the screen opened last,
		// under DIALOG_ALERT. settle runs what the call handed to the UI thread before the latest
		// dialog is looked up.
		main.ShowAlertCallback("Heads up", "Engine message");
		Host.settle();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals("Engine message", Host.message(alert));
		assertSame(alert, shadowOf(screen).getDialogById(PPE_Activity.DIALOG_ALERT));
		((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertFalse(alert.isShowing());

		// The busy indicator takes the same route. After HideBusyIndicator the screen holds no
		// dialog under DIALOG_BUSYINDICATOR, so hiding removes the dialog instead of only
		// dismissing it.
		main.ShowBusyIndicator("Working");
		Host.settle();
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy.isShowing());
		main.HideBusyIndicator();
		Host.settle();
		assertNull(shadowOf(screen).getDialogById(PPE_Activity.DIALOG_BUSYINDICATOR));
	}

	@Test
	public void userChoiceReachesTheEngineWithItsIndex()
	{
		Host.startApp();
		AccountDevicesActivity screen = Host.open(AccountDevicesActivity.class, null);

		// With three choices the third, at index 2, is expected on the neutral button. Clicking it
		// must pass 2 to the engine and close the dialog.
		screen.ShowUserChoiceInActivity("Pick", "Which one?", new String[] { "First", "Second", "Third" });
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Third", choice.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		choice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.settle();
		assertEquals(2, Engine.getLastUserChoice());
		assertFalse(choice.isShowing());
	}

	@Test
	public void userChoiceStillOpenWhenTheScreenPausesAnswersMinusOne()
	{
		Host.startApp();
		// The controller is kept so that the screen can be paused while the choice dialog is still
		// open. Pausing must answer the engine with -1.
		ActivityController<AccountDevicesActivity> controller = Robolectric.buildActivity(AccountDevicesActivity.class).setup();
		controller.get().ShowUserChoiceInActivity("Pick", "Which one?", new String[] { "Yes", "No" });
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		controller.pause();
		Host.settle();
		assertEquals(-1, Engine.getLastUserChoice());
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(controller.get()).getDialogById(PPE_Activity.DIALOG_USERCHOICE));
	}

	@Test
	public void screenStartedWithoutMainActivityClosesItself()
	{
		// Clearing the static reference means the screen finds no main activity during set-up. It
		// must finish at once and write the reason to the console output.
		MainActivity.globalMainActivity = null;
		EngineCodesMoreInfoActivity screen = Robolectric.buildActivity(EngineCodesMoreInfoActivity.class).setup().get();
		assertTrue(screen.isFinishing());
		assertTrue(MainActivity.GetConsoleOutputString().contains("globalMainActivity is null"));
	}

	@Test
	public void engineCodesMoreInfoShowsTitleIconAndDescriptions()
	{
		// Opened without extras, the screen shows its built-in title and texts.
		// getCreatedFromResId checks which drawable resource the title image was loaded from.
		Host.startApp();
		EngineCodesMoreInfoActivity screen = Host.open(EngineCodesMoreInfoActivity.class, null);
		assertEquals("Title", ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
		assertEquals(R.drawable.android_icons_attention,
			shadowOf(((ImageView) screen.findViewById(R.id.titleImage)).getDrawable()).getCreatedFromResId());
		assertEquals("Short Description", ((TextView) screen.findViewById(R.id.shortDescription)).getText().toString());
		assertEquals("Longer description of fault goes here", ((TextView) screen.findViewById(R.id.longDescription)).getText().toString());
	}

	@Test
	public void radioRowsKeepOneCheckedIncludingTheExtraRadio()
	{
		MainActivity main = Host.startApp();
		// One header row and two radio rows are built, with kinds 0 and 6. The header must not be
		// enabled, and "A" starts checked.
		PListAdapter adapter = new PListAdapter(main);
		adapter.addItem(new PListItem(0, "Header"));
		adapter.addItem(new PListItem(6, "A", true));
		adapter.addItem(new PListItem(6, "B", false));
		RadioButton extra = new RadioButton(main);
		// getCount is 3 here, so the extra radio is tagged with position 3, one past the last row.
		// Passing 3 to RadioSelected therefore selects the extra radio.
		extra.setTag(Integer.valueOf(adapter.getCount()));
		adapter.RadioSetExtra(extra);

		// Selecting row 2 unchecks row 1 and leaves the extra radio unchecked. Then selecting 3
		// unchecks row 2 and checks the extra, so exactly one radio is on across the rows and the
		// extra.
		adapter.RadioSelected(2);
		assertFalse(((PListItem) adapter.getItem(1)).checked);
		assertTrue(((PListItem) adapter.getItem(2)).checked);
		assertFalse(extra.isChecked());
		assertFalse(adapter.isEnabled(0));

		adapter.RadioSelected(3);
		assertFalse(((PListItem) adapter.getItem(2)).checked);
		assertTrue(extra.isChecked());

		// getView wraps each row's radio in a group. Its tag holds the row position, 1, following
		// the same tag scheme as the extra radio.
		ListView list = new ListView(main);
		RadioButton rowRadio = (RadioButton) ((android.view.ViewGroup) adapter.getView(1, null, list)).getChildAt(0);
		assertEquals(Integer.valueOf(1), rowRadio.getTag());
	}

	@Test
	public void pidRecordsParseIntoPidInfo()
	{
		// Records are separated by newlines and fields by '|'. The line with no separators is
		// dropped, so three lines give two PidInfo. The fourth and fifth fields are the two units:
		// they are joined as "mph / km/h" when they differ and kept single when equal ("rpm"). The
		// seventh field, 1 or 0, sets available.
		PidInfo[] pids = PidInfo.PidInfoCreator("SAE010D|Vehicle speed|Vehicle|mph|km/h|Road speed|1|%.0f|%.0f\n"
			+ "broken line\n"
			+ "FORD1310|Oil temperature|Engine|rpm|rpm|Oil|0|%.0f|%.0f");
		assertEquals(2, pids.length);
		assertEquals("SAE010D", pids[0].PID);
		assertEquals("Vehicle speed", pids[0].PID_name);
		assertEquals("mph / km/h", pids[0].unitsStr);
		assertTrue(pids[0].available);
		assertEquals("rpm", pids[1].unitsStr);
		assertFalse(pids[1].available);
	}
}
