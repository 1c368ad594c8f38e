/*
 * Tests of the purchase screens against a local AccountServer: the purchase list, the
 * requested-package path started by LaunchPurchasePidPage, purchase validation, and the item
 * screen with its PID check and buy button. Before each test the server starts with one account,
 * and its url is saved as the account_server_url setting before MainActivity starts. The account
 * client then logs in, and the test settles so screens see a logged-in account; the server is
 * stopped after each test. No Play billing service is present in these runs, so purchase attempts
 * end in the unavailable or failure branches. Engine.purchased marks whether the app itself has
 * been bought.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telnero.DashCommand.host.AccountServer;
import com.telnero.DashCommand.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	private AccountServer server;
	private MainActivity main;

	@Before
	public void startServerAndApp() throws IOException
	{
		Engine.reset();
		server = new AccountServer();
		server.addAccount("driver", "secret", "driver@example.com");
		// The url is saved before startApp, so the account client created at start-up talks to the
		// local server.
		MainActivity.SetSettingCurrentValue("account_server_url", server.url());
		main = Host.startApp();
		// Login runs on the account client's worker. settle waits for it and runs its UI
		// callbacks, which is why item screens later show "Account: driver".
		MainActivity.s_accountCallApi.Login("driver", "secret");
		Host.settle();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/**
	 * Builds the extras the item screen reads: product id, feature type, a false purchased flag, a
	 * description and a fixed price of $4.99.
	 */
	private static Bundle item(String productId, String featureType, String description)
	{
		Bundle extras = new Bundle();
		extras.putString("product_id", productId);
		extras.putString("feature_type", featureType);
		extras.putBoolean("is_purchased", false);
		extras.putString("description", description);
		extras.putString("price", "$4.99");
		return extras;
	}

	@Test
	public void purchaseListShowsOnlyGenericUntilTheAppIsPurchased()
	{
		AccountPurchaseActivity purchase = Host.open(AccountPurchaseActivity.class, null);
		Host.settle();
		// Before the app is bought, only one group is listed, already expanded. After
		// Engine.purchased is set, calling Layout again rebuilds the list with four groups, and
		// the second group's first child is the Ford 2010-2019 PIDs.
		ExpandableListView list = purchase.findViewById(R.id.list);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertTrue(list.isGroupExpanded(0));
		assertEquals("Select a feature to purchase.", Host.text(purchase, R.id.text_message));

		Engine.purchased = true;
		purchase.Layout();
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Ford 2010-2019 extended PIDs",
			((PriceListAdapter) list.getExpandableListAdapter()).getChildPriceInfo(1, 0).getDescription());
	}

	@Test
	public void tapAndRefreshDoNothingWhileBillingIsUnavailable()
	{
		AccountPurchaseActivity purchase = Host.open(AccountPurchaseActivity.class, null);
		Host.settle();
		ExpandableListView list = purchase.findViewById(R.id.list);
		// The rows are made first so that item position 1 exists to be clicked. Neither the tap
		// nor the refresh may start an activity or show a dialog while billing is unavailable.
		shadowOf(list).populateItems();
		list.performItemClick(null, 1, 0);
		purchase.findViewById(R.id.refresh_button).performClick();
		Host.settle();
		assertNull(shadowOf(purchase).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void requestedPackageThatIsMissingAlertsAndCloses()
	{
		// EFILIVE for 1999 is not among the listed packages, so the list screen must alert and
		// finish itself.
		main.LaunchPurchasePidPage("EFILIVE", "1999");
		AccountPurchaseActivity purchase = Host.follow(main, AccountPurchaseActivity.class);
		Host.settle();
		assertEquals("Error: The package requested is not available.", Host.alertMessage());
		assertTrue(purchase.isFinishing());
	}

	@Test
	public void requestedPackageThatIsListedIsTakenWithoutAlert()
	{
		Engine.purchased = true;
		// Once the app is bought, EFILIVE for 2015 is listed, so the screen stays open with no
		// alert.
		main.LaunchPurchasePidPage("EFILIVE", "2015");
		AccountPurchaseActivity purchase = Host.follow(main, AccountPurchaseActivity.class);
		Host.settle();
		assertFalse(purchase.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		// With no Play service the item screen is not opened, as for a tap.
		assertNull(shadowOf(purchase).getNextStartedActivity());
	}

	@Test
	public void refusedValidationIsCountedAndReloadsTheList() throws Exception
	{
		AccountPurchaseActivity purchase = Host.open(AccountPurchaseActivity.class, null);
		Host.settle();
		// Reflection sets the private count of awaited purchase responses to 1, as if a purchase
		// were pending. A validation the server refuses must alert, bring the count back to 0 and
		// reload the list, which shows four groups because purchased is set.
		Field waiting = AccountPurchaseActivity.class.getDeclaredField("m_countWaitPurchaseResponse");
		waiting.setAccessible(true);
		waiting.setInt(purchase, 1);
		Engine.purchased = true;

		main.ValidatePurchase("{\"productId\":\"pids_ford_2010\"}", "signature");
		Host.settle();
		assertEquals("The purchase could not be validated.", Host.message(ShadowDialog.getLatestDialog()));
		assertEquals(0, waiting.getInt(purchase));
		assertEquals(4, ((ExpandableListView) purchase.findViewById(R.id.list)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void genericItemShowsTheAccountAndTheGenericText()
	{
		// A generic item shows the logged-in account and the generic text, and offers no PID
		// validation.
		AccountPurchaseItemActivity item = Host.open(AccountPurchaseItemActivity.class, item("dashcommand_generic", "Generic", "DashCommand"));
		assertEquals("DashCommand", Host.text(item, R.id.text_item_title));
		assertEquals("$4.99", Host.text(item, R.id.text_item_price));
		assertTrue(Host.text(item, R.id.text_pids_supported).startsWith("Account: driver\n\nThe generic item unlocks the standard DashCommand"));
		assertEquals(View.GONE, item.findViewById(R.id.button_validate_pids).getVisibility());
	}

	@Test
	public void makersItemOffersValidationThenListsTheAvailablePidsSorted()
	{
		// Before validation the PID list is hidden and the text names the current vehicle.
		// Validation fills the list with the two available Ford PIDs in sorted order, each
		// labelled with its PID and pair of units, and hides the button.
		AccountPurchaseItemActivity item = Host.open(AccountPurchaseItemActivity.class, item("pids_ford_2010", "Ford", "Ford PIDs"));
		assertEquals(View.VISIBLE, item.findViewById(R.id.button_validate_pids).getVisibility());
		assertEquals(View.GONE, item.findViewById(R.id.list).getVisibility());
		assertTrue(Host.text(item, R.id.text_pids_supported).contains("2015 Ford Mustang GT"));

		item.findViewById(R.id.button_validate_pids).performClick();
		Host.settle();
		ListView list = Host.rows(item, R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("FORD1101 \u00B0F / \u00B0C", ((PListItem) list.getAdapter().getItem(0)).labelText);
		assertEquals("FORD1310 \u00B0F / \u00B0C", ((PListItem) list.getAdapter().getItem(1)).labelText);
		assertEquals(View.GONE, item.findViewById(R.id.button_validate_pids).getVisibility());
	}

	@Test
	public void chrylserItemMeansFcaAndGenericMeansSae()
	{
		// Validating this item against the engine's vehicle finds none of its PIDs available, so
		// the button hides and the text says no PIDs of the item are available.
		AccountPurchaseItemActivity item = Host.open(AccountPurchaseItemActivity.class, item("pids_fca_2010", "Chrylser", "FCA PIDs"));
		item.findViewById(R.id.button_validate_pids).performClick();
		Host.settle();
		// The Ford engine answers no FCA PID: the item has PIDs but none available.
		assertEquals(View.GONE, item.findViewById(R.id.button_validate_pids).getVisibility());
		assertTrue(Host.text(item, R.id.text_pids_supported).startsWith("No PIDs of this item"));

		// With the engine connected, an item of feature type "Sae" shows two rows straight away,
		// without a validate click.
		Engine.setConnected(true);
		AccountPurchaseItemActivity sae = Host.open(AccountPurchaseItemActivity.class, item("sae", "Sae", "SAE PIDs"));
		assertEquals(2, Host.rows(sae, R.id.list).getAdapter().getCount());
	}

	@Test
	public void withNoVehicleTheItemSaysSo()
	{
		// Setting the vehicle key to -1 leaves no current vehicle, so the item shows the
		// no-vehicle string and hides the validate button.
		Engine.setCurrentVehicleKey(-1);
		AccountPurchaseItemActivity item = Host.open(AccountPurchaseItemActivity.class, item("pids_ford_2010", "Ford", "Ford PIDs"));
		assertEquals(item.getString(R.string.account_no_vehicle_selected), Host.text(item, R.id.text_pids_supported));
		assertEquals(View.GONE, item.findViewById(R.id.button_validate_pids).getVisibility());
	}

	@Test
	public void buyWarnsThenRequiresTheAppPurchaseForAMakersItem()
	{
		AccountPurchaseItemActivity item = Host.open(AccountPurchaseItemActivity.class, item("pids_ford_2010", "Ford", "Ford PIDs"));
		// Buying a makers item whose PIDs are not confirmed first warns. Accepting the warning
		// while the app is not bought leads to the must-purchase alert.
		item.findViewById(R.id.button_buy).performClick();
		AlertDialog warning = Host.latestAlert();
		assertTrue(Host.message(warning).startsWith("No PIDs of this item have been confirmed"));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("You must purchase DashCommand before you can purchase this item.", Host.alertMessage());
	}

	@Test
	public void buyWithoutPlayBillingShowsTheFailureAlert()
	{
		// Without Play billing, buying fails with the same alert for the generic item and for a
		// validated makers item once the app is bought.
		AccountPurchaseItemActivity item = Host.open(AccountPurchaseItemActivity.class, item("dashcommand_generic", "Generic", "DashCommand"));
		item.findViewById(R.id.button_buy).performClick();
		assertEquals("Failed to initiate purchase, please try again.", Host.alertMessage());

		Engine.purchased = true;
		AccountPurchaseItemActivity ford = Host.open(AccountPurchaseItemActivity.class, item("pids_ford_2010", "Ford", "Ford PIDs"));
		ford.findViewById(R.id.button_validate_pids).performClick();
		Host.settle();
		ford.findViewById(R.id.button_buy).performClick();
		assertEquals("Failed to initiate purchase, please try again.", Host.alertMessage());
	}

	@Test
	public void validatedPurchaseConfirmsAndClosesOnOk()
	{
		AccountPurchaseItemActivity item = Host.open(AccountPurchaseItemActivity.class, item("dashcommand_generic", "Generic", "DashCommand"));
		// onPurchaseValidated is called directly; pressing OK on its alert must finish the item
		// screen.
		item.onPurchaseValidated();
		AlertDialog done = Host.latestAlert();
		assertEquals("Item purchased.", Host.message(done));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(item.isFinishing());
	}

	@Test
	public void launchPurchasePidPageOpensThePurchaseListOnTheFeatureAndYear()
	{
		// The request's feature and year travel as intent extras. The list screen is only queued
		// here and is not brought up.
		main.LaunchPurchasePidPage("Ford", "2010-2019");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AccountPurchaseActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Ford", started.getStringExtra("feature"));
		assertEquals("2010-2019", started.getStringExtra("year"));
	}
}
