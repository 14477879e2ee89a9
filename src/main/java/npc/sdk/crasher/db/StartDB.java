/*
 * Keeps registration payloads that could not be sent in the table "start" of crasher_start.db,
 * schema version 1, and hands them back as HttpSubmit entries with the action "register". Each row
 * holds the text, an autoincrement id that follows the order rows were stored in, and an uploads
 * counter that starts at 0. Every public method opens the database, runs one statement or query
 * and then closes the helper, so no connection stays open between calls.
 */
package npc.sdk.crasher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import npc.sdk.crasher.proto.HttpSubmit;

/**
 * Registrations that could not be sent, kept until an upload takes them.
 */
public class StartDB extends SQLiteOpenHelper {

	public StartDB(Context context) {
		super(context, "crasher_start.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE start (id INTEGER PRIMARY KEY AUTOINCREMENT, meta TEXT, uploads INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void store(String meta) {
		ContentValues values = new ContentValues();
		values.put("meta", meta);
		getWritableDatabase().insert("start", null, values);
		close();
	}

	/**
	 * Only the meta column is read, so the entries carry no id. order and limit go straight to
	 * SQLite, and a null limit returns every row.
	 */
	private List<HttpSubmit> query(String order, String limit) {
		List<HttpSubmit> list = new ArrayList<HttpSubmit>();
		Cursor c = getReadableDatabase().query("start", new String[] { "meta" }, null, null, null, null, order, limit);
		while (c.moveToNext()) {
			HttpSubmit submit = new HttpSubmit();
			submit.setAction("register");
			submit.setPostData(c.getString(0));
			list.add(submit);
		}
		c.close();
		close();
		return list;
	}

	/** The newest registration, or null. */
	public HttpSubmit getLastToSubmit() {
		List<HttpSubmit> list = query("id DESC", "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public List<HttpSubmit> getAllToSubmit() {
		return query("id", null);
	}

	/** Removes the registration with this id; -1 removes the newest. */
	public void remove(int id) {
		// -1 deletes the row with the highest id, which is the row getLastToSubmit returns. On an
		// empty table the subquery gives NULL, so nothing is removed.
		if (id == -1) {
			getWritableDatabase().execSQL("DELETE FROM start WHERE id = (SELECT MAX(id) FROM start)");
		} else {
			getWritableDatabase().delete("start", "id = ?", new String[] { String.valueOf(id) });
		}
		close();
	}

	public void clearAndReset() {
		getWritableDatabase().delete("start", null, null);
		close();
	}

	public void incrUpdloaNumOfAllRecords() {
		getWritableDatabase().execSQL("UPDATE start SET uploads = uploads + 1");
		close();
	}
}
