/*
 * Keeps the audio mode and speaker state in static fields, so backupAudioState and
 * restoreAudioState share them across instances. Restoring before any backup sets mode 0 and turns
 * the speaker off. The instance from SettingsActivity.getAudioControl starts and stops the
 * ringtone and vibration.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.selsafen.ui2.MainActivity;

/**
 * Saves and restores the audio mode and speaker around the dialer's use, and rings for incoming
 * calls.
 */
public class AudioControl {
	private static int mode;
	private static boolean speaker;
	private Ringtone ringtone;

	private static AudioManager audioManager() {
		return (AudioManager) MainActivity.mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	private static Vibrator vibrator() {
		return (Vibrator) MainActivity.mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static void backupAudioState() {
		mode = audioManager().getMode();
		speaker = audioManager().isSpeakerphoneOn();
	}

	public static void restoreAudioState() {
		audioManager().setMode(mode);
		audioManager().setSpeakerphoneOn(speaker);
	}

	public synchronized void startRinging() {
		ringtone = RingtoneManager.getRingtone(MainActivity.mContext,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		// getRingtone can give null when no ringtone resolves; the vibration runs either way.
		if (ringtone != null)
			ringtone.play();
		// Pattern: no delay, 1000 ms on, 1000 ms off; repeat index 0 loops it until stopRinging
		// cancels.
		vibrator().vibrate(new long[] { 0, 1000, 1000 }, 0);
	}

	public synchronized void stopRinging() {
		if (ringtone != null)
			ringtone.stop();
		ringtone = null;
		vibrator().cancel();
	}
}
