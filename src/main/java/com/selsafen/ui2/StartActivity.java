/*
 * Login screen that starts the SipEngine service, loads saved credentials and operator code from
 * the default SharedPreferences, and copies branding flags from the app's manifest meta-data into
 * those preferences. On submit it validates and saves the fields, shows a progress dialog and
 * passes the operator code to SipEngine.fetchOpcode. The SipTransReceiver callbacks handle the
 * transaction's success, failure or timeout. They reach the screen through the static instance and
 * context set in onCreate, and they push UI work onto the main thread with runOnUiThread. A
 * success response stores the SIP host and port, the outbound proxy, the header and footer text
 * and the balance URL, then opens MainActivity.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.orbit.telecom.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;

import java.util.Random;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

public class StartActivity extends Activity implements SipTransReceiver{

	
	
    /**
     * Alphabet for getRandomString: ten digits followed by the 26 lowercase letters, 36 characters
     * in all.
     */
    private static final String
        ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    
    /**
     * Application context, set in onCreate; the failure and timeout callbacks pass it to their
     * toasts.
     */
    public static Context startActivity;
    /**
     * Instance most recently created; the transaction callbacks dismiss its dialog, write
     * preferences and navigate through this reference rather than through this.
     */
    public static StartActivity thisStartActivity;
    
    /**
     * Keys into the default SharedPreferences read and written by onCreate, submit, getOpCode and
     * the success callback. Changing a key's text leaves values stored under the old text unread.
     */
    public static String GCM_AND_URl = "gcm_and_url";
    public static String PREF_HOST = "user_host";
    public static String PREF_PORT = "userName_port";
    public static String OUTBOUND_HOST = "outbound_host";
    public static String OUTBOUND_PORT = "outbound_port";
    public static String FOOTER_TEXT="footer_text" ;
    public static String HEADER_TEXT="header_text" ;
    public static String AUTO_LOGIN="user_autologin" ;
    public static String REGISTRATION_ID = "regid";
    public static String GCM_Version_Update ="gcmversionupdate";
    public static String SWITCH_TYPE = "switch_type";
    public static String BALANCEURL= "balance_url";
    public static String OPCODE= "opcode";
    public static String SERVICE_ID= "service_id";
    public static String PREF_USERNAME = "userName_preference";
    public static String PREF_PASSWORD = "userName_password";
    public static String PREF_SEMIPLATINUM = "semiplatinum";
	public static String PREF_BGCOLOR= "bgColor";
	public static String PREF_SETTINGS= "settings";
	public static String PREF_VERSIONCODE = "version_code";
    public static String ALERT = "aleart";
    public static String PREF_DISP_NAME = "display_name";
    /**
     * Holds "1" until a successful opcode response writes "2".
     */
    public static String  firstupdate ="firstupdate";
	 /**
	  * Login values held statically between submit and onTransSuccessResponse, which writes them
	  * back to preferences; onCreate reloads them from preferences.
	  */
	 public static String  opcodeVal = null;
	 public static String  user = null;
	 public static String  pass = null;
	 public static String  dispName = null;
	 
	 SharedPreferences sharedPreferences  = null;
	 CallLogHelper callLogHelper;
	
	ProgressDialog pd;
	EditText username;
	EditText password;
	EditText displayName;
	String host = null;
	boolean autologin = false ;
	private CheckBox auto_login = null;
	private CheckBox showpassword = null;
	EditText opCode;
	Button submit;
	/**
	 * Operator code from the manifest "op" entry, set only when "platinum" is "true"; when
	 * non-null it replaces the typed code and the code field is hidden.
	 */
	String value = null;
	Button create_acc ;
	String brand=null;
	String regid=null;
	ApplicationInfo ai;
	String app_url;
	String op;
	PackageInfo pinfo;
	
	/**
	 * Delayed auto-submit scheduled by onCreate and cancelled in onPause.
	 */
	Handler handler;
	Runnable runnable;
			
	private static final String TAG = "StartActivity";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.startactivity);
		// Relaxes the main-thread policy so that disk and network work done on the UI thread is
		// not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		
		.permitAll().build();
		 StrictMode.setThreadPolicy(policy);
		
		 // The service is started before the UI is set up, and its intent is kept in
		 // SettingsActivity.service.
		 SettingsActivity.service = new Intent(this,SipEngine.class);
		 startService(SettingsActivity.service);
		 
		  // Set before any submit can trigger a callback, because the callbacks depend on these
		  // statics.
		  startActivity = getApplicationContext();
		  thisStartActivity = this;
		 
		  sharedPreferences  = PreferenceManager.getDefaultSharedPreferences(this);
        host = sharedPreferences.getString(PREF_HOST, null);
        opcodeVal = sharedPreferences.getString(OPCODE, null);
        regid = sharedPreferences.getString(REGISTRATION_ID, null);
        
        showpassword = (CheckBox) findViewById(R.id.showpassword);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        auto_login = (CheckBox) findViewById(R.id.autologin);
        submit = (Button) findViewById(R.id.opButton);
        opCode = (EditText) findViewById(R.id.opTxt);
        displayName = (EditText) findViewById(R.id.dispName);
        create_acc = (Button) findViewById(R.id.signUp);

        SettingsActivity.enable_mic_vol_boost = sharedPreferences.getBoolean(SettingsActivity.Enable_mic_Vol_Booster,false);
        SettingsActivity.enable_spk_vol_boost = sharedPreferences.getBoolean(SettingsActivity.Enable_spk_Vol_Booster,false);

        // The stored percentage string is divided by 1000 and 1 is added, so the default "100"
        // gives 100 / 1000 + 1 = 1.1 and "250" gives 1.25; a non-numeric stored value makes
        // parseDouble throw.
        SettingsActivity.volume_boost = (Double.parseDouble(sharedPreferences.getString(
                SettingsActivity.MIC_VOLUME, "100")) / 1000) + 1;
        SettingsActivity.spk_volume_boost = (Double.parseDouble(sharedPreferences.getString(
                SettingsActivity.SPK_VOLUME, "100")) / 1000) + 1;
        
        // version
        TextView view = (TextView)findViewById(R.id.version);
        
        autologin = sharedPreferences.getBoolean(AUTO_LOGIN, false);
        // Either extra being true makes onCreate click submit automatically after 700 ms.
        boolean change_In_Server =getIntent().getBooleanExtra("change_In_Server",false);
        boolean Request_Timeout =getIntent().getBooleanExtra("Request_Timeout",false);
        String firstupdate_val = sharedPreferences.getString(firstupdate,"1");
        user = sharedPreferences.getString(PREF_USERNAME,"");  
		pass = sharedPreferences.getString(PREF_PASSWORD,"");
		dispName = sharedPreferences.getString(PREF_DISP_NAME,"");		
        callLogHelper = new CallLogHelper(this);
        // The checkbox writes AUTO_LOGIN as soon as it is toggled, and submit writes it again from
        // the box's state.
        auto_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()  
		{
		@Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
		     {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();

			        if (isChecked)
			        {
			        	editor.putBoolean(AUTO_LOGIN, true);
			        	editor.commit();
			        	editor.apply();
			        }
				    else
				    {
				    		editor.putBoolean(AUTO_LOGIN,false);
				    		editor.commit();
				    		editor.apply();
				    }
		    	
		    }
		});
		 // Switches the password field between the visible-password and masked-password input
		 // types.
		 showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()  
			{
		
			@Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
		     {
		        	if (isChecked)
		        	{    	
		        		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	    		
		        	}
		        	else
		        	{
		        		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    		
		        	}
		        }
		});
		 // Reads the bgColor, platinum, brand and settings meta-data entries. Each entry must be
		 // present, because get() on a missing key returns null and only NameNotFoundException is
		 // caught here.
		 try {
			 
		        ai = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
	       		String bgColor =ai.metaData.get("bgColor").toString();
	       		String semiplatinum =ai.metaData.get("platinum").toString().trim();
	       		brand = ai.metaData.getString("brand").toString();
	       		String setting =ai.metaData.get("settings").toString().trim();
	       		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	       		
	       		// The platinum flag decides whether a fixed operator code is used and is saved as
	       		// PREF_SEMIPLATINUM.
	       		if(semiplatinum.equals("true") )
	       		{
	       			value =ai.metaData.get("op").toString();
	       			editor.putBoolean(PREF_SEMIPLATINUM, true);
	       			editor.commit();
	       			editor.apply();
	       		}
	       		else
	       		{
	       			editor.putBoolean(PREF_SEMIPLATINUM, false);
	       			editor.commit();
	       			editor.apply();
	       		}
	       		// The literal text "null" is treated like a missing colour and clears
	       		// PREF_BGCOLOR.
	       		if(bgColor != null && !bgColor.equals("null") )
	       		{
	       			editor.putString(PREF_BGCOLOR, bgColor);
	       			editor.commit();
	       			editor.apply();
	       		}
	       		else
	       		{
	       			editor.putString(PREF_BGCOLOR, null);
	       			editor.commit();
	       			editor.apply();
	       		}
	       		
	       		if(value!=null)
	       		{
	       			opCode.setVisibility(View.GONE);
	       		}
	       		if(setting.equals("true"))
	       		{
	       			editor.putBoolean(PREF_SETTINGS, true);
	       			editor.commit();
	       			editor.apply();
	       		}
	       		else
	       		{
	       			editor.putBoolean(PREF_SETTINGS, false);
	       			editor.commit();
	       			editor.apply();
	       		} 
	       		
			 } catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			 
			if( sharedPreferences.getString(firstupdate,"1") == "1")
			{
				autologin = false;
			}
			// Auto-login is turned off when the package name differs from the package_name
			// resource; getOpCode applies the same check before contacting the server.
			if(!ai.packageName.equals(this.getResources().getString(R.string.package_name)))
			{
				autologin = false;
			}
			 // finish() does not return, so the rest of onCreate still runs after MainActivity is
			 // started.
			 if(autologin==true && opcodeVal != null && opcodeVal != null )
			{
				finish();
				startActivity(new Intent(StartActivity.this, MainActivity.class));// starting next activity
			}
			
			
		 // Fields are prefilled only when an operator code has been saved before.
		 if(opcodeVal != null)
		 {

			 opCode.setText(opcodeVal);
			 displayName.setText(dispName);
			 username.setText(user);
			 password.setText(pass);
		 }
		 // After a server change or a request timeout, the saved values are resubmitted 700 ms
		 // later; onPause removes the runnable if the screen is left first.
		 if(change_In_Server || Request_Timeout){
			 handler =new Handler();
			 runnable = new Runnable() {
			        @Override
			        public void run() {
			        	submit.performClick();
			        }
			    };
			    handler.postDelayed(runnable, 700);
		 }
	}

	/**
	 * Click handler for the login button. It checks the username and password before the operator
	 * code, so an empty form reports only the credentials. It then saves the fields and starts the
	 * opcode fetch.
	 */
	public void submit(View view)
	{
		 op ="";
		if(value!=null)
		 {	
			 op=value;
		 }
		 else
		 {
			 op = opCode.getText().toString();
		 }
		
		if(username.getText().toString().equals("") || password.getText().toString().equals(""))
		 {

			 AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("Info");

				alertDialogBuilder
				.setMessage("Please enter credentials !")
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
			 if(op.equals(""))
			 {
				 AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle("Info");

					alertDialogBuilder
					.setMessage("Please enter opcode !")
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
				 {
					 regid = sharedPreferences.getString(REGISTRATION_ID,null);
	
					
					 
						 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
						 if(SettingsActivity.LOG) Log.e("OPCODE", "+++++++++++++++++++++++>>  "+op);
						 editor.putString(OPCODE,op);
						 // Saved copies have every space removed, while user and pass below keep
						 // the typed text. For example, "ab c" is saved here as "abc", and the
						 // success callback then writes "ab c" back.
						 editor.putString(PREF_DISP_NAME,displayName.getText().toString().replace(" ",""));
						 editor.putString(PREF_USERNAME,username.getText().toString().replace(" ",""));
						 editor.putString(PREF_PASSWORD,password.getText().toString().replace(" ",""));
						 if(auto_login.isChecked())
							 editor.putBoolean(AUTO_LOGIN,true);
						 else
							 editor.putBoolean(AUTO_LOGIN,false);
					 					
						 editor.commit();
						 editor.apply();
						 // The dialog is shown before getOpCode; getOpCode dismisses it on its
						 // error paths, and otherwise one of the transaction callbacks does.
						 pd = new ProgressDialog(this);
						 pd.setMessage("Please wait loading...");
						 pd.show();
					
					 	 opcodeVal = op;
						 user = username.getText().toString();
						 pass = password.getText().toString();
						 
					 	 getOpCode(opcodeVal);
				 }
			 }
		 }
		
	}
	/**
	 * Builds a string of the requested length by drawing each character uniformly from the
	 * 36-character alphabet. A length of 0 gives an empty string, and a negative length makes the
	 * StringBuilder constructor throw.
	 */
	private static String getRandomString(final int sizeOfRandomString)
	  {
	    final Random random = new Random();
	    final StringBuilder sb = new StringBuilder(sizeOfRandomString);
	    for (int i = 0; i < sizeOfRandomString; ++i)
	      sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS
	          .length())));
	    return sb.toString();
	  }
	/**
	 * Sends the code to SipEngine only when the package name matches and a network is connected
	 * and available. It relies on submit having created pd and on onCreate having set ai.
	 */
	protected void getOpCode(String opCode) {
		
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(thisStartActivity).edit();

		if (ai.packageName.equals(this.getResources().getString(
				R.string.package_name))) {

			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        // getActiveNetworkInfo returns null when no network is active, which the next check
	        // treats as offline.
	        NetworkInfo connection = connManager.getActiveNetworkInfo();
	        if (connection != null && connection.isConnected() && connection.isAvailable())
	        {
	        	
	        	// The code is recorded in SettingsActivity.fetch_opcode before the fetch begins.
	        	SettingsActivity.fetch_opcode=opCode;
	        	SipEngine.getInstance().fetchOpcode(opCode);
	        	
	        }
	        else 
	        {
	        	pd.dismiss();
	        	Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
	        } 	
		}
		else
		{
       		// On a package-name mismatch, auto-login is also cleared so that later launches stay
       		// on this screen.
       		pd.dismiss();
       		Toast.makeText(getApplicationContext(), "Copyright Infrigement !", Toast.LENGTH_SHORT).show();
       		editor.putBoolean(AUTO_LOGIN, false);
       		editor.commit();
       		editor.apply();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void finishscreen() 
	{
		finish();
	}

	
	
	/**
	 * Closes the call-log database helper and dismisses any visible progress dialog before the
	 * activity is torn down.
	 */
	@Override
	public void onDestroy()
	{
		callLogHelper.close();
		if(pd != null )
			pd.dismiss();
		super.onDestroy();
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
		
	}

	/**
	 * Records the operator code and user in the call-log database, then reads the out, bal, si, hd
	 * and ft headers on the calling thread before posting the preference writes to the UI thread.
	 */
	@Override
	public void onTransSuccessResponse(TransactionClient tc, Message resp){
		CallLogHelper callLogHelper1 =new CallLogHelper(thisStartActivity);
		callLogHelper1.insertOpcode(opcodeVal,user);

		final String outboundIp = resp.getHeader("out").getValue();
		final String balanceURL = resp.getHeader("bal").getValue();
		final String sipIP = resp.getHeader("si").getValue();
		
		
		final String Header1 = resp.getHeader("hd").getValue();
		final String Footer = resp.getHeader("ft").getValue();

		thisStartActivity.runOnUiThread(new Runnable() {
            public void run() {
        		try{
	            	
        			SharedPreferences.Editor editor1 = PreferenceManager
							.getDefaultSharedPreferences(thisStartActivity).edit();

        			if (sipIP.indexOf(":") != -1) {
						try {
							editor1.putString(PREF_PORT,sipIP.split(":")[1]);
							editor1.putString(PREF_HOST, sipIP.split(":")[0]);	
						} catch (Exception e) {
						}	   
					} else {
						editor1.putString(PREF_HOST, sipIP);		
					}
				// The outbound proxy is split the same way; without a colon OUTBOUND_PORT keeps
				// its previous value.
				if (outboundIp.indexOf(":") != -1) {
						try {
							editor1.putString(OUTBOUND_HOST,outboundIp.split(":")[0]);
							editor1.putString(OUTBOUND_PORT, outboundIp.split(":")[1]);
						} catch (Exception e) {
						}	   
					} else {
						editor1.putString(OUTBOUND_HOST, outboundIp);		
					}

				// Marks that a server configuration has been received.
				editor1.putString(firstupdate, "2");
				
				editor1.putString(FOOTER_TEXT,Footer );
				editor1.putString(HEADER_TEXT,Header1 );

				// store the balance URl here
				editor1.putString(BALANCEURL, balanceURL);
				editor1.putString(OPCODE, opcodeVal );
				editor1.putString(PREF_USERNAME,user);
				editor1.putString(PREF_PASSWORD,pass);
				editor1.commit();
				editor1.apply();
				// Leaves the login screen for MainActivity once the server values have been
				// committed.
				if( sipIP != null )
				{
					thisStartActivity. finish();
					thisStartActivity. startActivity(new Intent(thisStartActivity, MainActivity.class));// starting next activity
				}
				// Because this code already runs on the UI thread, runOnUiThread runs the
				// dismissal immediately.
				if(thisStartActivity.pd != null ){
	            	 thisStartActivity.runOnUiThread(new Runnable() {
	     	            public void run() {
	        			 thisStartActivity.pd.dismiss();
	     	            }
	     	        });
				}
			}catch(Exception e)
			{

				// If anything above throws, the edits are not committed, the dialog is dismissed
				// and the user stays on the login screen.
				if(thisStartActivity.pd != null ){
	           	 thisStartActivity.runOnUiThread(new Runnable() {
	    	            public void run() {
	       			 thisStartActivity.pd.dismiss();
	    	            }
	    	        });
				}

				Log.e("ERROR",e.toString());
				e.printStackTrace();	
			}
        			
	        
            }
        
		});

	}

	/**
	 * Dismisses the progress dialog and reports an invalid code; the inner runOnUiThread runs
	 * immediately because the outer runnable is already on the UI thread.
	 */
	@Override
	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		thisStartActivity.runOnUiThread(new Runnable() {
            public void run() {
            	 if(thisStartActivity.pd != null ){
            	 thisStartActivity.runOnUiThread(new Runnable() {
    	            public void run() {
       			 thisStartActivity.pd.dismiss();
    	            }
    	        });
            	 }
				Toast.makeText(startActivity, "Invalid opcode!", Toast.LENGTH_SHORT).show();
    		
            }
        
		});
		
	}

	/**
	 * Handles a timeout in the same way as a failure, with a timeout message.
	 */
	@Override
	public void onTransTimeout(TransactionClient tc) {
		thisStartActivity.runOnUiThread(new Runnable() {
            public void run() {
            	 if(thisStartActivity.pd != null ){
                 	thisStartActivity.runOnUiThread(new Runnable() {
        	            public void run() {
           			 thisStartActivity.pd.dismiss();
        	            }
        	        });
                	 }
				Toast.makeText(startActivity, "Connection Timeout!", Toast.LENGTH_SHORT).show();
    		
            }
        
		});
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Cancels a pending automatic submit so it cannot fire after the screen has paused.
	 */
	@Override
	protected void onPause() {
		if(handler!=null){
			handler.removeCallbacks(runnable);
		}
		super.onPause();
	}
}
