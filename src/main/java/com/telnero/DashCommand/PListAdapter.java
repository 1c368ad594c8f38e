package com.telnero.DashCommand;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for PListItem rows. Row types: 0 header, 1 plain text, 3 two lines, 6 radio button
 * (its tag is the row position) and 13 icon with text. Of the radio rows, and the optional extra
 * radio outside the list, one at a time is checked.
 */
public class PListAdapter extends BaseAdapter
{
	private final Context context;
	private final ArrayList<PListItem> items = new ArrayList<PListItem>();
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = null;
	private RadioButton extraRadio = null;

	public PListAdapter(Context context)
	{
		this.context = context;
	}

	public void addItem(PListItem item)
	{
		items.add(item);
	}

	public void addItemWithId(PListItem item, long id)
	{
		item.id = id;
		items.add(item);
	}

	public void Clear()
	{
		items.clear();
	}

	public void SetOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		checkedChangeListener = listener;
	}

	/**
	 * A radio kept outside the list whose tag holds the position it stands for, just past the
	 * list's rows.
	 */
	public void RadioSetExtra(RadioButton radio)
	{
		extraRadio = radio;
	}

	/**
	 * Checks the radio row at position and unchecks every other radio, the extra one included.
	 */
	public void RadioSelected(int position)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).getType() == 6)
				items.get(i).checked = (i == position);
		}
		if (extraRadio != null)
			extraRadio.setChecked(((Integer) extraRadio.getTag()).intValue() == position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return items.get(position).id;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return items.get(position).isEnabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PListItem item = items.get(position);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(16, 16, 16, 16);

		switch (item.getType())
		{
		case 0:
			row.setBackgroundColor(0xFFDDDDDD);
			row.addView(text(item.labelText, Typeface.BOLD));
			break;
		case 3:
			LinearLayout lines = new LinearLayout(context);
			lines.setOrientation(LinearLayout.VERTICAL);
			lines.addView(text(item.labelText, Typeface.BOLD));
			lines.addView(text(item.label2Text, Typeface.NORMAL));
			row.addView(lines);
			break;
		case 6:
			RadioButton radio = new RadioButton(context);
			radio.setFocusable(false);
			radio.setChecked(item.checked);
			radio.setTag(Integer.valueOf(position));
			radio.setOnCheckedChangeListener(checkedChangeListener);
			row.addView(radio);
			row.addView(text(item.labelText, Typeface.NORMAL));
			break;
		case 13:
			ImageView icon = new ImageView(context);
			icon.setImageResource(item.imageResource);
			row.addView(icon);
			row.addView(text(item.labelText, Typeface.NORMAL));
			break;
		default:
			row.addView(text(item.labelText, Typeface.NORMAL));
			break;
		}
		return row;
	}

	private TextView text(String label, int style)
	{
		TextView view = new TextView(context);
		view.setText(label);
		view.setTypeface(null, style);
		view.setPadding(8, 0, 8, 0);
		return view;
	}
}
