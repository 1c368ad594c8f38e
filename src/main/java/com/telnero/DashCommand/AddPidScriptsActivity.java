/*
 * Screen with one text field and a button. The field starts with a fixed address prefix. Pressing
 * the button sends the field's full text to native call 400 by way of
 * MainActivity.globalMainActivity.ScheduleRenderThreadJniCall.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AddPidScriptsActivity extends PPE_Activity  implements View.OnClickListener{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_pid_scripts);
		fixBottomNavigationOverlap();
		
		((EditText)findViewById(R.id.edit_text)).setText("http://www.forum.example/forum/index.php?action=dlattach;topic=");
		((Button)findViewById(R.id.add_pid_scripts_button)).setOnClickListener(this);
	}

	/**
	 * Bottom padding becomes the navigation bar height plus 24 pixels, or just 24 if the platform
	 * has no navigation_bar_height dimension.
	 */
	private void fixBottomNavigationOverlap() {
		try {
			getWindow().getDecorView().post(() -> {
				View rootView = findViewById(android.R.id.content);
				if (rootView != null) {
					int bottomInset = 0;
					int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
					if (resourceId > 0) {
						bottomInset = getResources().getDimensionPixelSize(resourceId);
					}
					bottomInset += 24;
					rootView.setPadding(0, 0, 0, bottomInset);
					rootView.setFitsSystemWindows(true);
				}
			});
		} catch (Exception e) {
			System.out.println("Exception " + e.getLocalizedMessage());
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.add_pid_scripts_button){
			// The text travels as the only element of an Object array and is scheduled for the
			// render thread rather than called here.
			MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(400, new Object[] { ((EditText)findViewById(R.id.edit_text)).getText().toString() });
		}
		
	}
	
	
	
}
