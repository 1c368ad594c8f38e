/*
 * Stand-in for the Automatic SDK's log levels (the SDK is not served by any registry).
 */
package com.automatic.android.sdk;

public enum LogLevel
{
	None
}
