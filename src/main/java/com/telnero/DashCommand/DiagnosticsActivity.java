package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialogs that the diagnostic screens share.
 */
public class DiagnosticsActivity
{
	/**
	 * Asks whether to clear the codes. The current activity answers both buttons as its
	 * DialogInterface.OnClickListener.
	 */
	public static Dialog ShowClearCodesDialog()
	{
		DialogInterface.OnClickListener listener = MainActivity.currentActivity;
		return new AlertDialog.Builder(MainActivity.currentActivity)
			.setTitle(R.string.clear_codes)
			.setMessage("Clearing the codes also resets the readiness monitors. Do you want to clear the codes?")
			.setPositiveButton(R.string.yes, listener)
			.setNegativeButton(R.string.no, listener)
			.create();
	}
}
