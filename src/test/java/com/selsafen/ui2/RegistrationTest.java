/*
 * Tests SIP registration and leaving the app. It checks a wrong password and an expired account,
 * re-registration after settings, and a fresh login after the server is lost. It also covers
 * sign-out from the menu, and back and exit, which unregister, mark the call log offline and kill
 * the process. Confirmation dialogs are answered through confirm, and the settings screen is
 * reached through the menu the app itself builds.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;

import com.orbit.telecom.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.RegisterAgent;
import com.selsafen.sip.SipEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import softswitch.Softswitch;

public class RegistrationTest extends AppTest {
	/**
	 * Runs the looper after the click so work posted by the dialog's handler happens before the
	 * caller's asserts.
	 */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks Settings in the main screen's menu, as the app builds it. */
	static Intent settings(MainActivity main) throws InterruptedException {
		// Builds the options menu through the app's own code, so a hidden or missing Settings item
		// fails the test.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_settings).isVisible());
		((RoboMenuItem) menu.findItem(R.id.action_settings)).click();
		return waitStarted(SettingsPreferenceActivity.class);
	}

	@Test
	public void wrongPasswordShowsStatusAndBlocksCalls() throws Exception {
		MainActivity main = login("1001", "wrong");
		// The app registers with the wrong password, and the status shows the refusal.
		waitFor(() -> text(main, R.id.statusMsg).equals("Wrong password"));
		dial(main, "1002");
		// Dialing while unregistered is blocked with a toast instead of a call.
		assertEquals("Password Wrong", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void expiredAccountReturnsToLogin() throws Exception {
		// Account 1003 is expected to be rejected as expired; confirming the dialog returns to
		// login and turns auto-login off.
		login("1003", "old");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Please Contact Administrator", dialog());
		confirm();
		waitStarted(StartActivity.class);
		assertFalse(prefs.getBoolean(StartActivity.AUTO_LOGIN, true));
	}

	@Test
	public void settingsReturnReRegistersAndLostServerLogsInAgain() throws Exception {
		MainActivity main = online("1001", "secret");
		// Coming back from settings with RESULT_OK drops the registration first and then registers
		// again.
		shadowOf(main).receiveResult(settings(main), Activity.RESULT_OK, null);
		assertFalse(RegisterAgent.registrationStatus);
		waitFor(() -> RegisterAgent.registrationStatus);

		// The SIP port is kept so the restarted server is reachable at the address already stored
		// in the preferences.
		int port = softswitch.sipPort();
		softswitch.stop();
		shadowOf(main).receiveResult(settings(main), Activity.RESULT_OK, null);
		Intent again = waitStarted(StartActivity.class);
		// When settings return and the server is gone, the app goes back to the login screen with
		// "Request_Timeout" set.
		assertTrue(again.getBooleanExtra("Request_Timeout", false));
		softswitch = Softswitch.start(port, 0, "stubs/softswitch/softswitch.properties");
		// Starting the login screen with that intent logs in again without input and opens the
		// main screen.
		Robolectric.buildActivity(StartActivity.class, again).setup();
		waitStarted(MainActivity.class);
	}

	@Test
	public void signOutFromMenu() throws Exception {
		MainActivity main = online("1001", "secret");
		SipEngine engine = SipEngine.getInstance();
		// After confirmation, sign-out turns auto-login off and replaces the engine instance
		// before the login screen opens.
		shadowOf(main).clickMenuItem(R.id.action_signout);
		confirm();
		assertFalse(prefs.getBoolean(StartActivity.AUTO_LOGIN, true));
		assertNotSame(engine, SipEngine.getInstance());
		waitStarted(StartActivity.class);
	}

	@Test
	public void backAndExitUnregisterAndLeave() throws Exception {
		MainActivity main = online("1001", "secret");
		CallLogHelper log = new CallLogHelper(main);
		// A log row is inserted so the test can check its status after exit.
		log.insertContact("1002", "1", "1", "Bob", "127.0.0.1", "00:05");
		// Back asks for confirmation, then unregisters, kills the process and sets the log row's
		// status to "offline".
		main.onBackPressed();
		confirm();
		assertFalse(RegisterAgent.registrationStatus);
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		Cursor c = log.getReadableDatabase().rawQuery("SELECT status FROM calllog", null);
		c.moveToFirst();
		assertEquals("offline", c.getString(0));

		// Clears the recorded kill so the second check needs a new one.
		ShadowProcess.clearKilledProcesses();
		MainActivity main2 = online("1001", "secret");
		// The exit button leaves without a confirmation dialog but still unregisters.
		main2.findViewById(R.id.exit).performClick();
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(RegisterAgent.registrationStatus);
	}
}
