/*
 * Stand-in for the Automatic SDK's entry point. Automatic's sign-in service does not exist here,
 * so every login reports onLoginFailure with an SdkError to the listener that was set.
 */
package com.automatic.android.sdk;

import android.app.Activity;
import android.content.Context;

import com.automatic.net.Scope;

public class Automatic
{
	private static Automatic instance = null;

	private AutomaticLoginCallbacks loginListener = null;

	/**
	 * Takes the sign-in options; with no service behind it none of them changes anything.
	 */
	public static class Builder
	{
		public Builder(Context context)
		{
		}

		public Builder addScopes(Scope[] scopes)
		{
			return this;
		}

		public Builder useServiceBinding()
		{
			return this;
		}

		public Builder logLevel(LogLevel level)
		{
			return this;
		}

		public Builder autoLogIn(boolean autoLogIn)
		{
			return this;
		}
	}

	public static void initialize(Builder builder)
	{
		instance = new Automatic();
	}

	public static Automatic get()
	{
		if (instance == null)
		{
			throw new IllegalStateException("Automatic.initialize must be called first");
		}
		return instance;
	}

	public void setLoginCallbackListener(AutomaticLoginCallbacks listener)
	{
		loginListener = listener;
	}

	public void loginWithAutomatic(Activity activity)
	{
		if (loginListener != null)
		{
			loginListener.onLoginFailure(new SdkError("The Automatic service is not available"));
		}
	}

	public void addLoginButton(LoginButton button, final Activity activity)
	{
		button.setOnClickListener(v -> loginWithAutomatic(activity));
	}
}
