package com.belnovio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belnovio.android.util.Utility;
import com.belnovio.model.FileItem;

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
		DBHelper.checkDatabase();
		DBHelper bookmark = DBHelper.getInstance(DBHelper.DATABASE_NAME_BOOKMARK);
		assertTrue(bookmark.tableExists("History"));
		bookmark.close();
		DBHelper db = DBHelper.getInstance(DBHelper.DATABASE_NAME_MAIN);
		assertTrue(db.executeNonQuery("insert into Downloading (Name) values ('a')"));
		assertEquals("", db.executeScalar("select Mac from Downloading"));
		db.close();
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
		db.insertVideoFile(files);
		assertTrue(db.insertRecentVideoFile("/v/a.mp4", null, 0));
		db.clearVideoFile("/v");
		ArrayList<FileItem> left = db.getVideoFile();
		assertEquals(1, left.size());
		assertEquals("/v/a.mp4", left.get(0).FilePath);
		db.close();
	}
}
