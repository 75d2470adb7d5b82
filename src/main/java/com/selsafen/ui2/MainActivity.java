/*
 * Drives the dialer and in-call screens: it reads login and display preferences, starts SipEngine,
 * and lets the user enter a number, place a call, send DTMF, toggle mute, speaker and Bluetooth
 * SCO, and sign out. Engine status codes arrive as broadcasts on mainReceiver, which updates the
 * status line, starts the call timer, ends the call or returns to StartActivity. A call swaps the
 * content view to the in-call layout. onCallEnd restores the main layout, logs the call through
 * CallLogHelper and re-runs onCreate to rebind every view and the receiver. Sign-out paths
 * unregister, halt SipEngine, stop the service, then restart StartActivity or kill the process.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.orbit.telecom.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.RegisterAgent;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.utils.HTTP_Post;
import com.selsafen.utils.ProximityServiceHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * One activity hosts both the dial pad (activity_main) and the in-call screen
 * (activity_aftercall), so most view fields are re-bound with findViewById whenever the content
 * view changes.
 */
public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";

	/**
	 * Static flag shared across the app; nothing in this class reads or writes it.
	 */
	public static boolean isConnected = false;
	public static int RESULT_ACCEPT = 1;
	public static int RESULT_REJECT = 2;

	/**
	 * Keys for the default SharedPreferences read in onCreate and getBalance. fromIncommingAct is
	 * a mutable static that onResume checks for "2" and then resets to "1".
	 */
	public static String PREF_SEMIPLATINUM = "semiplatinum",
			PREF_USERNAME = "userName_preference",
			PREF_PASSWORD = "userName_password", PREF_PORT = "userName_port",
			SWITCH_TYPE = "switch_type", PREF_HOST = "user_host",
			AUTO_LOGIN = "user_autologin", OPTIMIZATION = "optimization",
			FOOTER_TEXT = "footer_text", PREF_BGCOLOR = "bgColor",
			BALANCEURL = "balance_url", HEADER_TEXT = "header_text",
			PREF_SETTINGS = "settings", Mic_Volume_Boost = "mic_vol_boost",
			fromIncommingAct = "1", OPCODE = "opcode";

	/**
	 * Application context kept statically so ProximityServiceHelper calls can use it without
	 * holding this activity.
	 */
	public static Context mContext;
	/**
	 * Static handle to the most recently created instance, set again on every onCreate, including
	 * the re-run from onCallEnd.
	 */
	public static MainActivity mainActivity;
	TextView balance, statusMsg, footer, incall_footer;
	Chronometer callTimer;
	EditText phoneNumber;
	String enteredNumbers, host, port;
	ToneGenerator toneGenerator = null;
	MainActivity activity = null;
	CallLogHelper callLogHelper;
	/**
	 * The selection fields cache the EditText cursor for displayKey and backPressed. The REQ_*
	 * values and settingBack_Click are request codes that onActivityResult matches on.
	 */
	int selectionCursorStart, selectionCursorEnd,selectionCursorStart1, selectionCursorEnd1,
			REQ_CONTACT = 1, REQ_PHONE_BOOK = 5, REQ_CALLLOG = 4,
			REQ_INCOMING = 2, settingBack_Click = 3;
	TableLayout dtmf_number_layout;
	/**
	 * menushow tracks whether the menu panel is open. spoketime stops onCallEnd from logging the
	 * same call twice. change_in_server and request_timeout keep repeated 2018 or 2019 broadcasts
	 * from starting a second exit sequence.
	 */
	boolean autologin = false, bluetoothON = false, menushow = false,
			spoketime = false, request_timeout = false,
			change_in_server = false;
	SharedPreferences sharedPreferences = null;
	Dialog dialog = null;
	ImageView imageView1 = null;
	boolean opCodeBoolean = false;
	ProgressDialog progress = null;
	AudioManager am = null;
	TableRow beforeCall, aftercall;
	Intent sipEngineBReceive = null, service = null;
	boolean settings = false;
	int volumControlStream;
	String headerTxt = null, balanceURL = null;
	/**
	 * Receives engine status broadcasts. The int extra "status" defaults to -1 when absent, and
	 * such intents are ignored. The status text is always updated, but the connection icon only
	 * changes while no call is active, so the in-call screen's status view keeps its look during a
	 * call.
	 */
	private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("status", "status====> "
					+ intent.getIntExtra("status", -1) + " stu=   "
					+ SettingsPreferenceActivity.getMsg(intent.getIntExtra("status", -1)));
			// Both try blocks swallow exceptions, so a failure in the icon update never stops the
			// switch below from running.
			if (intent.getIntExtra("status", -1) != -1) {
				setStatusMsg(SettingsPreferenceActivity.getMsg(intent.getIntExtra("status", -1)));
				try {
					if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
						if (intent.getIntExtra("status", -1) == 1001) {
							statusMsg.setCompoundDrawablesWithIntrinsicBounds(0,
									0, R.drawable.disconnect, 0);
						}
						if (intent.getIntExtra("status", -1) == 403) {
							statusMsg.setCompoundDrawablesWithIntrinsicBounds(0,
									0, R.drawable.disconnect, 0);
						}
						if (intent.getIntExtra("status", -1) == 1000) {
							statusMsg.setCompoundDrawablesWithIntrinsicBounds(0,
									0, R.drawable.online, 0);
						}
					}
				} catch (Exception e1) {
					e1.getMessage();
				}
				try {
					// 2003, 2004 and 2007 each end the call view. 2005 also closes the ringing
					// screen first. 2008 and 2009 route the volume keys to the voice-call stream,
					// and 2008 also starts the call timer.
					switch (intent.getIntExtra("status", -1)) {
					case 2003:
						onCallEnd(null);
						break;
					case 2004:
						onCallEnd(null);
						break;
					case 2005:
						incomingCallCancelled();
						onCallEnd(null);
						break;
					case 2007:
						onCallEnd(null);
						break;
					case 2008:
						setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						startTimer();
						break;
					case 2009:
						setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						break;
					case 2011:
						ProximityServiceHelper.startService(mContext);
						wakeUp();
						break;
					case 2016:
						showExpired("Please Contact Administrator", true);
						break;
					case 2017:
						showExpired("Call Limit Exceed!", false);
						break;
					// Acts only while no call is active and only once per burst: the flag stays
					// true until showExit clears it after the 2 s delay. Auto-login is turned off
					// first so StartActivity does not sign straight back in.
					case 2018:
						if (!SipEngine.getInstance().getCallAgent()
								.isActiveCall()) {
							if (!change_in_server) {
								change_in_server = true;
								SharedPreferences.Editor edit = PreferenceManager
										.getDefaultSharedPreferences(
												MainActivity.this).edit();
								edit.putBoolean(
										MainActivity.AUTO_LOGIN,
										false);
								edit.commit();
								edit.apply();
								RegisterAgent.registrationStatus = false;
								showExit();
							}
						}
						break;

					// Same pattern as 2018, guarded by request_timeout and finished by timeout()
					// rather than showExit().
					case 2019:
						if (!SipEngine.getInstance().getCallAgent()
								.isActiveCall()) {
							if (!request_timeout) {
								request_timeout = true;
								SharedPreferences.Editor edit = PreferenceManager
										.getDefaultSharedPreferences(
												MainActivity.this).edit();
								edit.putBoolean(
										MainActivity.AUTO_LOGIN,
										false);
								edit.commit();
								edit.apply();
								RegisterAgent.registrationStatus = false;
								timeout();
							}
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	};
	/**
	 * Labels for an optimization choice list; no code in this class displays them.
	 */
	final CharSequence[] items = { "No Optimzation", "Optimization 1",
			"Optimization 2" };
	/**
	 * True while the in-call layout is shown. displayKey sends DTMF instead of editing the number,
	 * and the options menu ignores selections.
	 */
	boolean incallScreen = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Read before anything else changes the stream, so this is the activity's default volume
		// stream, restored after calls and on sign-out.
		volumControlStream = getVolumeControlStream();

		super.onCreate(savedInstanceState);

		// Registered on every onCreate. onCallEnd unregisters before it calls onCreate again, so
		// the same receiver is never registered twice.
		registerReceiver(mainReceiver, new IntentFilter(
				SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER));
		mainActivity = this;
		// Hands the application context to StartActivity through its static field.
		StartActivity.startActivity = getApplicationContext();
		setContentView(R.layout.activity_main);
		balance = (TextView) findViewById(R.id.balance);
		callLogHelper = new CallLogHelper(this);
		// permitAll lifts StrictMode thread checks, so disk or network work on the UI thread is
		// not penalized.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		activity = this;
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);
		// Header, footer and balance URL come from preferences. A null footer hides both the
		// dial-screen and in-call footers.
		String footerTxt = sharedPreferences.getString(FOOTER_TEXT, null);
		balanceURL = sharedPreferences.getString(BALANCEURL, null);
		autologin = sharedPreferences.getBoolean(AUTO_LOGIN, false);
		opCodeBoolean = sharedPreferences.getBoolean(PREF_SEMIPLATINUM, false);
		headerTxt = sharedPreferences.getString(HEADER_TEXT, null);
		settings = sharedPreferences.getBoolean(PREF_SETTINGS, false);
		footer = (TextView) findViewById(R.id.footer);
		incall_footer = (TextView) findViewById(R.id.incall_footer);
		if (footerTxt != null) {
			footer.setVisibility(View.VISIBLE);
			footer.setText(footerTxt);
			incall_footer.setVisibility(View.VISIBLE);
			incall_footer.setText(footerTxt);
		} else {
			footer.setVisibility(View.GONE);
			incall_footer.setVisibility(View.GONE);
		}

		setupActionBar();

		// initialize tone generator for dtmf.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);

		// Snapshots the current audio state; the sign-out and error paths call restoreAudioState
		// to put it back.
		mContext = getApplicationContext();
		AudioControl.backupAudioState();
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Log.e("VOLUME", "------> " + getVolumeControlStream());
		// Keeps the soft keyboard hidden even though the number field is an EditText; digits come
		// from the on-screen pad.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		beforeCall = (TableRow) findViewById(R.id.beforeDialRow);
		aftercall = (TableRow) findViewById(R.id.afterDialRow);
	

		ImageButton zeroButton = (ImageButton) findViewById(R.id.num_zero);
		ImageButton lastButton = (ImageButton) findViewById(R.id.backDelete);
		phoneNumber = (EditText) findViewById(R.id.dailedNumber);

		statusMsg = (TextView) findViewById(R.id.statusMsg);
		// Init failures are swallowed, so the dial screen still appears if the engine cannot
		// start.
		try {
			SipEngine.getInstance().init();
		} catch (Exception e) {
		}

		// The cursor and text are copied into fields first because backPressed works only from
		// those fields, not from the EditText.
		lastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				selectionCursorStart = phoneNumber.getSelectionStart();
				selectionCursorEnd = phoneNumber.getSelectionEnd();
				enteredNumbers = phoneNumber.getText().toString();
				backPressed();

			}
		});

		// Long-pressing 0 inserts "+", which displayKey inserts with no tone.
		zeroButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				displayKey("+");
				return true;
			}
		});

		// Long-pressing the delete key clears the whole number.
		lastButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clearDisplay();
				return true;
			}
		});
	}

	

	/**
	 * Hides the title, logo and home icon and installs a custom action-bar view holding a header
	 * button, labelled with HEADER_TEXT when set, and a contacts button.
	 */
	private void setupActionBar() {
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// Both branches use R.color.status, so the stored bgColor only decides which branch runs.
		String bgColor = sharedPreferences.getString(PREF_BGCOLOR, null);
		if (bgColor != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(R.color.status)));
		} else {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(R.color.status)));
		}
		final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		final View customNav = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.actionbar_layout, null);
		Button b = (Button) customNav.findViewById(R.id.logo1);
		ImageButton imb = (ImageButton) customNav.findViewById(R.id.pho_contacts);
		imb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onContactClick(arg0);

			}
		});
		if (headerTxt != null) {
			b.setText(headerTxt);
		}
		actionBar.setCustomView(customNav, layoutParams);
	}

	public void onmenuclick(View view) {
	}

	/**
	 * A null view means close: onCallEnd passes null to dismiss any open booster dialog. A real
	 * view builds a fresh volume-booster dialog from the stored settings.
	 */
	public void onSettingsPad(View view) {
		if (view == null) {
			if (dialog != null)
				dialog.dismiss();
		} else {

		
			
			dialog = new Dialog(this);

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.volume_booster_dialog,
					(ViewGroup) findViewById(R.id.vol_booster_layout));
			dialog.setTitle("Volume Booster");
			dialog.setContentView(layout);
			final CheckBox checkbox_MicBooster = (CheckBox) dialog
					.findViewById(R.id.checkbox_MicBooster);
			final CheckBox checkbox_SpkBooster = (CheckBox) dialog
					.findViewById(R.id.checkbox_SpkBooster);
			final SeekBar seek_mic_volume_boost = (SeekBar) dialog
					.findViewById(R.id.seek_volume);
			final SeekBar seek_spk_volume_boost = (SeekBar) dialog
					.findViewById(R.id.seek_spk_volume);
			// Seek-bar values are stored as strings and parsed here; a missing key gives 100. A
			// stored value that is not a number throws NumberFormatException.
			int set_mic_volume_Progress = Integer.parseInt(sharedPreferences
					.getString(SettingsActivity.MIC_VOLUME, "100"));
			seek_mic_volume_boost.setProgress(set_mic_volume_Progress);
			int set_spk_volume_Progress = Integer.parseInt(sharedPreferences
					.getString(SettingsActivity.SPK_VOLUME, "100"));
			seek_spk_volume_boost.setProgress(set_spk_volume_Progress);
			
			// A booster's checkbox is checked and its bar enabled only when the static
			// SettingsActivity flag and the stored preference are both true.
			if (SettingsActivity.enable_mic_vol_boost) {
				if (sharedPreferences.getBoolean(
						SettingsActivity.Enable_mic_Vol_Booster, false)) {
					seek_mic_volume_boost.setEnabled(true);
					checkbox_MicBooster.setChecked(true);
				} else {
					seek_mic_volume_boost.setEnabled(false);
					checkbox_MicBooster.setChecked(false);
				}
			} else {
				seek_mic_volume_boost.setEnabled(false);
				checkbox_MicBooster.setChecked(false);
			}

			if (SettingsActivity.enable_spk_vol_boost) {
				if (sharedPreferences.getBoolean(
						SettingsActivity.Enable_spk_Vol_Booster, false)) {
					checkbox_SpkBooster.setChecked(true);
					seek_spk_volume_boost.setEnabled(true);
				} else {
					checkbox_SpkBooster.setChecked(false);
					seek_spk_volume_boost.setEnabled(false);
				}
			} else {
				checkbox_SpkBooster.setChecked(false);
				seek_spk_volume_boost.setEnabled(false);
			}
			// Each listener holds its own Editor and SeekBar, created when the listener is built.
			// A click updates the static flag, enables or disables the bar, and saves the choice.
			checkbox_MicBooster.setOnClickListener(new View.OnClickListener() {
				SharedPreferences.Editor edit = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this).edit();
				SeekBar seek_volume_boost = (SeekBar) dialog
						.findViewById(R.id.seek_volume);

				@Override
				public void onClick(View v) {

					if (checkbox_MicBooster.isChecked()) {
						SettingsActivity.enable_mic_vol_boost = true;
						seek_volume_boost.setEnabled(true);
						edit.putBoolean(SettingsActivity.Enable_mic_Vol_Booster,
								true);
					} else {
						SettingsActivity.enable_mic_vol_boost = false;
						seek_volume_boost.setEnabled(false);
						edit.putBoolean(SettingsActivity.Enable_mic_Vol_Booster,
								false);
					}
					edit.commit();
					edit.apply();
				}
			});
			checkbox_SpkBooster.setOnClickListener(new View.OnClickListener() {
				SharedPreferences.Editor edit = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this).edit();
				SeekBar seek_spk_volume_boost = (SeekBar) dialog
						.findViewById(R.id.seek_spk_volume);

				@Override
				public void onClick(View v) {

					if (checkbox_SpkBooster.isChecked()) {
						SettingsActivity.enable_spk_vol_boost = true;
						seek_spk_volume_boost.setEnabled(true);
						edit.putBoolean(SettingsActivity.Enable_spk_Vol_Booster,
								true);
					} else {
						SettingsActivity.enable_spk_vol_boost = false;
						seek_spk_volume_boost.setEnabled(false);
						edit.putBoolean(SettingsActivity.Enable_spk_Vol_Booster,
								false);
					}
					edit.commit();
					edit.apply();
				}
			});

			// Progress maps to a gain factor of 1 + progress/1000. For example, progress 100 gives
			// 1.1 and progress 500 gives 1.5. The static factor updates live while dragging, but
			// the raw progress is saved only when the drag ends.
			seek_mic_volume_boost
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						SharedPreferences.Editor edit = PreferenceManager
								.getDefaultSharedPreferences(MainActivity.this)
								.edit();

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progresValue, boolean fromUser) {

							SettingsActivity.volume_boost = 1
									+ (double) progresValue / 1000;
						}

						@Override
						public void onStartTrackingTouch(SeekBar arg0) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							SettingsActivity.volume_boost = 1
									+ (double) seekBar.getProgress()
									/ 1000;
							edit.putString(SettingsActivity.MIC_VOLUME,
									String.valueOf(seekBar.getProgress()));
							edit.commit();
							edit.apply();
							Log.e("mic volume progress", "===> "
									+ String.valueOf((double) seekBar.getProgress()));
						}
					});

			// Speaker booster mirrors the mic bar: spk_volume_boost = 1 + progress/1000, saved
			// under SPK_VOLUME on release.
			seek_spk_volume_boost
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						SharedPreferences.Editor edit = PreferenceManager
								.getDefaultSharedPreferences(MainActivity.this)
								.edit();

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progresValue, boolean fromUser) {

							SettingsActivity.spk_volume_boost = 1
									+ (double) progresValue / 1000;
						}

						@Override
						public void onStartTrackingTouch(SeekBar arg0) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							SettingsActivity.spk_volume_boost = 1
									+ (double) seekBar.getProgress()
									/ 1000;
							edit.putString(SettingsActivity.SPK_VOLUME,
									String.valueOf(seekBar.getProgress()));
							edit.commit();
							edit.apply();
							Log.e("spk volume progress", "===> "
									+ String.valueOf((double) seekBar.getProgress()));
						}
					});

			// A new Dialog is built on each call, and the field keeps only the latest one for
			// onSettingsPad(null) to dismiss.
			dialog.show();

		}

	}

	/**
	 * Needs a focused view; with no current focus, getCurrentFocus() returns null and the call
	 * throws.
	 */
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

	/**
	 * Runs the balance request on a new thread and posts the display update back with
	 * runOnUiThread. It also refreshes the host, port and balanceURL fields, and finish_timer
	 * later uses host when it logs a call.
	 */
	public void getBalance(final Context ctx) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				final UserProfile profile = SettingsPreferenceActivity
						.getUserProfile(getApplicationContext());
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(ctx);

				host = sharedPreferences.getString(PREF_HOST, "");
				port = sharedPreferences.getString(PREF_PORT, "");
				balanceURL = sharedPreferences.getString(BALANCEURL, "");
				Log.e("User name is:", sharedPreferences.getString(
						PREF_USERNAME, ""));

				// Builds a brace-delimited payload of op code, user name and password, then
				// Base64-encodes it, URL-encodes it as UTF-8 and appends it to the balance URL as
				// the key parameter.
				final String val = "{code:" + profile.getOpCode() + ",pin:'"
						+ sharedPreferences.getString(PREF_USERNAME, "")
						+ "',password:'"
						+ sharedPreferences.getString(PREF_PASSWORD, "") + "'}";

				try {

					final String s = HTTP_Post
							.postData(
									balanceURL
											+ "key="
											+ URLEncoder
													.encode(Base64
															.encodeToString(
																	val
																			.getBytes(),
																	Base64.DEFAULT),
															"UTF-8"), null);
					Log.e("Result for blance ", s);
					// The reply is expected to be Base64. It is decoded and shown with a "$"
					// prefix, and a decode error is only printed, so the old balance stays on
					// screen.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								String currency = "$";
								balance.setText(currency
										+ new String(Base64.decode(s,
												Base64.DEFAULT)));
								Log.e("Balance is:", balance.getText()
										.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					Log.e("Error", e.toString());
				}

			}
		}).start();
	}

	/**
	 * Signs out without a confirmation dialog: unregister and restore audio on one thread, then on
	 * a second thread clear notifications, wait 2 s, halt the engine, stop the service, finish and
	 * kill the process.
	 */
	public void dialerExit() {

		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Please Wait Signing out...");
		pd.show();
		new Thread() {

			public void run() {
				try {
					SipEngine.getInstance().getRegisterAgent().unRegister();
					setVolumeControlStream(volumControlStream);
					AudioControl.restoreAudioState();

					new Thread() {

						public void run() {
							try {
								SipEngine.getInstance().clearNotify();
							} catch (Exception e1) {

							}
							try {
								// The 2 s sleep runs after unregister, before halt and the process
								// kill.
								sleep(2000);
								SipEngine.getInstance().halt();
								stopService(SettingsActivity.service);
								pd.dismiss();
								finish();
								android.os.Process.killProcess(android.os.Process.myPid());

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The first menu item is visible only when the PREF_SETTINGS preference was true at
		// onCreate.
		if (settings) {
			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// On the in-call screen every menu selection is ignored. On the dial screen only the
		// sign-out item acts, through resetOpcode's confirmation.
		if (!incallScreen) {
			switch (item.getItemId()) {
			case R.id.action_signout:

				resetOpcode();
				break;
			default:
				break;
			}
		}

		return true;
	}

	/**
	 * Appends nothing once the field holds 40 characters. Each press flashes the key with a 100 ms
	 * fade that reverses once, then maps the view id to its character.
	 */
	public void numberOnClick(View view) {
		if (phoneNumber.getText().toString().length() < 40) {
			Animation mAnimation = new AlphaAnimation(1, 0);
			mAnimation.setDuration(100);
			mAnimation.setInterpolator(new LinearInterpolator());
			mAnimation.setBackgroundColor(getResources().getColor(android.R.color.white));
			mAnimation.setRepeatCount(1);
			mAnimation.setRepeatMode(Animation.REVERSE);
			view.startAnimation(mAnimation);
			switch (view.getId()) {
			case R.id.num_one:
				displayKey("1");
				break;
			case R.id.num_two:
				displayKey("2");
				break;
			case R.id.num_three:
				displayKey("3");
				break;
			case R.id.num_four:
				displayKey("4");
				break;
			case R.id.num_five:
				displayKey("5");
				break;
			case R.id.num_six:
				displayKey("6");
				break;
			case R.id.num_seven:
				displayKey("7");
				break;
			case R.id.num_eight:
				displayKey("8");
				break;
			case R.id.num_nine:
				displayKey("9");
				break;
			case R.id.num_hash:
				displayKey("#");
				break;
			case R.id.num_zero:
				displayKey("0");
				break;
			case R.id.num_star:
				displayKey("*");
				break;
			}
		}
	}

	private void displayKey(String number) {
		// On the dial screen, plays a 100 ms tone and inserts the character at the cursor. For
		// example, "123" with the cursor at 1 and key "9" becomes "1923" with the cursor at 2.
		if (!incallScreen) {
			String totalString = phoneNumber.getText().toString();
			selectionCursorStart = phoneNumber.getSelectionStart();

			if (number.equals("#")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
			} else if (number.equals("*")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
			} else if (number.equals("+")) {
				// no tone
			} else {
				// Digits are passed straight as the tone type, since ToneGenerator's TONE_DTMF_0
				// to TONE_DTMF_9 equal 0 to 9. "#" and "*" use TONE_DTMF_P and TONE_DTMF_S.
				toneGenerator.startTone(Integer.parseInt(number), 100);
			}

			String firstHalf = totalString.substring(0, selectionCursorStart);
			String secondHalf = totalString.substring(selectionCursorStart,
					totalString.getBytes().length);

			totalString = firstHalf + number + secondHalf;

			selectionCursorStart++;
			phoneNumber.setText(totalString);
			phoneNumber.setSelection(selectionCursorStart);
		} else {
			// On the in-call screen the character is appended to the DTMF display and sent through
			// the call agent, but only while a call is active. Errors are logged and dropped.
			try {

				if (SipEngine.getInstance().getCallAgent().isActiveCall()) {
					TextView phone_no = (TextView) findViewById(R.id.dailedNumber_dtmf);
					phone_no.setText(phone_no.getText() + number);

					SipEngine.getInstance().getCallAgent().sendDTMF(number);
					Log.e("dtmf", "dtmf==" + number);

				}

			} catch (Exception e) {
				Log.e("dtmf", e.toString());
			}
		}
	}

	/**
	 * Deletes from the cached text and cursor. With the cursor at 0 nothing changes. With the
	 * cursor at 3, "12345" becomes "1245" and the cursor moves to 2. With a selection from 1 to 3,
	 * "12345" becomes "145" and the cursor sits at 1.
	 */
	private String backPressed() {
		String totalString = enteredNumbers;
        
		if (selectionCursorStart == 0 && selectionCursorEnd == 0) {
			Log.i("No Phone numbers found", enteredNumbers);
		} else if (selectionCursorStart == selectionCursorEnd
				&& selectionCursorStart > 0) {
			String firstHalf = enteredNumbers
					.substring(0, selectionCursorStart);
			String secondHalf = enteredNumbers.substring(selectionCursorStart,
					enteredNumbers.getBytes().length);

			int firstHalfLength = firstHalf.getBytes().length;
			String splittedFirstHalf = firstHalf.substring(0,
					firstHalfLength - 1);

			totalString = splittedFirstHalf + secondHalf;

			selectionCursorStart--;

		} else if (selectionCursorStart != selectionCursorEnd) {
			String firstHalf = enteredNumbers
					.substring(0, selectionCursorStart);
			String secondHalf = enteredNumbers.substring(selectionCursorEnd,
					enteredNumbers.getBytes().length);

			totalString = firstHalf + secondHalf;
		}

		// Always rewrites the field and cursor, even when nothing was deleted.
		phoneNumber.setText(totalString);
		phoneNumber.setSelection(selectionCursorStart);
		return totalString;

	}

	public void onSettingsClick(View v) {
		Intent settingIntend = new Intent(this, ListCDR.class);
		startActivityForResult(settingIntend, 820);
	}

	public void onSettings(View v) {
		Intent settingIntend = new Intent(this, SettingsPreferenceActivity.class);
		startActivityForResult(settingIntend, 820);
	}

	public void onexitClick(View v) {

		dialerExit();
	}

	public void onSettingsMenuClick(MenuItem item) {

		Intent settingIntend = new Intent(this,
				SettingsPreferenceActivity.class);
		// Returning from settings with this code makes onActivityResult unregister and re-init the
		// engine so the new settings take effect.
		startActivityForResult(settingIntend, settingBack_Click);
	}

	/**
	 * Signs out and returns to StartActivity: unregister on the UI thread, then wait 5 s on a
	 * background thread before halting and stopping the service held in the service field.
	 */
	public void showMenu() {

		SipEngine.getInstance().getRegisterAgent().unRegister();
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Please wait Signing out...");
		pd.show();
		AudioControl.restoreAudioState();

		new Thread() {

			public void run() {
				try {
					SipEngine.getInstance().clearNotify();
				} catch (Exception e1) {

				}
				try {
					sleep(5000);
					SipEngine.getInstance().halt();

					stopService(service);
					pd.dismiss();
					finish();
					startActivity(new Intent(MainActivity.this,
							StartActivity.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Asks CallLogHelper to mark stored contacts "offline"; onExitClick calls it during sign-out.
	 */
	public void changeContactStatus() {
		Log.e("Unregister all", "Offline all contacts");
		callLogHelper.offlineContact("offline");
	}

	/**
	 * After confirmation, turns off auto-login, clears the static registration flag, halts the
	 * engine, stops the service, and restarts at StartActivity so credentials can be re-entered.
	 */
	public void resetOpcode() {
		new AlertDialog.Builder(this)
				.setTitle("Reset Username/Password")
				.setMessage("Do you want to Reset?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {

								SharedPreferences.Editor edit = PreferenceManager
										.getDefaultSharedPreferences(
												MainActivity.this).edit();
								edit.putBoolean(
										MainActivity.AUTO_LOGIN,
										false);
								edit.commit();
								edit.apply();
								RegisterAgent.registrationStatus = false;
								SipEngine.getInstance().halt();
								stopService(SettingsActivity.service);
								finish();
								startActivity(new Intent(MainActivity.this,
										StartActivity.class));

							}
						}).create().show();

	}

	/**
	 * Back-button sign-out with confirmation. It matches dialerExit but also marks contacts
	 * offline before the 2 s wait and the process kill.
	 */
	public void onExitClick() {

		new AlertDialog.Builder(this)
				.setTitle("Signout")
				.setMessage("Do you want to Signout ?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								SipEngine.getInstance().getRegisterAgent()
										.unRegister();
								final ProgressDialog pd = new ProgressDialog(
										MainActivity.this);
								pd.setMessage("Please wait Signing out...");
								pd.show();

								setVolumeControlStream(volumControlStream);
								AudioControl.restoreAudioState();

								new Thread() {

									public void run() {
										try {
											SipEngine.getInstance()
													.clearNotify();

											// Inside the same try as clearNotify, so an exception
											// there skips the offline update.
											changeContactStatus();

										} catch (Exception e1) {

										}
										try {
											sleep(2000);
											SipEngine.getInstance().halt();
											stopService(SettingsActivity.service);
											pd.dismiss();
											finish();

											android.os.Process
													.killProcess(android.os.Process
															.myPid());
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}.start();
							}
						}).create().show();
	}

	private void clearDisplay() {
		phoneNumber.setText("");
	}

	/**
	 * The call is refused with a toast while the status line shows the message for 403, 1001 or
	 * 2018. An empty number calls redial, which only fills the field, so a second press is needed
	 * to dial.
	 */
	public void onCallClick(View View) {
		if (statusMsg.getText().toString()
				.equals(SettingsPreferenceActivity.getMsg(403))
				|| statusMsg.getText().toString()
						.equals(SettingsPreferenceActivity.getMsg(1001))
				|| statusMsg.getText().toString()
						.equals(SettingsPreferenceActivity.getMsg(2018))) {
			Toast.makeText(this, "Password Wrong", Toast.LENGTH_SHORT).show();
		} else {
			// Per-call toggles are reset so the mute and speaker buttons start off and the new
			// call can be logged once.
			speakerON = false;
			muteON = false;
			spoketime = false;
			String numberStr = phoneNumber.getText().toString();
			if ("".equals(numberStr)) {
				redial();
			} else if (!"".equals(numberStr)) {
				incallScreen = true;
				String name = null;
				if (!numberStr.equals("false") || numberStr.length() > 0) {
					name = getContactName(getApplicationContext(),
							numberStr);
					// Whitespace is stripped only after the contact lookup, so the lookup sees the
					// number as typed.
					numberStr = numberStr.replaceAll("\\s", "");
					Log.e("conatct na ===>", name);
				}
				// An unmatched number shows the app name in place of "Unknown".
				if (name.equals("Unknown")) {
					name = getResources().getString(R.string.app_name);
				}
				// Switching layouts replaces every view. statusMsg is re-bound so the receiver
				// writes to the in-call status line, and callTimer is bound here for startTimer
				// and finish_timer.
				setContentView(R.layout.activity_aftercall);
				ImageView callerImg = (ImageView) findViewById(R.id.caller_imageview);
				
				callerImg.setImageBitmap(openDisplayPhoto(numberStr));
				statusMsg = (TextView) findViewById(R.id.statusMsg);
				dtmf_number_layout = (TableLayout) findViewById(R.id.dtmf_Num_layout);
				
				TextView ph = (TextView) findViewById(R.id.phno);
				// The number is drawn under the name, centered, at 0.6 scale and in white.
				Spannable span2 = new SpannableString(numberStr);
				span2.setSpan(new AlignmentSpan.Standard(
						Layout.Alignment.ALIGN_CENTER), 0, span2.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span2.setSpan(new RelativeSizeSpan(0.6f), 0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ph.setText(TextUtils.concat(name, "\n", span2));
				callTimer = (Chronometer) findViewById(R.id.callTimer);
				// Dialing happens after the screen is ready, so status broadcasts from the call
				// find the in-call views.
				SipEngine.getInstance().getCallAgent().call(numberStr);
			}

		}
	}

	/**
	 * Fills the number field from the contact_id column of the first row CallLogHelper returns;
	 * nothing is dialed.
	 */
	public void redial() {

		Cursor c = callLogHelper.getfirst_Contact();
		Log.e("contact name", c.toString());
		if (c != null) {
			if (c.moveToFirst()) {
				try {
					String c_id = c.getString(c
							.getColumnIndex("contact_id"));
					phoneNumber.setText(c_id);
					Log.e("contact name", c.getString(c
							.getColumnIndex("contact_id")));
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
			c.close();
		}
	}

	/**
	 * Looks the number up through PhoneLookup. It returns null if the query itself returns no
	 * cursor, and "Unknown" when no contact matches.
	 */
	public static String getContactName(Context context, String phoneNumber) {

		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr
				.query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null,
						null, null);
		if (cursor == null) {
			return null;
		}
		String contactName = null;
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor
					.getColumnIndex(PhoneLookup.DISPLAY_NAME));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (contactName == null) {
			contactName = "Unknown";
		}
		Log.e("Contact name is ^^^^^^^^^^^^^^^^^^^^^", contactName);
		return contactName;
	}

	/**
	 * Shows the end-call button; used after an incoming call is accepted.
	 */
	public void onCallStatus(View View) {
		ImageButton phone_end = (ImageButton) findViewById(R.id.phone_end);
		phone_end.setVisibility(android.view.View.VISIBLE);
	}

	/**
	 * Tracks whether the in-call DTMF pad is open for showKeypadClick.
	 */
	boolean clicked = false;

	/**
	 * Slides the DTMF pad up from its own height or back down over 500 ms, and swaps the keypad
	 * icon to match.
	 */
	public void showKeypadClick(View view) {
		ImageButton show_keypad = (ImageButton) findViewById(R.id.show_dtmf);
		if (!clicked) {
			dtmf_number_layout.setVisibility(View.VISIBLE);
			TextView view1 = (TextView) findViewById(R.id.dailedNumber_dtmf);

			TranslateAnimation translation = new TranslateAnimation(0.0f,
					0.0f, dtmf_number_layout.getHeight(), 0.0f);
			translation.setDuration(500);
			dtmf_number_layout.startAnimation(translation);
			clicked = true;
			show_keypad.setImageResource(R.drawable.keypadiconon);
		} else {
			TranslateAnimation translation = new TranslateAnimation(0.0f,
					0.0f, 0.0f, dtmf_number_layout.getHeight());
			translation.setDuration(500);
			dtmf_number_layout.startAnimation(translation);
			dtmf_number_layout.setVisibility(View.INVISIBLE);
			clicked = false;
			show_keypad.setImageResource(R.drawable.keypadicon);
		}
	}

	/**
	 * Tears down the in-call screen and rebuilds the dial screen. Callers pass null when it is
	 * triggered by a status broadcast.
	 */
	public void onCallEnd(View view) {
		onSettingsPad(null);
		incallScreen = false;
		ProximityServiceHelper.stopService(mContext);
		setVolumeControlStream(volumControlStream);
		// Hangup runs on its own thread so the layout switch is not delayed, and its errors are
		// only printed.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					SipEngine.getInstance().getCallAgent().hangup();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		setContentView(R.layout.activity_main);
		// Logs the call only if finish_timer has not already done so for this call.
		if (!spoketime) {
			finish_timer();
		}

		getBalance(this);
		// Turns Bluetooth SCO off only if this screen turned it on.
		if (bluetoothON) {
			bluetoothON = false;
			am.setBluetoothScoOn(false);
			am.stopBluetoothSco();

		}

		// The receiver and tone generator are released first because the onCreate call below
		// registers a new receiver, builds a new ToneGenerator and re-binds all views for
		// activity_main.
		unregisterReceiver(mainReceiver);
		toneGenerator.release();
		Bundle configBundle = new Bundle();
		this.onCreate(configBundle);

	}

	/**
	 * Shows msg with an OK button. With status true, OK also turns off auto-login and goes back to
	 * StartActivity; with false it only closes the dialog.
	 */
	public void showExpired(String msg, final boolean status) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(msg);
		builder1.setCancelable(true);
		builder1.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (status) {
							SharedPreferences.Editor edit = PreferenceManager
									.getDefaultSharedPreferences(
											MainActivity.this).edit();
							edit.putBoolean(MainActivity.AUTO_LOGIN, false);
							edit.commit();
							edit.apply();
							RegisterAgent.registrationStatus = false;
							finish();
							startActivity(new Intent(MainActivity.this,
									StartActivity.class));
						}
					}
				});

		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	/**
	 * Puts the mute and speaker buttons back to their off icons on the in-call layout.
	 */
	public void resetIcons() {
		((ImageButton) this.findViewById(R.id.call_mute))
				.setImageResource(R.drawable.mutee);
		((ImageButton) this.findViewById(R.id.call_loud))
				.setImageResource(R.drawable.speaker);
	}

	/**
	 * Adds the command and type extras to sipEngineBReceive and broadcasts it. The field must hold
	 * an intent first.
	 */
	public void sendCommand(int type, String command) {
		sipEngineBReceive.putExtra("command", command);
		sipEngineBReceive.putExtra("type", type);
		sendBroadcast(sipEngineBReceive);

	}

	/**
	 * Used for status 2018: shows a progress dialog, waits 2 s, restores audio, halts the engine,
	 * then restarts StartActivity with the "change_In_Server" extra.
	 */
	public void showExit() {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Cannot reach Server ! Please wait...");
		pd.show();

		new Thread() {

			public void run() {

				try {
					sleep(2000);
					setVolumeControlStream(volumControlStream);
					AudioControl.restoreAudioState();
					SipEngine.getInstance().halt();
					stopService(SettingsActivity.service);
					pd.dismiss();
					// Cleared before finishing, so a later 2018 can start this sequence again.
					change_in_server = false;
					finish();
					startActivity(new Intent(MainActivity.this,
							StartActivity.class).putExtra("change_In_Server",
							true));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Used for status 2019; same sequence as showExit, passing "Request_Timeout" to StartActivity
	 * and clearing request_timeout.
	 */
	public void timeout() {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Request timeout ! Please wait... ");
		pd.show();

		new Thread() {

			public void run() {

				try {
					sleep(2000);
					setVolumeControlStream(volumControlStream);
					AudioControl.restoreAudioState();
					SipEngine.getInstance().halt();
					stopService(SettingsActivity.service);
					pd.dismiss();
					request_timeout = false;
					finish();
					startActivity(new Intent(MainActivity.this,
							StartActivity.class).putExtra("Request_Timeout",
							true));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Ignores null and the literal text "null", so the previous status stays visible.
	 */
	private void setStatusMsg(String message) {
		
		if (message != null && !message.equals("null")) {
			statusMsg.setText(message);
		}
	}

	public void setVolumnMode() {
	}

	/**
	 * Broadcasts an intent with this custom action and no extras; it is sent when status 2011
	 * arrives, together with starting the proximity service.
	 */
	private void wakeUp() {

		Intent intent = new Intent();
		intent.setAction("com.tutorialspoint.CUSTOM_INTENT");
		sendBroadcast(intent);
	}

	/**
	 * Handles results from the call log, phone book, contact picker, incoming-call screen and
	 * settings. Only the call-log and phone-book checks are independent. The rest form one else-if
	 * chain, so a REQ_CONTACT result with data never reaches the later branches.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult", data + "");
		Log.e("onActivityResult", requestCode + "  " + resultCode);
		if (requestCode == REQ_CALLLOG && resultCode == Activity.RESULT_OK) {
			String result = data.getStringExtra("result");
			showDialScreen(null);
			phoneNumber.setText(result);
		}

		if (requestCode == REQ_PHONE_BOOK && resultCode == Activity.RESULT_OK) {
			String result = data.getStringExtra("result");
			clearDisplay();
			showDialScreen(null);
			phoneNumber.setText(result);
		}

		// The picked contact's row gives its _ID and HAS_PHONE_NUMBER. Phone numbers are read only
		// when that column is "1".
		if (requestCode == REQ_CONTACT && data != null) {
			Uri contactData = data.getData();
			if (resultCode == Activity.RESULT_OK) {
				clearDisplay();
				contactData = data.getData();

				Cursor c = getContentResolver().query(contactData, null, null,
						null, null);
				if (c != null && c.moveToFirst()) {
					String contactId = c.getString(c
							.getColumnIndex(ContactsContract.Contacts._ID));
					String hasPhone = "false";

					if (c.getString(
							c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
							.equalsIgnoreCase("1")) {
						hasPhone = "true";
					} else {
						hasPhone = "false";
					}

					if (Boolean.parseBoolean(hasPhone)) {
						Cursor phones = getContentResolver().query(
								Phone.CONTENT_URI,
								null,
								Phone.CONTACT_ID + " = ?",
								new String[] { contactId },
								null);
						// Each phone number overwrites the field, so a contact with several
						// numbers leaves the last one shown.
						while (phones.moveToNext()) {
							String number = phones.getString(phones
									.getColumnIndex(Phone.NUMBER));
							// Keeps only letters and digits. For example, "(12) 345-67" becomes
							// "1234567".
							number = number.replaceAll("[^a-zA-Z0-9]+", "");
							showDialScreen(null);
							phoneNumber.setText(number);
						}
						phones.close();
					}
				}
				if (c != null)
					c.close();
			}
		} else if (requestCode == REQ_INCOMING && Activity.RESULT_OK == resultCode) {
			// RESULT_OK from the incoming-call screen accepts the call and shows the end-call
			// button.
			SipEngine.getInstance().getCallAgent().acceptIncoming();
			clearDisplay();
			onCallStatus(null);
		} else if (requestCode == REQ_INCOMING && resultCode == 0) {
			// A result code of 0 (RESULT_CANCELED) rejects the incoming call.
			SipEngine.getInstance().getCallAgent().rejectIncoming();
		} else if (requestCode == settingBack_Click) {
			// Re-registering after settings close makes the engine pick up changed account or
			// server values.
			SipEngine.getInstance().getRegisterAgent().unRegister();
			SipEngine.getInstance().init();
		}
	}

	/**
	 * Opens the system contact picker limited to phone entries; the result arrives under
	 * REQ_CONTACT.
	 */
	public void onContactClick(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intent, REQ_CONTACT);
	}

	/**
	 * In-call toggle states. onCallClick resets both to false so each call starts with the speaker
	 * and mute off.
	 */
	boolean speakerON = false;
	boolean muteON = false;

	/**
	 * Flips muteON, the button icon and the shared static RtpPlayer.isMute flag together.
	 */
	public void onCallmute(View v) {
		ImageButton call_mute = (ImageButton) findViewById(R.id.call_mute);
		if (!muteON) {

			RtpPlayer.isMute = false;
			muteON = true;
			call_mute.setImageResource(R.drawable.muted);
		} else {
			RtpPlayer.isMute = true;
			muteON = false;
			call_mute.setImageResource(R.drawable.mutee);
		}
	}

	public void onCallHold(View v) {

	}

	/**
	 * Toggles Bluetooth SCO routing; any exception is swallowed. bluetoothON tells onCallEnd
	 * whether SCO must be stopped.
	 */
	public void onBluetooth(View v) {
		ImageButton call_bluetooth = (ImageButton) findViewById(R.id.call_bluetooth);
		Log.e("bluetooth adapter ",
				"=====> " + am.isBluetoothA2dpOn()
						+ "bluetooth adapter===++ => " + am.isBluetoothScoOn());
		try {
			if (!bluetoothON) {
				am.setBluetoothScoOn(true);
				am.startBluetoothSco();
				bluetoothON = true;
				call_bluetooth.setImageResource(R.drawable.ic_bluetooth_on);
				call_bluetooth.setColorFilter(Color.argb(255, 255, 255, 255));
			} else {
				am.setBluetoothScoOn(false);
				am.stopBluetoothSco();
				bluetoothON = false;
				call_bluetooth.setImageResource(R.drawable.ic_bluetooth);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel without changing the level, and
	 * then the speakerphone is toggled.
	 */
	public void onCallLoud(View v) {
		ImageButton call_loud = (ImageButton) findViewById(R.id.call_loud);

		am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

		if (!speakerON) {
			speakerON = true;
			am.setSpeakerphoneOn(true);
			call_loud.setImageResource(R.drawable.speakerloud);
		} else {
			speakerON = false;
			am.setSpeakerphoneOn(false);
			call_loud.setImageResource(R.drawable.speaker);
		}

	}

	public void onCallConf(View v) {

	}

	public void onCallHistoryClick(View v) {
		Intent intent = new Intent(this, ListCallLogs.class);
		startActivityForResult(intent, REQ_CALLLOG);
	}

	/**
	 * Back does nothing during an active call; otherwise it asks whether to sign out.
	 */
	@Override
	public void onBackPressed() {
		if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
			onExitClick();
		}
	}

	/**
	 * Resets the chronometer text on the UI thread; exceptions are printed, which covers callTimer
	 * being null before any in-call layout has been shown.
	 */
	public void reInitilizeTimer() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					callTimer.setText("0:00");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets the base to the current elapsed realtime so the chronometer counts from 0:00 at call
	 * start.
	 */
	public void startTimer() {
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					callTimer.setBase(SystemClock.elapsedRealtime());
					callTimer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * If the incoming-call screen is open, stops its ringing and closes it.
	 */
	private void incomingCallCancelled() {
		try {
			if (IncomingCallActivity.incomingCallActivity != null) {
				SettingsPreferenceActivity.getAudioControl().stopRinging();
				IncomingCallActivity.incomingCallActivity.finish();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Sets up the call view after an incoming call is answered: shows "connected" and the caller's
	 * number, shows the end-call button and starts the timer.
	 */
	private void changeCallAttend() {

		setStatusMsg("connected");
		clearDisplay();
		phoneNumber.setText(SipEngine.getInstance().getCallAgent().incomming_Call_No);
		onCallStatus(null);
		startTimer();

	}

	/**
	 * Closes the menu panel when the activity is paused so it does not stay open on return.
	 */
	@Override
	protected void onPause() {

		try {
			if (menushow) {
				hideMenuOption(null);
			}
		} catch (Exception e) {
		}
		super.onPause();
	}

	/**
	 * Unregistering is wrapped because it throws if the receiver is not currently registered.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mainReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/**
	 * Refreshes the balance on every resume. The "2" marker runs changeCallAttend once and is
	 * reset to "1" so later resumes skip it.
	 */
	@Override
	protected void onResume() {
		getBalance(this);
		if (fromIncommingAct.equals("2")) {
			changeCallAttend();
		}
		fromIncommingAct = "1";
		super.onResume();
	}

	/**
	 * Looks up the contact's PHOTO_URI for the number and decodes that image. It falls back to
	 * R.drawable.unknown when there is no match, no photo or the image cannot be read.
	 */
	public Bitmap openDisplayPhoto(String enteredNumber) {

		ContentResolver cr = getContentResolver();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(enteredNumber));
		Cursor cursor = cr.query(uri, new String[] { PhoneLookup.PHOTO_URI },
				null, null, null);
		if (cursor.moveToFirst()) {
			String contactImage = cursor.getString(cursor
					.getColumnIndex(PhoneLookup.PHOTO_URI));
			if (contactImage == null || contactImage.equals("")) {

			} else {
				try {
					Bitmap photo = MediaStore.Images.Media.getBitmap(cr,
							Uri.parse(contactImage));
					cursor.close();
					return photo;
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				}
			}

		}
		// Reached when no photo was returned, so the cursor is closed here before decoding the
		// default image.
		cursor.close();
		Bitmap def_image = BitmapFactory.decodeResource(getResources(),
				R.drawable.unknown);

		return def_image;
	}

	/**
	 * Clears the number, slides the dial pad down over 500 ms and re-enables the six toolbar
	 * buttons that showDialScreen disabled.
	 */
	public void hideDialScreen(View v) {
		clearDisplay();
		LinearLayout dialPadScreen;
		dialPadScreen = (LinearLayout) findViewById(R.id.dialpad_layout);

		TranslateAnimation translation = new TranslateAnimation(0.0f, 0.0f,
				0.0f, dialPadScreen.getHeight());
		translation.setDuration(500);
		dialPadScreen.startAnimation(translation);

		dialPadScreen.setVisibility(View.INVISIBLE);

		ImageButton pho_contacts = (ImageButton) findViewById(R.id.pho_contacts);
		ImageButton call_his = (ImageButton) findViewById(R.id.call_his);
		ImageButton exit = (ImageButton) findViewById(R.id.exit);
		ImageButton menu_options = (ImageButton) findViewById(R.id.menu_options);
		ImageButton settings = (ImageButton) findViewById(R.id.settings);
		ImageButton keypad = (ImageButton) findViewById(R.id.keypad);

		pho_contacts.setEnabled(true);
		call_his.setEnabled(true);
		exit.setEnabled(true);
		menu_options.setEnabled(true);
		settings.setEnabled(true);
		keypad.setEnabled(true);

	}

	/**
	 * Closes the menu panel first, slides the dial pad up, and disables the six toolbar buttons
	 * while it is shown so their taps are ignored.
	 */
	public void showDialScreen(View v) {
		if (menushow) {
			hideMenuOption(null);
		}
		LinearLayout dialPadScreen;
		dialPadScreen = (LinearLayout) findViewById(R.id.dialpad_layout);
		dialPadScreen.setVisibility(View.VISIBLE);
		TranslateAnimation translation = new TranslateAnimation(0.0f, 0.0f,
				dialPadScreen.getHeight(), 0.0f);
		translation.setDuration(500);
		dialPadScreen.startAnimation(translation);

		ImageButton pho_contacts = (ImageButton) findViewById(R.id.pho_contacts);
		ImageButton call_his = (ImageButton) findViewById(R.id.call_his);
		ImageButton exit = (ImageButton) findViewById(R.id.exit);
		ImageButton menu_options = (ImageButton) findViewById(R.id.menu_options);
		ImageButton settings = (ImageButton) findViewById(R.id.settings);
		ImageButton keypad = (ImageButton) findViewById(R.id.keypad);

		pho_contacts.setEnabled(false);
		call_his.setEnabled(false);
		exit.setEnabled(false);
		menu_options.setEnabled(false);
		settings.setEnabled(false);
		keypad.setEnabled(false);
	}

	/**
	 * Slides the menu panel down in 50 ms, hides it and clears menushow.
	 */
	public void hideMenuOption(View v) {
		((ImageButton) findViewById(R.id.menu_options))
				.setImageResource(R.drawable.cdr);
		LinearLayout menuOption = (LinearLayout) findViewById(R.id.menuoption_layout);
		TranslateAnimation translation = new TranslateAnimation(0.0f, 0.0f,
				0.0f, menuOption.getHeight());
		translation.setDuration(50);
		menuOption.startAnimation(translation);
		menuOption.setVisibility(View.INVISIBLE);
		menushow = false;
	}

	/**
	 * Toggles the menu panel with a 500 ms slide, keeping menushow in step with its visibility.
	 */
	public void showMenuOption(View v) {
		if (!menushow) {

			((ImageButton) findViewById(R.id.menu_options))
					.setImageResource(R.drawable.cdr);
			menushow = true;
			LinearLayout menuOption = (LinearLayout) findViewById(R.id.menuoption_layout);
			menuOption.setVisibility(View.VISIBLE);
			TranslateAnimation translation = new TranslateAnimation(0.0f, 0.0f,
					menuOption.getHeight(), 0.0f);
			translation.setDuration(500);
			menuOption.startAnimation(translation);

		} else if (menushow) {

			((ImageButton) findViewById(R.id.menu_options))
					.setImageResource(R.drawable.cdr_on);
			menushow = false;
			LinearLayout menuOption = (LinearLayout) findViewById(R.id.menuoption_layout);
			TranslateAnimation translation = new TranslateAnimation(0.0f, 0.0f,
					0.0f, menuOption.getHeight());
			translation.setDuration(500);
			menuOption.startAnimation(translation);
			menuOption.setVisibility(View.INVISIBLE);
		}
	}

	public void onCallerIdClick(View v) {
		startActivity(new Intent(this,Callerid.class));
	}

	public void onFundTransferClick(View v) {
		startActivity(new Intent(this, Transaction.class));
	}

	public void onRecahrgePinClick(View v) {
		startActivity(new Intent(this, rechargepin.class));
	}

	/**
	 * Saves the finished call with the number, "1", "1", the contact name, the host last read by
	 * getBalance, and the chronometer text as the duration. It then sets spoketime so onCallEnd
	 * does not log it again.
	 */
	public void finish_timer() {
		try {
			String numberStr = phoneNumber.getText().toString();
			String name = getContactName(getApplicationContext(), numberStr);
			callLogHelper.insertContact(numberStr, "1", "1", name, host,
					callTimer.getText().toString());
			spoketime = true;

		} catch (Exception e1) {
			try {
				Log.e("Error", e1.toString());
				e1.printStackTrace();
			} catch (Exception e2) {
				return;
			}

		}
		// The timer is reset even if logging failed, so the next call starts at 0:00.
		try {
			reInitilizeTimer();
		} catch (Exception e1) {
		}

	}

}
