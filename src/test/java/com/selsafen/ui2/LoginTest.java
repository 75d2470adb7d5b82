/*
 * Tests the login screen against the local server. It checks that a good opcode opens the main
 * screen with its header and footer. It covers the empty-field and bad-opcode messages, timeouts,
 * a missing network, and the show-password and auto-login boxes. Field checks give synchronous
 * alert dialogs, while server answers arrive as toasts that must be waited for.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.widget.EditText;

import com.orbit.telecom.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
	@Test
	public void goodOpcodeOpensMainWithHeaderAndFooter() throws Exception {
		MainActivity main = login("1001", "secret");
		// The header text lives in the action bar's custom view, not in the activity layout.
		assertEquals("Orbit Telecom", text(main.getActionBar().getCustomView(), R.id.logo1));
		assertEquals("Calls from 1 cent", text(main, R.id.footer));
		// After login, the host part of the server address is saved under PREF_HOST.
		assertEquals("127.0.0.1", prefs.getString(StartActivity.PREF_HOST, null));
	}

	@Test
	public void emptyFieldsAndUnknownOpcode() throws Exception {
		// An empty user name is caught before the opcode is checked.
		submit("1234", "", "secret");
		assertEquals("Please enter credentials !", dialog());
		submit("", "1001", "secret");
		assertEquals("Please enter opcode !", dialog());
		// An unknown opcode reaches the server, so its toast is awaited.
		submit("9999", "1001", "secret");
		waitFor(() -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void noAnswerTimesOut() throws Exception {
		// With the server stopped, the login waits for its own timeout and then shows a toast.
		softswitch.stop();
		submit("1234", "1001", "secret");
		waitFor(() -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void noNetworkShowsToast() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the toast appears at once, so it is asserted without waiting.
		shadowOf(cm).setActiveNetworkInfo(null);
		submit("1234", "1001", "secret");
		assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showPasswordAndAutoLoginBoxes() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		EditText password = start.findViewById(R.id.password);
		int hidden = password.getInputType();
		start.findViewById(R.id.showpassword).performClick();
		assertNotEquals(hidden, password.getInputType());
		// Showing the password switches the field to a plain text input class.
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
		start.findViewById(R.id.autologin).performClick();
		// Ticking auto-login stores the choice at once in the shared preferences.
		assertTrue(prefs.getBoolean(StartActivity.AUTO_LOGIN, false));
	}
}
