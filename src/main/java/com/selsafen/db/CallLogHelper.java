/*
 * Stores call history rows and login opcodes in one SQLite database. Callers look up a row's count
 * with checkContact, then insert a new row or update the existing count, keyed by number, type and
 * host. getCallLogs and getfirst_Contact read rows back by descending _id, so the latest insert
 * comes first.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsafen.ui2.pojo.CallLogPojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The call log (number, type "1" outgoing or "2" incoming, times called, name, host, duration,
 * status) and the opcodes used to log in.
 */
public class CallLogHelper extends SQLiteOpenHelper {

	public CallLogHelper(Context context) {
		// Schema version 1; onUpgrade is empty, so raising this number leaves existing tables as
		// they are.
		super(context, "calllog.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
				+ " type TEXT, count INTEGER, name TEXT, host TEXT, duration TEXT, status TEXT)");
		db.execSQL("CREATE TABLE opcodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, opcode TEXT, user TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The stored count for this number, type and host, or -1 when there is none. */
	public int checkContact(String number, String type, String host) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT count FROM calllog WHERE number = ? AND type = ? AND host = ?",
				new String[] { number, type, host });
		try {
			// moveToFirst is false when nothing matches, which gives -1; when several rows share
			// the same key, the first row the query returns wins.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	public void insertContact(String number, String type, String count, String name,
			String host, String duration) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("type", type);
		// count arrives as a String; the column's INTEGER affinity stores numeric text as an
		// integer, so checkContact can read it back with getInt.
		v.put("count", count);
		v.put("name", name);
		v.put("host", host);
		v.put("duration", duration);
		// New rows always start as online; offlineContact changes the status later.
		v.put("status", "online");
		getWritableDatabase().insert("calllog", null, v);
	}

	public void updateContact(String number, String type, String count, String host) {
		ContentValues v = new ContentValues();
		v.put("count", count);
		// Changes every row that matches all three keys; when nothing matches, no row is inserted,
		// so callers check with checkContact first.
		getWritableDatabase().update("calllog", v, "number = ? AND type = ? AND host = ?",
				new String[] { number, type, host });
	}

	/** A cursor whose first row holds the last number called, in the column contact_id. */
	public Cursor getfirst_Contact() {
		// The caller owns the returned cursor and must close it; it is empty when no type "1" row
		// exists.
		return getReadableDatabase().rawQuery(
				"SELECT number AS contact_id FROM calllog WHERE type = ? ORDER BY _id DESC LIMIT 1",
				new String[] { "1" });
	}

	/** The calls, newest first. */
	public List<CallLogPojo> getCallLogs() {
		List<CallLogPojo> list = new ArrayList<CallLogPojo>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT number, name, duration FROM calllog ORDER BY _id DESC", null);
		while (c.moveToNext()) {
			CallLogPojo p = new CallLogPojo();
			p.number = c.getString(0);
			p.name = c.getString(1);
			p.duration = c.getString(2);
			list.add(p);
		}
		c.close();
		return list;
	}

	public void offlineContact(String status) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		// A null where clause sets the status on every row at once.
		getWritableDatabase().update("calllog", v, null, null);
	}

	public void insertOpcode(String opcode, String user) {
		ContentValues v = new ContentValues();
		v.put("opcode", opcode);
		v.put("user", user);
		getWritableDatabase().insert("opcodes", null, v);
	}
}
