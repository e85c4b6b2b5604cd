/*
 * Opens three SQLite files through one helper class, the main, web-video and bookmark databases,
 * all at schema version 13. checkDatabase builds a helper for each file in turn, fills the file
 * from a bundled raw resource when it is missing or has no user tables, and closes the helper.
 * Schema steps in upgrade act only on the file whose name the helper holds. Every helper depends
 * on Utility's application context.
 */
package com.belnovio.util;

import android.database.sqlite.SQLiteDatabase;

import com.belnovio.android.util.DBApi;
import com.belnovio.android.util.Utility;
import com.molivideo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DBHelper extends DBApi {

	public static final String DATABASE_NAME_MAIN = "main.db";
	public static final String DATABASE_NAME_WEBVIDEO = "webvideo.db";
	public static final String DATABASE_NAME_BOOKMARK = "bookmark.db";
	/**
	 * Passed to DBApi as the schema version for all three files.
	 */
	private final static int DATABASE_VERSION = 13;

	/**
	 * Returns null when Utility has no context yet, so callers must check for null, as
	 * checkDatabase does. Each call builds a new helper rather than sharing one.
	 */
	public static DBHelper getInstance(String dbName) {
		DBHelper instance = null;
		if (Utility.getContext() == null)
			Utility.LogD("event", "instance is null");
		else
			instance = new DBHelper(dbName);
		return instance;
	}

	/**
	 * Package-private, so code outside this package goes through getInstance and its null check.
	 */
	DBHelper(String dbName) {
		super(Utility.getContext(), dbName, null, DATABASE_VERSION);
	}
	
	/**
	 * One class serves three database files, so each version step checks dbName and alters only
	 * the tables that file holds. DBApi runs one step for each version the file is brought to.
	 */
	@Override
	protected void upgrade(SQLiteDatabase db, int oldVersion) {
		// Every case ends in break, so one call applies only the step for the given oldVersion.
		switch (oldVersion) {
		case 9:
			if(dbName.equals(DATABASE_NAME_MAIN)){
				db.execSQL("alter table Downloading add column FailedCount INTEGER default 0");
			}
		break;
		case 10:
			if(dbName.equals(DATABASE_NAME_MAIN)){
				db.execSQL("alter table Downloading add column Folder TEXT");
				String value = Setting.getDownloadingFolder();
				// Single quotes in the folder path are replaced by the marker {[']} before
				// storage. A path such as /sd/Tom's is stored as /sd/Tom{[']}s.
				if (value.contains("'")) {
					value = value.replaceAll("'", "{[']}");
				}
				// With no where clause, every existing Downloading row gets the current
				// downloading folder.
				db.execSQL("update Downloading set Folder = ?", new Object[] { value });
			}
		break;
		case 11:
			if (dbName.equals(DATABASE_NAME_MAIN)) {
				// This step changes no tables. It only resets a start id kept in settings to 0.
				com.belnovio.util.Setting.setMediaInfoStartId(0);
			}
			break;
		case 12:
			if(dbName.equals(DATABASE_NAME_MAIN)){
				db.execSQL("alter table Downloading add column Type INTEGE default 0");
				db.execSQL("alter table Downloading add column WebVideoId INTEGER");
				db.execSQL("alter table Downloading add column SeasonId INTEGER");
				db.execSQL("alter table Downloading add column Episode INTEGER");
			} else if(dbName.equals(DATABASE_NAME_WEBVIDEO)){
				db.execSQL("alter table WebVideo add column Label text");
				// IF NOT EXISTS keeps these statements from failing when the table is already
				// present.
				db.execSQL("CREATE TABLE IF NOT EXISTS WebPlayHistory([Id] INTEGER PRIMARY KEY, [Url] TEXT, [Position] INTEGER,[Duration] INTEGER,[PlayTime] INTEGER)");
				db.execSQL("CREATE TABLE IF NOT EXISTS WebVideoBrowerHistory([WebVideoId] INTEGER PRIMARY KEY, [WebVideoItemId] INTEGER, [SeasonId] INTEGER,[Episode] INTEGER,[SiteId] INTEGER, [Duration] INTEGER, [PlayPosition] INTEGER)");
			}
			break;
		case 13:
			if(dbName.equals(DATABASE_NAME_MAIN)){
				// The default of '' gives existing rows an empty Mac instead of null.
				db.execSQL("alter table Downloading add column Mac text default ''");
				db.execSQL("CREATE TABLE IF NOT EXISTS MacAdresse([adresse] TEXT, [RemoteDLID] INTEGER, [RemoteDLURI] TEXT)");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * A file whose helper cannot be built, because there is no context, is skipped. Each helper is
	 * closed right after its check, so no connection stays open.
	 */
	public static void checkDatabase() {
		DBHelper helper = getInstance(DATABASE_NAME_MAIN);
		if (helper != null) {
			helper.createDatabase();
			helper.close();
		}
		helper = getInstance(DATABASE_NAME_WEBVIDEO);
		if (helper != null) {
			helper.createDatabase();
			helper.close();
		}
		helper = getInstance(DATABASE_NAME_BOOKMARK);
		if (helper != null) {
			helper.createDatabase();
			helper.close();
		}
	}

	/**
	 * Runs only when the file is absent. Opening and closing once makes the file exist before
	 * copyDB overwrites it with the bundled copy. Any failure is swallowed; a failed copy removes
	 * the file so a later call tries again.
	 */
	private void createDatabase() {
		String path = Utility.getContext().getDatabasePath(dbName).getPath();
		File file = new File(path);
		// The query runs only when the file exists, because || short-circuits. It lists tables
		// other than android_metadata and sqlite_sequence, so a file holding only those counts as
		// empty and is replaced too.
		if (!file.exists() || query("select name from sqlite_master where type='table' and name not in ('android_metadata','sqlite_sequence')").size() == 0) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				db.close();
				copyDB();
			} catch (Exception e) {
			}
		}
	}

	private void copyDB() {
		String path = Utility.getContext().getDatabasePath(dbName).getPath();
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {

			int id = 0;
			// Any name other than the three constants leaves id at 0. openRawResource throws for
			// 0, so the catch below handles that case.
			if (dbName.equals(DATABASE_NAME_MAIN))
				id = R.raw.main;
			else if (dbName.equals(DATABASE_NAME_WEBVIDEO))
				id = R.raw.webvideo;
			else if (dbName.equals(DATABASE_NAME_BOOKMARK))
				id = R.raw.bookmark;
			inputStream = Utility.getContext().getResources()
					.openRawResource(id);

			outputStream = new FileOutputStream(path);

			int length;
			byte[] buffer = new byte[8192];

			// Copies up to 8192 bytes at a time. read returns -1 at end of stream, which ends the
			// loop.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The stream is closed and set to null here so the file can be deleted and the finally
			// block does not close it a second time.
			Utility.closeStream(outputStream);
			outputStream = null;
			new File(path).delete();
		} finally {
			Utility.closeStream(outputStream);
			Utility.closeStream(inputStream);
		}
	}
}
