/*
 * Stand-in for the Automatic SDK's sign-in scopes (the SDK is not served by any registry).
 */
package com.automatic.net;

public enum Scope
{
	AdapterBasic
}
