/*
 * Robolectric tests for the readiness monitor, console, tech log, contact, PID script and PID
 * description screens. Before each test the engine is reset and the app is started, and the
 * MainActivity is kept so a test can mark DashCommand as purchased. Engine.setConnected decides
 * whether reading and clearing codes can go ahead. Console and engine results are checked through
 * the text returned by MainActivity.GetConsoleOutputString, and outgoing email through the chooser
 * intent that Host.awaitStarted returns.
 */
package com.telnero.DashCommand;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telnero.DashCommand.host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest
{
	/**
	 * Kept so tests can set m_isDashCommandPurchased before opening a screen.
	 */
	private MainActivity main;

	@Before
	public void startApp()
	{
		Engine.reset();
		main = Host.startApp();
	}

	private static PListItem row(ListView list, int position)
	{
		return (PListItem) list.getAdapter().getItem(position);
	}

	@Test
	public void readinessShowsThePurchaseRowUntilPurchased()
	{
		ReadinessMonitorsActivity readiness = Host.open(ReadinessMonitorsActivity.class, null);
		ListView list = Host.rows(readiness, R.id.list);
		// Until purchased, the list holds only one row, which asks the user to purchase.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Purchase DashCommand to view Readiness Monitors", row(list, 0).label2Text);

		// Without a purchase, the second footer button only shows the evaluation-mode notice.
		readiness.findViewById(R.id.footer_button2).performClick();
		assertTrue(Host.alertMessage().contains("DashCommand is running in evaluation mode"));
	}

	@Test
	public void purchasedReadinessListsTheMonitorsAndReadsThemWhenConnected()
	{
		main.m_isDashCommandPurchased = true;
		ReadinessMonitorsActivity readiness = Host.open(ReadinessMonitorsActivity.class, null);
		ListView list = Host.rows(readiness, R.id.list);
		// Sixteen rows, with "Legend" at row 12. Before any read, monitors show the pending yellow
		// icon.
		assertEquals(16, list.getAdapter().getCount());
		assertEquals("Misfire monitoring", row(list, 0).labelText);
		assertEquals(R.drawable.pending_yellow, row(list, 0).imageResource);
		assertEquals("Legend", row(list, 12).labelText);

		readiness.findViewById(R.id.footer_button1).performClick();
		// Reading needs a connection, so the first tap is refused with an alert.
		assertEquals("You must be connected to the vehicle to read the codes.", Host.alertMessage());

		Engine.setConnected(true);
		readiness.findViewById(R.id.footer_button1).performClick();
		Host.settle();
		list = Host.rows(readiness, R.id.list);
		// After a connected read, row 0 shows passed and row 4 shows a failure icon.
		assertEquals(R.drawable.checkmark_green, row(list, 0).imageResource);
		assertEquals(R.drawable.attention_red, row(list, 4).imageResource);
	}

	@Test
	public void clearCodesAsksThenClearsAndReadsAgain()
	{
		main.m_isDashCommandPurchased = true;
		Engine.setConnected(true);
		ReadinessMonitorsActivity readiness = Host.open(ReadinessMonitorsActivity.class, null);
		// Purchased and connected, the second footer button asks before clearing codes.
		readiness.findViewById(R.id.footer_button2).performClick();
		AlertDialog ask = Host.latestAlert();
		assertTrue(Host.message(ask).contains("clear the codes"));
		// Here the positive button proceeds, unlike the dashboard dialogs.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("Codes cleared successfully!", Host.message(shadowOf(readiness).getDialogById(PPE_Activity.DIALOG_ALERT)));
		// Clearing codes is followed by a new read, so the rows are refreshed.
		assertEquals(R.drawable.checkmark_green, row(Host.rows(readiness, R.id.list), 0).imageResource);
	}

	/**
	 * Inflates the real console menu and runs onPrepareOptionsMenu on it, so item titles match the
	 * current debug mode.
	 */
	private static Menu consoleMenu(ConsoleActivity console)
	{
		Menu menu = new RoboMenu(console);
		console.getMenuInflater().inflate(R.menu.console_menu, menu);
		console.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void consoleShowsTheOutputAndItsMenuActs()
	{
		// The string passed through JniCall(250, ...) is what the console later shows as its
		// output.
		MainActivity.JniCall(250, new Object[] { "Engine started" });
		ConsoleActivity console = Host.open(ConsoleActivity.class, null);
		TextView text = console.findViewById(R.id.console_text);
		assertEquals("Engine started", text.getText().toString());
		assertEquals("Enable debugging", consoleMenu(console).findItem(R.id.menu_console_debug).getTitle().toString());

		// Turning debugging on also changes the menu title and appends "Debugging enabled" to the
		// console.
		assertTrue(shadowOf(console).clickMenuItem(R.id.menu_console_debug));
		assertTrue(MainActivity.GetConsoleDebugMode());
		assertEquals("Disable debugging", consoleMenu(console).findItem(R.id.menu_console_debug).getTitle().toString());
		assertTrue(text.getText().toString().endsWith("Debugging enabled"));

		shadowOf(console).clickMenuItem(R.id.menu_console_clear);
		assertEquals("", text.getText().toString());

		shadowOf(console).clickMenuItem(R.id.menu_console_sequential_logging);
		AlertDialog ask = Host.latestAlert();
		((EditText) ask.findViewById(R.id.edittext)).setText("/sdcard/trip.tr");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(MainActivity.GetConsoleOutputString().contains("Sequential writing to /sdcard/trip.tr"));
	}

	@Test
	public void techLogNeedsDebuggingNowAndWhenTheScreenOpened()
	{
		// Debugging is off, so asking for a tech log gives the refusal alert.
		ConsoleActivity console = Host.open(ConsoleActivity.class, null);
		shadowOf(console).clickMenuItem(R.id.menu_console_send);
		assertTrue(Host.alertMessage().startsWith("Debugging must be enabled before generating a tech log!"));

		// Enabling debugging after the screen opened still does not send a log; the user is asked
		// to reproduce the problem first.
		shadowOf(console).clickMenuItem(R.id.menu_console_debug);
		shadowOf(console).clickMenuItem(R.id.menu_console_send);
		assertTrue(Host.alertMessage().startsWith("Please reproduce your concern"));
	}

	@Test
	public void techLogIsWrittenAndSentThroughTheFileProvider() throws Exception
	{
		// Debugging is enabled before the screen opens, so send writes the log and goes straight
		// to an email chooser.
		MainActivity.ToggleConsoleDebugMode();
		ConsoleActivity console = Host.open(ConsoleActivity.class, null);
		shadowOf(console).clickMenuItem(R.id.menu_console_send);
		Intent chooser = Host.awaitStarted(console);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("DashCommand Techlog "));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Sent from DashCommand 4.0"));
		assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The log is attached through the app's FileProvider as techlog.tr under the config path.
		assertEquals("content://com.telnero.DashCommand.FileProvider/config/techlog.tr", stream.toString());
		File log = new File(MainActivity.GetConfigDirPath(), "techlog.tr");
		// The attached file holds exactly the console output.
		assertEquals(MainActivity.GetConsoleOutputString(), new String(Files.readAllBytes(log.toPath()), "UTF-8"));
	}

	@Test
	public void contactEmailsSupport() throws Exception
	{
		ContactActivity contact = Host.open(ContactActivity.class, null);
		ListView list = Host.rows(contact, R.id.list);
		assertEquals("Email support", row(list, 0).labelText);
		// Clicks with the row's real view and item id, so the list's click handler gets the same
		// arguments as a real tap.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent chooser = Host.awaitStarted(contact);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject is "DashCommand" followed by a timestamp of the form yyyy-MM-dd HH:mm:ss.
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).matches("DashCommand \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("If you have a comment or question"));
	}

	@Test
	public void pidScriptAddressReachesTheEngine()
	{
		AddPidScriptsActivity scripts = Host.open(AddPidScriptsActivity.class, null);
		((EditText) scripts.findViewById(R.id.edit_text)).append("42");
		scripts.findViewById(R.id.add_pid_scripts_button).performClick();
		Host.settle();
		assertTrue(MainActivity.GetConsoleOutputString().endsWith(
			"Adding PID scripts from http://www.forum.example/forum/index.php?action=dlattach;topic=42"));
	}

	/**
	 * Extras as PidDescriptionActivity reads them. caller selects the list the PID is added to: 1
	 * adds it to the mandatory logging list, 2 to the logging list.
	 */
	private static Bundle pid(int caller, boolean available)
	{
		Bundle extras = new Bundle();
		extras.putString("PID", "SAE010C");
		extras.putString("PID_name", "Engine speed");
		extras.putString("english_units", "rpm");
		extras.putString("metric_units", "rpm");
		extras.putBoolean("available", available);
		extras.putInt("caller", caller);
		return extras;
	}

	@Test
	public void pidDescriptionAddsThePidForItsCaller()
	{
		PidDescriptionActivity description = Host.open(PidDescriptionActivity.class, pid(1, true));
		assertEquals("SAE010C", ((TextView) description.findViewById(R.id.PID)).getText().toString());
		assertEquals("Available", ((TextView) description.findViewById(R.id.text_active)).getText().toString());
		assertEquals(R.drawable.android_icons_okay,
			shadowOf(((ImageView) description.findViewById(R.id.image_active)).getDrawable()).getCreatedFromResId());
		description.findViewById(R.id.persistent_pids_button_add).performClick();
		assertTrue(MainActivity.GetConsoleOutputString().contains("Added SAE010C to the mandatory logging list"));
		// For caller 1, adding shows a confirmation; its positive button closes the screen.
		Dialog added = ShadowDialog.getLatestDialog();
		assertEquals("SAE010C has been added.", Host.message(added));
		((android.app.AlertDialog) added).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(description.isFinishing());

		// An unavailable PID is shown as "Not available". With caller 2 it is added to the logging
		// list.
		PidDescriptionActivity logging = Host.open(PidDescriptionActivity.class, pid(2, false));
		assertEquals("Not available", ((TextView) logging.findViewById(R.id.text_active)).getText().toString());
		logging.findViewById(R.id.persistent_pids_button_add).performClick();
		Host.settle();
		assertTrue(MainActivity.GetConsoleOutputString().endsWith("Added SAE010C to the logging list"));
	}
}
