/*
 * Checks the database helpers against Robolectric's SQLite. checkDatabase installs the bundled
 * databases: the bookmark database has a History table, and the main database's Downloading rows
 * read back an empty Mac. A downloaded web-video database replaces the rows under its root and
 * takes over its version. Clearing a folder's video files keeps the ones in the recent list. setUp
 * gives Utility the test application as its context before each test.
 */
package com.belnovio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.belnovio.android.util.Utility;
import com.belnovio.model.FileItem;
import com.belnovio.model.WebVideo;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBHelperTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Utility.setContext(app);
	}

	@Test
	public void bundledDatabasesAreCopied() {
		// checkDatabase runs before any getInstance, so the bundled files are in place when they
		// are opened.
		DBHelper.checkDatabase();
		DBHelper bookmark = DBHelper.getInstance(DBHelper.DATABASE_NAME_BOOKMARK);
		assertTrue(bookmark.tableExists("History"));
		bookmark.close();
		DBHelper db = DBHelper.getInstance(DBHelper.DATABASE_NAME_MAIN);
		assertTrue(db.executeNonQuery("insert into Downloading (Name) values ('a')"));
		// The insert sets only Name; the test expects the unset Mac column to read back as an
		// empty string, not null.
		assertEquals("", db.executeScalar("select Mac from Downloading"));
		db.close();
	}

	@Test
	public void downloadedWebVideoDbIsMergedIntoTheLocalOne() {
		DBHelper.checkDatabase();
		// Locally, root 500 holds 502; the downloaded version 3 of root 500 holds 501 only.
		WebVideo stale = new WebVideo();
		stale.id = 502;
		stale.parentId = 500;
		WebVideo.insert(stale);
		File file = new File(app.getCacheDir(), "download.db");
		SQLiteDatabase downloaded = SQLiteDatabase.openOrCreateDatabase(file, null);
		downloaded.execSQL("CREATE TABLE Info ([Id] INTEGER, [Version] INTEGER)");
		// Index is bracketed because it is an SQL keyword.
		downloaded.execSQL("CREATE TABLE WebVideo ([Id] INTEGER PRIMARY KEY, [ParentId] INTEGER, [Name] TEXT, [Description] TEXT, [Icon] TEXT, [Url] TEXT, [Version] INTEGER, [Index] INTEGER, [Type] INTEGER, [RequestInterval] INTEGER, [RequestTime] INTEGER, [ToUpdate] INTEGER, [UpdateTime] INTEGER, [Label] TEXT)");
		downloaded.execSQL("insert into Info (Id,Version) values (?,?)", new Object[] { 500, 3 });
		// The placeholders give row 501 Version 1, Index 1 and Type 2; Info gives root 500 version
		// 3.
		downloaded.execSQL("insert into WebVideo (Id,ParentId,Name,Description,Icon,Url,Version,[Index],Type,RequestInterval,RequestTime,ToUpdate,UpdateTime,Label) values (?,?,?,'','','',?,?,?,0,0,0,0,'')",
				new Object[] { 501, 500, "Harbor Lights", 1, 1, 2 });
		downloaded.close();
		// After the merge, root 500's version is 3, row 502 is gone and row 501 is present with
		// its name.
		WebVideo.processDb(file.getPath());
		assertEquals(3, WebVideo.getDBVersion(500));
		assertNull(WebVideo.getWebVideoById(502));
		assertEquals("Harbor Lights", WebVideo.getWebVideoById(501).name);
	}

	@Test
	public void rescanKeepsFilesOfTheRecentList() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		for (String path : new String[] { "/v/a.mp4", "/v/b.mp4" }) {
			FileItem file = new FileItem();
			file.FilePath = path;
			files.add(file);
		}
		// Both paths lie under /v; only a.mp4 is added to the recent list, and
		// clearVideoFile("/v") must leave just that one.
		db.insertVideoFile(files);
		assertTrue(db.insertRecentVideoFile("/v/a.mp4", null, 0));
		db.clearVideoFile("/v");
		ArrayList<FileItem> left = db.getVideoFile();
		assertEquals(1, left.size());
		assertEquals("/v/a.mp4", left.get(0).FilePath);
		db.close();
	}
}
