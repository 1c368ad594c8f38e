/*
 * Starts the app and connects the Java screens to the native engine loaded by the static block.
 * onCreate records this activity in globalMainActivity and creates the shared AccountCallAPI
 * before engine-backed state is read. The static native methods read and write settings, vehicles
 * and dashboards. The UI helpers route alerts and busy indicators to whichever PPE_Activity is in
 * currentActivity at the time of the call. ScheduleRenderThreadJniCall queues engine calls on one
 * background thread.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's start and the bridge to the native engine. Every screen reaches the engine through
 * the static native calls here, and the engine reaches the screens through currentActivity.
 */
public class MainActivity extends PPE_Activity
{
	/**
	 * Loads the library when the class is first initialized, before any of its native methods can
	 * be called.
	 */
	static
	{
		System.loadLibrary("DashCommand");
	}

	public static MainActivity globalMainActivity = null;
	/**
	 * Read at each call by the UI helpers here and by AccountCallAPI, so messages go to the screen
	 * current at that moment.
	 */
	public static PPE_Activity currentActivity = null;
	/**
	 * Created in onCreate; other code uses it after that.
	 */
	public static AccountCallAPI s_accountCallApi = null;
	public static int s_appOrientation = 0;
	public static int s_privateLabelType = 0;
	public static final boolean USE_HAMBURGER_BUTTON = false;
	public static final boolean USE_CARBON_BACKGROUND = false;

	public boolean s_appIsClosing = false;
	public boolean m_isDashCommandPurchased = false;
	public int[] g_readinessMonitors = new int[12];

	/**
	 * The engine's render thread: scheduled engine calls run on it one at a time, in order. It is
	 * held apart because MainActivity's own static start belongs to the engine's library.
	 */
	static final class RenderThread
	{
		/**
		 * One thread, so queued engine calls never overlap and run in submission order.
		 */
		static final ExecutorService queue = Executors.newSingleThreadExecutor();
	}

	private boolean m_isInitialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, so engine calls and account code during the rest of onCreate can reach this
		// activity.
		globalMainActivity = this;
		s_accountCallApi = new AccountCallAPI();
		s_appOrientation = SettingsScreenOrientationActivity.GetOrientationFromSettings();
		// The engine's answer is a Boolean, unboxed here; readAccount refreshes it after each
		// accepted account reply.
		m_isDashCommandPurchased = (Boolean) JniCall(66, null);
		// The engine draws its own screens; none of them is rebuilt here.
		setContentView(new FrameLayout(this));
		// Set last, so IsInitialized is true only after the account client and engine state are in
		// place.
		m_isInitialized = true;
	}

	public boolean IsInitialized()
	{
		return m_isInitialized;
	}

	public void CheckRevertToActivity()
	{
		// Nothing in the program sets a screen to revert to, so there is nothing to check.
	}

	public void ScheduleRenderThreadJniCall(final int call, final Object[] args)
	{
		// The caller does not wait, and the call's result is discarded.
		RenderThread.queue.execute(() -> JniCall(call, args));
	}

	public void ShowAlertCallback(final String title, final String msg)
	{
		// The screen is captured now, so the alert goes to it even if another screen becomes
		// current before the UI thread runs.
		final PPE_Activity activity = currentActivity;
		activity.runOnUiThread(() -> activity.ShowAlertInActivity(title, msg));
	}

	public void ShowBusyIndicator(final String msg)
	{
		final PPE_Activity activity = currentActivity;
		activity.runOnUiThread(() -> activity.ShowBusyIndicatorInActivity(msg));
	}

	public void HideBusyIndicator()
	{
		final PPE_Activity activity = currentActivity;
		activity.runOnUiThread(() -> activity.HideBusyIndicatorInActivity());
	}

	public void ShowEvalModeMessage(String msg)
	{
		// The engine's string sits between msg and the evaluation-mode sentence.
		String productName = (String) JniCall(42, null);
		ShowAlertCallback("", msg + productName + " is running in evaluation mode until it is purchased.");
	}

	public void ValidatePurchase(String data, String signature)
	{
		// The result reaches the purchase screens through AccountCallAPI's callbacks, not through
		// this method.
		s_accountCallApi.ValidatePurchase(data, signature);
	}

	public void LaunchPurchasePidPage(String feature, String year)
	{
		// The purchase list is opened from the current screen with the feature and year passed as
		// extras.
		Intent intent = new Intent(currentActivity, AccountPurchaseActivity.class);
		intent.putExtra("feature", feature);
		intent.putExtra("year", year);
		currentActivity.startActivity(intent);
	}

	/**
	 * The account server's address from the engine's settings, always ending in "/".
	 */
	public static String getAccountServerBaseUrl()
	{
		String url = GetSettingCurrentValue("account_server_url");
		// A missing or empty setting falls back to the built-in address.
		if (url == null || url.equals(""))
			url = "https://account.example/";
		return url.endsWith("/") ? url : url + "/";
	}

	public static String GetConfigDirPath()
	{
		// The app's private files directory; globalMainActivity must already be set by onCreate.
		return globalMainActivity.getFilesDir().getPath();
	}

	public static boolean EnsureDirectoryExists(String path)
	{
		File directory = new File(path);
		// mkdirs' result is not used; checking isDirectory afterwards also returns true for a
		// directory that already existed.
		directory.mkdirs();
		return directory.isDirectory();
	}

	public static boolean IsCurrentClass(String simpleName)
	{
		// Compares simple names only, and returns false while no screen is current.
		return currentActivity != null && currentActivity.getClass().getSimpleName().equals(simpleName);
	}

	public static String GetLocalTimeString()
	{
		// Local time in the device's default time zone, for example "2024-01-31 13:05:09".
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String GetFilesizeString(long bytes)
	{
		// 1023 gives "1023 bytes", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
		if (bytes < 1024)
			return bytes + " bytes";
		if (bytes < 1024 * 1024)
			return String.format("%.1f KB", bytes / 1024.0);
		return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
	}

	// Engine calls, answered by the native library
	public static native Object JniCall(int call, Object[] args);
	public static native void UserChoiceMade(int choice);
	public static native boolean Settings_GetFullScreenMode();
	public static native String Settings_GetScreenOrientation();
	public static native void Settings_SetScreenOrientation(String orientation);
	public static native String[] GetSettingValueList(String name);
	public static native String GetSettingCurrentValue(String name);
	public static native void SetSettingCurrentValue(String name, String value);
	public static native int GetCurrentVehicleKey();
	public static native String GetVehicleYear(int key);
	public static native String GetVehicleMake(int key);
	public static native String GetVehicleModel(int key);
	public static native String GetVehicleType(int key);
	public static native String GetVehicleVIN(int key);
	public static native String[] GetFirstVehicleSetting(int key, String name);
	public static native void SetVehicleSetting(int key, String name, String units, String value);
	public static native void SetVehicleOwnerName(int key, String name);
	public static native void SetVehicleVIN(int key, String vin);
	public static native void SetVehicleIsoKwpKeepAliveInterval(int key, int interval);
	public static native void SetVehicleObdiiResponseTimeout(int key, int timeout);
	public static native void SetVehicleMinimumBusIdleTime(int key, int idleTime);
	public static native String GetPidString();
	public static native void Logging_AddToMandatoryPidList(String pid);
	public static native boolean IsConnected();
	public static native boolean GetConsoleDebugMode();
	public static native void ToggleConsoleDebugMode();
	public static native String GetConsoleOutputString();
	public static native void ClearConsoleOutputStrings();
	public static native void SetDebugSequentialWriting(String filename);
	public static native byte[] GetLogfileData();
	public static native SkinsetInfo[] AddDefaultSkins();
	public static native SkinsetInfo[] AddSkinsFromDirectory(String directory);
	public static native String Dashboard_GetSkinSetName();
	/**
	 * Fills the given DashboardStruct in place rather than returning a new one.
	 */
	public static native void GetDashboardDetails(int fileId, DashboardStruct dashboard);
	public static native PListItem[] GetDashboardTemplates();
	/**
	 * The only instance native method here, so it is called on an activity object rather than on
	 * the class.
	 */
	public native boolean IsPioneerAppRadioConnected();
}
