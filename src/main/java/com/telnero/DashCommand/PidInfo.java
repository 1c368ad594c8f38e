package com.telnero.DashCommand;

import java.util.ArrayList;

/**
 * One supported PID as the engine describes it.
 */
public class PidInfo
{
	public String PID;
	public String PID_name;
	public boolean available;
	/**
	 * The units as shown beside the PID: English and metric, or just one when they agree.
	 */
	public String unitsStr;

	public PidInfo(String PID, String PID_name, String category, String englishUnits, String metricUnits,
			String descriptiveText, boolean available, String englishFormat, String metricFormat)
	{
		this.PID = PID;
		this.PID_name = PID_name;
		this.available = available;
		if (metricUnits == null || metricUnits.equals("") || metricUnits.equals(englishUnits))
			unitsStr = englishUnits;
		else
			unitsStr = englishUnits + " / " + metricUnits;
	}

	/**
	 * Parses the engine's PID records, one a line, with the fields
	 * PID|name|category|english units|metric units|description|available(0/1)|english format|metric format.
	 * Lines with fewer fields are skipped.
	 */
	public static PidInfo[] PidInfoCreator(String pidString)
	{
		ArrayList<PidInfo> list = new ArrayList<PidInfo>();
		for (String line : pidString.split("\n"))
		{
			String[] f = line.split("\\|", -1);
			if (f.length < 9)
				continue;
			list.add(new PidInfo(f[0], f[1], f[2], f[3], f[4], f[5], f[6].equals("1"), f[7], f[8]));
		}
		return list.toArray(new PidInfo[0]);
	}
}
