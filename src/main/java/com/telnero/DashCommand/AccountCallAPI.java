/*
 * Keeps the signed-in account's state in memory (profile fields, devices, purchases and the
 * store's purchasable features) and refreshes it from the account server. Each public action
 * builds a flat key/value array, with withLogin putting the stored username and password in front.
 * request queues that array on the single network thread, where send form-encodes and POSTs it.
 * The parsed reply is posted to the main looper: a refusal or failure shows an alert, and an
 * accepted reply goes to the action's Answer. That Answer rewrites state through readAccount or
 * readDevices and then closes or redraws the current screen, so the getters reflect the last
 * accepted answer.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the account server. Each request POSTs form fields to getAccountServerBaseUrl() +
 * "<action>.php" off the UI thread; the JSON answer updates the state the getters return and is
 * handed, on the UI thread, to the callback of the screen that is waiting for it.
 */
public class AccountCallAPI
{
	/**
	 * One entry of the "features" reply, every field copied as a string; feature_type and
	 * model_years are the pair that getFeatureIsPurchased looks up.
	 */
	public static class PurchasableFeature
	{
		public String group_description;
		public String feature_type;
		public String model_years;
		public String google_product_id;
		public String description;
		public String retail_price;
	}

	/**
	 * One device of the account; id is what RemoveDevice sends, and uuid is matched against the
	 * engine's device UUID in shouldPromptToAddDevice.
	 */
	public static class AccountDevice
	{
		public int id;
		public String uuid;
		public String description;
	}

	/**
	 * Answers one request on the UI thread with the server's JSON.
	 */
	private interface Answer
	{
		/**
		 * May throw JSONException; request catches it, shows the invalid-answer alert and then
		 * runs the failure callback.
		 */
		void received(JSONObject json) throws JSONException;
	}

	/**
	 * Requests go out one at a time, in order.
	 */
	static final ExecutorService network = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the main looper, so answers run on the UI thread whichever screen is current.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set true only by readAccount and false by Logout.
	 */
	private boolean isLoggedIn = false;
	/**
	 * Set when a request gets no usable reply; cleared by readAccount and Logout.
	 */
	private boolean needsReconnect = false;
	private boolean requiresManagementLogin = true;
	/**
	 * username and password are what withLogin sends. The server's account reply carries no
	 * password, so the answers that change it store it here before readAccount saves it to
	 * settings.
	 */
	private String username;
	private String password;
	private String email = "";
	private String name = "";
	private String company = "";
	private String address = "";
	private String phone = "";
	private boolean optin = false;
	private final ArrayList<AccountDevice> devices = new ArrayList<AccountDevice>();
	private final ArrayList<PurchasableFeature> features = new ArrayList<PurchasableFeature>();
	/**
	 * Keys of the form "featuretype/modelyears", lower-cased; feature_type "PID" with model_years
	 * "2012" becomes "pid/2012".
	 */
	private final ArrayList<String> purchases = new ArrayList<String>();

	public AccountCallAPI()
	{
		// The account of the last successful login, kept by the engine.
		username = (String) MainActivity.JniCall(62, null);
		// isLoggedIn stays false until a request with these credentials succeeds.
		password = (String) MainActivity.JniCall(63, null);
	}

	/**
	 * Sends the typed credentials directly rather than through withLogin, because the stored ones
	 * may belong to another account.
	 */
	public void Login(final String username, final String password)
	{
		post("login", new String[] { "username", username, "password", password }, json -> {
			// Must come before readAccount, which writes this field to settings; the username
			// comes from the reply instead.
			this.password = password;
			readAccount(json);
			finishForm(AccountLoginActivity.class);
		});
	}

	public void CreateAccount(String username, final String password, String email, String name, String company,
			String address, String phone, boolean optIn)
	{
		// optIn goes as "1" or "0", as in EditDetails.
		post("create_account", new String[] { "username", username, "password", password, "email", email,
				"name", name, "company", company, "address", address, "phone", phone, "optin", optIn ? "1" : "0" }, json -> {
			this.password = password;
			readAccount(json);
			finishForm(AccountCreateActivity.class);
		});
	}

	/**
	 * Local only, with no request. Username, password, profile fields, features and saved settings
	 * are kept; only the login flags and the device and purchase lists are reset.
	 */
	public void Logout()
	{
		isLoggedIn = false;
		needsReconnect = false;
		devices.clear();
		purchases.clear();
	}

	public void EditDetails(String name, String company, String address, String phone, boolean optin)
	{
		// Success shows a confirmation alert instead of closing a form.
		post("edit_details", withLogin("name", name, "company", company, "address", address, "phone", phone,
				"optin", optin ? "1" : "0"), json -> {
			readAccount(json);
			MainActivity.globalMainActivity.ShowAlertCallback("", "Your account details were saved.");
		});
	}

	public void ChangeEmail(String email)
	{
		post("change_email", withLogin("email", email), json -> {
			readAccount(json);
			finishForm(AccountChangeEmailActivity.class);
		});
	}

	public void ChangePassword(final String newPassword)
	{
		// withLogin runs now, so the request authenticates with the old password; the new one
		// replaces it only in the accepted answer.
		post("change_password", withLogin("new_password", newPassword), json -> {
			password = newPassword;
			readAccount(json);
			finishForm(AccountChangePasswordActivity.class);
		});
	}

	public void AddDevice(String description)
	{
		// Both "ok" and "capacity" reach this Answer. The device list is refreshed either way, so
		// onCapacity sees the account's current devices.
		post("add_device", withLogin("uuid", (String) MainActivity.JniCall(70, null), "description", description), json -> {
			readDevices(json);
			if (json.getString("status").equals("capacity"))
			{
				if (MainActivity.currentActivity instanceof AccountAddDeviceActivity)
					((AccountAddDeviceActivity) MainActivity.currentActivity).onCapacity();
			}
			else
			{
				finishForm(AccountAddDeviceActivity.class);
			}
		});
	}

	public void RemoveDevice(int id)
	{
		// After the refresh, the add-device screen is told through didRemoveDevice; any other
		// screen is redrawn if it has a Layout().
		post("remove_device", withLogin("id", String.valueOf(id)), json -> {
			readDevices(json);
			if (MainActivity.currentActivity instanceof AccountAddDeviceActivity)
				((AccountAddDeviceActivity) MainActivity.currentActivity).didRemoveDevice();
			else
				layoutCurrentActivity();
		});
	}

	/**
	 * The list is kept either way; only the screen that asked, if it is still current, is told.
	 */
	public void ListPurchasableFeatures()
	{
		// Captured when the request is made, so the answer can tell whether the user has left that
		// screen.
		final PPE_Activity requester = MainActivity.currentActivity;
		// Sends no login fields; the feature list needs no account.
		post("features", new String[0], json -> {
			// A reply without one of these keys throws JSONException, which request turns into the
			// invalid-answer alert.
			features.clear();
			JSONArray array = json.getJSONArray("features");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject f = array.getJSONObject(i);
				PurchasableFeature feature = new PurchasableFeature();
				feature.group_description = f.getString("group_description");
				feature.feature_type = f.getString("feature_type");
				feature.model_years = f.getString("model_years");
				feature.google_product_id = f.getString("google_product_id");
				feature.description = f.getString("description");
				feature.retail_price = f.getString("retail_price");
				features.add(feature);
			}
			if (requester != MainActivity.currentActivity)
				return;
			if (requester instanceof AccountActivity)
				((AccountActivity) requester).PurchaseableFeaturesReceived();
			else if (requester instanceof AccountPurchaseActivity)
				((AccountPurchaseActivity) requester).ReceivedPurchasableFeatures();
		});
	}

	/**
	 * Asks the server to check a store purchase. The purchase list counts every answer, refused
	 * or not; the item screen is told only of an accepted purchase.
	 */
	public void ValidatePurchase(String data, String signature)
	{
		// Built now, with the credentials as they are when the call is made.
		String[] fields = withLogin("data", data, "signature", signature);
		// Runs validateAnswered last. Refusals and failures reach the same method through the
		// failure callback, so a current AccountPurchaseActivity hears ReceivedValidateResponse in
		// every case.
		Answer accepted = json -> {
			readAccount(json);
			if (MainActivity.currentActivity instanceof AccountPurchaseItemActivity)
				((AccountPurchaseItemActivity) MainActivity.currentActivity).onPurchaseValidated();
			validateAnswered();
		};
		request("validate_purchase", fields, accepted, this::validateAnswered);
	}

	public void RedeemCoupon(String coupon)
	{
		post("redeem_coupon", withLogin("coupon", coupon), json -> {
			readAccount(json);
			MainActivity.globalMainActivity.ShowAlertCallback("", "The coupon was redeemed.");
		});
	}

	public String getUsername() { return username; }
	public String getEmail() { return email; }
	public String getName() { return name; }
	public String getCompany() { return company; }
	public String getAddress() { return address; }
	public String getPhone() { return phone; }
	public boolean getOptin() { return optin; }
	public boolean getIsLoggedIn() { return isLoggedIn; }
	public boolean getNeedsReconnect() { return needsReconnect; }
	public boolean getRequiresManagementLogin() { return requiresManagementLogin; }
	public void setRequiresManagementLogin(boolean requires) { requiresManagementLogin = requires; }
	/**
	 * Positions must be below the matching count. Later answers rebuild these lists, so a position
	 * is valid only until the next answer.
	 */
	public int getDeviceCount() { return devices.size(); }
	public AccountDevice getAccountDeviceAtPosition(int position) { return devices.get(position); }
	public int getPurchasableFeaturesCount() { return features.size(); }
	public PurchasableFeature getPurchasableFeatureAtPosition(int position) { return features.get(position); }
	public int getPurchaseCount() { return purchases.size(); }

	public boolean getFeatureIsPurchased(String featureType, String modelYears)
	{
		// Both parts are lower-cased to match the keys readAccount builds; "PID", "2012" looks up
		// "pid/2012".
		return purchases.contains(featureType.toLowerCase() + "/" + modelYears.toLowerCase());
	}

	/**
	 * True while logged in on a device that is not on the account.
	 */
	public boolean shouldPromptToAddDevice()
	{
		String uuid = (String) MainActivity.JniCall(70, null);
		for (AccountDevice device : devices)
		{
			if (device.uuid.equals(uuid))
				return false;
		}
		// Reached only when no listed device matches. Logout clears the list, so a logged-out
		// state returns false here.
		return isLoggedIn;
	}

	/**
	 * withLogin("email", "a@b") gives {"username", u, "password", p, "email", "a@b"}; a null
	 * credential is sent as an empty value by send.
	 */
	private String[] withLogin(String... fields)
	{
		String[] all = new String[fields.length + 4];
		all[0] = "username";
		all[1] = username;
		all[2] = "password";
		all[3] = password;
		System.arraycopy(fields, 0, all, 4, fields.length);
		return all;
	}

	private void readAccount(JSONObject json) throws JSONException
	{
		// Needs "account" with username, email, name, company, address, phone, optin, purchases
		// and devices; a missing key throws JSONException.
		JSONObject account = json.getJSONObject("account");
		username = account.getString("username");
		email = account.getString("email");
		name = account.getString("name");
		company = account.getString("company");
		address = account.getString("address");
		phone = account.getString("phone");
		optin = account.getBoolean("optin");
		purchases.clear();
		JSONArray bought = account.getJSONArray("purchases");
		for (int i = 0; i < bought.length(); i++)
		{
			JSONObject p = bought.getJSONObject(i);
			purchases.add(p.getString("feature_type").toLowerCase() + "/" + p.getString("model_years").toLowerCase());
		}
		// Here the devices sit inside the account object, while add_device and remove_device
		// replies carry them at the top level.
		readDevices(account);
		isLoggedIn = true;
		needsReconnect = false;
		// Saves the credentials, then asks the engine again whether the app is purchased, since
		// the new purchases may change that.
		MainActivity.SetSettingCurrentValue("account_username", username);
		MainActivity.SetSettingCurrentValue("account_password", password);
		MainActivity.globalMainActivity.m_isDashCommandPurchased = (Boolean) MainActivity.JniCall(66, null);
	}

	private void readDevices(JSONObject json) throws JSONException
	{
		devices.clear();
		JSONArray array = json.getJSONArray("devices");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject d = array.getJSONObject(i);
			AccountDevice device = new AccountDevice();
			device.id = d.getInt("id");
			device.uuid = d.getString("uuid");
			device.description = d.getString("description");
			devices.add(device);
		}
	}

	/**
	 * Closes the form that sent the request. A management login goes on to account management.
	 */
	private void finishForm(Class<? extends PPE_Activity> form)
	{
		// If the user has already left the form, the current screen is only redrawn.
		PPE_Activity activity = MainActivity.currentActivity;
		if (!form.isInstance(activity))
		{
			layoutCurrentActivity();
			return;
		}
		if (activity instanceof AccountLoginActivity
				&& ((AccountLoginActivity) activity).getLoginType() == AccountLoginActivity.LOGIN_TYPE_MANAGE)
		{
			// The management screen is started before the login screen finishes, so it takes the
			// login screen's place.
			requiresManagementLogin = false;
			activity.startActivity(new Intent(activity, AccountManageActivity.class));
		}
		activity.finish();
	}

	private void validateAnswered()
	{
		if (MainActivity.currentActivity instanceof AccountPurchaseActivity)
			((AccountPurchaseActivity) MainActivity.currentActivity).ReceivedValidateResponse();
	}

	/**
	 * Redraws the current account screen, for those that have a Layout().
	 */
	private void layoutCurrentActivity()
	{
		try
		{
			// getMethod finds only a public, parameterless Layout(), inherited ones included.
			Method layout = MainActivity.currentActivity.getClass().getMethod("Layout");
			layout.invoke(MainActivity.currentActivity);
		}
		catch (NoSuchMethodException e)
		{
			// This screen shows no account state.
		}
		catch (ReflectiveOperationException e)
		{
			// Any failure other than a missing method, such as an exception thrown inside
			// Layout(), is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	private void post(String action, String[] fields, Answer answer)
	{
		// No failure callback: a refusal or failure only shows its alert.
		request(action, fields, answer, null);
	}

	/**
	 * Sends the request. A refusal ("status" other than ok, or capacity for add_device) shows the
	 * server's message; a server that cannot be reached asks for a reconnect. Either way the
	 * optional failed callback runs after the alert.
	 */
	private void request(final String action, final String[] fields, final Answer answer, final Runnable failed)
	{
		// The single network thread runs the requests one at a time, in the order they were
		// queued.
		network.execute(() -> {
			JSONObject json = null;
			try
			{
				// An unreachable server, an HTTP error status or a body that is not a JSON object
				// all end up as a null reply.
				json = new JSONObject(send(action, fields));
			}
			catch (IOException | JSONException e)
			{
				json = null;
			}
			final JSONObject reply = json;
			uiHandler.post(() -> {
				try
				{
					if (reply == null)
					{
						// The current screen is redrawn after the alert so it can show the
						// reconnect state.
						needsReconnect = true;
						MainActivity.globalMainActivity.ShowAlertCallback("Error", "Unable to connect to the account server. Please check your connection and try again.");
						layoutCurrentActivity();
					}
					else if (reply.getString("status").equals("ok") || reply.getString("status").equals("capacity"))
					{
						// The return skips the failure callback, which runs only for refusals and
						// errors.
						answer.received(reply);
						return;
					}
					else
					{
						MainActivity.globalMainActivity.ShowAlertCallback("Error", reply.getString("message"));
					}
				}
				catch (JSONException e)
				{
					// Covers a reply missing "status" or "message", and JSONException thrown from
					// inside the Answer.
					MainActivity.globalMainActivity.ShowAlertCallback("Error", "The account server sent an invalid answer.");
				}
				if (failed != null)
					failed.run();
			});
		});
	}

	private static String send(String action, String[] fields) throws IOException
	{
		StringBuilder body = new StringBuilder();
		// Fields come in key/value pairs; a trailing key without a value is dropped. {"username",
		// "a b", "password", null} gives "username=a+b&password=".
		for (int i = 0; i + 1 < fields.length; i += 2)
		{
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
				.append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
		}
		// The base URL always ends in "/", so "login" becomes base + "login.php".
		HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.getAccountServerBaseUrl() + action + ".php").openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body.toString().getBytes("UTF-8"));
		}
		// HttpURLConnection's getInputStream throws IOException for an error status; disconnect
		// runs in every case.
		try (InputStream in = connection.getInputStream())
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				data.write(buffer, 0, n);
			return data.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}
}
