/*
 * Incoming-call screen that wakes the device, shows over the lock screen and starts the ringtone.
 * Accepting records the caller in the call log helper, stops ringing, accepts the call through the
 * SIP call agent and brings MainActivity back to the front. Rejecting stops ringing, rejects the
 * call and closes the screen. MainActivity.fromIncommingAct records which button was used, and the
 * back button does nothing, so the user must choose one.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.orbit.telecom.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.CallAgent;
import com.selsafen.sip.SipEngine;

public class IncomingCallActivity extends Activity {
	/**
	 * Set in onCreate so other code can reach the showing instance.
	 */
	public static IncomingCallActivity incomingCallActivity;
	CallLogHelper callLogHelper;
	SharedPreferences sharedPreferences = null;
	String host =null;
	public static String PREF_HOST = "user_host";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		incomingCallActivity = this;
		setContentView(R.layout.activity_incoming_call);
		
		Window w=getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// Ringing begins as soon as the screen is created; both click handlers stop it.
		SettingsActivity.getAudioControl().startRinging();

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The host is stored with each call-log entry, with an empty string when none is saved.
		host = sharedPreferences.getString(PREF_HOST, "");
		callLogHelper = new CallLogHelper(this);
	}

	public void onAcceptClick(View v) {
		String incommingNumber = CallAgent.incomming_Call_No;
		Log.e("Incoming number is:", incommingNumber);
		String name = "";
		name = getContactName(getApplicationContext(), incommingNumber);
		try {
			// A result of -1 means there is no entry yet, so one is inserted with a count of "1"
			// and a duration of "00.00". Otherwise the count is raised by one, for example 3
			// becomes "4".
			int count = callLogHelper.checkContact(incommingNumber,
					"2", host);
			Log.e("No of Times Called:", count + "");
			if (count == -1) {
				callLogHelper.insertContact(incommingNumber, "2", "1",
						name, host, "00.00");
			} else {
				count++;
				callLogHelper.updateContact(incommingNumber, "2",
						count + "", host);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		SettingsActivity.getAudioControl().stopRinging();
		SipEngine.getInstance().getCallAgent().acceptIncoming();
		MainActivity.fromIncommingAct = "2";
		Intent intent=new Intent(this,MainActivity.class);
		// These flags reuse an existing MainActivity instance and clear any activities above it,
		// instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				   Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Looks the number up through the contacts phone-lookup filter. It returns null if the query
	 * yields no cursor, the first matching display name if one exists, and "Unknown" otherwise.
	 */
	public static String getContactName(final Context context,
			final String phoneNumber) {
		ContentResolver cr = context.getContentResolver();

		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);
		if (cursor == null) {
			return null;
		}
		String contactName = null;
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor
					.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}

		// The cursor is closed before returning so the query's resources are freed.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (contactName == null) {
			contactName = "Unknown";
		}

		Log.e("Contact name is ^^^^^^^^^^^^^^^^^^^^^", contactName);

		return contactName;
	}

	public void onRejectClick(View v) {
		MainActivity.fromIncommingAct ="3";
		SettingsActivity.getAudioControl().stopRinging();
		SipEngine.getInstance().getCallAgent().rejectIncoming();
		SettingsActivity.getAudioControl().stopRinging();
		finish();
	}

	@Override
	public void onBackPressed() {
	
	}
}
