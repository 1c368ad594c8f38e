/*
 * Shows a title-less detail screen for an engine fault, filling the layout's title, icon and two
 * description views with fixed text.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class EngineCodesMoreInfoActivity extends PPE_Activity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.engine_code_more_info);
		((TextView)findViewById(R.id.titleText)).setText("Title");
		((ImageView)findViewById(R.id.titleImage)).setImageResource(R.drawable.android_icons_attention);
		((TextView)findViewById(R.id.shortDescription)).setText("Short Description");
		((TextView)findViewById(R.id.longDescription)).setText("Longer description of fault goes here");
	}
}
