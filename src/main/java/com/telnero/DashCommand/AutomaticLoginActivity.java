/*
 * Configures the Automatic SDK to request only adapter-basic access, then starts a login and shows
 * the SDK's login button as the whole screen. Initialization has to run first, because every later
 * Automatic.get() call relies on it. This activity registers itself as the SDK's login callback.
 * Both success and failure are only logged under the "PPE" tag.
 */
package com.telnero.DashCommand;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.automatic.android.sdk.Automatic;
import com.automatic.android.sdk.AutomaticLoginCallbacks;
import com.automatic.android.sdk.LogLevel;
import com.automatic.android.sdk.LoginButton;
import com.automatic.android.sdk.SdkError;
import com.automatic.net.Scope;

public class AutomaticLoginActivity extends Activity implements AutomaticLoginCallbacks {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Scope[] scopes = {Scope.AdapterBasic};

		Log.v("PPE", "AutomaticBluetooth Initialize 1");
        // Auto-login and service binding are turned on here, and SDK logging is silenced through
        // LogLevel.None.
        Automatic.initialize(new Automatic.Builder(this)
                .addScopes(scopes)
                .useServiceBinding()
                .logLevel(LogLevel.None)
                .autoLogIn(true));
		
        Log.v("PPE", "AutomaticBluetooth Initialize 2");
        // Set the login callback listener to be notified when the login completes or fails
        Automatic.get().setLoginCallbackListener(this);
		Log.v("PPE", "Passing the activity");
        Automatic.get().loginWithAutomatic(this); //pass in the activity

        // Add the Login button
        RelativeLayout.LayoutParams rootLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        LoginButton button = new LoginButton(this);
        setContentView(button, rootLayout);
        Automatic.get().addLoginButton(button, this);
    }

    // Login succeeded
    @Override
    public void onLoginSuccess() {
		// Nothing beyond logging happens on success, and the activity stays open.
		Log.v("PPE", "Login Success");

    }

    // Login failed
    @Override
    public void onLoginFailure(SdkError error) {
        // The error argument is never read, so the cause of the failure is not recorded.
        Log.v("PPE", "onLoginFailure");
    }

}
