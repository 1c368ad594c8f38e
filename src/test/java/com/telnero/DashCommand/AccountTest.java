/*
 * Robolectric tests that drive the account screens against a local AccountServer. Before each test
 * the engine is reset, a fresh server is started, the account_server_url setting is pointed at
 * that server and the app is started, so each test begins with an empty server and no login. The
 * logIn helper seeds an account and, if asked, its devices, then logs in through the real login
 * screen. Each test then opens a screen through Host, taps views or list rows, and checks the
 * alerts shown, the activity that opens next, and the state held in MainActivity.s_accountCallApi.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	/**
	 * A new server for every test, stopped in stopServer.
	 */
	private AccountServer server;

	/**
	 * The URL setting is written before Host.startApp, so the account screens opened later talk to
	 * this test's server and not to one set by an earlier test.
	 */
	@Before
	public void startServerAndApp() throws IOException
	{
		Engine.reset();
		server = new AccountServer();
		MainActivity.SetSettingCurrentValue("account_server_url", server.url());
		Host.startApp();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/**
	 * Logs in through the login screen, on a new account that holds this device when
	 * thisDeviceAdded, and the other devices named.
	 */
	private void logIn(String username, boolean thisDeviceAdded, String... otherDevices)
	{
		server.addAccount(username, "secret", username + "@example.com");
		// When thisDeviceAdded is true, this device is registered under the id returned by
		// MainActivity.JniCall(70, null), described as "This phone". When false, the account page
		// asks to add the device, as deviceNotOnTheAccountIsOfferedToBeAdded shows.
		if (thisDeviceAdded)
			server.addDevice(username, (String) MainActivity.JniCall(70, null), "This phone");
		// Other devices get the id "uuid-" plus their name and their name as description;
		// logIn("driver", false, "Old phone", "Tablet") gives an account with two devices, neither
		// of them this one.
		for (String device : otherDevices)
			server.addDevice(username, "uuid-" + device, device);
		AccountLoginActivity login = Host.open(AccountLoginActivity.class, null);
		Host.type(login, R.id.edittext_username, username);
		Host.type(login, R.id.edittext_password, "secret");
		Host.click(login, R.id.button_login);
		// The login screen finishing is the sign of success; a failed login leaves it open, as
		// loginRefusesABadPassword checks.
		assertTrue(login.isFinishing());
	}

	/**
	 * Reads the label from the adapter's PListItem and not from a view, so it works on rows that
	 * have not been laid out.
	 */
	private static String row(ListView list, int position)
	{
		return ((PListItem) list.getAdapter().getItem(position)).labelText;
	}

	@Test
	public void loggedOutAccountPageOffersLoginAndTheGenericFeatures()
	{
		AccountActivity account = Host.open(AccountActivity.class, null);
		Host.settle();
		assertEquals("Log in", Host.text(account, R.id.footer_button1));
		assertEquals("Create account", Host.text(account, R.id.footer_button2));
		assertEquals("Forgot password", Host.text(account, R.id.footer_button3));

		ExpandableListView features = account.findViewById(R.id.list);
		// Logged out, only one group is listed, and its first child is the "Generic" feature.
		assertEquals(1, features.getExpandableListAdapter().getGroupCount());
		PriceListAdapter.PriceInfo generic = ((PriceListAdapter) features.getExpandableListAdapter()).getChildPriceInfo(0, 0);
		assertEquals("Generic", generic.getFeatureType());
		assertTrue(features.isGroupExpanded(0));

		// Flat position 0 is the expanded group's header, so position 1 is its first child.
		// Tapping it while logged out gives the login prompt instead of a purchase.
		features.performItemClick(null, 1, 0);
		assertEquals("Please log in to purchase", Host.alertMessage());

		Host.click(account, R.id.footer_button1);
		Host.follow(account, AccountLoginActivity.class);
	}

	@Test
	public void loggedInAccountPageListsTheRowsAndEachRowActs()
	{
		logIn("driver", true);
		AccountActivity account = Host.open(AccountActivity.class, null);
		ListView list = Host.rows(account, R.id.list);
		// Six rows: row 0 is the evaluation notice, row 1 is the logged-in name, rows 2, 3 and 4
		// open purchase, redeem and manage, and row 5 closes the page.
		assertEquals(6, list.getAdapter().getCount());
		assertTrue(row(list, 0).contains("evaluation mode"));
		assertEquals("Logged in as: driver", row(list, 1));

		list.performItemClick(null, 2, 0);
		Host.follow(account, AccountPurchaseActivity.class);
		list.performItemClick(null, 3, 0);
		Host.follow(account, AccountRedeemActivity.class);
		list.performItemClick(null, 4, 0);
		AccountLoginActivity manageLogin = Host.follow(account, AccountLoginActivity.class);
		// The manage row opens the login screen in its management mode, not the normal login.
		assertEquals(AccountLoginActivity.LOGIN_TYPE_MANAGE, manageLogin.getLoginType());
		MainActivity.currentActivity = account;

		// Tapping the logged-in row asks before logging out.
		list.performItemClick(null, 1, 0);
		AlertDialog warning = Host.latestAlert();
		assertEquals("You are about to log out.", Host.message(warning));
		// In this dialog the negative button is the one that logs out.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertFalse(MainActivity.s_accountCallApi.getIsLoggedIn());
		// Once logged out, the page shows the footer login buttons again.
		assertNotNull(account.findViewById(R.id.footer_button1));

		// A second account is used for the last row, because the first one is now logged out.
		logIn("driver2", true);
		account = Host.open(AccountActivity.class, null);
		Host.rows(account, R.id.list).performItemClick(null, 5, 0);
		assertTrue(account.isFinishing());
	}

	@Test
	public void purchaseListThatArrivesAfterBackIsKeptAndNotHandedToTheAccountPage()
	{
		logIn("driver", true);
		ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
		CountDownLatch serverAnswers = new CountDownLatch(1);
		// Holds a task on AccountCallAPI.network until the latch is released, so the server's
		// answer to the purchase tap cannot arrive before the purchase screen has come and gone.
		AccountCallAPI.network.execute(() -> {
			try
			{
				serverAnswers.await();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag, which catching InterruptedException clears.
				Thread.currentThread().interrupt();
			}
		});
		Host.rows(account.get(), R.id.list).performItemClick(null, 2, 0);
		// The account page is paused, then the purchase activity is built from the intent the tap
		// started and taken through pause, stop and destroy, as when the user backs out; only then
		// is the account page resumed.
		account.pause();
		Robolectric.buildActivity(AccountPurchaseActivity.class, shadowOf(account.get()).getNextStartedActivity()).setup()
			.pause().stop().destroy();
		account.resume();

		// The answer now arrives after the purchase screen is gone.
		serverAnswers.countDown();
		Host.settle();
		// The account page still shows its own rows, and the late list is still stored in
		// s_accountCallApi.
		assertEquals("Logged in as: driver", row(Host.rows(account.get(), R.id.list), 1));
		assertTrue(MainActivity.s_accountCallApi.getPurchasableFeaturesCount() > 0);
	}

	@Test
	public void manageGoesThroughAManagementLoginFirst()
	{
		logIn("driver", true);
		AccountActivity account = Host.open(AccountActivity.class, null);
		Host.rows(account, R.id.list).performItemClick(null, 4, 0);
		AccountLoginActivity login = Host.follow(account, AccountLoginActivity.class);
		// Only the password is typed on the management login.
		Host.type(login, R.id.edittext_password, "secret");
		Host.click(login, R.id.button_login);
		// A successful management login clears the requirement before the manage screen opens.
		assertFalse(MainActivity.s_accountCallApi.getRequiresManagementLogin());
		AccountManageActivity manage = Host.follow(login, AccountManageActivity.class);
		assertTrue(login.isFinishing());

		ListView list = Host.rows(manage, R.id.list);
		assertEquals("Manage Devices", row(list, 0));
		// The count is 1 because logIn added only this device.
		assertEquals("1 devices added to your account", ((PListItem) list.getAdapter().getItem(0)).label2Text);
		list.performItemClick(null, 0, 0);
		Host.follow(manage, AccountDevicesActivity.class);
		list.performItemClick(null, 1, 0);
		Host.follow(manage, AccountEditDetailsActivity.class);
	}

	@Test
	public void deviceNotOnTheAccountIsOfferedToBeAdded()
	{
		// The account exists but this device is not on it, so opening the account page raises the
		// "Add device" prompt.
		logIn("driver", false);

		AccountActivity account = Host.open(AccountActivity.class, null);
		AlertDialog prompt = Host.latestAlert();
		assertEquals("Add device", ((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Host.follow(account, AccountAddDeviceActivity.class);
	}

	@Test
	public void unreachableServerShowsTheReconnectPageAndReconnectLogsInWithTheSavedAccount()
	{
		logIn("driver", true);
		// Logs out first, so opening the account page has to reach the server again.
		MainActivity.s_accountCallApi.Logout();
		// A loopback address on port 9, where the test expects the connection to fail.
		MainActivity.SetSettingCurrentValue("account_server_url", "http://127.0.0.1:9/");

		AccountActivity account = Host.open(AccountActivity.class, null);
		Host.settle();
		assertTrue(MainActivity.s_accountCallApi.getNeedsReconnect());
		assertTrue(Host.alertMessage().startsWith("Unable to connect to the account server"));
		assertNotNull(account.findViewById(R.id.button_reconnect));

		// Puts the working URL back; the reconnect button then logs in again without any typing,
		// using the saved account.
		MainActivity.SetSettingCurrentValue("account_server_url", server.url());
		Host.click(account, R.id.button_reconnect);
		assertTrue(MainActivity.s_accountCallApi.getIsLoggedIn());
		assertFalse(MainActivity.s_accountCallApi.getNeedsReconnect());
		assertEquals("Logged in as: driver", row(Host.rows(account, R.id.list), 1));
	}

	@Test
	public void loginRefusesABadPassword()
	{
		// The account is added directly, without logIn, because this login is meant to fail.
		server.addAccount("driver", "secret", "driver@example.com");
		AccountLoginActivity login = Host.open(AccountLoginActivity.class, null);
		Host.type(login, R.id.edittext_username, "driver");
		Host.type(login, R.id.edittext_password, "wrong");
		Host.click(login, R.id.button_login);
		assertEquals("The username or password is incorrect.", Host.alertMessage());
		assertFalse(login.isFinishing());
		assertFalse(MainActivity.s_accountCallApi.getIsLoggedIn());
	}

	@Test
	public void createAccountChecksTheFormThenCreates()
	{
		AccountCreateActivity create = Host.open(AccountCreateActivity.class, null);
		// The form's checks are hit in order: blank fields, then mismatched passwords, then a
		// badly formed email, and each one stops the create.
		Host.click(create, R.id.button_create_account);
		assertEquals("The username and password cannot be blank.", Host.alertMessage());

		Host.type(create, R.id.edittext_username, "newdriver");
		Host.type(create, R.id.edittext_password, "pw1");
		Host.type(create, R.id.edittext_verify_password, "pw2");
		Host.click(create, R.id.button_create_account);
		assertEquals("The passwords do not match.", Host.alertMessage());

		Host.type(create, R.id.edittext_verify_password, "pw1");
		// An address with no dot in its domain is refused.
		Host.type(create, R.id.edittext_email, "newdriver@example");
		Host.click(create, R.id.button_create_account);
		assertEquals("The email is not formatted correctly.", Host.alertMessage());

		Host.type(create, R.id.edittext_email, "new@example.com");
		Host.type(create, R.id.edittext_name, "New Driver");
		((CheckBox) create.findViewById(R.id.checkbox_optin)).setChecked(true);
		Host.click(create, R.id.button_create_account);
		assertTrue(create.isFinishing());
		assertTrue(MainActivity.s_accountCallApi.getIsLoggedIn());
		assertEquals("New Driver", MainActivity.s_accountCallApi.getName());
		assertTrue(MainActivity.s_accountCallApi.getOptin());
		// After creating the account, the value read with JniCall(62, null) is the new username.
		assertEquals("newdriver", MainActivity.JniCall(62, null));
	}

	@Test
	public void addDeviceAddsThisDeviceUnderTheTypedName()
	{
		logIn("driver", false);

		AccountAddDeviceActivity add = Host.open(AccountAddDeviceActivity.class, null);
		Host.type(add, R.id.edittext_device_name, "Dash phone");
		Host.click(add, R.id.button_add_device);
		assertTrue(add.isFinishing());
		// The account had no devices, so the add leaves exactly one.
		assertEquals(1, MainActivity.s_accountCallApi.getDeviceCount());
		assertEquals("Dash phone", MainActivity.s_accountCallApi.getAccountDeviceAtPosition(0).description);
		assertFalse(MainActivity.s_accountCallApi.shouldPromptToAddDevice());
	}

	@Test
	public void fullAccountAsksWhichDeviceToRemoveThenRetriesTheAdd()
	{
		logIn("driver", false, "Old phone", "Tablet");

		AccountAddDeviceActivity add = Host.open(AccountAddDeviceActivity.class, null);
		Host.type(add, R.id.edittext_device_name, "Dash phone");
		Host.click(add, R.id.button_add_device);
		// The account already holds two devices, so adding a third opens a chooser instead of
		// finishing.
		AlertDialog choose = Host.latestAlert();
		assertTrue(choose.isShowing());
		Button ok = choose.getButton(DialogInterface.BUTTON_POSITIVE);
		// OK stays disabled until a device is picked.
		assertFalse(ok.isEnabled());
		ListView devices = Host.find(choose.getWindow().getDecorView(), ListView.class);
		// Lays out the dialog's list so its rows can be clicked.
		shadowOf(devices).populateItems();
		assertEquals(2, devices.getAdapter().getCount());

		// Choosing "Old phone" removes it. "Tablet" moves to position 0, and the new device is
		// added after it at position 1.
		devices.performItemClick(null, 0, 0);
		assertTrue(ok.isEnabled());
		ok.performClick();
		Host.settle();
		assertTrue(add.isFinishing());
		assertEquals(2, MainActivity.s_accountCallApi.getDeviceCount());
		assertEquals("Tablet", MainActivity.s_accountCallApi.getAccountDeviceAtPosition(0).description);
		assertEquals("Dash phone", MainActivity.s_accountCallApi.getAccountDeviceAtPosition(1).description);
	}

	@Test
	public void devicesListMarksThisDeviceAndRemovesOneFromItsMenu()
	{
		logIn("driver", true, "Tablet");
		AccountDevicesActivity devices = Host.open(AccountDevicesActivity.class, null);
		ListView list = Host.rows(devices, R.id.list);
		// Only the row for this device carries the "This is your device." second line.
		assertEquals("This is your device.", ((PListItem) list.getAdapter().getItem(0)).label2Text);
		assertNull(((PListItem) list.getAdapter().getItem(1)).label2Text);

		View tablet = list.getChildAt(1);
		assertTrue(tablet.performLongClick());
		// The long press records which row the context menu belongs to.
		assertEquals(1, devices.menuPosition);
		// The menu item has only its title set, and that is enough for the screen to remove the
		// device at menuPosition.
		org.robolectric.fakes.RoboMenuItem remove = new org.robolectric.fakes.RoboMenuItem();
		remove.setTitle("Remove device");
		devices.onContextItemSelected(remove);
		Host.settle();
		assertEquals(1, MainActivity.s_accountCallApi.getDeviceCount());
		// The list shown is refreshed to the remaining device.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void editDetailsSavesTheAccountFields()
	{
		logIn("driver", true);
		AccountEditDetailsActivity edit = Host.open(AccountEditDetailsActivity.class, null);
		assertEquals("driver@example.com", Host.text(edit, R.id.text_email));
		Host.type(edit, R.id.edittext_name, "Pat Driver");
		Host.type(edit, R.id.edittext_company, "Garage Ltd");
		Host.type(edit, R.id.edittext_address, "1 Main St");
		Host.type(edit, R.id.edittext_phone, "555-0100");
		((CheckBox) edit.findViewById(R.id.checkbox_optin)).setChecked(true);
		Host.click(edit, R.id.button_save);
		assertEquals("Your account details were saved.", Host.alertMessage());

		// Logs out and back in, so the values checked below come from the server and not from the
		// copies kept while editing.
		MainActivity.s_accountCallApi.Logout();
		MainActivity.s_accountCallApi.Login("driver", "secret");
		Host.settle();
		assertEquals("Pat Driver", MainActivity.s_accountCallApi.getName());
		assertEquals("Garage Ltd", MainActivity.s_accountCallApi.getCompany());
		assertEquals("1 Main St", MainActivity.s_accountCallApi.getAddress());
		assertEquals("555-0100", MainActivity.s_accountCallApi.getPhone());
		assertTrue(MainActivity.s_accountCallApi.getOptin());

		// The edit screen is still open, so its email and password buttons can be tried.
		Host.click(edit, R.id.button_change_email);
		Host.follow(edit, AccountChangeEmailActivity.class);
		Host.click(edit, R.id.button_change_password);
		Host.follow(edit, AccountChangePasswordActivity.class);
	}

	@Test
	public void changeEmailSavesAndCloses()
	{
		logIn("driver", true);
		AccountChangeEmailActivity change = Host.open(AccountChangeEmailActivity.class, null);
		assertEquals("driver@example.com", Host.text(change, R.id.edittext_email));
		Host.type(change, R.id.edittext_email, "pat@example.com");
		Host.click(change, R.id.button_save);
		assertTrue(change.isFinishing());
		assertEquals("pat@example.com", MainActivity.s_accountCallApi.getEmail());
	}

	@Test
	public void changePasswordRefusesAMismatchThenChanges()
	{
		logIn("driver", true);
		AccountChangePasswordActivity change = Host.open(AccountChangePasswordActivity.class, null);
		Host.type(change, R.id.edittext_password, "newpw");
		Host.type(change, R.id.edittext_confirm_password, "other");
		Host.click(change, R.id.button_save);
		// This message has no trailing period, unlike the other alerts.
		assertEquals("The passwords do not match", Host.alertMessage());
		assertFalse(change.isFinishing());

		Host.type(change, R.id.edittext_confirm_password, "newpw");
		Host.click(change, R.id.button_save);
		assertTrue(change.isFinishing());
		// After saving, the value read with JniCall(63, null) is the new password.
		assertEquals("newpw", MainActivity.JniCall(63, null));
	}

	@Test
	public void redeemIsRefusedSoThePurchaseCheckStays()
	{
		logIn("driver", true);
		AccountRedeemActivity redeem = Host.open(AccountRedeemActivity.class, null);
		assertEquals("Enter the coupon code for DashCommand.", Host.text(redeem, R.id.text_message));
		Host.type(redeem, R.id.edittext_coupon, "FREE-FOREVER");
		Host.click(redeem, R.id.button_redeem);
		// The server refuses the coupon, so the purchase flag stays false and no purchase is
		// recorded.
		assertEquals("The coupon code is not valid.", Host.alertMessage());
		assertFalse(MainActivity.globalMainActivity.m_isDashCommandPurchased);
		assertEquals(0, MainActivity.s_accountCallApi.getPurchaseCount());
	}
}
