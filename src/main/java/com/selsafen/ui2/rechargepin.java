/*
 * Sends a PIN recharge for the stored subscriber and shows the server's reply. recharge checks the
 * PIN field first. post then shows a progress dialog and sends the form fields on a background
 * task. Back on the main thread, it dismisses the dialog and toasts the message.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.orbit.telecom.app.R;
import com.selsafen.utils.HTTP_Post;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Recharges the logged-in subscriber's account with a PIN through the subscriber API.
 */
public class rechargepin extends Activity {
	ProgressDialog pd;
	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rechargepin);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onDestroy() {
		// A pending request can outlive the screen, so the dialog is dismissed here rather than
		// left attached to a destroyed window.
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

	String text(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	public void recharge(View view) {
		// An empty PIN is refused before any request is made; otherwise the stored username and
		// password go with the PIN.
		if (text(R.id.pin_txt).equals(""))
			info("Please enter PIN !");
		else
			post("rechargepin",
					new BasicNameValuePair("subscriberId", sharedPreferences.getString(Transaction.PREF_USERNAME, "")),
					new BasicNameValuePair("subscriberPwd", sharedPreferences.getString(Transaction.PREF_PASSWORD, "")),
					new BasicNameValuePair("pin", text(R.id.pin_txt)));
	}

	void info(String message) {
		new AlertDialog.Builder(this).setTitle("Info").setMessage(message).setCancelable(false)
				.setPositiveButton("OK", null).create().show();
	}

	/** Posts the fields to the API's path and shows the server's message. */
	void post(final String path, final NameValuePair... fields) {
		pd = new ProgressDialog(this);
		pd.setMessage("Please wait loading...");
		pd.show();
		// The stored API base, or the api_url resource, with the path appended, e.g. the base
		// followed by rechargepin.
		final String url = sharedPreferences.getString(Transaction.API_URL, getString(R.string.api_url)) + path;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// Any failure, such as a network error, a body that is not JSON or a missing
					// message key, becomes Request Failed!.
					return new JSONObject(HTTP_Post.postData(url, Arrays.asList(fields))).getString("message");
				} catch (Exception e) {
					return "Request Failed!";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread, so the dialog and the toast can be touched here.
				pd.dismiss();
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			}
		}.execute();
	}
}
