/*
 * Tests the secondary screens against the local server: the balance, picking a contact, settings,
 * fund transfer, PIN recharge, subscription and caller ID. Account screens read the user name and
 * password from the preferences, so tests store them first. Each form is walked through its checks
 * in order before any request reaches the server.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.net.Uri;

import com.orbit.telecom.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {
	/**
	 * Waits for the toast and then clears it, so the next wait cannot match a toast that has
	 * already been shown.
	 */
	static void toast(String expected) throws InterruptedException {
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	@Test
	public void balanceShowsTheServersBalance() throws Exception {
		MainActivity main = online("1001", "secret");
		// The server's balance for 1001 is shown formatted as "$25.50".
		waitFor(() -> text(main, R.id.balance).equals("$25.50"));
	}

	@Test
	public void pickedContactNumberLandsInDialField() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.pho_contacts).performClick();
		// The picker's result carries a contact URI for id 7, and the app looks up that contact's
		// number through the Contacts provider.
		shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("1002", text(main, R.id.dailedNumber));
	}

	@Test
	public void settingsOptimizationIsWhatThePlayerReads() {
		SettingsPreferenceActivity s = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
		((ListPreference) s.findPreference(MainActivity.OPTIMIZATION)).setValue("2");
		assertEquals("2", prefs.getString(MainActivity.OPTIMIZATION, null));
	}

	@Test
	public void fundTransfer() throws Exception {
		// Transaction reads the account credentials from these keys and not from a login.
		prefs.edit().putString(Transaction.PREF_USERNAME, "1001").putString(Transaction.PREF_PASSWORD, "secret").commit();
		Transaction t = Robolectric.buildActivity(Transaction.class).setup().get();
		// Each missing or mismatched field is reported in turn: account, then confirmation, then
		// amount.
		t.transactAcc(null);
		assertEquals("Please enter Account Number !", dialog());
		type(t, R.id.to_acc_no, "1002");
		type(t, R.id.cnf_to_acc_no, "1003");
		t.findViewById(R.id.transactButton).performClick();
		assertEquals(" To Acconut Mismatch!", dialog());
		type(t, R.id.cnf_to_acc_no, "1002");
		t.transactAcc(null);
		assertEquals("Please enter Amount !", dialog());
		type(t, R.id.amt_transact, "100");
		t.transactAcc(null);
		// A transfer of 100 is refused as larger than the balance, while 5 goes through as "5.00".
		toast("Insufficient Balance In Master Pin");
		type(t, R.id.amt_transact, "5");
		t.transactAcc(null);
		toast("Transferred 5.00 to 1002");
		softswitch.stop();
		t.transactAcc(null);
		// With the server stopped, the same request ends in a failure toast.
		toast("Transaction Failed!");
	}

	@Test
	public void rechargeAndSubscribe() throws Exception {
		prefs.edit().putString(Transaction.PREF_USERNAME, "1001").putString(Transaction.PREF_PASSWORD, "secret").commit();
		rechargepin r = Robolectric.buildActivity(rechargepin.class).setup().get();
		r.recharge(null);
		assertEquals("Please enter PIN !", dialog());
		// The PIN can be used only once: the first use adds 10.00 to the 25.50 balance, giving
		// 35.50, and the second is refused.
		type(r, R.id.pin_txt, "5551234");
		r.recharge(null);
		toast("Recharged 10.00, balance 35.50");
		r.recharge(null);
		toast("Invalid PIN");

		// subscribeActivity uses the same dialog and post helpers as rechargepin, which it
		// extends.
		subscribeActivity s = Robolectric.buildActivity(subscribeActivity.class).setup().get();
		s.subscribe(null);
		assertEquals("Please enter credentials !", dialog());
		type(s, R.id.username, "2001");
		type(s, R.id.password, "pw");
		s.subscribe(null);
		toast("Subscribed 2001");
	}

	@Test
	public void callerIdIsSentAsDisplayName() throws Exception {
		MainActivity main = online("1001", "secret");
		Callerid c = Robolectric.buildActivity(Callerid.class).setup().get();
		c.findViewById(R.id.callerid_btn).performClick();
		assertEquals("Please enter callerId", dialog());
		// The typed text contains a space, yet the server is expected to receive "Alice" as the
		// display name of the next call.
		type(c, R.id.caller_txt, "Al ice");
		c.callerid(null);
		dial(main, "1002");
		waitFor(() -> "Alice".equals(softswitch.displayName("1001")));
	}

	@Test
	public void afterCallShowsItsLayout() {
		// Only checks that the after-call layout inflates with its timer view.
		assertNotNull(Robolectric.buildActivity(AfterCall.class).setup().get().findViewById(R.id.callTimer));
	}
}
