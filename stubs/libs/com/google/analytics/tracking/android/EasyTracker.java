/*
 * Stand-in for the Google Analytics EasyTracker, which no registry serves. Analytics is an
 * outside service, so this records nothing: it only lets the screens report start and stop.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker
{
	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance(Context context)
	{
		return instance;
	}

	public void activityStart(Activity activity)
	{
	}

	public void activityStop(Activity activity)
	{
	}
}
