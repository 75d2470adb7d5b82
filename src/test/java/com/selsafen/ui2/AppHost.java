/*
 * Drives the whole app under Robolectric against a server that is already running and named by
 * system properties. It stores the SIP and API addresses in the shared preferences, clicks login
 * on the launch screen, fills the login form, and on success opens the main screen, waits for
 * status and balance, places one call and hangs up. Progress is printed rather than asserted, so a
 * refused login ends the run after printing its toast. The static helpers come from AppTest, but
 * its setup does not, so no local server is started here.
 */
package com.selsafen.ui2;

import static com.selsafen.ui2.AppTest.*;

import android.preference.PreferenceManager;

import com.orbit.telecom.app.R;
import com.selsafen.sip.SipEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in its host against a softswitch that is already running (see README): launch,
 * login, registration, balance and one call. Run with mvn -B test -Dtest=AppHost -Dsip=... .
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	static void show(String what) {
		System.out.println("APP " + what);
	}

	@Test
	public void run() throws Exception {
		// The properties "sip" and "api" must be set; they replace the addresses AppTest would
		// write for its local server.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(SipEngine.OPCODE_SERVER, System.getProperty("sip"))
				.putString(Transaction.API_URL, System.getProperty("api")).commit();
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// Clicking login on the launch screen queues the StartActivity intent, which nextStarted
		// then takes and uses to build that screen.
		Robolectric.buildActivity(LaunchscreenActivity.class).setup().get().findViewById(R.id.btn_login).performClick();
		StartActivity start = Robolectric.buildActivity(StartActivity.class, nextStarted()).setup().get();
		type(start, R.id.opTxt, System.getProperty("opcode"));
		type(start, R.id.username, System.getProperty("user"));
		type(start, R.id.password, System.getProperty("password"));
		start.findViewById(R.id.opButton).performClick();
		// Finishing the login screen means the login succeeded; a toast without finishing means it
		// was refused.
		waitFor(() -> start.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		if (!start.isFinishing()) {
			show("login: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
		waitFor(() -> text(main, R.id.statusMsg).length() > 0 && text(main, R.id.balance).length() > 0);
		show("status: " + text(main, R.id.statusMsg) + ", balance: " + text(main, R.id.balance));
		dial(main, System.getProperty("call"));
		// The pattern also matches the empty string, so this waits until the status has left
		// empty, "Calling" and "Ringing", for example "Connected" or an error text.
		waitFor(() -> !text(main, R.id.statusMsg).matches("|Calling|Ringing"));
		show("call to " + text(main, R.id.phno).replace('\n', ' ') + ": " + text(main, R.id.statusMsg));
		// Keeps the call up for three seconds so media flows before the hang-up.
		Thread.sleep(3000);
		main.findViewById(R.id.phone_end).performClick();
		show("after hang-up: " + SipEngine.getInstance().getCallAgent().isActiveCall());
		// Stops the engine so its threads do not keep the test JVM alive.
		SipEngine.getInstance().halt();
	}
}
