/*
 * Keeps crash records in an SQLite table. Each method opens the database, does one operation and
 * closes the helper again, so no connection stays open between calls. Records come back oldest
 * first. The uploads column counts upload attempts and is raised for all rows at once.
 */
package npc.sdk.crasher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Crashes stored instead of sent (upload type 1, or the upload failed), kept until an upload
 * takes them.
 */
public class CrashDB extends SQLiteOpenHelper {

	public CrashDB(Context context) {
		super(context, "crasher_crash.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// store never sets uploads, so a new row starts at the default of 0.
		db.execSQL("CREATE TABLE crash (id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, err INTEGER, name TEXT, data TEXT,"
				+ " role TEXT, time INTEGER, state TEXT, uploads INTEGER DEFAULT 0)");
	}

	/**
	 * The version stays 1, so this never runs and the schema is only ever built by onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void store(Record record) {
		ContentValues values = new ContentValues();
		values.put("tag", record.tag);
		values.put("err", record.errCode);
		values.put("name", record.name);
		values.put("data", record.data);
		values.put("role", record.roleId);
		values.put("time", record.time);
		values.put("state", record.state);
		getWritableDatabase().insert("crash", null, values);
		close();
	}

	public List<Record> getAll() {
		List<Record> list = new ArrayList<Record>();
		// Ordering by the autoincrement id returns records in the order they were stored. The
		// uploads count is not read back.
		Cursor c = getReadableDatabase().query("crash", new String[] { "tag", "err", "name", "data", "role", "time", "state" },
				null, null, null, null, "id");
		while (c.moveToNext()) {
			Record record = new Record();
			record.tag = c.getString(0);
			record.errCode = c.getInt(1);
			record.name = c.getString(2);
			record.data = c.getString(3);
			record.roleId = c.getString(4);
			record.time = c.getLong(5);
			record.state = c.getString(6);
			list.add(record);
		}
		c.close();
		close();
		return list;
	}

	public void clearAndReset() {
		// Every row is removed. AUTOINCREMENT keeps its sequence, so later ids continue past the
		// deleted ones.
		getWritableDatabase().delete("crash", null, null);
		close();
	}

	public void incrUploadNumOfAll() {
		// Every stored row is counted, whichever ones the last upload actually carried.
		getWritableDatabase().execSQL("UPDATE crash SET uploads = uploads + 1");
		close();
	}
}
