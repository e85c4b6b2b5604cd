/*
 * Drives DBApi through an anonymous subclass on "t.db" whose onCreate makes table T and whose
 * upgrade adds one column per version step. The cases check that query results come back as text
 * keyed by column name or alias, that failures give empty, null or false results instead of
 * throwing, and that opening at a higher version runs every step in between.
 */
package com.belnovio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBApiTest {

	private DBApi open(int version) {
		return new DBApi(RuntimeEnvironment.getApplication(), "t.db", null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table T (Id INTEGER PRIMARY KEY, Name TEXT, Size INTEGER)");
			}

			@Override
			protected void upgrade(SQLiteDatabase db, int version) {
				// Each step adds a column named after its version, so going from 1 to 3 must add
				// both C2 and C3.
				db.execSQL("alter table T add column C" + version + " TEXT");
			}
		};
	}

	@Test
	public void queriesGiveTextByColumnName() {
		DBApi db = open(1);
		// Bound arguments keep the quote in "a'b" out of the SQL text.
		assertTrue(db.executeNonQuery("insert into T (Name,Size) values (?,?)", new Object[] { "a'b", 7 }));
		db.close();
		// The query runs after close(), so DBApi opens the database again on use; Size comes back
		// under its alias as the string "7".
		ArrayList<HashMap<String, Object>> rows = db.query("select Name, Size Total from T");
		assertEquals("a'b", rows.get(0).get("Name"));
		assertEquals("7", rows.get(0).get("Total"));
		assertEquals("1", db.executeScalar("select count(*) from T"));
		assertTrue(db.executeIsExists("select Id from T where Size=7"));
		assertFalse(db.executeIsExists("select Id from T where Size=8"));
		assertTrue(db.tableExists("T"));
		db.close();
	}

	@Test
	public void failuresGiveEmptyResults() {
		DBApi db = open(1);
		assertEquals(0, db.query("select * from NoSuchTable").size());
		// T exists but is empty here, so the scalar is null.
		assertNull(db.executeScalar("select Name from T"));
		assertFalse(db.executeNonQuery("delete from NoSuchTable"));
		assertFalse(db.tableExists("NoSuchTable"));
		db.close();
	}

	@Test
	public void upgradeRunsEveryStepUpToTheNewVersion() {
		// Creating and closing at version 1 first means the next open at 3 goes through the
		// upgrade.
		open(1).getWritableDatabase().close();
		DBApi db = open(3);
		assertTrue(db.executeNonQuery("insert into T (C2,C3) values ('x','y')"));
		db.close();
	}
}
