/*
 * Shows a list of readiness monitor states, read from a shared array held by the main activity,
 * with each state drawn as an icon. Two footer buttons read and clear codes. Reading and clearing
 * go through native calls 200 and 202. When results come back, onCodesWereRead rebuilds the list,
 * and onCodesWereCleared reports the outcome and reads again. Without a purchase, the list holds a
 * single notice row and clearing is refused.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class ReadinessMonitorsActivity extends PPE_Activity implements View.OnClickListener, DialogInterface.OnClickListener {
	private PListAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_with_two_button_footer);

		ListView list = (ListView)findViewById(R.id.list);
		adapter = new PListAdapter(this);
		list.setAdapter(adapter);

		Button button = (Button)findViewById(R.id.footer_button1);
		button.setText(R.string.read_codes);
		button.setOnClickListener(this);

		button = (Button)findViewById(R.id.footer_button2);
		button.setText(R.string.clear_codes);
		button.setOnClickListener(this);

		Layout();
	}

	/**
	 * Clears the adapter before adding rows, so repeated calls never duplicate entries. Expects
	 * g_readinessMonitors to hold at least twelve entries, indexes 0 to 11.
	 */
	private void Layout() {
		adapter.Clear();

		if (!MainActivity.globalMainActivity.m_isDashCommandPurchased) {
			adapter.addItem(new PListItem(3, "", "Purchase DashCommand to view Readiness Monitors"));
		} else {
			int [] readiness = MainActivity.globalMainActivity.g_readinessMonitors;

			addReadinessRow("Misfire monitoring", readiness[0]);
			addReadinessRow("Fuel system monitoring", readiness[1]);
			addReadinessRow("Comprehensive component", readiness[2]);
			addReadinessRow("Reserved monitoring", readiness[3]);
			addReadinessRow("Catalyst monitoring", readiness[4]);
			addReadinessRow("Heated catalyst", readiness[5]);
			addReadinessRow("Evaporative system", readiness[6]);
			addReadinessRow("Secondary air system", readiness[7]);
			addReadinessRow("AC system refrigerant", readiness[8]);
			addReadinessRow("Oxygen sensor", readiness[9]);
			addReadinessRow("Oxygen sensor heat", readiness[10]);
			addReadinessRow("EGR system monitoring", readiness[11]);

			// The legend reuses addReadinessRow with fixed statuses so its icons match the monitor
			// rows: 2 gives the green check, 3 the red mark and 1 the yellow pending icon.
			adapter.addItem(new PListItem(0, getString(R.string.legend)));
			addReadinessRow("Complete", 2);
			addReadinessRow("Incomplete", 3);
			addReadinessRow("Unsupported", 1);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Maps a status to an icon: 0 and 1 both give the yellow pending icon, 2 the green check and 3
	 * the red mark. Any other value leaves imageId at -1 and adds no row, so that monitor is left
	 * out of the list.
	 */
	private void addReadinessRow(String text, int readinessStatus) {
		int imageId = -1;

		switch (readinessStatus) {
			case 0:
			case 1:
				imageId = R.drawable.pending_yellow;
				break;
			case 2:
				imageId = R.drawable.checkmark_green;
				break;
			case 3:
				imageId = R.drawable.attention_red;
				break;
		}
		if (imageId != -1) {
			PListItem pItem = new PListItem(13, text, imageId);
			pItem.setEnabled(false);
			adapter.addItem(pItem);
		}
	}

	private final int DIALOG_CLEAR_CODES = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_CLEAR_CODES:
				dialog = DiagnosticsActivity.ShowClearCodesDialog();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	public void onClick(View v) {
		// Reading needs only a connection, not a purchase; without a connection an error alert is
		// shown and nothing is sent.
		if (v.getId() == R.id.footer_button1) {
			if (MainActivity.IsConnected()) {
				MainActivity.JniCall(200, null);
			}
			else {
				MainActivity.globalMainActivity.ShowAlertCallback("Error", "You must be connected to the vehicle to read the codes.");
			}
		}
		if (v.getId() == R.id.footer_button2) {
			if(MainActivity.globalMainActivity.m_isDashCommandPurchased)
				showDialog(DIALOG_CLEAR_CODES);
			else
				MainActivity.globalMainActivity.ShowEvalModeMessage("You must purchase DashCommand to clear the codes.\n\n");
		}
	}

	/**
	 * Acts only on the positive button, and checks the connection at confirmation time, since it
	 * may have dropped while the dialog was open.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (!MainActivity.IsConnected()) {
				MainActivity.globalMainActivity.ShowAlertCallback("Error", "You must be connected to the vehicle to clear the codes.");
				return;
			}

			MainActivity.JniCall(202, null);
		}
	}

	public void onCodesWereRead() {
		Layout();
	}

	public void onCodesWereCleared(Boolean success) {
		// Only a successful clear triggers a fresh read; after a failure the list keeps its
		// previous contents.
		if (success) {
			MainActivity.globalMainActivity.ShowAlertCallback("Success", "Codes cleared successfully!");

			// read codes to refresh list
			MainActivity.JniCall(200, null);
		} else {
			MainActivity.globalMainActivity.ShowAlertCallback("Error", "Failed to clear the codes");
		}
	}
}
