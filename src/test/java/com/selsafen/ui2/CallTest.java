/*
 * Covers calls through the main screen and the incoming-call screen against the local server. Each
 * test logs in as 1001 and either dials out or has the server ring the app. It checks results on
 * both sides: the server's RTP counters, DTMF and BYE handling, and the app's status text,
 * vibration, audio samples and call log. The vibrator shadow acts as the ring signal, and the
 * counter in AppTest.Track serves as the playback signal.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;

import com.orbit.telecom.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.RtpPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CallTest extends AppTest {
	/**
	 * Vibration serves as the sign that the phone is ringing.
	 */
	static boolean ringing() {
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication()
				.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	/**
	 * Waits for the app to start the incoming-call screen and builds it from that intent.
	 */
	static IncomingCallActivity incoming() throws InterruptedException {
		return Robolectric.buildActivity(IncomingCallActivity.class, waitStarted(IncomingCallActivity.class)).setup().get();
	}

	/**
	 * Logs in as 1001, dials, and waits for the "Connected" status.
	 */
	MainActivity connected(String number) throws InterruptedException {
		MainActivity main = online("1001", "secret");
		dial(main, number);
		waitFor(() -> text(main, R.id.statusMsg).equals("Connected"));
		return main;
	}

	@Test
	public void outgoingCallCarriesAudioIsLoggedAndRedialed() throws Exception {
		MainActivity main = connected("1002");
		// The number is shown with the contact name from the Contacts provider on the line above
		// it.
		assertEquals("Bob\n1002", text(main, R.id.phno));
		int played = Track.played.get();
		// Audio must flow both ways: more than 10 RTP packets from 1001 reach the server, and more
		// than 1600 new samples are played.
		waitFor(() -> softswitch.rtpPackets("1001") > 10 && Track.played.get() > played + 1600);
		main.findViewById(R.id.phone_end).performClick();
		assertFalse(SipEngine.getInstance().getCallAgent().isActiveCall());
		// Exactly one receiver may be registered for this action after the call, so a repeated
		// registration would fail here.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER)).size());
		// With the field empty, pressing call fills in the last number instead of dialing.
		main.onCallClick(null);
		assertEquals("1002", text(main, R.id.dailedNumber));

		ListCallLogs history = Robolectric.buildActivity(ListCallLogs.class).setup().get();
		// The history entry is name, number and an mm:ss duration under ten minutes, each on its
		// own line.
		assertTrue(Robolectric.buildActivity(ListCDR.class).setup().get().getListAdapter().getItem(0)
				.toString().matches("Bob\n1002\n0[0-9]:[0-9]{2}"));
		// Tapping a history row returns its number to the caller in the "result" extra.
		shadowOf(history.getListView()).performItemClick(0);
		assertEquals("1002", shadowOf(history).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void inCallControls() throws Exception {
		MainActivity main = connected("1002");
		main.findViewById(R.id.call_mute).performClick();
		assertFalse(RtpPlayer.isMute);
		// The first sleep lets packets already in flight arrive before the count is taken; the
		// second then expects no growth.
		Thread.sleep(500);
		int sent = softswitch.rtpPackets("1001");
		Thread.sleep(1000);
		assertEquals(sent, softswitch.rtpPackets("1001"));

		AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		main.findViewById(R.id.call_loud).performClick();
		assertTrue(am.isSpeakerphoneOn());
		main.findViewById(R.id.call_bluetooth).performClick();
		assertTrue(am.isBluetoothScoOn());

		main.findViewById(R.id.show_dtmf).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.dtmf_Num_layout).getVisibility());
		main.findViewById(R.id.num_five).performClick();
		waitFor(() -> "5".equals(softswitch.dtmf("1001")));

		main.findViewById(R.id.vol_booster).performClick();
		Dialog booster = ShadowDialog.getLatestDialog();
		booster.findViewById(R.id.checkbox_MicBooster).performClick();
		SeekBar bar = booster.findViewById(R.id.seek_volume);
		// The test expects progress 500 to be stored as the text "500" and to give a boost factor
		// of 1.5.
		bar.setProgress(500);
		// setProgress does not call onStopTrackingTouch, so the test calls it to make the dialog
		// save its values.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertTrue(prefs.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false));
		assertEquals("500", prefs.getString(SettingsActivity.MIC_VOLUME, null));
		assertTrue(SettingsActivity.enable_mic_vol_boost);
		assertEquals(1.5, SettingsActivity.volume_boost, 1e-9);
	}

	@Test
	public void otherSideHangsUp() throws Exception {
		MainActivity main = connected("1002");
		// The server ends the call; the dial field reappearing shows the app has left the call
		// screen.
		softswitch.bye("1001");
		waitFor(() -> main.findViewById(R.id.dailedNumber) != null);
		assertFalse(SipEngine.getInstance().getCallAgent().isActiveCall());
	}

	@Test
	public void callLimitExceeded() throws Exception {
		MainActivity main = online("1004", "none");
		dial(main, "1002");
		// User 1004 is expected to be refused by the server, with the refusal shown as a dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && dialog().equals("Call Limit Exceed!"));
	}

	@Test
	public void incomingCallsAcceptedAreCounted() throws Exception {
		MainActivity main = online("1001", "secret");
		// Two passes, so that both accepted calls must land in the call log.
		for (int i = 0; i < 2; i++) {
			int echoed = softswitch.rtpPackets("1001");
			softswitch.call("1001", "1002");
			IncomingCallActivity ring = incoming();
			assertTrue(ringing());
			ring.onAcceptClick(null);
			assertFalse(ringing());
			// A pause and resume makes the main screen refresh its status; accepted incoming calls
			// show "connected" in lower case.
			mainController.pause().resume();
			assertEquals("connected", text(main, R.id.statusMsg));
			waitFor(() -> softswitch.rtpPackets("1001") > echoed + 10);
			main.findViewById(R.id.phone_end).performClick();
		}
		// The test expects checkContact to return 2, one for each pass of the loop.
		assertEquals(2, new CallLogHelper(main).checkContact("1002", "2", "127.0.0.1"));
	}

	@Test
	public void incomingCallRejectedOrCancelled() throws Exception {
		online("1001", "secret");
		softswitch.call("1001", "1002");
		IncomingCallActivity ring = incoming();
		// Back does not dismiss a ringing call; only reject closes the screen.
		ring.onBackPressed();
		assertFalse(ring.isFinishing());
		ring.onRejectClick(null);
		assertTrue(ring.isFinishing());
		assertFalse(ringing());

		softswitch.call("1001", "1003");
		IncomingCallActivity ring2 = incoming();
		assertTrue(ringing());
		// A cancel from the server closes the ringing screen and stops vibration without any user
		// action.
		softswitch.cancel("1001");
		waitFor(ring2::isFinishing);
		assertFalse(ringing());
	}
}
