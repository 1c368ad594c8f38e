/*
 * Backs a grid of color swatches: each position maps to one ARGB int, taken either from the fixed
 * palette or from the caller's color strings parsed in order.
 */
package com.telnero.DashCommand;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * The color swatches of ColorPickerActivity's grid: a fixed palette, or only the allowed colors
 * when the caller gives them (as "#RRGGBB" or "#AARRGGBB" strings).
 */
public class ColorPickerAdapter extends BaseAdapter
{
	/**
	 * Opaque ARGB colors.
	 */
	private static final int[] PALETTE = {
		0xFF000000, 0xFF444444, 0xFF888888, 0xFFCCCCCC, 0xFFFFFFFF, 0xFF800000,
		0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF80FF00, 0xFF00FF00, 0xFF008000,
		0xFF00FF80, 0xFF00FFFF, 0xFF0080FF, 0xFF0000FF, 0xFF000080, 0xFF8000FF,
		0xFFFF00FF, 0xFFFF0080 };

	private final Context context;
	private final int[] colors;

	public ColorPickerAdapter(GridView grid, Context context, String[] allowedColors)
	{
		this.context = context;
		if (allowedColors == null)
		{
			// The shared static array is used as is, without a copy.
			colors = PALETTE;
		}
		else
		{
			colors = new int[allowedColors.length];
			for (int i = 0; i < allowedColors.length; i++)
				colors[i] = Color.parseColor(allowedColors[i]);
		}
	}

	public int getItemColor(int position)
	{
		return colors[position];
	}

	@Override
	public int getCount()
	{
		return colors.length;
	}

	@Override
	public Object getItem(int position)
	{
		return Integer.valueOf(colors[position]);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so an item's id is its index in colors.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View swatch = new View(context);
		// A fresh view for each call, 64 pixels tall, filled with the color.
		swatch.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 64));
		swatch.setBackgroundColor(colors[position]);
		return swatch;
	}
}
