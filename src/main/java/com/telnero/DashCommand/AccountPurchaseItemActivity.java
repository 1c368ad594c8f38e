/*
 * Shows one purchasable add-on item, lists which vehicle parameters (PIDs) it covers for the
 * currently selected vehicle, and runs the in-app purchase through the Play Billing library.
 * onCreate reads the item from the intent extras, fills the screen, and starts the nested billing
 * helper, which connects and then fetches the item's SKU details in the background. Pressing Buy
 * may first show a warning, then checks a purchase flag from MainActivity.JniCall and launches the
 * billing flow with the cached details. The purchase result returns through onPurchasesUpdated,
 * which acknowledges it and passes the signed data to the main activity for validation. PID
 * validation is scheduled on the render thread and reports back through onValidatePidsFinished,
 * which re-lays out the list on the UI thread through a Handler.
 */
package com.telnero.DashCommand;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountPurchaseItemActivity extends PPE_Activity implements View.OnClickListener {

    /**
     * Created at the end of onCreate and released in onDestroy; it owns the billing connection and
     * the cached SKU details that the Buy path depends on.
     */
    MyBillingLibary mBilling;

    String m_productId;
    String m_featureType;
    boolean m_isPurchased;
    String m_description;
    String m_price;

    /**
     * Starts true and is cleared only in two cases: the item is generic, or layoutPidList finds at
     * least one available matching PID. While it stays true, buyButtonPressed asks for
     * confirmation before purchasing.
     */
    boolean m_showPurchaseWarning = true;

    // Billing response codes
    final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * These values match the numbering of BillingClient.BillingResponseCode (1 user canceled, 3
     * billing unavailable, and so on), so showBillingError can compare them directly with codes
     * returned by the library.
     */
    final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    final int BILLING_RESPONSE_RESULT_ERROR = 6;
    final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All item data arrives through the launching intent; product_id is the SKU that is later
        // queried and bought.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            m_productId     = extras.getString("product_id");
            m_featureType   = extras.getString("feature_type");
            m_isPurchased   = extras.getBoolean("is_purchased");
            m_description   = extras.getString("description");
            m_price         = extras.getString("price");

        }

        // Any missing string extra means the screen cannot describe or sell the item, so the
        // activity is closed.
        if ((m_productId == null) ||  (m_featureType == null) || (m_description == null) || (m_price == null)) {
            Log.v("PPE", "Error: There was an internal error presenting this Activity.");
            finish();
        }

        // Create the Views
        setContentView(R.layout.account_purchase_item);

        // A key of -1 means no vehicle is selected; that value decides below whether the PID list
        // can be built.
        int v = MainActivity.GetCurrentVehicleKey();

        TextView title = (TextView)findViewById(R.id.text_item_title);
        TextView itemInfo = (TextView)findViewById(R.id.text_item_information);
        TextView itemPrice = (TextView)findViewById(R.id.text_item_price);
        TextView pidsSupported = (TextView)findViewById(R.id.text_pids_supported);
        Button buttonValidatePids = (Button)findViewById(R.id.button_validate_pids);
        m_buttonBuy = (Button)findViewById(R.id.button_buy);

        // Created here on the UI thread, so the handler's messages are processed on that thread
        // even when validation finishes on another one.
        m_handler = new PurchaseItemHandler();

        ListView list = (ListView)findViewById(R.id.list);
        m_listAdapter = new PListAdapter(AccountPurchaseItemActivity.this);
        list.setAdapter(m_listAdapter);

        title.setText(m_description);
        itemPrice.setText(m_price);

        // Generic items skip PID matching entirely; the text shows the account name and the string
        // returned by JniCall with selector 42, passed twice to the format string.
        if (m_featureType.equalsIgnoreCase("generic")) {
            // This is a generic vehicle, so there is nothing here to validate
            String vehicleType = (String) MainActivity.JniCall(42, null);
            String info = getString(R.string.account) + ": " + MainActivity.s_accountCallApi.getUsername() + "\n\n";
            info = info + getString(R.string.account_generic, vehicleType, vehicleType);

            pidsSupported.setText(info);
            buttonValidatePids.setVisibility(View.GONE);

            // No vehicle-specific warning applies to a generic item, so Buy goes straight to
            // initiatePurchase.
            m_showPurchaseWarning = false;

        } else {

            // Subaru and Toyota items get extra text appended; the comparison ignores case, so for
            // example "toyota" also matches.
            String info = getString(R.string.account_information_extended_parameters);

            // Subarus and Toyotas do not support PIDs, add a warning
            if (m_featureType.equalsIgnoreCase("Subaru") || m_featureType.equalsIgnoreCase("Toyota")) {
                info = info + "\n\n";
                info = info + getString(R.string.account_information_hardware_no_pids1);
                info = info + " " + m_featureType +  " ";
                info = info + getString(R.string.account_information_hardware_no_pids2);
            }

            itemInfo.setText(info);
            itemInfo.setBackgroundColor(0xff222222);


            // If there is no vehicle selected, hide the PIDs button
            if (v == -1) {
                // Without a selected vehicle there is nothing to match PIDs against, so the list
                // is never filled and the warning flag stays true.
                pidsSupported.setText(R.string.account_no_vehicle_selected);
                buttonValidatePids.setVisibility(View.GONE);
            } else {

                // Fill the list with supported PIDs
                layoutPidList();
            }

        }

        // One listener serves both buttons; onClick tells them apart by view id.
        m_buttonBuy.setOnClickListener(this);

        // Initialize the billing library
        mBilling = new MyBillingLibary();
        // The connection is asynchronous, so SKU details may not be cached yet if Buy is pressed
        // right away; launchBillingFlow then reports ITEM_UNAVAILABLE.
        mBilling.initialize(m_productId);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Ends the billing connection and drops the cached SKU and details when the activity goes
        // away.
        mBilling.release();
    }

    private String getVehicleDescription() {

        int v = MainActivity.GetCurrentVehicleKey();

        // Builds "year make model type" for the current vehicle, joined by single spaces, for use
        // in the PID status messages.
        String vehicleDescription = MainActivity.GetVehicleYear(v) + " " + MainActivity.GetVehicleMake(v) + " " + MainActivity.GetVehicleModel(v) + " " + MainActivity.GetVehicleType(v);
        return vehicleDescription;
    }

    private void layoutPidList() {

        // The returned list is already sorted by PID and filtered to this item's prefix; only
        // entries marked available are shown.
        ArrayList<PidInfo> PidList = getPidList();

        m_listAdapter.Clear();

        // Add PIDs to the list
        for (int i = 0; i < PidList.size(); i++) {
            PidInfo pi = PidList.get(i);

            // Each row shows "PID units" with the PID name; unavailable PIDs are counted in
            // PidList.size() but never added to the adapter.
            if (pi.available) {
                m_listAdapter.addItem(new PListItem(3, pi.PID + " " + pi.unitsStr, pi.PID_name));
            }
        }

        TextView pidsSupported = (TextView)findViewById(R.id.text_pids_supported);
        Button buttonValidatePids = (Button)findViewById(R.id.button_validate_pids);
        ListView list = (ListView)findViewById(R.id.list);

        // Both are hidden first so that only the matching branch below makes one visible again,
        // which lets this method run repeatedly.
        buttonValidatePids.setVisibility(View.GONE);
        list.setVisibility(View.GONE);

        // Three cases follow: the item has no PIDs at all, it has PIDs but none available on this
        // device, or some are available. For example, 5 matching PIDs with 0 available and no
        // validation yet shows the Validate button.
        if (PidList.size() == 0) {

            // There are no PIDs that are in this item
            String vehicleType = (String) MainActivity.JniCall(42, null);
            pidsSupported.setText(getString(R.string.account_no_pids_supported) + "\n" + getVehicleDescription() + "\n\n" + getString(R.string.account_wrong_vehicle_name, vehicleType));

        } else if (m_listAdapter.getCount() == 0) {

            // m_didValidatePids is set by onValidatePidsFinished, so after one validation run the
            // button is not offered again.
            if (m_didValidatePids == false) {
                // This could be a supported PID item but we need to determine which PIDs this Android device
                // supports.
                buttonValidatePids.setVisibility(View.VISIBLE);
                buttonValidatePids.setOnClickListener(this);

                pidsSupported.setText(getString(R.string.account_no_pids_supported) + "\n" + getVehicleDescription()  + "\n\n" + getString(R.string.account_validate_pids));

            } else {

                // User tested, but there were no PIDs
                pidsSupported.setText(getString(R.string.account_no_pids_supported) + "\n" + getVehicleDescription());

            }
        } else {

            // There are PIDs that this Android device can support
            pidsSupported.setText(getString(R.string.account_pids_supported) + "\n" + getVehicleDescription());

            list.setVisibility(View.VISIBLE);

            // At least one usable PID exists, so the pre-purchase warning is no longer shown.
            m_showPurchaseWarning = false;
        }

        // Required after Clear and addItem so the ListView redraws with the new rows.
        m_listAdapter.notifyDataSetChanged();
    }

    private void validatePids() {
        int v = MainActivity.GetCurrentVehicleKey();
        // Runs on the render thread rather than the UI thread; completion comes back through
        // onValidatePidsFinished.
        MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(105, new Object[] {v, false});
    }

    private ArrayList<PidInfo> getPidList() {

        // Builds a list sorted by PID that holds only PIDs whose name starts with this item's
        // feature prefix.
        ArrayList<PidInfo> PidList = new ArrayList<PidInfo>();

        // Get the supported PID string and process it
        String pidString = MainActivity.GetPidString();
        // Parses the full PID string from the main activity into PidInfo entries; filtering by
        // feature happens below.
        PidInfo[] setPiditems = PidInfo.PidInfoCreator(pidString);

        // The list of Items in the ListView need to be sorted
        // Figure out which ones are valid
        String featureID;

        // The feature type maps to a PID name prefix: "Generic" becomes "SAE", "Chrylser" (spelled
        // as in the code) becomes "FCA", and any other type is used as the prefix unchanged.
        if (m_featureType.equalsIgnoreCase("Generic")) {
            featureID = "SAE";
        } else if (m_featureType.equalsIgnoreCase("Chrylser")) {
            featureID = "FCA";
        } else {
            featureID = m_featureType;
        }

        // Used to cut each PID name to the prefix length before a case-insensitive comparison;
        // e.g. with "SAE" (length 3), "sae.rpm" matches and "SA" is skipped as too short.
        int length = featureID.length();

        for (int idx = 0; idx < setPiditems.length; idx++) {
            if (setPiditems[idx].PID.length() < length)
                continue;

            if (featureID.equalsIgnoreCase(setPiditems[idx].PID.substring(0, length)))
            {
                // This is a valid PID, insert in the list

                boolean placedPid = false;
                // Insertion sort: the new PID goes before the first existing entry that sorts
                // after it, using case-sensitive String.compareTo. For example, inserting "SAE.B"
                // into [SAE.A, SAE.C] stops at SAE.C and gives [SAE.A, SAE.B, SAE.C].
                for (int i = 0; i < PidList.size(); i++) {

                    int compare = PidList.get(i).PID.compareTo(setPiditems[idx].PID);

                    // The test is strictly greater, so an equal PID is placed after existing equal
                    // ones and entries keep their input order.
                    if (compare > 0) {

                        // This goes before
                        PidList.add(i, setPiditems[idx]);
                        placedPid = true;
                        break;
                    }
                }

                // No larger entry was found, so the PID belongs at the end, which is also the case
                // for the first one added.
                if (placedPid == false) {
                    PidList.add(setPiditems[idx]);
                }
            }
        }

        return PidList;
    }

    PurchaseItemHandler m_handler = null;
    /**
     * Read by layoutPidList to choose between offering validation and reporting that no PIDs are
     * supported.
     */
    boolean m_didValidatePids = false;

    /**
     * Moves the post-validation work onto the thread that created the handler, since the callback
     * that triggers it is scheduled through the render thread.
     */
    private class PurchaseItemHandler extends Handler
    {
        public static final int HANDLER_VALIDATION_FINISHED = 1;

        @Override
        public void handleMessage(Message msg)
        {
            // Re-lays out the list with the new availability data, then closes the dialog opened
            // when validation was started.
            if (msg.what == HANDLER_VALIDATION_FINISHED) {
                layoutPidList();
                hideBusyIndicator();
            }
        }
    }

    ProgressDialog m_busyDialog = null;

    private void showBusyIndicator()
    {
        m_busyDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot leave the dialog until the handler dismisses it after
        // validation.
        m_busyDialog.setCancelable(false);
        String str = "Validating PIDs...";
        m_busyDialog.setMessage(str);
        m_busyDialog.show();
    }

    private void hideBusyIndicator()
    {
        // The dialog exists only if validation was started from the button; otherwise there is
        // nothing to dismiss.
        if (m_busyDialog != null)
            m_busyDialog.dismiss();
    }

    private void initiatePurchase() {

        // Holds the library response code; the failure dialog appears for any value other than OK.
        int purchaseStatusResult = 0;

        // see if the user has purchased DashCommand before doing in-app billing
        boolean isPurchased = (boolean)MainActivity.JniCall(66, null);

        // A non-generic item requires the flag from JniCall selector 66 to be true; generic items
        // are sold regardless. The comparison here is case-sensitive, unlike the checks in
        // onCreate.
        if (isPurchased == false && m_featureType.equals("Generic") == false) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = null;
            alertDialogBuilder.setMessage("You must purchase DashCommand before you can purchase this item.").setPositiveButton("OK", null).setTitle("");
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            return;
        } else {

            // Make the purchase

            purchaseStatusResult = mBilling.launchBillingFlow();

            // Covers missing SKU details (ITEM_UNAVAILABLE from launchBillingFlow) as well as a
            // rejected launch; the actual purchase outcome arrives later through
            // onPurchasesUpdated.
            if (purchaseStatusResult != BillingClient.BillingResponseCode.OK)
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                AlertDialog alertDialog = null;
                alertDialogBuilder.setMessage("Failed to initiate purchase, please try again.").setPositiveButton("OK", null).setTitle("ERROR");
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    private void buyButtonPressed() {

        // The warning names the vehicle type from JniCall selector 42; only "Yes" goes on to
        // initiatePurchase, and Cancel does nothing.
        if (m_showPurchaseWarning == true) {

            String vehicleType = (String) MainActivity.JniCall(42, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = null;

            alertDialogBuilder.setMessage(getString(R.string.account_warning_before_purchase, vehicleType)).setPositiveButton("Yes",

                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            initiatePurchase();
                        }

                    }).setNegativeButton("Cancel", null).setTitle(getString(R.string.warning));
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            initiatePurchase();
        }
    }

    /**
     * Only sets a flag and posts a message, so it can run on a non-UI thread; the layout work
     * happens in PurchaseItemHandler.
     */
    public void onValidatePidsFinished()
    {
        m_didValidatePids = true;
        m_handler.sendEmptyMessage(PurchaseItemHandler.HANDLER_VALIDATION_FINISHED);
    }

    /**
     * Confirms success to the user; pressing OK closes this activity.
     */
    public void onPurchaseValidated() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = null;

        alertDialogBuilder.setMessage("Item purchased.").setPositiveButton("OK",

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                }).setTitle("Done");
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onClick(View v) {
        // validatePids only schedules the work, so the busy dialog is shown right after and stays
        // up until the handler hides it.
        if (v.getId() == R.id.button_validate_pids) {
            validatePids();
            showBusyIndicator();
        } else if (v.getId() == R.id.button_buy) {
            buyButtonPressed();
        }
    }

    /**
     * Turns a library response code into a user-facing dialog; USER_CANCELED and any code not
     * listed here show nothing.
     */
    private void showBillingError(int responseCode) {
        if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            // User has canceled, do nothing.
        } else if (responseCode == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = null;
            alertDialogBuilder.setMessage("Unable to purchase item. Your version of DashCommand may be incorrect.").setPositiveButton("OK", null).setTitle("Error");
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (responseCode == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = null;
            alertDialogBuilder.setMessage("Unable to purchase item. Billing is not available.").setPositiveButton("OK", null).setTitle("Error");
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = null;
            alertDialogBuilder.setMessage("Unable to purchase item. This item is not available.").setPositiveButton("OK", null).setTitle("Error");
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (responseCode == BILLING_RESPONSE_RESULT_ERROR) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = null;
            alertDialogBuilder.setMessage("Unable to purchase item. Please try again.").setPositiveButton("OK", null).setTitle("Error");
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = null;
            alertDialogBuilder.setMessage("Unable to purchase item. This item has already been purchased on your Google Play account. You might be logged into DashCommand as the incorrect user.").setPositiveButton("OK", null).setTitle("Error");
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = null;
            alertDialogBuilder.setMessage("Unable to consume item. This item must be purchased before it can be consumed.").setPositiveButton("OK", null).setTitle("Error");
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Wraps one BillingClient for the single product of this screen. Call order: initialize
     * connects and, once setup finishes, caches the SkuDetails for the product; launchBillingFlow
     * needs those details; release ends the connection. Purchase results come back to this object
     * as the listener.
     */
    public class MyBillingLibary implements PurchasesUpdatedListener {

        private BillingClient billingClient;
        private SkuDetails itemSkuDetails = null;
        private String itemSku = null;

        public void initialize(String productId) {
            // Establish connection to billing client.
            billingClient = BillingClient.newBuilder(AccountPurchaseItemActivity.this).setListener(this).enablePendingPurchases().build();
            // Kept so the asynchronous SKU query can pick the matching entry out of its result
            // list.
            itemSku = productId;

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Runs whatever the setup result code is; if setup failed, the query's own
                    // response code will not be OK and nothing gets cached.
                    queryDetailsForSku(itemSku);
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            // Purchases are handled only when the code is OK and the list is non-null; a null list
            // goes to showBillingError, while a non-null list with another code is ignored.
            int responseCode = billingResult.getResponseCode();

            if (purchases == null) {

                // Handle any other error codes.
                showBillingError(responseCode);

            } else {

                if (responseCode == BillingClient.BillingResponseCode.OK)
                {

                    // Handles every purchase returned in this update, in the order the library
                    // returns them.
                    for (int i = 0; i < purchases.size(); i++) {
                        String signData = purchases.get(i).getOriginalJson();
                        String signature = purchases.get(i).getSignature();

                        if (responseCode == BILLING_RESPONSE_RESULT_OK) {

                            // Validation needs both the original JSON and its signature; on
                            // missing data the error dialog is shown and the remaining purchases
                            // in this update are skipped.
                            if (signData == null || signature == null) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountPurchaseItemActivity.this);
                                AlertDialog alertDialog = null;
                                alertDialogBuilder.setMessage("Google Play sent back invalid information. Please try again. If the error persists, contact Northwind Diagnostics support.").setPositiveButton("OK", null).setTitle("Error");
                                alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                                return;
                            }

                            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                }
                            };

                            // Only completed purchases are acknowledged, and only once; the empty
                            // listener means the acknowledgement result is not checked.
                            if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Acknowledge the purchase if it hasn't already been acknowledged.
                                if (!purchases.get(i).isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchases.get(i).getPurchaseToken())
                                                    .build();
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                }
                            }

                            // The raw JSON and signature are passed to the main activity for
                            // validation for each purchase that reaches this point, whatever its
                            // state.
                            MainActivity.globalMainActivity.ValidatePurchase(signData, signature);
                        } else {
                            // Handle any other error codes.
                            showBillingError(responseCode);
                        }
                    }
                }
            }
        }

        /**
         * Reports whether the connection is ready; before initialize or after release the client
         * is null and the answer is false.
         */
        public boolean isBillingSupported() {
            try {
                if (billingClient == null)
                    return false;

                return billingClient.isReady();

            } catch (Exception e) {
                e.printStackTrace();
                MainActivity.globalMainActivity.ShowAlertCallback("Error", "There was an error connecting to the Google Play app. Please try again.");
                return false;
            }
        }

        /**
         * True once the asynchronous SKU query has stored details for itemSku.
         */
        public boolean hasSkuDetails() {
            if (itemSkuDetails != null)
                return true;
            return false;
        }

        /**
         * Ending the connection and clearing the fields makes hasSkuDetails false and
         * isBillingSupported false afterwards.
         */
        public void release() {

            // Disconnect from the service
            if (billingClient != null)
            {
                billingClient.endConnection();
                billingClient = null;
            }

            if (itemSku != null) {
                itemSku = null;
            }

            if (itemSkuDetails != null) {
                itemSkuDetails = null;
            }

        }

        /**
         * Requests details for one in-app (non-subscription) SKU; the answer arrives later on the
         * listener below.
         */
        void queryDetailsForSku(String skuId) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList(skuId))
                    .setType(BillingClient.SkuType.INAPP).build();

            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // On any other code, or a null list, itemSkuDetails stays unset and purchases
                    // will report ITEM_UNAVAILABLE.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        if (skuDetailsList == null)
                            return;

                        for (SkuDetails skuDetails : skuDetailsList) {
                            String sku = skuDetails.getSku();
                            // Only an exact, case-sensitive SKU match is cached; if the list
                            // somehow held several matches, the last one wins.
                            if (sku.compareTo(itemSku) == 0) {
                                itemSkuDetails = skuDetails;
                            }
                        }
                    }
                }
            });
        }

        int launchBillingFlow() {
            // Refuses to start without cached details, returning a library code that
            // initiatePurchase treats as a failure.
            if (!hasSkuDetails()) return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(itemSkuDetails)
                    .build();
            // The returned code only says whether the purchase screen was launched; the outcome of
            // the purchase is delivered to onPurchasesUpdated.
            return billingClient.launchBillingFlow(AccountPurchaseItemActivity.this, flowParams).getResponseCode();
        }
    }

    /**
     * Filled by layoutPidList; its item count tells that method whether any available PIDs were
     * found.
     */
    PListAdapter m_listAdapter = null;

    Button m_buttonBuy = null;
}
