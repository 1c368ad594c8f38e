/*
 * Shows the account's purchasable features, grouped with prices, and opens the purchase screen for
 * the one chosen. `onResume` connects Play Billing and requests the feature list, which comes back
 * through `ReceivedPurchasableFeatures`. That method lays out the list and may open a feature
 * named in the launch extras. The refresh button queries Play purchases and sends each to
 * `ValidatePurchase`. It counts the replies owed in `m_countWaitPurchaseResponse`, and the list is
 * reloaded when that count reaches zero. The billing client is released in `onPause` and
 * `onDestroy` and set up again in `onResume`.
 */
package com.telnero.DashCommand;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class AccountPurchaseActivity extends PPE_Activity implements ExpandableListView.OnChildClickListener,
								 												View.OnClickListener
{
	private ExpandableListView list = null;
	private PriceListAdapter m_listAdapter = null;
	private String m_preSelectedFeature = null;
	private String m_preSelectedYear = null;
	/**
	 * Holds the number of `ValidatePurchase` calls still waiting for an answer; each
	 * `ReceivedValidateResponse` subtracts one.
	 */
	private int m_countWaitPurchaseResponse = 0;
	private MyBillingLibary mBilling = null;

	/**
	 * Wraps a `BillingClient`. The setup and purchase-update callbacks do nothing, so readiness is
	 * only learned by polling `isReady`.
	 */
	public class MyBillingLibary implements PurchasesUpdatedListener
	{
		private BillingClient billingClient = null; 

		public void initialize()
		{
			// Each call builds a new client and starts connecting asynchronously; until it is
			// ready, `isBillingSupported` returns false.
			this.billingClient = BillingClient.newBuilder(AccountPurchaseActivity.this).setListener(this).enablePendingPurchases().build();
	        this.billingClient.startConnection(new BillingClientStateListener()
	        {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult)
				{
				}
				@Override
				public void onBillingServiceDisconnected() {
				}
			});
		}
		
		/**
		 * Returns false when there is no client, the client is not yet connected, or the check
		 * throws; only the throw also shows an alert.
		 */
		public boolean isBillingSupported()
		{
			try
			{
				if( this.billingClient == null )
				{
					return false;
				}
		        return this.billingClient.isReady();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				MainActivity.globalMainActivity.ShowAlertCallback("Error", "There was an error connecting to the Google Play app. Please try again.");
				return false;
			}
		}
		
		public void release()
		{
			if( this.billingClient != null )
			{
				this.billingClient.endConnection();
				// Nulling the client makes later support checks return false and makes a second
				// release a no-op.
				this.billingClient = null;
			}
		}
		
		void getPurchases(PurchasesResponseListener listener)
		{
			// Fetches in-app purchases asynchronously; the client must be set, so this fails after
			// `release` unless `initialize` ran again.
			this.billingClient.queryPurchasesAsync("inapp", listener);
		}

        @Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_purchase);
		// The extras name a feature and model year, which are looked up once the feature list
		// arrives.
		final Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			m_preSelectedFeature = extras.getString("feature");
			m_preSelectedYear = extras.getString("year");
		}
		this.list = (ExpandableListView) findViewById( R.id.list );
		m_listAdapter = new PriceListAdapter(this);
		list.setAdapter(m_listAdapter);
		list.setOnChildClickListener(this);
		final Button refreshButton = (Button)findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(this);
		TextView text = (TextView) findViewById(R.id.text_message);
		text.setText(R.string.account_purchase_wait);

		this.mBilling = new MyBillingLibary();
		this.mBilling.initialize();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.mBilling.release();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The client is set up on every resume, because `onPause` released it.
		if( this.mBilling == null )
		{
			this.mBilling = new MyBillingLibary();
		}
		this.mBilling.initialize();
		MainActivity.s_accountCallApi.ListPurchasableFeatures();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.mBilling.release();
	}

    /**
     * The preselection acts once. It is cleared on success, so later reloads such as those after a
     * refresh don't reopen the item screen. A missing package alerts and closes the screen, and
     * nothing happens when no year was given.
     */
    public void ReceivedPurchasableFeatures()
    {
        Layout();
        if( m_preSelectedFeature != null )
        {
            if( m_preSelectedYear != null )
            {
            	PriceListAdapter.PriceInfo p = findFeature(m_preSelectedFeature, m_preSelectedYear);
                if (p != null)
                {
                	featureSelected(p);
                	m_preSelectedFeature = null;
                	m_preSelectedYear = null;
                }
                else
                {
                	MainActivity.globalMainActivity.ShowAlertCallback("", "Error: The package requested is not available.");
                	finish();
                }
            }
        }
    }
   
	public void ReceivedValidateResponse()
	{
		// For example, three purchases set the count to 3, and the third reply brings it to 0 and
		// reloads the list.
		m_countWaitPurchaseResponse -= 1;
		if( m_countWaitPurchaseResponse == 0 )
		{
			MainActivity.s_accountCallApi.ListPurchasableFeatures();
		}
	}

	public void Layout()
	{
		TextView text = (TextView) findViewById(R.id.text_message);
		text.setText(R.string.account_purchase_message);
		// When this native call returns false, only features of type "generic" are listed.
		boolean needExtendedFeatures = ((Boolean)MainActivity.JniCall(66, null));
		m_listAdapter.clear();
		AccountCallAPI.PurchasableFeature info;
		for( int featureLoop = 0; featureLoop < MainActivity.s_accountCallApi.getPurchasableFeaturesCount(); featureLoop++ )
		{
			info = MainActivity.s_accountCallApi.getPurchasableFeatureAtPosition(featureLoop);
			if( needExtendedFeatures || info.feature_type.equalsIgnoreCase("generic") )
			{
				// Purchased rows are marked, and the last argument always gets the opposite value.
				boolean isPurchased = MainActivity.s_accountCallApi.getFeatureIsPurchased(info.feature_type, info.model_years);
				m_listAdapter.addPriceInfo(
						info.group_description,
						info.feature_type,
						info.model_years,
						info.google_product_id,
						info.description,
						info.retail_price,
						isPurchased,
						!isPurchased);
			}
		}
		m_listAdapter.notifyDataSetChanged();
		// The first group is expanded only if one exists.
		if( m_listAdapter.getGroupCount() > 0 )
                {
			list.expandGroup(0);
                }
	}

	private void RefreshPurchasesFromGooglePlay()
	{
		// Does nothing while billing is not connected.
		if( !this.mBilling.isBillingSupported() )
		{
			return;
		}

		try
		{
			final Context activity = this;
	        PurchasesResponseListener listener = new PurchasesResponseListener () 
	        {
				@Override
	    	    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) 
	    	    {
	    	        // Any response code other than OK is dropped without a message.
	    	        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) 
	    	        {
	    	            if(purchases==null) 
	    	            {
	    	                new AlertDialog.Builder(activity)
	    	                    .setMessage("Failed to get your purchase information from Google Play. Please try again.")
	    	                    .setPositiveButton("OK", null)
	    	                    .setTitle("ERROR").show();
	    	                return;
	    	            }
	    	            // The feature list is reloaded once every purchase has been validated
	    	            m_countWaitPurchaseResponse = purchases.size();
	    	            for( int i = 0; i < purchases.size(); i++ )
	    	            {
	    	            	String data = purchases.get(i).getOriginalJson();
	    	            	String sig = purchases.get(i).getSignature();
	    	                MainActivity.globalMainActivity.ValidatePurchase(data, sig);
	    	            }
	    	            // With no purchases no validation replies will come, so the list is
	    	            // reloaded right away.
	    	            if( m_countWaitPurchaseResponse == 0 )
	    	            {
	    	            	MainActivity.s_accountCallApi.ListPurchasableFeatures();
	    	            }
	    	        }
	    	    }
	    	};

	        this.mBilling.getPurchases(listener);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			new AlertDialog.Builder(this)
				    .setMessage("Failed to gather your purchase information from Google Play. Please try again.")
				    .setPositiveButton("OK", null)
				    .setTitle("ERROR").show();
		}
	}
	/**
	 * Case-insensitive linear search on feature type and model years; returns the first match, or
	 * null.
	 */
	private PriceListAdapter.PriceInfo findFeature(String featureType, String modelYears)
	{
        PriceListAdapter.PriceInfo info;
        for (int g = 0; g < m_listAdapter.getGroupCount(); g++)
        {
            for (int c = 0; c < m_listAdapter.getChildrenCount(g); c++)
            {
                info = m_listAdapter.getChildPriceInfo(g, c);
                if (info.getFeatureType().equalsIgnoreCase(featureType) &&
                    info.getModelYears().equalsIgnoreCase(modelYears))
                {
                	return info;
                }
            }
        }
        return null;
	}

	private void featureSelected(PriceListAdapter.PriceInfo info)
	{
		if( !this.mBilling.isBillingSupported() )
		{
			return;
		}

		// Already purchased items don't open, so `is_purchased` below is always false.
		if (info.getIsPurchased())
		{
			return;
		}
		final Intent callerIntent = new Intent(this, AccountPurchaseItemActivity.class);
		callerIntent.putExtra("product_id", info.getProductId());
		callerIntent.putExtra("feature_type", info.getFeatureType());
		callerIntent.putExtra("is_purchased", info.getIsPurchased());
		callerIntent.putExtra("description", info.getDescription());
		callerIntent.putExtra("price", info.getPrice());
		startActivity(callerIntent);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{                 
        PriceListAdapter.PriceInfo info = m_listAdapter.getChildPriceInfo(groupPosition, childPosition);
        featureSelected(info);
        // Returning true marks the click as handled.
        return true;
	}

	@Override
	public void onClick(View view)
	{
		if( view.getId() == R.id.refresh_button )
		{
			RefreshPurchasesFromGooglePlay();
		}
	}

}
