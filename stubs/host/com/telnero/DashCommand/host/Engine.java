/*
 * Stand-in for DashCommand's native engine (libDashCommand), which is not rebuilt here. It is a
 * Robolectric shadow of MainActivity that answers every engine call from plain in-memory state:
 * settings, one vehicle, its PIDs, diagnostic codes, the console, dashboards and video logs. Its
 * answers are computed from what the app told it; it has no vehicle, network or renderer.
 */
package com.telnero.DashCommand.host;

import android.app.Activity;

import com.telnero.DashCommand.AccountPurchaseItemActivity;
import com.telnero.DashCommand.DashboardStruct;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.PListItem;
import com.telnero.DashCommand.ReadinessMonitorsActivity;
import com.telnero.DashCommand.SkinsetInfo;
import com.telnero.DashCommand.VehicleManagerCSP5Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(value = MainActivity.class, isInAndroidSdk = false)
public class Engine extends ShadowActivity
{
	private static final String[] CURRENCY_SYMBOLS = { "$", "\u20AC", "\u00A3", "\u00A5" };
	private static final String[] PID_RECORDS = {
		"SAE010C|Engine speed|Engine|rpm|rpm|Engine revolutions per minute|1|%.0f|%.0f",
		"SAE010D|Vehicle speed|Vehicle|mph|km/h|Vehicle road speed|1|%.0f|%.0f",
		"FORD1310|Oil temperature|Engine|\u00B0F|\u00B0C|Engine oil temperature|0|%.0f|%.0f",
		"FORD1101|Transmission temperature|Transmission|\u00B0F|\u00B0C|Transmission fluid temperature|0|%.0f|%.0f",
		"FCA0201|Boost pressure|Engine|psi|kPa|Turbocharger boost pressure|0|%.1f|%.0f" };
	private static final int[] READINESS = { 2, 2, 2, 1, 3, 1, 0, 2, 1, 2, 2, 3 };

	private static final Map<String, String> settings = new HashMap<String, String>();
	private static final Map<String, String[]> vehicleSettings = new HashMap<String, String[]>();
	private static final String[] pidRecords = new String[PID_RECORDS.length];
	private static final List<String> consoleOutput = new ArrayList<String>();
	private static int currentVehicleKey;
	private static String vin;
	private static boolean connected;
	private static boolean debugMode;
	private static String currentSkinSet;
	private static long recordingStarted;
	private static long recordedMillis;
	private static boolean playing;
	private static double playbackPosition;
	private static int lastUserChoice;
	/**
	 * Whether the app is purchased. Nothing in the app or the stand-ins sets it: only test code.
	 */
	public static boolean purchased;

	static
	{
		reset();
	}

	/**
	 * Starts the engine afresh, as a new install would.
	 */
	public static synchronized void reset()
	{
		settings.clear();
		settings.put("Currency symbol", "$");
		settings.put("Screen orientation", "Auto");
		settings.put("Full screen mode", "false");
		vehicleSettings.clear();
		System.arraycopy(PID_RECORDS, 0, pidRecords, 0, PID_RECORDS.length);
		consoleOutput.clear();
		currentVehicleKey = 0;
		vin = "1FA6P8CF5F5300001";
		connected = false;
		debugMode = false;
		currentSkinSet = "Classic";
		recordingStarted = 0;
		recordedMillis = 0;
		playing = false;
		playbackPosition = 0;
		lastUserChoice = -1;
		purchased = false;
	}

	/**
	 * Connects or disconnects the simulated vehicle.
	 */
	public static synchronized void setConnected(boolean isConnected)
	{
		connected = isConnected;
	}

	/**
	 * Selects the vehicle by key; -1 selects none.
	 */
	public static synchronized void setCurrentVehicleKey(int key)
	{
		currentVehicleKey = key;
	}

	public static synchronized int getLastUserChoice()
	{
		return lastUserChoice;
	}

	public static synchronized boolean isPlaying()
	{
		return playing;
	}

	public static synchronized double getPlaybackPosition()
	{
		return playbackPosition;
	}

	/**
	 * Robolectric runs this empty method in place of MainActivity's own static initializer, so
	 * none of that initializer's work happens while this shadow is in use.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected static Object JniCall(int call, Object[] args)
	{
		switch (call)
		{
		case 2: return Integer.valueOf(0);
		case 9: return IsConnected() ? "Connected" : "Not connected";
		case 27: return setSkinSet((String) args[1]);
		case 41: return "4.0";
		case 42: return "DashCommand";
		case 49: return "https://survey.example/dashcommand";
		case 50: return "https://forum.example/";
		case 51: return Integer.valueOf(1);
		case 54: return "support@example.com";
		case 62: return setting("account_username");
		case 63: return setting("account_password");
		case 66: return Boolean.valueOf(isPurchased());
		case 70: return deviceId();
		case 105: return validatePids();
		case 170: return setting("Video quality", (String) args[0]);
		case 171: return setting("Video quality");
		case 200: return readCodes();
		case 202: return clearCodes();
		case 204: return switchTune(((Integer) args[0]).intValue());
		case 250: return console((String) args[0]);
		case 302: return downloadDashboard((String) args[1], (String) args[2], (String) args[3], ((Boolean) args[4]).booleanValue());
		case 304: return renderVideoLog((int[]) args[0]);
		case 350: return console("Added " + args[0] + " to the logging list");
		case 372: return startRecording();
		case 373: return stopRecording();
		case 374: return setPlaying(true);
		case 375: return setPlaying(false);
		case 376: return seek(((Double) args[0]).doubleValue());
		case 378: return Boolean.valueOf(writeVideoLog((String) args[0]));
		case 379: return Boolean.valueOf(loadVideoLog((String) args[0]));
		case 400: return console("Adding PID scripts from " + args[0]);
		default: return null;
		}
	}

	@Implementation
	protected static synchronized void UserChoiceMade(int choice)
	{
		lastUserChoice = choice;
	}

	@Implementation
	protected static boolean Settings_GetFullScreenMode()
	{
		return "true".equals(setting("Full screen mode"));
	}

	@Implementation
	protected static String Settings_GetScreenOrientation()
	{
		return setting("Screen orientation");
	}

	@Implementation
	protected static void Settings_SetScreenOrientation(String orientation)
	{
		setting("Screen orientation", orientation);
	}

	@Implementation
	protected static String[] GetSettingValueList(String name)
	{
		return name.equals("Currency symbol") ? CURRENCY_SYMBOLS.clone() : new String[0];
	}

	@Implementation
	protected static String GetSettingCurrentValue(String name)
	{
		return setting(name);
	}

	@Implementation
	protected static void SetSettingCurrentValue(String name, String value)
	{
		setting(name, value);
	}

	@Implementation
	protected static synchronized int GetCurrentVehicleKey()
	{
		return currentVehicleKey;
	}

	@Implementation
	protected static String GetVehicleYear(int key) { return key == 0 ? "2015" : ""; }

	@Implementation
	protected static String GetVehicleMake(int key) { return key == 0 ? "Ford" : ""; }

	@Implementation
	protected static String GetVehicleModel(int key) { return key == 0 ? "Mustang" : ""; }

	@Implementation
	protected static String GetVehicleType(int key) { return key == 0 ? "GT" : ""; }

	@Implementation
	protected static synchronized String GetVehicleVIN(int key)
	{
		return key == 0 ? vin : "";
	}

	@Implementation
	protected static synchronized String[] GetFirstVehicleSetting(int key, String name)
	{
		String[] setting = vehicleSettings.get(key + "/" + name);
		return setting == null ? new String[] { "", "" } : setting.clone();
	}

	@Implementation
	protected static synchronized void SetVehicleSetting(int key, String name, String units, String value)
	{
		vehicleSettings.put(key + "/" + name, new String[] { value, units });
	}

	@Implementation
	protected static void SetVehicleOwnerName(int key, String name)
	{
		SetVehicleSetting(key, "Owner", "", name);
	}

	@Implementation
	protected static synchronized void SetVehicleVIN(int key, String newVin)
	{
		if (key == 0)
			vin = newVin;
	}

	@Implementation
	protected static void SetVehicleIsoKwpKeepAliveInterval(int key, int interval)
	{
		SetVehicleSetting(key, "ISO/KWP keep alive interval", "ms", String.valueOf(interval));
	}

	@Implementation
	protected static void SetVehicleObdiiResponseTimeout(int key, int timeout)
	{
		SetVehicleSetting(key, "OBD-II response timeout", "ms", String.valueOf(timeout));
	}

	@Implementation
	protected static void SetVehicleMinimumBusIdleTime(int key, int idleTime)
	{
		SetVehicleSetting(key, "Minimum bus idle time", "ms", String.valueOf(idleTime));
	}

	@Implementation
	protected static synchronized String GetPidString()
	{
		return String.join("\n", pidRecords);
	}

	@Implementation
	protected static void Logging_AddToMandatoryPidList(String pid)
	{
		console("Added " + pid + " to the mandatory logging list");
	}

	@Implementation
	protected static synchronized boolean IsConnected()
	{
		return connected;
	}

	@Implementation
	protected static synchronized boolean GetConsoleDebugMode()
	{
		return debugMode;
	}

	@Implementation
	protected static synchronized void ToggleConsoleDebugMode()
	{
		debugMode = !debugMode;
		consoleOutput.add("Debugging " + (debugMode ? "enabled" : "disabled"));
	}

	@Implementation
	protected static synchronized String GetConsoleOutputString()
	{
		return String.join("\n", consoleOutput);
	}

	@Implementation
	protected static synchronized void ClearConsoleOutputStrings()
	{
		consoleOutput.clear();
	}

	@Implementation
	protected static synchronized void SetDebugSequentialWriting(String filename)
	{
		consoleOutput.add("Sequential writing to " + filename);
	}

	/**
	 * The debug log: the console output while debugging is on, else none.
	 */
	@Implementation
	protected static synchronized byte[] GetLogfileData()
	{
		return debugMode ? GetConsoleOutputString().getBytes(StandardCharsets.UTF_8) : null;
	}

	@Implementation
	protected static SkinsetInfo[] AddDefaultSkins()
	{
		return new SkinsetInfo[] {
			new SkinsetInfo("Classic", "Classic", "skins/classic.dashxl"),
			new SkinsetInfo("Racing", "Racing", "skins/racing.dashxl") };
	}

	@Implementation
	protected static SkinsetInfo[] AddSkinsFromDirectory(String directory)
	{
		ArrayList<SkinsetInfo> skins = new ArrayList<SkinsetInfo>();
		File[] files = new File(directory).listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				String filename = file.getName();
				if (filename.endsWith(".dashxl"))
				{
					String name = filename.substring(0, filename.length() - ".dashxl".length());
					skins.add(new SkinsetInfo(name, name, file.getAbsolutePath()));
				}
			}
		}
		return skins.toArray(new SkinsetInfo[0]);
	}

	@Implementation
	protected static synchronized String Dashboard_GetSkinSetName()
	{
		return currentSkinSet;
	}

	@Implementation
	protected static PListItem[] GetDashboardTemplates()
	{
		JSONArray catalogue = dashboardCatalogue();
		PListItem[] templates = new PListItem[catalogue.length()];
		for (int i = 0; i < templates.length; i++)
		{
			JSONObject d = catalogue.optJSONObject(i);
			templates[i] = new PListItem(3, d.optString("title"), d.optLong("size"), (float) d.optDouble("version"),
				d.optString("author"), d.optString("skinsetName"), d.optString("description"), "", "", "", d.optInt("fileId"));
		}
		return templates;
	}

	@Implementation
	protected static void GetDashboardDetails(int fileId, DashboardStruct dashboard)
	{
		JSONArray catalogue = dashboardCatalogue();
		for (int i = 0; i < catalogue.length(); i++)
		{
			JSONObject d = catalogue.optJSONObject(i);
			if (d.optInt("fileId") == fileId)
			{
				dashboard.dashId = fileId;
				dashboard.title = d.optString("title");
				dashboard.skinsetName = d.optString("skinsetName");
				dashboard.userFilename = dashboard.skinsetName + ".dashxl";
				dashboard.imageUrl = new File("stubs/host/dashboard.png").toURI().toString();
				dashboard.size = MainActivity.GetFilesizeString(d.optLong("size"));
				dashboard.version = String.valueOf(d.optDouble("version"));
				dashboard.date = d.optString("date");
				dashboard.author = d.optString("author");
				dashboard.description = d.optString("description");
			}
		}
	}

	@Implementation
	protected boolean IsPioneerAppRadioConnected()
	{
		return false;
	}

	private static synchronized String setting(String name)
	{
		String value = settings.get(name);
		return value == null ? "" : value;
	}

	private static synchronized Object setting(String name, String value)
	{
		settings.put(name, value);
		return null;
	}

	private static synchronized boolean isPurchased()
	{
		return purchased;
	}

	private static synchronized String deviceId()
	{
		if (setting("device_id").equals(""))
			settings.put("device_id", UUID.randomUUID().toString());
		return settings.get("device_id");
	}

	private static synchronized Object console(String line)
	{
		consoleOutput.add(line);
		return null;
	}

	private static synchronized Object setSkinSet(String name)
	{
		currentSkinSet = name;
		return null;
	}

	/**
	 * Checks the PIDs against the connected vehicle: every PID of its make, and the SAE ones,
	 * answer.
	 */
	private static Object validatePids()
	{
		synchronized (Engine.class)
		{
			String make = GetVehicleMake(currentVehicleKey).toUpperCase();
			for (int i = 0; i < pidRecords.length; i++)
			{
				String pid = pidRecords[i].substring(0, pidRecords[i].indexOf('|'));
				if (pid.startsWith("SAE") || (!make.equals("") && pid.startsWith(make)))
				{
					String[] f = pidRecords[i].split("\\|", -1);
					f[6] = "1";
					pidRecords[i] = String.join("|", f);
				}
			}
		}
		if (MainActivity.currentActivity instanceof AccountPurchaseItemActivity)
			((AccountPurchaseItemActivity) MainActivity.currentActivity).onValidatePidsFinished();
		return null;
	}

	private static Object readCodes()
	{
		System.arraycopy(READINESS, 0, MainActivity.globalMainActivity.g_readinessMonitors, 0, READINESS.length);
		final Activity activity = MainActivity.currentActivity;
		if (activity instanceof ReadinessMonitorsActivity)
			activity.runOnUiThread(() -> ((ReadinessMonitorsActivity) activity).onCodesWereRead());
		return null;
	}

	private static Object clearCodes()
	{
		Arrays.fill(MainActivity.globalMainActivity.g_readinessMonitors, 3);
		final Activity activity = MainActivity.currentActivity;
		if (activity instanceof ReadinessMonitorsActivity)
			activity.runOnUiThread(() -> ((ReadinessMonitorsActivity) activity).onCodesWereCleared(true));
		return null;
	}

	private static Object switchTune(final int tune)
	{
		final Activity activity = MainActivity.currentActivity;
		if (activity instanceof VehicleManagerCSP5Activity)
			activity.runOnUiThread(() -> ((VehicleManagerCSP5Activity) activity).onSendCSP5RequestFinished(0, tune));
		return null;
	}

	private static JSONArray dashboardCatalogue()
	{
		try
		{
			return new JSONArray(new String(Files.readAllBytes(new File("stubs/host/dashboards.json").toPath()), StandardCharsets.UTF_8));
		}
		catch (IOException | JSONException e)
		{
			throw new IllegalStateException("The dashboard catalogue cannot be read", e);
		}
	}

	/**
	 * Writes the chosen dashboard into the dashxl folder and tells the user.
	 */
	private static Object downloadDashboard(String userFilename, String skinsetName, String title, boolean install)
	{
		File file = new File(MainActivity.GetConfigDirPath() + "/dashxl/" + userFilename);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(("<dashboard skinset=\"" + skinsetName + "\" title=\"" + title + "\"/>\n").getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			MainActivity.globalMainActivity.ShowAlertCallback("Error", title + " could not be saved.");
			return null;
		}
		if (install)
			setSkinSet(skinsetName);
		MainActivity.globalMainActivity.ShowAlertCallback("", title + (install ? " was installed." : " was downloaded."));
		return null;
	}

	private static synchronized Object startRecording()
	{
		recordingStarted = System.currentTimeMillis();
		return null;
	}

	private static synchronized Object stopRecording()
	{
		if (recordingStarted != 0)
			recordedMillis = System.currentTimeMillis() - recordingStarted;
		recordingStarted = 0;
		playing = false;
		return null;
	}

	private static synchronized boolean writeVideoLog(String path)
	{
		String log = "DashCommand video log\nvehicle=" + GetVehicleYear(0) + " " + GetVehicleMake(0) + " " + GetVehicleModel(0)
			+ "\nmilliseconds=" + recordedMillis + "\n";
		try
		{
			Files.write(new File(path).toPath(), log.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Loads a recorded log for playback, which starts at its beginning.
	 */
	private static synchronized boolean loadVideoLog(String path)
	{
		playbackPosition = 0;
		return new File(path).canRead();
	}

	private static synchronized Object setPlaying(boolean isPlaying)
	{
		playing = isPlaying;
		return null;
	}

	private static synchronized Object seek(double position)
	{
		playbackPosition = position;
		return null;
	}

	/**
	 * Fills the overlay with one colour that moves from blue to red as playback advances.
	 */
	private static synchronized Object renderVideoLog(int[] pixels)
	{
		double position = Double.isNaN(playbackPosition) ? 0 : Math.max(0, Math.min(1, playbackPosition));
		int red = (int) Math.round(255 * position);
		Arrays.fill(pixels, 0xFF000000 | (red << 16) | (255 - red));
		return null;
	}
}
