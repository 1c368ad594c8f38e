/*
 * Collects purchasable features for an ExpandableListView. addPriceInfo files each entry under its
 * group description and creates the group the first time that description is seen, so groups keep
 * the order in which they were first seen. The groups and children lists are kept in step, so one
 * group position indexes both. The BaseExpandableListAdapter callbacks only read those lists. Each
 * row view is built fresh, showing the description and either the price or "Purchased".
 * isChildSelectable reports the flag each entry was added with. clear empties both lists together.
 */
package com.telnero.DashCommand;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The purchasable features, grouped by their group description in the order the groups first
 * appear. A child shows its description, price and whether it is purchased; a child added as not
 * enabled (an owned item) cannot be selected.
 */
public class PriceListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Holds one feature's values as passed to addPriceInfo. isEnabled has no getter: only the
	 * adapter reads it, in isChildSelectable and getChildView.
	 */
	public static class PriceInfo
	{
		private final String featureType;
		private final String modelYears;
		private final String productId;
		private final String description;
		private final String price;
		private final boolean isPurchased;
		private final boolean isEnabled;

		PriceInfo(String featureType, String modelYears, String productId, String description, String price,
				boolean isPurchased, boolean isEnabled)
		{
			this.featureType = featureType;
			this.modelYears = modelYears;
			this.productId = productId;
			this.description = description;
			this.price = price;
			this.isPurchased = isPurchased;
			this.isEnabled = isEnabled;
		}

		public String getFeatureType() { return featureType; }
		public String getModelYears() { return modelYears; }
		public String getProductId() { return productId; }
		public String getDescription() { return description; }
		public String getPrice() { return price; }
		public boolean getIsPurchased() { return isPurchased; }
	}

	/**
	 * Used to construct every group and child view.
	 */
	private final Context context;
	/**
	 * groups.get(i) is the header text for the entries in children.get(i); addPriceInfo and clear
	 * change both lists together, so their sizes always match.
	 */
	private final ArrayList<String> groups = new ArrayList<String>();
	private final ArrayList<ArrayList<PriceInfo>> children = new ArrayList<ArrayList<PriceInfo>>();

	public PriceListAdapter(Context context)
	{
		this.context = context;
	}

	public void addPriceInfo(String groupDescription, String featureType, String modelYears, String productId,
			String description, String price, boolean isPurchased, boolean isEnabled)
	{
		// indexOf compares with equals, so entries with equal descriptions share a group; adding
		// under "A", "B", "A" gives groups [A, B] with two children under A.
		int group = groups.indexOf(groupDescription);
		if (group < 0)
		{
			groups.add(groupDescription);
			children.add(new ArrayList<PriceInfo>());
			// A new group is always appended last, so its index is size - 1.
			group = groups.size() - 1;
		}
		children.get(group).add(new PriceInfo(featureType, modelYears, productId, description, price, isPurchased, isEnabled));
	}

	public void clear()
	{
		groups.clear();
		children.clear();
	}

	/**
	 * Positions come straight from the list; an out-of-range group or child makes ArrayList.get
	 * throw IndexOutOfBoundsException.
	 */
	public PriceInfo getChildPriceInfo(int groupPosition, int childPosition)
	{
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return getChildPriceInfo(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are just positions, and hasStableIds returns false, so they are not tied to an entry
		// once the lists change.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Unique only within its group: the first child of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// A child added with isEnabled false, such as an owned item, is reported as unselectable.
		return getChildPriceInfo(groupPosition, childPosition).isEnabled;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// convertView is ignored, so a new TextView is made on every call.
		TextView view = new TextView(context);
		view.setText(groups.get(groupPosition));
		view.setTypeface(null, Typeface.BOLD);
		view.setPadding(64, 16, 16, 16);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		PriceInfo info = getChildPriceInfo(groupPosition, childPosition);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		// Left padding of 96 px, against 64 for group headers, sets children further in than their
		// header.
		row.setPadding(96, 16, 16, 16);
		TextView description = new TextView(context);
		description.setText(info.description);
		TextView price = new TextView(context);
		// A purchased entry shows "Purchased" instead of its price.
		price.setText(info.isPurchased ? "Purchased" : info.price);
		row.addView(description);
		row.addView(price);
		// Uses the same flag as isChildSelectable, so an unselectable row is also drawn disabled.
		row.setEnabled(info.isEnabled);
		return row;
	}
}
