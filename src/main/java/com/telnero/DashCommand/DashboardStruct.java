package com.telnero.DashCommand;

import android.graphics.Bitmap;

/**
 * A dashboard of the online library, filled in by the engine's GetDashboardDetails.
 */
public class DashboardStruct
{
	public int fileId = 0;
	public int dashId = 0;
	public String title = "";
	public String userFilename = "";
	public String skinsetName = "";
	public String imageUrl = "";
	public Bitmap image = null;
	public String size = "";
	public String version = "";
	public String date = "";
	public String author = "";
	public String description = "";
}
