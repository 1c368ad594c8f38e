package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lists the dashboards of the online library. A tap selects one and opens its details.
 */
public class DownloadDashboards extends PPE_Activity implements AdapterView.OnItemClickListener
{
	/**
	 * The dashboard DashboardDetails shows and downloads.
	 */
	public static DashboardStruct selectedDashboard = null;

	private PListItem[] templates = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_plain);

		templates = MainActivity.GetDashboardTemplates();
		PListAdapter adapter = new PListAdapter(this);
		for (PListItem template : templates)
		{
			// The template constructor keeps the author in dashSize.
			adapter.addItem(new PListItem(3, template.dashTitle, template.dashSize));
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		selectedDashboard = new DashboardStruct();
		selectedDashboard.fileId = templates[position].fileId;
		selectedDashboard.title = templates[position].dashTitle;
		startActivity(new Intent(this, DashboardDetails.class));
	}
}
