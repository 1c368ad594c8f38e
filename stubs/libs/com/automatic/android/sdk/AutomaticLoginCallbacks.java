/*
 * Stand-in for the Automatic SDK's login listener (the SDK is not served by any registry).
 */
package com.automatic.android.sdk;

public interface AutomaticLoginCallbacks
{
	void onLoginSuccess();

	void onLoginFailure(SdkError error);
}
