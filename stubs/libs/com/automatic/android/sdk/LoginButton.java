/*
 * Stand-in for the Automatic SDK's login button: a plain Button that Automatic.addLoginButton
 * wires to the same login as loginWithAutomatic.
 */
package com.automatic.android.sdk;

import android.content.Context;
import android.widget.Button;

public class LoginButton extends Button
{
	public LoginButton(Context context)
	{
		super(context);
		setText("Log in with Automatic");
	}
}
