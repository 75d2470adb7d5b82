package com.selsafen.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.orbit.telecom.app.R;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.media.AudioControl;

/**
 * The settings screen (echo, noise, gain, optimization) and the settings that the app shares
 * between its screens, the engine and the audio player.
 */
public class SettingsActivity extends PreferenceActivity {
	public static boolean LOG = false;
	/** The SipEngine service intent, as started by the first screen. */
	public static Intent service;
	public static String fetch_opcode;
	public static final String MAIN_ACTIVITY_BRECEIVER = "com.orbit.telecom.app.MAIN_ACTIVITY";

	public static String MIC_VOLUME = "mic_vol_boost", SPK_VOLUME = "spk_vol_boost",
			Enable_mic_Vol_Booster = "enable_mic_vol_boost",
			Enable_spk_Vol_Booster = "enable_spk_vol_boost";
	public static boolean enable_mic_vol_boost = false, enable_spk_vol_boost = false;
	/** Gain factors, 1 + progress / 1000 with the stored progress 100 by default. */
	public static double volume_boost = 1.1, spk_volume_boost = 1.1;

	private static AudioControl audioControl;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	public static synchronized AudioControl getAudioControl() {
		if (audioControl == null)
			audioControl = new AudioControl();
		return audioControl;
	}

	public static UserProfile getUserProfile(Context ctx) {
		return new UserProfile(PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				StartActivity.OPCODE, ""));
	}

	/** The status line's text for an engine status code, or null for an unknown code. */
	public static String getMsg(int status) {
		switch (status) {
		case 1000: return "Online";
		case 1001: return "Offline";
		case 403: return "Wrong password";
		case 2003: return "Call failed";
		case 2004: return "Busy";
		case 2005: return "Call cancelled";
		case 2007: return "Call ended";
		case 2008: return "Connected";
		case 2009: return "Ringing";
		case 2011: return "Calling";
		case 2016: return "Account expired";
		case 2017: return "Call limit exceeded";
		case 2018: return "Server changed";
		case 2019: return "Request timeout";
		default: return null;
		}
	}
}
