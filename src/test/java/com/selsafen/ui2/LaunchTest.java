/*
 * Checks where the launch screen sends the user: the login and subscribe buttons, and auto-login
 * when an opcode is already stored.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;

import com.orbit.telecom.app.R;
import com.selsafen.sip.SipEngine;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {
	LaunchscreenActivity launch() {
		return Robolectric.buildActivity(LaunchscreenActivity.class).setup().get();
	}

	@Test
	public void loginAndSubscribeOpenTheirScreens() {
		launch().findViewById(R.id.btn_login).performClick();
		// The login button starts the SIP engine service first and then the login screen.
		assertEquals(SipEngine.class.getName(), nextStartedService());
		assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
		// A fresh launch screen is built, since the first may have finished after its click.
		launch().findViewById(R.id.btn_subscribe).performClick();
		assertEquals(subscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void autoLoginWithStoredOpcodeOpensMain() {
		// With auto-login on and an opcode stored, launching goes straight to the main screen.
		prefs.edit().putBoolean(LaunchscreenActivity.AUTO_LOGIN, true).putString(LaunchscreenActivity.OPCODE, "1234").commit();
		launch();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
