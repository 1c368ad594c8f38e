/*
 * Exercises video log recording, quality settings, loading and playback under Robolectric. Setup
 * gives the device one back-facing camera and three camcorder profiles. Logs are saved as a log
 * file beside a video file in the directory the recorder reports. Playback tests register the
 * video's duration with ShadowMediaPlayer and fire the surface callbacks by hand before checking
 * that the media player and Engine play, pause, stop and seek together. Settings reached through
 * MainActivity.JniCall pick the recording quality, and Engine is reset and the app restarted
 * before every test.
 */
package com.telnero.DashCommand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.telnero.DashCommand.host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoLogTest
{
	private MainActivity main;

	@Before
	public void startAppWithACamera()
	{
		Engine.reset();
		main = Host.startApp();
		// The camera feature flag, the camera info at id 0 and the profiles registered below are
		// all in place before any recording screen opens.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Each row is quality, width, height; no 1080P profile is added, which
		// qualityWithoutAProfileDoesNotRecord depends on, and the settings list shows one row per
		// registered profile.
		int[][] sizes = { { CamcorderProfile.QUALITY_HIGH, 1280, 720 }, { CamcorderProfile.QUALITY_720P, 1280, 720 }, { CamcorderProfile.QUALITY_480P, 720, 480 } };
		for (int[] size : sizes)
			ShadowCamcorderProfile.addProfile(0, size[0], ShadowCamcorderProfile.createProfile(30, size[0], MediaRecorder.OutputFormat.MPEG_4,
				MediaRecorder.VideoEncoder.H264, 4000000, 30, size[1], size[2], MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	/**
	 * Writes both files that make up one saved log under the same name; the tests only check that
	 * they exist, are listed or are deleted, never what they contain.
	 */
	private static void saveLog(String name) throws IOException
	{
		// mkdirs runs first because Files.write does not create missing parent directories.
		new File(VideoLogRecordActivity.getVideoLogDirectory()).mkdirs();
		Files.write(new File(VideoLogRecordActivity.getLogFilePath(name)).toPath(), "log".getBytes("UTF-8"));
		Files.write(new File(VideoLogRecordActivity.getVideoFilePath(name)).toPath(), "video".getBytes("UTF-8"));
	}

	@Test
	public void recordingWithoutACameraAlertsAndCloses()
	{
		// The camera flag set in setup is turned off again before the screen is created.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		// Android ends an activity that finishes in onCreate without resuming it.
		VideoLogRecordActivity record = Robolectric.buildActivity(VideoLogRecordActivity.class).create().get();
		assertTrue(Host.alertMessage().startsWith("DashCommand does not detect a camera on this device."));
		assertTrue(record.isFinishing());
	}

	@Test
	public void recordStartsAndStopSavesTheLogBesideTheVideoAtTheChosenSize()
	{
		// With 480P chosen here, the camera preview later comes out at 720 by 480, the size
		// registered for QUALITY_480P in setup.
		MainActivity.JniCall(170, new Object[] { "480P" });
		ActivityController<VideoLogRecordActivity> controller = Robolectric.buildActivity(VideoLogRecordActivity.class).setup();
		VideoLogRecordActivity record = controller.get();
		assertFalse(record.isFinishing());
		// Starting a recording swaps the record button for the stop button, and stopping swaps
		// them back.
		record.findViewById(R.id.button_record).performClick();
		assertEquals(View.VISIBLE, record.findViewById(R.id.button_stop).getVisibility());
		assertEquals(View.GONE, record.findViewById(R.id.button_record).getVisibility());

		record.findViewById(R.id.button_stop).performClick();
		assertEquals(View.VISIBLE, record.findViewById(R.id.button_record).getVisibility());
		// The filter keeps only log files, so the video file saved beside each log is not counted.
		File[] logs = new File(VideoLogRecordActivity.getVideoLogDirectory()).listFiles((dir, name) -> name.endsWith(".lgf"));
		assertEquals(1, logs.length);
		// Exactly one log is written, and its generated name has no colon in it.
		assertTrue(logs[0].getName().matches("[^:]+\\.lgf"));

		// Pausing and resuming reopens the camera, so the preview size read next comes from the
		// reopened camera's parameters.
		controller.pause().resume();
		Camera.Size preview = record.m_camera.getParameters().getPreviewSize();
		assertEquals(720, preview.width);
		assertEquals(480, preview.height);
	}

	@Test
	public void recordingKeepsItsPreviewOnATapAndIsSavedWhenTheScreenIsLeft()
	{
		ActivityController<VideoLogRecordActivity> controller = Robolectric.buildActivity(VideoLogRecordActivity.class).setup();
		VideoLogRecordActivity record = controller.get();
		record.findViewById(R.id.button_record).performClick();
		// A tap on the dashboard while recording leaves the preview in its side container instead
		// of making it full size.
		record.findViewById(R.id.dashboard).performClick();
		assertEquals(record.findViewById(R.id.leftside_container), record.findViewById(R.id.preview_container).getParent());

		// Leaving the screen mid-recording stops it and saves the log, so the record button is
		// back and one log file exists.
		controller.pause();
		assertEquals(View.VISIBLE, record.findViewById(R.id.button_record).getVisibility());
		assertEquals(1, new File(VideoLogRecordActivity.getVideoLogDirectory()).listFiles((dir, name) -> name.endsWith(".lgf")).length);
	}

	@Test
	public void qualityWithoutAProfileDoesNotRecord()
	{
		// No 1080P profile is registered in setup, so starting a recording fails with an alert and
		// the record button stays shown.
		MainActivity.JniCall(170, new Object[] { "1080P" });
		VideoLogRecordActivity record = Robolectric.buildActivity(VideoLogRecordActivity.class).setup().get();
		record.findViewById(R.id.button_record).performClick();
		assertTrue(Host.alertMessage().startsWith("There was an error initializing the video."));
		assertEquals(View.VISIBLE, record.findViewById(R.id.button_record).getVisibility());
	}

	@Test
	public void qualityRowOpensTheSettingsAndShowsTheNewQualityOnReturn()
	{
		VideoLogRecordActivity record = Host.open(VideoLogRecordActivity.class, null);
		ListView settings = record.findViewById(R.id.list_settings);
		// populateItems builds the ListView's rows so that performItemClick below has a row at
		// position 1.
		shadowOf(settings).populateItems();
		settings.performItemClick(null, 1, 0);
		Intent opened = shadowOf(record).getNextStartedActivityForResult().intent;
		assertEquals(VideoLogSettingsActivity.class.getName(), opened.getComponent().getClassName());

		MainActivity.JniCall(170, new Object[] { "480P" });
		// The screen reads the quality again when the settings screen returns, so the change made
		// on the line before shows in row 1's second label.
		shadowOf(record).receiveResult(opened, Activity.RESULT_OK, null);
		assertEquals("480P", ((PListItem) settings.getAdapter().getItem(1)).label2Text);
	}

	@Test
	public void previewOpensAboveTheControlsAndTapsToggleItFullSize()
	{
		VideoLogRecordActivity record = Host.open(VideoLogRecordActivity.class, null);
		View preview = record.findViewById(R.id.preview_container);
		View root = record.findViewById(R.id.root_layout);
		View quality = record.findViewById(R.id.list_settings);
		View button = record.findViewById(R.id.button_record);
		// At first the preview sits in the left container above the quality list, and the list and
		// record button still have room.
		assertEquals(record.findViewById(R.id.leftside_container), preview.getParent());
		assertTrue(preview.getHeight() > 0 && preview.getBottom() <= quality.getTop());
		assertTrue(quality.getHeight() > 0 && button.getHeight() > 0);

		// The first tap moves the preview into the root layout at the root's full height and shows
		// a hint toast.
		record.findViewById(R.id.dashboard).performClick();
		// The layout change is posted, so the main looper must run before the parent and heights
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(root, preview.getParent());
		assertEquals(root.getHeight(), preview.getHeight());
		assertEquals("Tap to shrink preview", ShadowToast.getTextOfLatestToast());

		record.findViewById(R.id.dashboard).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A second tap puts the preview back with layout weight 8, above a quality list that is
		// visible again.
		assertEquals(8.0f, ((LinearLayout.LayoutParams) preview.getLayoutParams()).weight, 0);
		assertTrue(preview.getBottom() <= quality.getTop() && quality.getHeight() > 0);
	}

	@Test
	public void settingsListTheDeviceQualitiesAndSaveAChoice()
	{
		MainActivity.JniCall(170, new Object[] { "720P" });
		VideoLogSettingsActivity settings = Host.open(VideoLogSettingsActivity.class, null);
		// The list is found by type in the decor view, since no id is used for it here.
		ListView list = Host.find(settings.getWindow().getDecorView(), ListView.class);
		shadowOf(list).populateItems();
		// One row for each of the three profiles from setup; the stored 720P is expected at row 1,
		// checked.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("720P", ((PListItem) list.getAdapter().getItem(1)).labelText);
		assertTrue(((PListItem) list.getAdapter().getItem(1)).checked);

		// Tapping the 480P row saves it, as the JniCall read-back shows, and closes the settings
		// screen.
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		assertEquals("480P", MainActivity.JniCall(171, null));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void qualityStringsRoundTrip()
	{
		for (String quality : new String[] { "1080P", "720P", "480P", "QVGA", "CIF", "QCIF" })
			assertEquals(quality, VideoLogRecordActivity.getQualityString(VideoLogRecordActivity.getQuality(quality)));
		// An empty string maps to QUALITY_HIGH, and QUALITY_HIGH maps back to an empty string, so
		// the default round-trips too.
		assertEquals(CamcorderProfile.QUALITY_HIGH, VideoLogRecordActivity.getQuality(""));
		assertEquals("", VideoLogRecordActivity.getQualityString(CamcorderProfile.QUALITY_HIGH));
	}

	@Test
	public void loadWithNoLogsSaysSo()
	{
		VideoLogLoadActivity load = Host.open(VideoLogLoadActivity.class, null);
		// The alert's positive button is what finishes the screen.
		assertTrue(Host.alertMessage().startsWith("You do not have any recorded videologs."));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(load.isFinishing());

		// The directory is gone by the time the screen comes up, as when storage is unmounted.
		ShadowDialog.reset();
		// The screen is only created here; the directory is deleted before start and resume, so
		// the check for logs runs with the directory gone.
		ActivityController<VideoLogLoadActivity> again = Robolectric.buildActivity(VideoLogLoadActivity.class).create();
		// delete succeeds only on an existing, empty directory, so this also shows the earlier
		// screen left the directory in place with nothing in it.
		assertTrue(new File(VideoLogRecordActivity.getVideoLogDirectory()).delete());
		again.start().resume();
		assertTrue(Host.alertMessage().startsWith("You do not have any recorded videologs."));
	}

	@Test
	public void loadListsLogsDeletesOneAndOpensAnother() throws IOException
	{
		saveLog("Trip one");
		saveLog("Trip two");
		VideoLogLoadActivity load = Host.open(VideoLogLoadActivity.class, null);
		ListView list = Host.find(load.getWindow().getDecorView(), ListView.class);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		// The listing order is not fixed, so the row for "Trip one" is found by its label.
		int first = ((PListItem) list.getAdapter().getItem(0)).labelText.equals("Trip one") ? 0 : 1;

		// The long press selects the row the context menu acts on, and menu item 1 is the delete
		// entry.
		list.getChildAt(first).performLongClick();
		RoboMenuItem delete = new RoboMenuItem(1);
		load.onContextItemSelected(delete);
		android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// In this dialog the negative button is the one that confirms the delete; both the log and
		// the video file must go, and the list drops to one row.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertFalse(new File(VideoLogRecordActivity.getLogFilePath("Trip one")).exists());
		assertFalse(new File(VideoLogRecordActivity.getVideoFilePath("Trip one")).exists());
		assertEquals(1, list.getAdapter().getCount());

		// Tapping the remaining row opens playback with the log's name, not a path, in the
		// "filename" extra.
		list.performItemClick(null, 0, 0);
		Intent playback = shadowOf(load).getNextStartedActivity();
		assertEquals(VideoLogPlaybackActivity.class.getName(), playback.getComponent().getClassName());
		assertEquals("Trip two", playback.getStringExtra("filename"));
	}

	@Test
	public void playbackWithoutANameShowsItsError()
	{
		VideoLogPlaybackActivity playback = Host.open(VideoLogPlaybackActivity.class, null);
		assertEquals("No video log was loaded.", Host.alertMessage());
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertTrue(playback.isFinishing());
	}

	/**
	 * Opens a saved one-minute log for playback, its surface made as the window makes it.
	 */
	private ActivityController<VideoLogPlaybackActivity> playTrip() throws IOException
	{
		saveLog("Trip");
		// The registered info gives the video a 60000 ms duration and no preparation delay, so the
		// player can report its length at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoLogRecordActivity.getVideoFilePath("Trip")),
			new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent open = new Intent(main, VideoLogPlaybackActivity.class).putExtra("filename", "Trip");
		ActivityController<VideoLogPlaybackActivity> controller = Robolectric.buildActivity(VideoLogPlaybackActivity.class, open).setup();
		createSurface(controller.get());
		return controller;
	}

	private static void createSurface(VideoLogPlaybackActivity playback)
	{
		// Settle first so the surface view added during setup is in place before its callbacks are
		// fired.
		Host.settle();
		SurfaceView surface = (SurfaceView) ((LinearLayout) playback.findViewById(R.id.camera_preview)).getChildAt(0);
		// Each callback the activity registered on the fake holder is called here, doing what a
		// real window does when it creates the surface.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		// Settle again so the work started by surfaceCreated, such as starting the player, runs
		// before the caller checks it.
		Host.settle();
	}

	@Test
	public void playbackLoadsPlaysPausesStopsAndSeeks() throws IOException
	{
		VideoLogPlaybackActivity playback = playTrip().get();
		assertTrue(playback.m_mediaPlayer.isPlaying());
		assertTrue(Engine.isPlaying());
		SeekBar seek = playback.findViewById(R.id.seekbar_video);
		// The seek bar's maximum is the video's duration in milliseconds, 60000.
		assertEquals(60000, seek.getMax());

		playback.findViewById(R.id.button_play).performClick();
		assertTrue(playback.m_mediaPlayer.isPlaying());
		playback.findViewById(R.id.button_pause).performClick();
		assertFalse(playback.m_mediaPlayer.isPlaying());
		assertFalse(Engine.isPlaying());
		playback.findViewById(R.id.button_play).performClick();
		assertTrue(Engine.isPlaying());

		// A user move to 30000 of 60000 ms sets the Engine playback position to the fraction 0.5.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
		assertEquals(0.5, Engine.getPlaybackPosition(), 1e-9);
		// Stop halts the player and returns both the Engine position and the seek bar to 0.
		playback.findViewById(R.id.button_stop).performClick();
		assertFalse(playback.m_mediaPlayer.isPlaying());
		assertEquals(0.0, Engine.getPlaybackPosition(), 1e-9);
		assertEquals(0, seek.getProgress());

		// Firing the completion listener shows the finished alert.
		shadowOf(playback.m_mediaPlayer).invokeCompletionListener();
		assertEquals("Playback has finished.", Host.alertMessage());
	}

	@Test
	public void playbackPlaysAgainAfterLeavingAndComingBack() throws IOException
	{
		ActivityController<VideoLogPlaybackActivity> controller = playTrip();
		// A full pause, stop, restart and resume cycle needs a newly created surface before
		// playback starts again.
		controller.pause().stop();
		controller.restart().resume();
		createSurface(controller.get());
		assertTrue(controller.get().m_mediaPlayer.isPlaying());
		assertTrue(Engine.isPlaying());
	}

	/**
	 * NATIVE graphics mode makes drawing produce real pixels, so getPixel below reads what the
	 * view actually drew.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dashboardOverlayDrawsTheEnginePixels()
	{
		VideoLogDashboardView view = new VideoLogDashboardView(main);
		// The view is laid out at 40 by 20 so that its size matches the bitmap it draws into.
		view.layout(0, 0, 40, 20);
		MainActivity.JniCall(376, new Object[] { Double.valueOf(1.0) });
		// render must run before draw for the pixel at (10, 10) to come out opaque red,
		// 0xFFFF0000.
		view.render();
		Bitmap drawn = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		assertEquals(0xFFFF0000, drawn.getPixel(10, 10));
	}
}
