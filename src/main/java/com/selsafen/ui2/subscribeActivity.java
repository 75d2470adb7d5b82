package com.selsafen.ui2;

import android.os.Bundle;
import android.view.View;

import com.orbit.telecom.app.R;

import org.apache.http.message.BasicNameValuePair;

/**
 * Creates a subscriber account with a user name and password through the subscriber API.
 */
public class subscribeActivity extends rechargepin {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe);
	}

	public void subscribe(View view) {
		if (text(R.id.username).equals("") || text(R.id.password).equals(""))
			info("Please enter credentials !");
		else
			post("subscribe", new BasicNameValuePair("username", text(R.id.username)),
					new BasicNameValuePair("password", text(R.id.password)));
	}
}
