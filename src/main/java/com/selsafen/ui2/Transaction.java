/*
 * Transfer screen that sends an amount from the logged-in account to another account number.
 * transactAcc checks the input, shows a progress dialog and runs MyAsyncTask. The task posts a
 * form with the credentials saved at login to the configured API and turns the JSON reply into a
 * short message. The task shows that message as a toast and dismisses the dialog; pd is shared
 * between transactAcc and the task.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.orbit.telecom.app.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends Activity {

	
	EditText toAccNo ;
	Button transact ;
	ProgressDialog pd;
	EditText Amt_account;
	SharedPreferences sharedPreferences;
	/**
	 * The same key text as in StartActivity, so these read the username and password saved there
	 * at login.
	 */
	public static String PREF_USERNAME = "userName_preference";
    public static String PREF_PASSWORD = "userName_password";
    /**
     * Stored API base URL; when it is absent, the api_url string resource is used instead.
     */
    public static String API_URL = "api_url";
    EditText cnf_to_acc_no;
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction);
		
		toAccNo = (EditText) findViewById(R.id.to_acc_no);	
		transact = (Button) findViewById(R.id.transactButton);	
		Amt_account = (EditText) findViewById(R.id.amt_transact);
		cnf_to_acc_no =(EditText) findViewById(R.id.cnf_to_acc_no);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

	}

	@Override
	protected void onDestroy() {
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

	/**
	 * Click handler that runs three checks in order: an account number is entered, it equals the
	 * confirmation field, and an amount is entered. Only the first failing check shows its dialog.
	 */
	public void transactAcc(View view)
	{
		if(toAccNo.getText().toString().equals(""))
		{
			AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Info");

			alertDialogBuilder
			.setMessage("Please enter Account Number !")
			.setCancelable(false)
			.setPositiveButton("OK",
			    new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    
			    }
			  });
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else if(!toAccNo.getText().toString().equals(cnf_to_acc_no.getText().toString()))
		{
			AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Info");

			alertDialogBuilder
			.setMessage(" To Acconut Mismatch!")
			.setCancelable(false)
			.setPositiveButton("OK",
			    new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    
			    }
			  });
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else if(Amt_account.getText().toString().equals(""))
		{
			AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Info");

			alertDialogBuilder
			.setMessage("Please enter Amount !")
			.setCancelable(false)
			.setPositiveButton("OK",
			    new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    
			    }
			  });
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else
		{
	  		  // The dialog is created before the task starts, so onPostExecute always finds pd
	  		  // set.
	  		  pd = new ProgressDialog(this);
	  		  pd.setMessage("Please wait loading...");
	  		  pd.show();
	  		  MyAsyncTask myasynctask = new MyAsyncTask();
	  		  myasynctask.execute(toAccNo.getText().toString());
		}
	}
	
	/**
	 * Runs the transfer off the UI thread. Its String result is the message shown to the user.
	 */
	private class MyAsyncTask extends  AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			// If postData throws, for example on a network error, the generic failure text is
			// returned.
			String valueString = "Transaction Failed!";
			try {
				valueString = postData(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return valueString;
		}

		/**
		 * Runs on the UI thread after doInBackground, so it can dismiss the dialog and show the
		 * toast.
		 */
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			Toast.makeText(getApplicationContext(), result,Toast.LENGTH_LONG).show();
			Log.e(" message","");
		}

		/**
		 * Reads the account and amount fields again rather than using the passed value. It posts
		 * five form fields, with the saved username sent as both subscriberId and userId.
		 */
		public String postData(String valueIWantToSend) throws Exception {
	        // Create a new HttpClient and Post Header
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        String msgTosend="";
	        String errMsg = "Transaction Failed!";

	        String to_acc_no = toAccNo.getText().toString();
	        String Amt_acc = Amt_account.getText().toString();
	        	
	        	HttpClient httpclient1 = new DefaultHttpClient();
	        	// "transferamount" is appended directly, so the stored base URL must end with a
	        	// path separator.
	        	HttpPost httppost1 = new HttpPost(sharedPreferences.getString(API_URL, getString(R.string.api_url)) + "transferamount");       	
	    		nameValuePairs.add(new BasicNameValuePair("subscriberId",sharedPreferences.getString(PREF_USERNAME,"")));
	    		nameValuePairs.add(new BasicNameValuePair("subscriberPwd",sharedPreferences.getString(PREF_PASSWORD,"")));
	    		nameValuePairs.add(new BasicNameValuePair("to",to_acc_no));
	    		nameValuePairs.add(new BasicNameValuePair("userId",sharedPreferences.getString(PREF_USERNAME,"")));
	    		nameValuePairs.add(new BasicNameValuePair("amount",Amt_acc));
	    		
	    		Log.e(" subscriber responce ",sharedPreferences.getString(PREF_USERNAME,""));
	    		Log.e(" subscriber responce ",to_acc_no);
	    		Log.e(" subscriber responce ",Amt_acc);
	    		
	    		httppost1.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    		
	    		// The request blocks until the server answers; the client's connection manager is
	    		// shut down after the body is read.
	    		HttpResponse httpResponse = httpclient1.execute(httppost1);
	    		msgTosend = EntityUtils.toString(httpResponse.getEntity());
	    		httpclient1.getConnectionManager().shutdown();
	    		Log.e(" subscriber responce ",msgTosend);
	    		try
	    		{
	    			
					// When code is 200, the server's message is shown. Otherwise five known
					// messages are shown unchanged or reworded, and anything else keeps
					// "Transaction Failed!". For example, a non-200 reply with "Account Doesn't
					// has MasterPin" yields "Invalid Account". A non-JSON body, or one missing
					// code or message, ends in the catch below and also keeps the default.
					JSONObject reply = new JSONObject(msgTosend);
					Log.e(" acme fund transfer ",reply.toString());
						if (reply.getInt("code") == 200)
					{
						errMsg = reply.getString("message");
					}
					else if ( reply.getString("message").equals("INVALID USER") ){
						errMsg = reply.getString("message");
					}
					else if ( reply.getString("message").equals("Insufficient Balance In Master Pin") ){
						errMsg = reply.getString("message");
					}
					else if ( reply.getString("message").equals("Account Doesn't has MasterPin") ){
						errMsg = "Invalid Account";
					}
					else if ( reply.getString("message").equals("You are trying to transfer the amount  yourself") ){
						errMsg ="You are trying to transfer the amount yourself";
					}
					else if ( reply.getString("message").equals("Negative / 0 Value is  not allowed") ){
						errMsg = reply.getString("message");
					}

	    		
	    		}
	    		catch (JSONException e) 
	    		{
	    			e.printStackTrace();
	    			Log.e("contoso fund transfer ",e.toString());
	    		}
	        return errMsg;
	    }
	}
}
