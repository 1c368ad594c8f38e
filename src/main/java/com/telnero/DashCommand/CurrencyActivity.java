/*
 * Lets the user set the "Currency symbol" setting from a list of predefined values or from a
 * custom text field. The list rows are radio items, and the custom radio sits after them. Both
 * selection paths, and any edit of the custom text, go through CurrencySelected, which saves the
 * setting and moves the radio mark.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

public class CurrencyActivity extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher
{
	ListView listView = null;
	PListAdapter adapter = null;
	String[] valuesArray = null;
	EditText customEdit = null;
	RadioButton customRadio = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_with_list_and_custom);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		listView = (ListView)findViewById(R.id.list_view);
		adapter = new PListAdapter(this);
		adapter.SetOnCheckedChangeListener(this);
		if (MainActivity.USE_CARBON_BACKGROUND)
		{
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}
		
		valuesArray = MainActivity.GetSettingValueList("Currency symbol");
		String currentValue = MainActivity.GetSettingCurrentValue("Currency symbol");
		// Starts as the current value and is cleared below if that value is predefined, so the
		// custom field is empty unless the setting is custom.
		String customValue = currentValue;
		
		boolean isCustom = true;
		
		for (int i = 0; i < valuesArray.length; i++)
		{
			boolean checked = false;
			if (valuesArray[i].equals(currentValue))
			{
				checked = true;
				isCustom = false;
				customValue = "";
			}
			adapter.addItem(new PListItem(6, valuesArray[i], checked));
		}
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		customEdit = (EditText)findViewById(R.id.edittext);
		// The text is set before the watcher is attached, so filling the field does not save a
		// setting.
		customEdit.setText(customValue);
		customEdit.addTextChangedListener(this);
		
		customRadio = (RadioButton)findViewById(R.id.radio);
		// The custom radio takes the index one past the last row; for example, with three symbols
		// the rows are 0 to 2 and the custom radio is 3.
		customRadio.setTag(new Integer(adapter.getCount()));
		adapter.RadioSetExtra(customRadio);
		// Checked before the listener is attached, so the initial state saves nothing.
		customRadio.setChecked(isCustom);
		customRadio.setOnCheckedChangeListener(this);

		((TextView)findViewById(R.id.custom_header)).setText("Custom");
		((TextView)findViewById(R.id.standard_header)).setText("Predefined");
	}

	public void CurrencySelected(int RadioNum)
	{
		// An index below the row count picks a predefined symbol; the count itself means the
		// custom text, whatever it currently holds.
		MainActivity.SetSettingCurrentValue("Currency symbol", RadioNum < adapter.getCount() ? valuesArray[RadioNum] : customEdit.getText().toString());
		adapter.RadioSelected(RadioNum);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		CurrencySelected(position);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			CurrencySelected(((Integer)buttonView.getTag()).intValue());
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Any edit to the custom text selects the custom option and saves the new text.
		CurrencySelected(adapter.getCount());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
