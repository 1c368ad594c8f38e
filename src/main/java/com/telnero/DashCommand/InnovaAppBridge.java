/*
 * Answers the account client's app-bridge queries and receives its delegate callbacks, reading and
 * writing saved credentials and vehicle data through MainActivity.JniCall and MainActivity's
 * vehicle-setting helpers. Screens are opened by starting activities from
 * MainActivity.globalMainActivity. Two pieces of state wait to be used later: destinationView is
 * stored by setDestinationView and used once by checkDestinationView. m_ccrecordingVehicleKey is
 * stored by setCCRecordingVehicleKey and used once by exitDashboard. vehicleDidConnect starts a
 * device-serial check only when the shared client has a non-empty username, and registers this
 * bridge as that client's delegate.
 */
package com.telnero.DashCommand;

import android.content.Intent;

import com.pelrino.quicklink.InnovaAccountActivity;
import com.pelrino.quicklink.InnovaAccountClient;
import com.pelrino.quicklink.InnovaMyGarageActivity;
import com.pelrino.quicklink.InnovaVehicleActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class InnovaAppBridge implements InnovaAccountClient.InnovaAccountAppBridge, InnovaAccountClient.InnovaAccountClientDelegate {
    /**
     * -1 means no destination is pending; checkDestinationView acts only on 10 and 5.
     */
    private int destinationView = -1;
    public void setDestinationView(int newDestinationView)
    {
        destinationView = newDestinationView;
    }
    
    /**
     * Switches from view 11 to the stored destination, then clears it, so a repeated call does
     * nothing until setDestinationView runs again.
     */
    public void checkDestinationView()
    {
        if (destinationView == 10)
        {
            MainActivity.globalMainActivity.ViewSwitched(11, 10);
        }
        else if (destinationView == 5)
        {
            MainActivity.globalMainActivity.ViewSwitched(11, 5);
        }
        
        // The reset happens for every value, including ones not handled above.
        destinationView = -1;
    }
    
    //Member functions related to user saved info
    @Override
    public void saveUsernameAndPassword(String username, String password) {
        MainActivity.JniCall(601, new Object[] {username, password});
    }

    @Override
    public String loadUsername() {
        String username = (String)MainActivity.JniCall(602, null);
        return username;
    }

    @Override
    public String loadPassword() {
        return (String)MainActivity.JniCall(603, null);
    }

    @Override
    public String getDeviceSerialNumber() {
        return (String)MainActivity.JniCall(107, null);
    }

    @Override
    public InnovaAccountClient.Innova_ParamsVehicleInfo getInnovaVehicleInfoParamsForCurrentVehicle() {
        return null;
    }

    @Override
    public String getEulaText() {
        return "";
    }

    @Override
    public String getMode9VIN() {
        String lastVIN = (String)MainActivity.JniCall(106, null);
        return lastVIN;
    }

    @Override
    public void saveTransmissionMileageVIN(String transmission, String mileage,
		    String VIN) {
	}

    @Override
    public String getCurrentVehicleVIN() {
        return MainActivity.GetVehicleVIN(MainActivity.GetCurrentVehicleKey());
    }

    @Override
    public void setCurrentVehicleMileage(String newMileageValue) {
	    
    }

    @Override
    public void setCurrentVehicleTransmission(String newTransmissionValue) {
    }

    @Override
    public String getCurrentVehicleMileage() {
	    // Uses the first entry of the "Mileage" setting, so the returned array must be non-empty.
	    return MainActivity.GetFirstVehicleSetting(MainActivity.GetCurrentVehicleKey(), "Mileage")[0];
    }

    @Override
    public String getCurrentVehicleTransmission()
    {
        int key = MainActivity.GetCurrentVehicleKey();
        // The same native call, with a vehicle key as its only argument, also supplies the
        // transmission in getTransmissionAndMileageForVIN and getParametersForInnovaUpdateVehicle.
        return (String)MainActivity.JniCall(121, new Object[]{key});
    }

    @Override
    public String[] getTransmissionAndMileageForVIN(String strVIN)
    {
        Integer vehicleKey = (Integer)MainActivity.JniCall(110, new Object[]{strVIN});

        String[] retArray;
        // A null key from the VIN lookup makes the whole result null, so callers must check for
        // null before indexing.
        if(vehicleKey == null)
        {
            retArray = null;
        } else
        {
            String strTransmission = (String)MainActivity.JniCall(121, new Object[]{vehicleKey});
            String[] mileage = MainActivity.GetFirstVehicleSetting(vehicleKey, "Mileage");

            // Index 0 holds the transmission and index 1 the first mileage setting.
            retArray = new String[2];
            retArray[0] = strTransmission;
            retArray[1] = mileage[0];
        }

        return retArray;
    }

    /**
     * -1 means no key is set; exitDashboard reads this value and then resets it.
     */
    private int m_ccrecordingVehicleKey = -1;

    @Override
    public void vehicleDisconnect() {
        MainActivity.JniCall(108, null);
    }

    public void vehicleDidConnect()
    {
        checkDeviceRegistration();
    }
    
    /**
     * Returns the first digit-dot-digit-L token without its L. For example, "V6 3.5L DOHC" matches
     * "3.5L" and yields "3.5". When nothing matches, the default "3.0" is returned.
     */
    public static String findDisplacementFromEngineType(String innovaEngineTypeString)
    {
        String displacement = "3.0";
        String strPattern = "\\d\\.\\dL";
        Pattern pattern = Pattern.compile(strPattern);
        Matcher matcher = pattern.matcher(innovaEngineTypeString);
        if (matcher.find())
        {
            displacement = matcher.group();
            // The pattern always matches exactly four characters, so this always trims the match
            // to the three-character number.
            if (displacement.length() > 3)
            {
                displacement = displacement.substring(0, 3);
            }
        }
        return displacement;
    }

    private void checkDeviceRegistration()
    {
        if (!InnovaAccountClient.sharedInstance().getUsername().equals(""))
        {
            String serialNumber = getDeviceSerialNumber();
            // Sends the device serial to the shared client, then sets this bridge as its delegate
            // and the current activity as its display activity.
            InnovaAccountClient.sharedInstance().callCheckDeviceSerial(serialNumber);

            InnovaAccountClient.sharedInstance().setDelegate(this);
            InnovaAccountClient.sharedInstance().setDisplayActivity(MainActivity.currentActivity);
        }
    }

    @Override
    public void innovaServerDidRespond(int function, int status,
            JSONObject jsonResponseObject, JSONArray jsonResponseArray) {

    }

    @Override
    public void innovaServerDidError(int function) {

    }
    
    @Override
    public void onVehicleConnectionVerified()
    {
        // Opens vehicle selection, with isSelectingVehicle set, only when the native query returns
        // false.
        if(!(Boolean)MainActivity.JniCall(109, null))
        {
            Intent intent = new Intent(MainActivity.globalMainActivity, VehicleSelectedActivity.class);
            intent.putExtra("isSelectingVehicle", true);
            MainActivity.globalMainActivity.startActivity(intent);
        }
    }

	@Override
	public void showSwitchUsers() {
		//Show switch users
		Intent intent = new Intent(MainActivity.globalMainActivity, InnovaAccountActivity.class);
		
		MainActivity.globalMainActivity.startActivity(intent);
	}

	public void setCCRecordingVehicleKey(int vehicleKey)
	{
	    m_ccrecordingVehicleKey = vehicleKey;
	}
	
	@Override
	public InnovaAccountClient.Innova_ParamsUpdateVehicle getParametersForInnovaUpdateVehicle(int vehicleKey)
	{
		// Innova_ParamsUpdateVehicle is a non-static inner class, so it must be created through an
		// instance of the shared client.
		InnovaAccountClient.Innova_ParamsUpdateVehicle params = InnovaAccountClient.sharedInstance().new Innova_ParamsUpdateVehicle();
		
	    String strMileage = MainActivity.GetFirstVehicleSetting(vehicleKey, "Mileage")[0];
		
		params.VIN = MainActivity.GetVehicleVIN(vehicleKey);
		params.transmissionControlType = (String)MainActivity.JniCall(121, new Object[]{vehicleKey});
		params.Make = MainActivity.GetVehicleMake(vehicleKey);
		params.Year = MainActivity.GetVehicleYear(vehicleKey);
		params.Model = MainActivity.GetVehicleModel(vehicleKey);
		// IsPrimary is always the string "true", whatever the vehicle.
		params.IsPrimary = "true";
		// Integer.valueOf throws NumberFormatException unless the mileage is a plain decimal
		// integer string; for example, "45000" becomes 45000.
		params.Mileage = Integer.valueOf(strMileage);
		return params;
	}
	
	public void exitDashboard() {

		// Starts four screens in a row so they build a back stack of garage, selected vehicle,
		// vehicle and data logs, with the logs screen opened last. Only the first three suppress
		// the transition animation.
		if (m_ccrecordingVehicleKey != -1)
		{
			Intent myGarageIntent = new Intent(MainActivity.globalMainActivity, InnovaMyGarageActivity.class);
			myGarageIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);		
			MainActivity.globalMainActivity.startActivity(myGarageIntent);
			
			Intent vehicleSelectedIntent = new Intent(MainActivity.globalMainActivity, VehicleSelectedActivity.class);
			vehicleSelectedIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			MainActivity.globalMainActivity.startActivity(vehicleSelectedIntent);
			
			Intent innovaVehicleIntent = new Intent(MainActivity.globalMainActivity, InnovaVehicleActivity.class);
			innovaVehicleIntent.putExtra("vehicleKey", m_ccrecordingVehicleKey);
			innovaVehicleIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			MainActivity.globalMainActivity.startActivity(innovaVehicleIntent);
			
			Intent vehicleLogsIntent = new Intent(MainActivity.globalMainActivity, DataLogsVehicleLogsActivity.class);
			vehicleLogsIntent.putExtra("vehicleKey", m_ccrecordingVehicleKey);
			MainActivity.globalMainActivity.startActivity(vehicleLogsIntent);
			
		}
		// The key is cleared whether or not screens were launched, so a second call does nothing
		// until a new key is set.
		m_ccrecordingVehicleKey = -1;
	}
}
