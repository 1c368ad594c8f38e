/*
 * Holds the data for one row of a list: up to six text labels, a hint, an image given as a bitmap,
 * URL or resource id, a checked flag, a few numeric slots and an integer type fixed at
 * construction. Each overloaded constructor fills a different subset of the public fields and
 * leaves the rest at their defaults, so readers of an item must expect nulls and zeros. Only the
 * enabled state is meant to change later, through setEnabled.
 */
package com.telnero.DashCommand;

import android.graphics.Bitmap;

public class PListItem
{
	// public variables
	
	public String labelText = null;
	public String label2Text = null;
	public String label3Text = null;
	public String label4Text = null;
	public String label5Text = null;
	public String label6Text = null;
	public String hint = null;	
	
	/**
	 * Filled only by the dash template constructor; every other constructor leaves these null.
	 */
	public String dashTitle = null;
	public String dashSize = null;
	public String dashAuthor = null;
	public String dashSkinsetName = null;
	
	/**
	 * Set only by the constructors that take a boolean; otherwise false.
	 */
	public boolean checked = false;
	public Bitmap image = null;
	public String imageUrl = null;
	/**
	 * Generic numeric slots; the dash template constructor stores the file id here, the size in
	 * long1 and the version in float1.
	 */
	public int fileId = 0;
	public int imageResource = 0;
	public float float1 = 0;
	public long long1 = 0;
	public long id = 0;
	
	/**
	 * Starts true; only the (type, text) constructor with type 0 and setEnabled change it.
	 */
	public boolean isEnabled = true;
	
	// private variables
	private int type = 0;
	
	/**
	 * Package-private and sets only the type, so all labels stay null until assigned directly.
	 */
	PListItem(int type)
	{
		this.type = type;
	}
	
	public PListItem(int type, String text)
	{
		this.type = type;
		labelText = text;
		// Type 0 items built this way start disabled; no other constructor checks the type.
		if(type == 0)
			isEnabled = false;
	}
	
	public PListItem(int type, String text1, String text2)
	{
		this.type = type;
		label2Text = text2;
		labelText = text1;
	}
	
	public PListItem(int type, String text1, String text2, String hint)
	{
		this.type = type;
		label2Text = text2;
		labelText = text1;
		this.hint = hint;
	}
	
	public PListItem(int type, String text, boolean checked)
	{
		this.type = type;
		this.checked = checked;
		labelText = text;
	}
	
	public PListItem(int type, String text, int resource)
	{
		this.type = type;
		labelText = text;
		imageResource = resource;
	}
	
	public PListItem(int type, String text, String text2, String text3, int resource)
	{
		this.type = type;
		labelText = text;
		label2Text = text2;
		label3Text = text3;
		imageResource = resource;
	}
	
	public PListItem(int type, String text1, String text2, String text3, String text4)
	{
		this.type = type;
		labelText = text1;
		label2Text = text2;
		label3Text = text3;
		label4Text = text4;
	}
	
	public PListItem(int type, String text1, String text2, String text3, String text4, int resource)
	{
		this.type = type;
		labelText = text1;
		label2Text = text2;
		label3Text = text3;
		label4Text = text4;
		imageResource = resource;
	}

	// Dash Template Files
	public PListItem(int type, String dashTitle, long dashSize, float dashVersion, String dashAuthor, String dashSkinsetName, String dashDescription, 
			String dashInfoUrl, String zipUrl, String dashUrl, int fileId)
	{
		this.type = type;
		this.dashTitle = dashTitle;
		this.long1 = dashSize;
		this.float1 = dashVersion;
		this.dashSize = dashAuthor;	
		this.label3Text = dashSkinsetName;
		this.label4Text = dashDescription;
		this.imageUrl = dashInfoUrl;
		this.dashAuthor = zipUrl;
		this.dashSkinsetName = dashUrl;
		this.fileId = fileId;
	}
	
	public PListItem(int type, String text1, String text2, String text3, String text4, String text5, String text6)
	{
		this.type = type;
		labelText = text1;
		label2Text = text2;
		label3Text = text3;
		label4Text = text4;
		label5Text = text5;
		label6Text = text6;
	}
	
	public PListItem(int type, String text1, String text2, boolean status)
	{
		this.type = type;
		labelText = text1;
		label2Text = text2;
		checked = status;
	}
	
	/**
	 * Same as the four-label constructor plus the checked flag; the order of assignments does not
	 * matter here.
	 */
	public PListItem(int type, String text1, String text2, String text3, String text4, boolean status)
	{
		labelText = text1;
		label2Text = text2;
		label3Text = text3;
		label4Text = text4;
		checked = status;
		this.type = type;
	}
	
	/**
	 * The type has no setter, so it is fixed for the item's lifetime.
	 */
	public int getType()
	{
		return type;
	}
	
	public void setEnabled(boolean set)
	{
		isEnabled = set;
	}
}
