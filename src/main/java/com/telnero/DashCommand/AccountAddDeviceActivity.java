/*
 * Lets the user register this phone as a device on the account, and pick an existing device to
 * remove. The name field starts as the build model and product, and the button sends it through
 * `AddDevice`. `onCapacity` builds a dialog of radio rows from the account's device list. Clicking
 * a row or checking its radio goes through `deviceRowSelected`, which stores the index and enables
 * OK. OK removes that device by id. `didRemoveDevice` sends the add request again. The fields
 * `devicesList` and `devicesDialog` only exist after `onCapacity` runs, so selection callbacks
 * need it to have run first.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class AccountAddDeviceActivity extends PPE_Activity implements View.OnClickListener,
																				CompoundButton.OnCheckedChangeListener,
																				AdapterView.OnItemClickListener
{
	private ListView devicesList;
	/**
	 * Stays -1 until a row is chosen; OK is disabled until then, so the OK handler never reads -1.
	 */
	private int selectedDevicePosition = -1;
	AlertDialog  devicesDialog = null; 
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared so that no device list exists until `onCapacity` builds one.
		this.devicesList = null;
		setContentView(R.layout.account_add_device);
		final Button buttonAddDevice = (Button)findViewById(R.id.button_add_device);
		buttonAddDevice.setOnClickListener(this);
		EditText edittext = (EditText)findViewById(R.id.edittext_device_name);
		// For example, model "X1" with product "x1eu" gives "X1 [x1eu]".
		String defaultDeviceName = android.os.Build.MODEL+" ["+Build.PRODUCT+"]";
		edittext.setText(defaultDeviceName);
	}

	@Override
	public void onClick(View view)
	{
		addDevice();
	}
	
	private void addDevice()
	{
		EditText edittext = (EditText)findViewById(R.id.edittext_device_name);
		// The text is read at call time, so user edits are sent, including on the resend from
		// `didRemoveDevice`.
		String deviceName = edittext.getText().toString();
        MainActivity.s_accountCallApi.AddDevice(deviceName);
	}
	
    public void onCapacity()
    {
		// Each call builds a fresh list and adapter from the current device count.
		this.devicesList = new ListView(this);
		PListAdapter listAdapter = new PListAdapter(this);
		listAdapter.SetOnCheckedChangeListener(this);
		for( int intLoop = 0; intLoop < MainActivity.s_accountCallApi.getDeviceCount(); intLoop++ )
		{
			AccountCallAPI.AccountDevice info;
			info = MainActivity.s_accountCallApi.getAccountDeviceAtPosition(intLoop);
			// Row index equals device index, so the stored position can be passed straight back to
			// `getAccountDeviceAtPosition`.
			listAdapter.addItem(new PListItem(6, info.description, false));
		}
		this.devicesList.setAdapter(listAdapter);
		this.devicesList.setOnItemClickListener(this);
		this.devicesDialog = new AlertDialog.Builder(this)
	    .setTitle("Select a device to remove")
	    .setView(devicesList)
	    .setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling closes `MainActivity.currentActivity`, not just the dialog.
				MainActivity.currentActivity.finish();
			}
		})
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
				MainActivity.currentActivity.finish();
	        }
	    })
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	AccountCallAPI.AccountDevice info;
	        	// The position is valid here because OK is only enabled once `deviceRowSelected`
	        	// has stored one.
	        	info = MainActivity.s_accountCallApi.getAccountDeviceAtPosition(selectedDevicePosition);
				int id = info.id;
				MainActivity.s_accountCallApi.RemoveDevice(id);
				dialog.dismiss();
	        }
	    })
	    .create();
		// The dialog's buttons are looked up after `show()`, and OK is then disabled.
		this.devicesDialog.show();
		// The OK button stays disabled until a device is chosen
		this.devicesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

	public void didRemoveDevice()
	{
		// Repeats the add request with the name field's current text.
		addDevice();
	}

	/**
	 * Handles both row clicks and radio checks: it marks the radio, remembers the index and
	 * enables OK.
	 */
	private void deviceRowSelected(int selectedPosition)
	{
		((PListAdapter)this.devicesList.getAdapter()).RadioSelected(selectedPosition);
		this.selectedDevicePosition = selectedPosition;
		this.devicesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Unchecks are ignored, so only the newly checked radio drives the selection.
		if( isChecked == false )
		{
			return;
		}

		// The radio's tag must hold its row position as an `Integer`.
		deviceRowSelected((Integer)buttonView.getTag());
	}

   @Override
   public void onItemClick(AdapterView<?> a, View v, int position, long id )
   {
		deviceRowSelected(position);
   }


}
