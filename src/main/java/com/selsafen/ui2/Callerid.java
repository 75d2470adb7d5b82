/*
 * Screen where the user enters a caller ID. callerid(View) checks the text field and either shows
 * an info dialog or saves the text, with its spaces removed, to the default shared preferences
 * under display_name. That value is stored for use outside this class.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.orbit.telecom.app.R;

public class Callerid extends Activity{
	final Context context = this; 
	Button submit ;
	 EditText caller_txt; //edit for entering user callerid
	 Button callerid; //button for adding callerid

	 
	   public static String PREF_DISP_NAME = "display_name";
	
	
	 SharedPreferences sharedPreferences = null; 
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			setContentView(R.layout.activity_callerid);
			
			caller_txt=(EditText)findViewById(R.id.caller_txt);
			callerid=(Button)findViewById(R.id.callerid_btn);
			// Runs at creation, so this reads whatever text the layout gives the field initially.
			String caller_Txt = caller_txt.getText().toString().replace(" ", "");
			Log.e("disp name", "========>" + caller_Txt);
		}
		/**
		 * The check compares the raw text to an empty string, so text of only spaces passes it and
		 * is saved as an empty string after the spaces are removed.
		 */
		public void callerid(View v)
		{
			//to check the callerid field is empty or not
			if ((caller_txt.getText().toString().equals(""))) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);

				// set title
				alertDialogBuilder.setTitle("Info");

				// set dialog message
				alertDialogBuilder
						.setMessage("Please enter callerId").setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							// The dialog closes on its own when the button is pressed, so no
							// action is needed here.
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, close
							}
						});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			} 
			else {
				SharedPreferences.Editor edit = PreferenceManager
						.getDefaultSharedPreferences(Callerid.this).edit();

				// Spaces are stripped, so for example "12 34" is stored as "1234".
				edit.putString(PREF_DISP_NAME, caller_txt.getText().toString()
						.replace(" ", ""));
				edit.commit();
				edit.apply();
				
			
				Toast.makeText(getApplicationContext(), "CallerId Added Successfully",
						Toast.LENGTH_LONG).show();
		
				
			}
		}
}
