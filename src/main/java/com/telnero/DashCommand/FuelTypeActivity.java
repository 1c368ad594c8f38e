package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

// ----------------------------------------------------------------------------
/**
 * This class facilitates selection of a list item.
 * 
 */
public class FuelTypeActivity extends PPE_Activity implements AdapterView.OnItemClickListener,
                                                              CompoundButton.OnCheckedChangeListener
{
	//
	// Data
	//
	private ListView listView = null;
	/**
	 * Stays 0 when the intent carries no extras.
	 */
	private int mVehicleKey = 0;
	/**
	 * List positions index straight into this array, both when rows are added and when a click is
	 * saved, so row order must match array order.
	 */
	private String[] unitsArray = {"Gasoline", "Diesel", "E85", "E100"};
	
	//
	// Methods
	//
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("Fuel Type");
        
    	//
    	// Retrieve the intent extras, which identify the corresponding vehicle
    	//
        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
        	mVehicleKey = extras.getInt("key");
        }
        
        //
        // Prepare the layout
        //
        setContentView(R.layout.list_plain);

        //
        // Get the view and install the custom adapter.
        //
        listView = (ListView) findViewById(R.id.list);
        PListAdapter adapter = new PListAdapter(this);
        adapter.SetOnCheckedChangeListener(this);
        AddListItems(adapter);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void AddListItems(PListAdapter adapter)
    {
    	// Element [0] of the stored setting, its value, is the current fuel type. Only an exact,
    	// case-sensitive match with an entry checks a row, so a stored value outside the list
    	// leaves no row checked.
    	String selectedString = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Fuel type")[0];
    	
    	for (int i = 0; i < unitsArray.length; ++i)
    	{
    		adapter.addItem(new PListItem(6, unitsArray[i], selectedString.equals(unitsArray[i])));
    	}
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    	MainActivity.SetVehicleSetting(mVehicleKey, "Fuel type", "", unitsArray[position]);
    	((PListAdapter) listView.getAdapter()).RadioSelected(position);
    }
    
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
		// The row's tag holds its list position, used here as an index into unitsArray.
		int position = (Integer)buttonView.getTag(); 
		MainActivity.SetVehicleSetting(mVehicleKey, "Fuel type", "", unitsArray[position]);
		((PListAdapter)listView.getAdapter()).RadioSelected(position);
    }

}
