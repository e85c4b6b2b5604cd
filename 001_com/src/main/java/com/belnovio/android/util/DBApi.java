package com.belnovio.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each call opens the database again if it was closed. One lock serves every helper, because
 * callers make a new helper per call from several threads.
 */
public abstract class DBApi extends SQLiteOpenHelper implements LocalDatabase {
	private static final Object LOCK = new Object();
	protected String dbName;

	public DBApi(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		dbName = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/** Runs upgrade once for each version the file is brought to. */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int version = oldVersion + 1; version <= newVersion; version++)
			upgrade(db, version);
	}

	protected void upgrade(SQLiteDatabase db, int version) {
	}

	/** One map per row: column name or alias to its text (or null). Empty on error. */
	public ArrayList<HashMap<String, Object>> query(String sql) {
		return query(sql, null);
	}

	public ArrayList<HashMap<String, Object>> query(String sql, String[] args) {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		synchronized (LOCK) {
			Cursor cursor = null;
			try {
				cursor = getWritableDatabase().rawQuery(sql, args);
				while (cursor.moveToNext()) {
					HashMap<String, Object> row = new HashMap<String, Object>();
					for (int i = 0; i < cursor.getColumnCount(); i++)
						row.put(cursor.getColumnName(i), cursor.getString(i));
					rows.add(row);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return rows;
	}

	/** The first column of the first row, or null. */
	public String executeScalar(String sql) {
		synchronized (LOCK) {
			Cursor cursor = null;
			try {
				cursor = getWritableDatabase().rawQuery(sql, null);
				return cursor.moveToFirst() ? cursor.getString(0) : null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}

	public boolean executeIsExists(String sql) {
		return query(sql).size() > 0;
	}

	public boolean executeNonQuery(String sql) {
		return executeNonQuery(sql, new Object[0]);
	}

	public boolean executeNonQuery(String sql, Object[] args) {
		synchronized (LOCK) {
			try {
				getWritableDatabase().execSQL(sql, args);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public void execSQL(String sql) {
		executeNonQuery(sql);
	}

	public boolean tableExists(String table) {
		return query("select name from sqlite_master where type='table' and name=?", new String[] { table }).size() > 0;
	}

	public boolean isTableExists(String table) {
		return tableExists(table);
	}
}
