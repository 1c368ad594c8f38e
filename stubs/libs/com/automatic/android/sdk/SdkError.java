/*
 * Stand-in for the Automatic SDK's error report (the SDK is not served by any registry).
 */
package com.automatic.android.sdk;

public class SdkError
{
	public final String message;

	public SdkError(String message)
	{
		this.message = message;
	}
}
