/*
 * Robolectric tests for choosing, deleting, downloading and installing dashboards. Before each
 * test the engine is reset, the app is started and a file Mine.dashxl is written into the dashxl
 * folder under the config directory, so the chooser lists the built-in dashboards plus one from a
 * file. SelectedDashboard fills its list on its own thread, so listed polls until the expected row
 * count appears. delete drives the long-press context menu. The library tests pick an entry in
 * DownloadDashboards, follow it to DashboardDetails, confirm a download or install, and then check
 * the file written and the current skin set.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telnero.DashCommand.host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	/**
	 * The folder that file dashboards are listed from and written to; tests check the files in it
	 * directly.
	 */
	private File dashxl;

	@Before
	public void startApp() throws IOException
	{
		Engine.reset();
		Host.startApp();
		dashxl = new File(MainActivity.GetConfigDirPath(), "dashxl");
		dashxl.mkdirs();
		// A minimal dashboard file, enough for it to be listed as "Mine".
		Files.write(new File(dashxl, "Mine.dashxl").toPath(), "<dashboard/>".getBytes("UTF-8"));
	}

	/**
	 * Waits for the screen's own thread to list the dashboards.
	 */
	private static ListView listed(SelectedDashboard screen, int rows) throws InterruptedException
	{
		ListView list = screen.findViewById(R.id.list);
		// Tries up to 100 times, 20 ms apart (about 2 seconds), before the assert below reports
		// the wrong count.
		for (int i = 0; i < 100 && list.getAdapter().getCount() != rows; i++)
		{
			Thread.sleep(20);
			Host.settle();
		}
		assertEquals(rows, list.getAdapter().getCount());
		// Lays out the rows so getChildAt can return them for long clicks.
		shadowOf(list).populateItems();
		return list;
	}

	private static PListItem row(ListView list, int position)
	{
		return (PListItem) list.getAdapter().getItem(position);
	}

	private static void delete(SelectedDashboard screen, ListView list, int position)
	{
		// Without registration, the long press below would open no context menu.
		screen.registerForContextMenu(list);
		// A file dashboard row is not consumed by onItemLongClick, so the long press goes on to
		// the context menu.
		assertFalse(screen.onItemLongClick(list, null, position, 0));
		list.getChildAt(position).performLongClick();
		RoboMenuItem delete = new RoboMenuItem();
		// The menu item is matched by its title, so it uses the same delete string resource as the
		// screen.
		delete.setTitle(screen.getString(R.string.delete_dashboard));
		screen.onContextItemSelected(delete);
		Host.settle();
	}

	@Test
	public void selectedDashboardListsBuiltInAndFileDashboardsAndMakesATapCurrent() throws Exception
	{
		SelectedDashboard screen = Host.open(SelectedDashboard.class, null);
		// Six rows, as asserted below: 0 "Download", 2 "My Dashboards", 3 "Classic" (checked as
		// current) and 5 "Mine" from the file. Row 1 opens the library.
		ListView list = listed(screen, 6);
		assertEquals("Download", row(list, 0).labelText);
		assertEquals("My Dashboards", row(list, 2).labelText);
		assertEquals("Classic", row(list, 3).labelText);
		assertTrue(row(list, 3).checked);
		assertEquals("Mine", row(list, 5).labelText);

		// Tapping a dashboard makes it the current skin set and moves the check mark to it.
		list.performItemClick(null, 5, 0);
		Host.settle();
		assertEquals("Mine", MainActivity.Dashboard_GetSkinSetName());
		assertTrue(row(list, 5).checked);
		assertFalse(row(list, 3).checked);

		list.performItemClick(null, 1, 0);
		Host.follow(screen, DownloadDashboards.class);
	}

	@Test
	public void deletingAFileDashboardAsksDeletesAndRelists() throws Exception
	{
		SelectedDashboard screen = Host.open(SelectedDashboard.class, null);
		ListView list = listed(screen, 6);
		// A long press on row 1 is consumed by onItemLongClick itself, unlike the file row.
		assertTrue(screen.onItemLongClick(list, null, 1, 0));
		delete(screen, list, 5);
		AlertDialog ask = Host.latestAlert();
		assertEquals("Are you sure you want to delete Mine?", Host.message(ask));
		// The negative button is the one that deletes.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertFalse(new File(dashxl, "Mine.dashxl").exists());
		assertEquals("Dashboard Mine was deleted", Host.message(shadowOf(screen).getDialogById(PPE_Activity.DIALOG_ALERT)));
		// The list is rebuilt without "Mine", leaving five rows.
		listed(screen, 5);
	}

	@Test
	public void builtInDashboardCannotBeDeleted() throws Exception
	{
		SelectedDashboard screen = Host.open(SelectedDashboard.class, null);
		ListView list = listed(screen, 6);
		// Row 4 is a built-in dashboard, so delete shows an error and the list keeps all six rows.
		delete(screen, list, 4);
		assertEquals("Error: This dashboard cannot be deleted.", Host.message(ShadowDialog.getLatestDialog()));
		listed(screen, 6);
	}

	@Test
	public void libraryDashboardsAreListedAndTheDetailsShown()
	{
		DownloadDashboards library = Host.open(DownloadDashboards.class, null);
		ListView list = library.findViewById(R.id.list);
		shadowOf(list).populateItems();
		// The library lists two dashboards; the second, tapped below, has file id 102.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Track Day", ((PListItem) list.getAdapter().getItem(0)).labelText);
		list.performItemClick(null, 1, 0);
		assertEquals(102, DownloadDashboards.selectedDashboard.fileId);

		DashboardDetails details = Host.follow(library, DashboardDetails.class);
		Host.settle();
		assertEquals("Economy", ((TextView) details.findViewById(R.id.dashboard_title)).getText().toString());
		assertEquals("ver: 2.0", ((TextView) details.findViewById(R.id.dashboard_version)).getText().toString());
		// The details screen shows the size formatted with one decimal and "KB".
		assertEquals("29.8 KB", ((TextView) details.findViewById(R.id.dashboard_size)).getText().toString());
		assertEquals("M. Chen", ((TextView) details.findViewById(R.id.dashboard_author)).getText().toString());
		assertEquals("2025-06-02", ((TextView) details.findViewById(R.id.dashboard_date)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.dashboard_description)).getText().toString().startsWith("Fuel economy"));
		assertNotNull(((android.widget.ImageView) details.findViewById(R.id.dashboard_image)).getDrawable());
	}

	/**
	 * Opens the library, taps the entry at position, and returns the details screen it leads to.
	 */
	private static DashboardDetails details(int position)
	{
		DownloadDashboards library = Host.open(DownloadDashboards.class, null);
		((ListView) library.findViewById(R.id.list)).performItemClick(null, position, 0);
		DashboardDetails details = Host.follow(library, DashboardDetails.class);
		Host.settle();
		return details;
	}

	private static void confirm(View button)
	{
		button.performClick();
		// In these confirmation dialogs the negative button is the one that proceeds.
		Host.latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
	}

	@Test
	public void downloadAsksWritesTheFileAndAsksBeforeOverwriting() throws Exception
	{
		DashboardDetails details = details(0);
		confirm(details.findViewById(R.id.dashboard_download));
		File file = new File(dashxl, "TrackDay.dashxl");
		assertTrue(file.exists());
		assertEquals("Track Day was downloaded.", Host.message(shadowOf(details).getDialogById(PPE_Activity.DIALOG_ALERT)));
		// A download writes the file but leaves the current skin set as it was.
		assertEquals("Classic", MainActivity.Dashboard_GetSkinSetName());

		// Changing the file's contents makes the next download find an existing file and ask
		// before overwriting.
		Files.write(file.toPath(), "old".getBytes("UTF-8"));
		confirm(details.findViewById(R.id.dashboard_download));
		AlertDialog overwrite = Host.latestAlert();
		assertEquals("This dashboard file already exists! Do you want to overwrite it?", Host.message(overwrite));
		overwrite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		// After the overwrite is confirmed, the file holds the downloaded dashboard again and not
		// "old".
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("skinset=\"TrackDay\""));
	}

	@Test
	public void installWritesTheFileAndMakesItCurrent()
	{
		DashboardDetails details = details(1);
		// Unlike download, install also makes the dashboard the current skin set.
		confirm(details.findViewById(R.id.dashboard_install));
		assertTrue(new File(dashxl, "Economy.dashxl").exists());
		assertEquals("Economy", MainActivity.Dashboard_GetSkinSetName());
		assertEquals("Economy was installed.", Host.message(shadowOf(details).getDialogById(PPE_Activity.DIALOG_ALERT)));
	}
}
