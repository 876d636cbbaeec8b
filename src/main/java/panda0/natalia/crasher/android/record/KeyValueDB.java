/*
 * Keeps one process-wide SQLite helper over "keyvalue.db". Its tables are made on demand by
 * useTable rather than in onCreate. Every public method synchronizes on the single instance, so
 * the table name stays fixed for the length of a call. A useTable call switches the table for
 * every caller that comes after it.
 */
package panda0.natalia.crasher.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Keys and values in SQLite, a table per name; the table in use is chosen by useTable. */
public class KeyValueDB extends SQLiteOpenHelper {
	private static KeyValueDB instance;

	private String table = "KeyValue";

	private KeyValueDB(Context context) {
		super(context, "keyvalue.db", null, 1);
	}

	public static synchronized KeyValueDB getInstance(Context context) {
		if (instance == null) {
			// The application context is used, so the singleton holds no activity.
			instance = new KeyValueDB(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void useTable(String name) {
		// The name is quoted as an identifier with inner quotes doubled, so a"b becomes "a""b".
		table = "\"" + name.replace("\"", "\"\"") + "\"";
		// An existing table keeps its rows, and a missing one is created empty.
		getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + table + " (key TEXT PRIMARY KEY, value TEXT)");
	}

	/** Inserts the key, or replaces its value. */
	public synchronized void store(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// REPLACE deletes the old row for a duplicate key and inserts a new one, so a restored key
		// gets a new rowid and moves to the end of getAllKVRecord's order.
		getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Null when the key is absent. */
	public synchronized KVRecord getKVRecord(String key) {
		Cursor cursor = getReadableDatabase().query(table, new String[] { "key", "value" }, "key = ?",
				new String[] { key }, null, null, null);
		try {
			// The key is the primary key, so at most one row can match.
			return cursor.moveToFirst() ? new KVRecord(cursor.getString(0), cursor.getString(1)) : null;
		} finally {
			cursor.close();
		}
	}

	/** In the order they were stored. */
	public synchronized List<KVRecord> getAllKVRecord() {
		List<KVRecord> records = new ArrayList<KVRecord>();
		Cursor cursor = getReadableDatabase().query(table, new String[] { "key", "value" }, null, null, null, null,
				"rowid");
		try {
			while (cursor.moveToNext()) {
				records.add(new KVRecord(cursor.getString(0), cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}
		return records;
	}
}
