package com.pelrino.quicklink;

import android.app.Activity;

import com.telnero.DashCommand.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the Innova server, shared by the screens that show its answers. Requests run off the
 * UI thread; the delegate hears the answer on the display activity's UI thread.
 */
public class InnovaAccountClient
{
	public interface InnovaAccountClientDelegate
	{
		void innovaServerDidRespond(int function, int httpStatusCode, org.json.JSONObject jsonResponseObject,
				JSONArray jsonResponseArray);

		void innovaServerDidError(int function);
	}

	/**
	 * The available subscriptions of the current vehicle.
	 */
	public static final int FUNCTION_VEHICLE_AVAILABLE_SUBSCRIPTIONS = 23;

	private static final InnovaAccountClient instance = new InnovaAccountClient();

	static final ExecutorService network = Executors.newSingleThreadExecutor();

	private InnovaAccountClientDelegate delegate = null;
	private Activity displayActivity = null;

	public static InnovaAccountClient sharedInstance()
	{
		return instance;
	}

	public void setDelegate(InnovaAccountClientDelegate delegate)
	{
		this.delegate = delegate;
	}

	public void setDisplayActivity(Activity activity)
	{
		displayActivity = activity;
	}

	/**
	 * GETs the plans for the current vehicle's VIN. A reply that is not a JSON array comes with a
	 * null array; no reply at all is an error.
	 */
	public void callVehicleAvailableSubscriptions()
	{
		final int function = FUNCTION_VEHICLE_AVAILABLE_SUBSCRIPTIONS;
		final String vin = MainActivity.GetVehicleVIN(MainActivity.GetCurrentVehicleKey());
		network.execute(() -> {
			try
			{
				String base = MainActivity.GetSettingCurrentValue("innova_server_url");
				HttpURLConnection connection = (HttpURLConnection) new URL(base + (base.endsWith("/") ? "" : "/")
						+ "vehicle/subscriptions?vin=" + URLEncoder.encode(vin, "UTF-8")).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(20000);
				final int status = connection.getResponseCode();
				JSONArray array = null;
				if (status == HttpURLConnection.HTTP_OK)
				{
					try (InputStream in = connection.getInputStream())
					{
						ByteArrayOutputStream data = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0; )
							data.write(buffer, 0, n);
						array = new JSONArray(data.toString("UTF-8"));
					}
					catch (JSONException e)
					{
						// Not an array: the delegate hears the status with no array.
					}
				}
				connection.disconnect();
				final JSONArray reply = array;
				answer(() -> delegate.innovaServerDidRespond(function, status, null, reply));
			}
			catch (IOException e)
			{
				answer(() -> delegate.innovaServerDidError(function));
			}
		});
	}

	private void answer(Runnable call)
	{
		final Activity activity = displayActivity;
		if (activity != null && delegate != null)
			activity.runOnUiThread(call);
	}
}
