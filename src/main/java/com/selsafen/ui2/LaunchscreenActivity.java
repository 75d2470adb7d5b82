/*
 * First screen of the app. It permits every operation on the main thread through StrictMode and
 * starts the SipEngine service, keeping the intent in SettingsActivity.service. If auto-login is
 * on and an opcode is saved, it goes straight to MainActivity. Otherwise the login and subscribe
 * buttons each close this screen and open StartActivity or subscribeActivity.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.orbit.telecom.app.R;
import com.selsafen.sip.SipEngine;

public class LaunchscreenActivity extends Activity {
	boolean autologin = false;
	Button Login,subscribe;

	public static String OPCODE = "opcode";
	String opcodeVal = null;
	public static String AUTO_LOGIN = "user_autologin";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launchscreen);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		// The permissive policy applies to this thread from here on.
		StrictMode.setThreadPolicy(policy);

		SettingsActivity.service = new Intent(this, SipEngine.class);
		startService(SettingsActivity.service);

		Login = (Button) findViewById(R.id.btn_login);
		subscribe=(Button)findViewById(R.id.btn_subscribe);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		autologin = sharedPreferences.getBoolean(AUTO_LOGIN, false);
		opcodeVal = sharedPreferences.getString(OPCODE, null);
		// Both conditions must hold; an opcode left at its null default keeps the user on this
		// screen.
		if (autologin && (opcodeVal != null)) {
			// finish() does not end onCreate, so the rest of the method still runs and the
			// listeners below are still attached.
			this.finish();
			startActivity(new Intent(this, MainActivity.class));
		}
		Login.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v){
				finish();
				Intent activityChangeIntent = new Intent (LaunchscreenActivity.this, StartActivity.class);
				LaunchscreenActivity.this.startActivity(activityChangeIntent);
			}
		});
		subscribe.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v){
				finish();
				Intent activityChangeIntent = new Intent (LaunchscreenActivity.this, subscribeActivity.class);
				LaunchscreenActivity.this.startActivity(activityChangeIntent);
			}
		});
	}
}
