/*
 * Shows a vehicle's available subscriptions as HTML built in code and loaded into a WebView. On
 * create the activity registers itself with the shared account client as delegate and display
 * activity, then requests the subscriptions. When the client calls back for function 23 with HTTP
 * OK, the JSON array goes through the HTML builder, which joins the head, scripts, body, plan
 * sections and closing tags into one string. Registration is cleared only when the activity is
 * finishing.
 */
package com.pelrino.quicklink;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.telnero.DashCommand.PPE_Activity;
import com.telnero.DashCommand.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class InnovaSubscriptionActivity extends PPE_Activity implements InnovaAccountClient.InnovaAccountClientDelegate {

	private static final String STYLE_BODY = "<style>body { margin: 0px; padding: 0px }</style>";
	private static final String STYLE_BUTTON_STRING = "<style>.button {-moz-box-shadow:inset 0px 1px 0px 0px #f29c93;-webkit-box-shadow:inset 0px 1px 0px 0px #f29c93;box-shadow:inset 0px 1px 0px 0px #f29c93;background-color:#fe1a00;-moz-border-radius:6px;-webkit-border-radius:6px;border-radius:6px;border:1px solid #d83526;display:inline-block;color:#ffffff;font-size:15px;font-weight:normal;padding:6px 24px;text-decoration:none;text-shadow:1px 1px 0px #b23e35;}.button:hover {background-color:#ce0100;text-decoration:none}.button:active {position:relative;top:1px;}</style>";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.innova_subscription);

		// The delegate is set before the request is sent so that the response callback reaches
		// this activity.
		InnovaAccountClient.sharedInstance().setDelegate(this);
		InnovaAccountClient.sharedInstance().setDisplayActivity(this);

		InnovaAccountClient.sharedInstance().callVehicleAvailableSubscriptions();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// A pause that is not finishing keeps the registration, so a response that arrives later
		// still reaches this activity.
		if (isFinishing()) {
			InnovaAccountClient.sharedInstance().setDisplayActivity(null);
			InnovaAccountClient.sharedInstance().setDelegate(null);
		}
	}

	private void showBadServerResponseMessage() {
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle("ERROR")
				.setMessage(
						"The Innova server returned an invalid response. Please submit your report again.")
				.setPositiveButton(getString(R.string.ok), null).create();

		alert.show();
	}

	private void updateWebView(JSONArray responseArray) {
		String htmlString = getHtml(responseArray);

		WebView webView = (WebView) findViewById(R.id.webview);
		// Relative links such as css/... and js/... in the generated page resolve under this asset
		// folder, because it is passed as the base URL.
		webView.loadDataWithBaseURL("file:///android_asset/InnovaDiagPage/",
				htmlString, "text/html", "utf-8", null);
	}

	private String getHtml(JSONArray responseArray) {
		String htmlString = "";

		htmlString += generateHtmlHeaders();
		htmlString += generateStartScriptsHtml();
		htmlString += generateHtmlBody();
		htmlString += generateSubscriptions(responseArray);
		htmlString += generateHtmlBodyEnd();
		htmlString += generateHtmlEnd();

		return htmlString;
	}

	private String generateHtmlHeaders() {
		String strHtml = "<html><head>";
		strHtml += "<meta charset=\"utf-8\">";
		strHtml += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";
		strHtml += "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/quicklink.ui.min.css\">";
		strHtml += "<style>table { font-size: 80%; }</style>";
		strHtml += STYLE_BODY;
		strHtml += STYLE_BUTTON_STRING;
		strHtml += generateStartScriptsHtml();
		strHtml += "</head>";
		return strHtml;
	}

	private String generateStartScriptsHtml() {
		String strHtml = "<script src=\"js/jquery-2.0.3.min.js\"></script>";
		strHtml += "<script src=\"js/bootstrap.min.js\"></script>";
		strHtml += "<script src=\"js/ui.engine.js\"></script>";
		return strHtml;
	}

	private String generateHtmlBody() {
		String strHtml = "<body bgcolor=#d0d0d0>";
		return strHtml;
	}

	/**
	 * Plans come out in a fixed order: active repair, inactive repair, active management, inactive
	 * management. Each call scans the whole array again, so a malformed entry can raise the error
	 * dialog more than once.
	 */
	private String generateSubscriptions(JSONArray responseArray) {
		String strHtml = "";
		strHtml += generateSubscriptionInformation(responseArray,
				"Vehicle Repair Plan", true);
		strHtml += generateSubscriptionInformation(responseArray,
				"Vehicle Repair Plan", false);
		strHtml += generateSubscriptionInformation(responseArray,
				"Vehicle Management Plan", true);
		strHtml += generateSubscriptionInformation(responseArray,
				"Vehicle Management Plan", false);
		return strHtml;
	}

	/**
	 * Returns the HTML for entries whose TypeName matches strPlanType, ignoring case, and whose
	 * active state matches isActive. A JSONException anywhere discards everything this call has
	 * built and stops the scan.
	 */
	private String generateSubscriptionInformation(JSONArray responseArray,
			String strPlanType, boolean isActive) {
		String strHtml = "";
		for (int i = 0; i < responseArray.length(); i++) {
			try {
				JSONObject tempObject = responseArray.getJSONObject(i);
				// All fields are read before the plan-name check, so an entry of any plan with a
				// missing field aborts the scan.
				int allowedCount = tempObject.getInt("AllowedVehicleCount");
				String planName = tempObject.getString("TypeName");
				String startDate = tempObject.getString("StartDate");
				String endDate = tempObject.getString("EndDate");
				JSONArray addedVehicles = tempObject
						.getJSONArray("AddedVehicles");

				if (planName.equalsIgnoreCase(strPlanType)) {
					// An entry counts as active when StartDate is non-empty, and it is listed only
					// when that matches isActive. For example, StartDate "" with isActive false is
					// listed, while StartDate "" with isActive true is skipped.
					boolean process = false;

					if (startDate.equalsIgnoreCase("") && isActive) {
						process = false;
					} else if (!startDate.equalsIgnoreCase("") && isActive) {
						process = true;
					} else if (startDate.equalsIgnoreCase("") && !isActive) {
						process = true;
					} else if (!startDate.equalsIgnoreCase("") && !isActive) {
						process = false;
					}

					if (process) {
						strHtml += "<div>";
						strHtml += "<h3 class=\"text-red\">";
						// Server strings are HTML-escaped before they are inserted into the
						// markup.
						strHtml += TextUtils.htmlEncode(planName);
						strHtml += "</h3>";
						strHtml += "Start Date: " + TextUtils.htmlEncode(startDate) + "<br>";
						strHtml += "Expiration Date: " + TextUtils.htmlEncode(endDate) + "<br>";
						strHtml += "</thead>";
						strHtml += "</table>";
						strHtml += "<table class=\"table table-bordered table-striped\">";
						strHtml += "<thead>";
						strHtml += "<tr>";
						strHtml += "<th class=\"text-center\"></th>";
						strHtml += "<th class=\"text-center\">VIN</th>";
						strHtml += "<th class=\"text-center\">Subscribed Vehicle</th>";
						strHtml += "</tr>";
						strHtml += "</thead>";
						strHtml += "<tbody>";

						// There is one row for each allowed slot. With AllowedVehicleCount 3 and
						// two added vehicles, rows 1 and 2 show VIN and Ymme and row 3 is blank.
						// Vehicles beyond the allowed count are not shown, and a count of zero
						// gives an empty table.
						for (int j = 0; j < allowedCount; j++) {
							strHtml += "<tr>";
							strHtml += "<td>" + (j + 1) + "</td>";
							if (addedVehicles.length() > j) {
								JSONObject addedEntry = addedVehicles
										.getJSONObject(j);
								String strVIN = addedEntry.getString("Vin");
								String strName = addedEntry.getString("Ymme");
								strHtml += "<td>" + TextUtils.htmlEncode(strVIN) + "</td>";
								strHtml += "<td>" + TextUtils.htmlEncode(strName) + "</td>";
							} else {
								strHtml += "<td>&nbsp;</td>";
								strHtml += "<td>&nbsp;</td>";
							}
							strHtml += "</tr>";
						}
						strHtml += "</tbody>";
						strHtml += "</table>";
						strHtml += "</div>";
					}
				}
			} catch (JSONException e) {
				// The dialog is shown and this plan section becomes empty, while sections built by
				// the other calls are kept.
				showBadServerResponseMessage();
				strHtml = "";

				e.printStackTrace();
				break;
			}
		}
		return strHtml;
	}

	private String generateHtmlBodyEnd() {
		String strHtml = "</body>";
		return strHtml;
	}

	private String generateHtmlEnd() {
		String strHtml = "</html>";
		return strHtml;
	}

	@Override
	public void innovaServerDidRespond(int function, int httpStatusCode, JSONObject jsonResponseObject,
			JSONArray jsonResponseArray) {
		// 23: vehicle available subscriptions request
		if (function == 23) {
			// Any status other than OK shows the error dialog. An OK response with no array leaves
			// the WebView unchanged.
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				if (jsonResponseArray != null) {
					updateWebView(jsonResponseArray);
				}
			} else {
				showBadServerResponseMessage();
			}
		} 
	}

	@Override
	public void innovaServerDidError(int function) {
	
	}
}
