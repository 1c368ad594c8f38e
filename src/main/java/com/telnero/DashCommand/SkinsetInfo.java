package com.telnero.DashCommand;

/**
 * A dashboard skin set: its name, the title shown to the user and where it is kept. Built-in
 * skin sets have a path that does not start with "/".
 */
public class SkinsetInfo
{
	public String name;
	public String title;
	public String filepath;

	public SkinsetInfo(String name, String title, String filepath)
	{
		this.name = name;
		this.title = title;
		this.filepath = filepath;
	}
}
