/*
 * Base class for the app tests: before each test it starts a local softswitch in-process and
 * points the app's preferences at its SIP and HTTP ports. It registers a small contacts provider
 * under the contacts authority. After each test it stops both the engine and the server. Tests run
 * on Robolectric's main looper, so the static helpers advance that looper in step with the wall
 * clock while the SIP and HTTP traffic runs on real threads. The helpers chain into login and
 * online, which later tests build on. The nested shadow counts audio samples the app plays.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.orbit.telecom.app.R;
import com.selsafen.sip.SipEngine;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import softswitch.Softswitch;

/** Runs the app against the softswitch stand-in, started in-process on free ports. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Server for the current test; tests may stop it or replace it with a new instance.
	 */
	Softswitch softswitch;
	SharedPreferences prefs;
	/**
	 * Set by login so tests can pause and resume the main screen.
	 */
	ActivityController<MainActivity> mainController;

	@Before
	public void startSoftswitch() throws Exception {
		// Port 0 for both SIP and HTTP lets the server take free ports, which are read back below.
		softswitch = Softswitch.start(0, 0, "stubs/softswitch/softswitch.properties");
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Writes the server addresses where the app reads them at login, before any screen is
		// built.
		prefs.edit().putString(SipEngine.OPCODE_SERVER, "127.0.0.1:" + softswitch.sipPort())
				.putString(Transaction.API_URL, "http://127.0.0.1:" + softswitch.httpPort() + "/api/").commit();
		// Routes the app's contact lookups to the Contacts provider below.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
	}

	@After
	public void stopAll() {
		// The static screen reference is set only once a login has run, so the engine is halted
		// just for tests that started it.
		if (StartActivity.startActivity != null)
			SipEngine.getInstance().halt();
		// Cleared so that the next test does not see a screen left over from this one.
		StartActivity.startActivity = null;
		softswitch.stop();
	}

	/** Runs the main looper, its clock going with the wall clock, until done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each wait gives up after 45 seconds of wall-clock time.
		long end = System.currentTimeMillis() + 45000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Advances the looper's clock by the same 20 ms that was slept, so posted messages and
			// timers fall due as they would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the intent off Robolectric's queue, so a second call returns the next one, or null.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String nextStartedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName();
	}

	/**
	 * Each poll takes one intent off the queue, so intents for other screens are consumed and
	 * dropped until one for the wanted screen arrives.
	 */
	static Intent waitStarted(Class<?> screen) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null
				&& next[0].getComponent().getClassName().equals(screen.getName()));
		return next[0];
	}

	/**
	 * Fills and submits the login form but does not wait for the answer.
	 */
	static StartActivity submit(String op, String user, String password) {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		type(start, R.id.opTxt, op);
		type(start, R.id.username, user);
		type(start, R.id.password, password);
		start.findViewById(R.id.opButton).performClick();
		return start;
	}

	/** Logs in through the login screen and opens the main screen, as the app does. */
	MainActivity login(String user, String password) throws InterruptedException {
		// Uses the opcode 1234, which the server's properties are expected to accept.
		StartActivity start = submit("1234", user, password);
		waitFor(start::isFinishing);
		// Builds the main screen from the intent the login screen actually started, so its extras
		// reach it.
		mainController = Robolectric.buildActivity(MainActivity.class, waitStarted(MainActivity.class)).setup();
		return mainController.get();
	}

	MainActivity online(String user, String password) throws InterruptedException {
		MainActivity main = login(user, password);
		// Waits for the status text "Online", so the app has registered before the caller dials.
		waitFor(() -> text(main, R.id.statusMsg).equals("Online"));
		return main;
	}

	/** Dials the number from the main screen. */
	static void dial(MainActivity main, String number) {
		((EditText) main.findViewById(R.id.dailedNumber)).setText(number);
		// Calls the handler directly with a null view, as the call button would.
		main.onCallClick(null);
	}

	static String dialog() {
		// Reads the message of the latest alert dialog; this throws if no dialog has been shown
		// yet.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Samples that the app wrote to its audio tracks. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		/**
		 * Static and never reset, so tests measure growth from a value read before the call.
		 */
		static final AtomicInteger played = new AtomicInteger();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Returns the full size, so the app sees every sample as written.
			played.addAndGet(size);
			return size;
		}
	}

	/** The phone's contacts, as the host's provider gives them: one contact with one number. */
	public static class Contacts extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, rebuilt each time the provider is created.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, has_phone_number TEXT, photo_uri TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER, contact_id INTEGER, data1 TEXT)");
			db.execSQL("INSERT INTO contacts VALUES (7, 'Bob', '1', NULL)");
			db.execSQL("INSERT INTO data VALUES (42, 7, '1002')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Phone lookups give the contact whose number equals the last path segment; for
			// example, .../phone_lookup/1002 yields the contact with _id 7.
			if (uri.getPath().startsWith("/phone_lookup/"))
				return db.rawQuery("SELECT c.* FROM contacts c JOIN data d ON d.contact_id = c._id WHERE d.data1 = ?",
						new String[] { uri.getLastPathSegment() });
			// Data queries pass through the caller's projection, selection and order unchanged.
			if (uri.getPath().startsWith("/data"))
				return db.query("data", projection, selection, args, null, null, order);
			// Any other URI is taken as a contact by id, for example .../contacts/7 returns that
			// row, and the caller's selection is ignored.
			return db.query("contacts", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
		}

		@Override
		public String getType(Uri uri) {
			// Type, insert, delete and update do nothing; the app only reads contacts here.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
