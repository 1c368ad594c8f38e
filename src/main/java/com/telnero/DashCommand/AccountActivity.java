/*
 * Shows the account screen in one of three forms, chosen on every resume from the shared
 * MainActivity.s_accountCallApi: a list of account actions when logged in, a reconnect button when
 * a reconnect is needed, or a logged-out page with login, create-account and forgot-password
 * buttons above a list of purchasable features. onResume calls Layout, which swaps the whole
 * content view, and the click handlers send each row or button to another account activity, a
 * browser, a login call or a logout. The row_* fields map list positions to actions and must agree
 * with the order in which the rows are added. Every logout path calls Layout again so the screen
 * redraws in its new state.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class AccountActivity extends PPE_Activity
	implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * List positions of the logged-in rows, set by setupLoggedInPage; row_eval_message is -1 when
     * that row is absent, and no click position is ever -1.
     */
    private int row_eval_message;
	private int row_username;
	private int row_purchase;
	private int row_redeem;
	private int row_manage;
	private int row_done;

	/**
	 * Guards against stacking a second add-device dialog, since Layout, and with it the prompt,
	 * runs again on every resume; each dialog exit clears it.
	 */
	private boolean addDevicePrompt_isShowing = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // When the shared API object is missing, the page cannot be built, so an error dialog is
        // shown and its OK button closes the activity; onResume checks for null for the same
        // reason. Otherwise a management login is required again each time the activity is
        // created, which onItemClick checks before opening account management.
        if (MainActivity.s_accountCallApi!=null) {
        	MainActivity.s_accountCallApi.setRequiresManagementLogin(true);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		    alertDialog.setTitle("Error!");
		    alertDialog.setMessage("Unable to load the account page. Please try again");
		    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  AccountActivity.this.finish();
		      }
		    });
		    alertDialog.show();
        }
    }
    
    /**
     * Pads the bottom of the content view by the system navigation bar height plus 24 pixels, so
     * that the bottom rows or buttons are not hidden behind the bar. The work is posted to the
     * decor view so it runs after the content view just set is in place. If the platform dimen is
     * not found, getIdentifier returns 0 and only the 24 pixels are added. For example, a 126 px
     * bar gives 150 px of padding.
     */
    private void fixBottomNavigationOverlap() {
        try {
            getWindow().getDecorView().post(() -> {
                View content = findViewById(android.R.id.content);
                if (content != null) {
                    int navBarHeight = 0;
                    int navBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                    if (navBarId > 0) {
                        navBarHeight = getResources().getDimensionPixelSize(navBarId);
                    }
                    
                    int extraPadding = 24;
                    int bottomPadding = navBarHeight + extraPadding;
                    
                    content.setPadding(0, 0, 0, bottomPadding);
                    content.setFitsSystemWindows(true);
                }
            });
        } catch (Exception e) {
            System.out.println("Exception :" + e.getMessage());
        }
    }

    @Override
    public void onResume()
    {
    	super.onResume();

        if (MainActivity.s_accountCallApi!=null) {
        	Layout();
        }
    }

    public void Layout()
    {
        // The logged-in state takes precedence over the reconnect state, and the logged-out page
        // is the fallback when neither holds.
        if (MainActivity.s_accountCallApi.getIsLoggedIn()) {
        	setupLoggedInPage();
			ShowPromptToAddDevice();
		}
		else if (MainActivity.s_accountCallApi.getNeedsReconnect()) {
			setupReconnectPage();
		}
		else {
			setupLoggedOutPage();
		}
		
		setStatusText();
    }

    private void LaunchAddDeviceActivity() {
		Intent intent = new Intent(this, AccountAddDeviceActivity.class);
		startActivity(intent);
	}

	/**
	 * Asks only when the API reports that this device should be added. The Log out button and
	 * cancelling the dialog both log out and redraw, so a logged-in user cannot stay on this page
	 * without choosing Add. After Add, the add-device screen opens; when it returns, onResume asks
	 * again if the device is still not added.
	 */
	private void ShowPromptToAddDevice() {
		if (!addDevicePrompt_isShowing && MainActivity.s_accountCallApi.shouldPromptToAddDevice()) {
			addDevicePrompt_isShowing = true;
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Add device");
			alertDialog.setMessage("This device has not been added to your account. Would you like to add it now?");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LaunchAddDeviceActivity();
					addDevicePrompt_isShowing = false;
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Log out", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					addDevicePrompt_isShowing = false;
					MainActivity.s_accountCallApi.Logout();
					Layout();
				}
			});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					addDevicePrompt_isShowing = false;
					MainActivity.s_accountCallApi.Logout();
					Layout();					
				}
			});
			alertDialog.show();
		}
	}

	private void setupLoggedInPage()
    {
    	// Each layout call replaces the whole content view, so the list, adapter and listeners are
    	// rebuilt from scratch here.
    	this.setContentView(R.layout.list_plain);
        fixBottomNavigationOverlap();

		PListAdapter listAdapter = new PListAdapter(this);
        ListView listview = (ListView) findViewById(R.id.list);        
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);

        listview.setAdapter(listAdapter);
        if (MainActivity.USE_CARBON_BACKGROUND) {
        	listview.setBackgroundResource(R.drawable.background_portrait_carbon);
        }
        
        // In evaluation mode an extra message row is placed at position 0, and every action row
        // moves down by one. For example, Purchase is at position 2 here but at position 1 once
        // the product is purchased. The message row matches no branch in onItemClick, so tapping
        // it does nothing.
        if (!MainActivity.globalMainActivity.m_isDashCommandPurchased) {
        	row_eval_message = 0;
	        row_username = 1;
	        row_purchase = 2;
	        row_redeem = 3;
	        row_manage = 4;
	        row_done = 5;
		    String productName = (String)MainActivity.JniCall(42, null);
			listAdapter.addItem(new PListItem(0, productName+" is running in evaluation mode. Please purchase "+productName+" to unlock the features. Or you can redeem a coupon if you have a code."));
        } else {
        	row_eval_message = -1;
	        row_username = 0;
	        row_purchase = 1;
	        row_redeem = 2;
	        row_manage = 3;
	        row_done = 4;
        }

        // These five rows must stay in the same order as the row_* numbers above, or taps will
        // trigger the wrong action.
        listAdapter.addItem(new PListItem(1, "Logged in as: "+MainActivity.s_accountCallApi.getUsername()));
        listAdapter.addItem(new PListItem(1, "Purchase"));
        listAdapter.addItem(new PListItem(1, "Redeem coupon"));
        listAdapter.addItem(new PListItem(1, "Manage account"));
        listAdapter.addItem(new PListItem(1, "Done"));
    }

    private void setupLoggedOutPage()
    {
    	setContentView(R.layout.account_logged_out);
        fixBottomNavigationOverlap();

    	Button button1 = (Button)findViewById(R.id.footer_button1);
    	button1.setOnClickListener(this);

    	Button button2 = (Button)findViewById(R.id.footer_button2);
    	button2.setOnClickListener(this);
    	button2.setText(R.string.create_account);

    	Button button3 = (Button)findViewById(R.id.footer_button3);
    	button3.setOnClickListener(this);
    	button3.setText(R.string.account_forgot_password);

    	// Starts the request for purchasable features; PurchaseableFeaturesReceived builds the
    	// list from the API's stored results.
    	MainActivity.s_accountCallApi.ListPurchasableFeatures();
        
	    TextView message = (TextView)findViewById(R.id.message);
	    String productName = (String)MainActivity.JniCall(42, null);
		message.setText(getString(R.string.account_not_logged_in)+ " An account is required to purchase "+productName+" or redeem a coupon code.");	    
		button1.setText(R.string.account_login);
    }

    private void setupReconnectPage()
    {
    	setContentView(R.layout.account_reconnect);
        fixBottomNavigationOverlap();
    	
    	Button button = (Button)findViewById(R.id.button_reconnect);
    	button.setOnClickListener(this);    	
    }
    
    /**
     * Casts R.id.list to ExpandableListView, so it relies on the current layout holding an
     * expandable list under that id rather than the plain ListView of the logged-in page. Only
     * features whose type is "Generic" (case ignored) are listed, and tapping any entry only shows
     * a login prompt, because purchasing needs an account. The first group is expanded only when
     * at least one group exists.
     */
    public void PurchaseableFeaturesReceived()
    {
        ExpandableListView listview = (ExpandableListView) findViewById(R.id.list);        
        PriceListAdapter listAdapter = new PriceListAdapter(this);
        listview.setAdapter(listAdapter);
        listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View convertView,
            								int groupPosition, int childPosition, long id) {
            	AlertDialog alertDialog = new AlertDialog.Builder(AccountActivity.this).create();
        		alertDialog.setMessage("Please log in to purchase");
        		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
        		alertDialog.show();
        		return true;
            }
        });
        
        int nFeatures = MainActivity.s_accountCallApi.getPurchasableFeaturesCount();
        for (int k=0;k<nFeatures;k++) {
        	AccountCallAPI.PurchasableFeature feature = MainActivity.s_accountCallApi.getPurchasableFeatureAtPosition(k);
        	if (feature.feature_type.equalsIgnoreCase("Generic")) {
                listAdapter.addPriceInfo(feature.group_description, feature.feature_type, feature.model_years, feature.google_product_id, feature.description, feature.retail_price, false, true);
        	}
        }
        listAdapter.notifyDataSetChanged();
        if (listAdapter.getGroupCount()>0) {
            listview.expandGroup(0);
        }
    }

    @Override
	public void onClick(View v) {
    	if (v.getId()==R.id.footer_button1) {
    		Intent launchIntent = new Intent(this, AccountLoginActivity.class);
    		startActivity(launchIntent);    		
    	} else if (v.getId()==R.id.footer_button2) {
    		Intent launchIntent = new Intent(this, AccountCreateActivity.class);
    		startActivity(launchIntent);
    	} else if (v.getId()==R.id.footer_button3) {
        	// Opens the forgot-password page in the browser, built from the account server base
        	// URL.
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.getAccountServerBaseUrl()+"forgot-password.php"));
        	startActivity(browserIntent);
    	} else if (v.getId()==R.id.button_reconnect) {
    		// The reconnect button logs in again with the two strings returned by JniCall 62 and
    		// 63, so the user does not retype anything.
    		String ek_serialnumber = (String)MainActivity.JniCall(62, null);
    		String password = (String)MainActivity.JniCall(63, null);
    		MainActivity.s_accountCallApi.Login(ek_serialnumber, password);
    	}
	}

    private void warnLogout()
    {
    	// The longer evaluation-mode warning is shown only when the account has at least one
    	// purchase and this value equals 1; every other case gets the plain warning.
    	int StreamViewVersion = (Integer)MainActivity.JniCall(51, null);    	

    	String warning;
    	if (MainActivity.s_accountCallApi.getPurchaseCount()>0 && StreamViewVersion==1) {
    		warning = "If you logout then DashCommand will be in evaluation mode.";
    	} else {
    		warning = "You are about to log out.";
    	}
    	    	
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("WARNING!");
        alertDialog.setMessage(warning);
        // The positive button is labelled Cancel and has no listener, so it only dismisses the
        // dialog; the actual logout is on the negative button.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", (DialogInterface.OnClickListener)null);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Log out", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        alertDialog.show();
    }
    private void logout()
    {
    	// Redraws right after logging out so the page switches to the logged-out or reconnect form
    	// without waiting for a resume.
    	MainActivity.s_accountCallApi.Logout();
		Layout();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position==row_purchase) {
			// private label type 4 uses the SlideMe store
			if (MainActivity.s_privateLabelType == 4) {
				Intent i = new Intent(this, AccountPurchaseSlideMeActivity.class);
				startActivity(i);
			} else {
				Intent i = new Intent(this, AccountPurchaseActivity.class);
				startActivity(i);
			}
		} else if (position==row_username) {
			warnLogout();
		} else if (position==row_redeem) {
			Intent i = new Intent(this, AccountRedeemActivity.class);
			startActivity(i);
		} else if (position==row_manage) {
			// Because onCreate sets this flag, the first tap on Manage after the activity opens
			// goes through AccountLoginActivity with LoginType 1 instead of straight to
			// AccountManageActivity.
			if (MainActivity.s_accountCallApi.getRequiresManagementLogin()) {
				Intent launchIntent = new Intent(this, AccountLoginActivity.class);
				launchIntent.putExtra("LoginType", 1);
				startActivity(launchIntent);
			} else {
				Intent i = new Intent(this, AccountManageActivity.class);
				startActivity(i);
			}
		} else if (position==row_done) {
			finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the username row handles a long press; returning false for every other row leaves
		// the press unconsumed.
		if (position==row_username) {
			warnLogout();
			return true;
		}
		
		return false;
	}
}
