/*
 * Keeps bookmarks and browsing history in two tables, Bookmark and History, of bookmark.db, using
 * SQL strings built with String.format. Bookmark rows form a tree through ParentId, and siblings
 * are ordered by an [Index] column that insert, deleteById and changedIndex keep renumbered.
 * History rows hang under one FOLDER row per calendar day. Each method that touches the database
 * gets a helper from DBHelper.getInstance and closes it before returning, so calls share no state
 * beyond the database. parseFromDatabase turns the returned column maps into Bookmark objects.
 */
package com.belnovio.model;

import android.text.format.DateFormat;

import com.belnovio.android.util.Utility;
import com.belnovio.util.DBHelper;
import com.belnovio.util.WebApi;
import com.belnovio.util.Const;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Bookmark {
    /**
     * Stored in the Type column as its ordinal (WEBVIDEO 0, URL 1, FOLDER 2), so reordering these
     * constants changes what existing rows mean.
     */
    public enum  BOOKMARKTYPE
    {
        WEBVIDEO,
        URL,
        FOLDER
    }
	public int id; 
	/**
	 * Id of the containing folder row; top-level entries use 0, as addWebVideoToBookmark and the
	 * history day folders do.
	 */
	public int parentId; 
	/**
	 * Position among siblings with the same parentId; getBookmarkByParentId sorts by it.
	 */
	public int index; 
	public String name;
	public String url;
	public Date updateTime;
	public BOOKMARKTYPE type;
	/**
	 * True when the object was read from the History table rather than Bookmark.
	 */
	public boolean isHistory;
	public int depth;
	
	/**
	 * Appends the bookmark after its last sibling and skips the insert when a row with the same
	 * name, url, type and parent already exists. The object's index is overwritten with max+1, so
	 * siblings at 0..3 give 4. Its updateTime is ignored and the current time in milliseconds is
	 * stored instead.
	 */
	public static void insert(Bookmark bookmark)
	{
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if(helper != null){
			String sql = String.format(Locale.US, "select max([Index]) MAXINDEX from Bookmark where ParentId=%d", bookmark.parentId);
			ArrayList<HashMap<String, Object>> rows = helper.query(sql);	
			if(rows != null && rows.size() > 0)
			{		
				HashMap<String, Object> row = rows.get(0);
				bookmark.index = Utility.parseInt(row.get("MAXINDEX")) + 1; // 向后追加
			}
			
			// Single quotes are doubled so the value stays inside its SQL string literal, e.g.
			// Bob's becomes Bob''s.
			String name = "";
			if (!Utility.stringIsEmpty(bookmark.name))
				name = bookmark.name.replace("'", "''");

			String url = "";
			if (!Utility.stringIsEmpty(bookmark.url))
				url = bookmark.url.replace("'", "''");
			sql = String.format(Locale.US, "select * from Bookmark where Name='%s' and Url='%s' and Type=%d and ParentId=%d",name,url,bookmark.type.ordinal(),bookmark.parentId);
			rows = helper.query(sql);
			if(rows == null || rows.size() == 0)
			{
				sql = String.format(Locale.US, "insert into Bookmark (ParentId,Name,Url,[Index],Type,UpdateTime) values (%d,'%s','%s',%d,%d,%d)", 
									bookmark.parentId, name, url, bookmark.index, bookmark.type.ordinal(), System.currentTimeMillis());					
				helper.executeNonQuery(sql);	
			}		
			helper.close();
		}
	}
	
	/**
	 * Removes a row, and for a folder its whole subtree. Child folders are deleted first by
	 * recursion, then every remaining child of the folder. Later siblings then shift down one
	 * place to close the gap: deleting index 2 of 0..4 turns 3 and 4 into 2 and 3.
	 */
	public static void deleteById(int id) 
	{
		DBHelper helper= DBHelper.getInstance("bookmark.db");
		if(helper != null){
			Bookmark bookmark = getBookmarkById(id);
			String sql = null;
			if (bookmark != null) {
				if (bookmark.type == BOOKMARKTYPE.FOLDER) {
					sql = String.format(Locale.US, "select Id from Bookmark where ParentId=%d and Type=%d",bookmark.id,BOOKMARKTYPE.FOLDER.ordinal());
					ArrayList<HashMap<String, Object>> rows = helper.query(sql);
					if(rows != null && rows.size() > 0)
					{
						for(int i = 0; i < rows.size(); i++)
						{
							HashMap<String, Object> row = rows.get(i);
							int tmpId = Utility.parseInt(row.get("Id"));
							deleteById(tmpId); 
						}
					}					
					sql = String.format(Locale.US, "delete from Bookmark where ParentId=%d",bookmark.id);
					helper.executeNonQuery(sql);
				}
				sql = String.format(Locale.US, "update Bookmark set [Index]=[Index]-1 where ParentId=%d and [Index]>%d",bookmark.parentId,bookmark.index);
				helper.executeNonQuery(sql);
			}
			// Runs even when getBookmarkById found nothing, in which case no row matches and
			// nothing is deleted.
			sql = String.format(Locale.US, "delete from Bookmark where Id=%d",id);
			helper.executeNonQuery(sql);
			helper.close();
		}
	}
	
	/**
	 * Rewrites every column of the row with this id and stamps the current time. Sibling indexes
	 * are not renumbered here; changedIndex does that when a position changes.
	 */
	public static void update(Bookmark bookmark)
	{
		String name = "";
		if (!Utility.stringIsEmpty(bookmark.name))
			name = bookmark.name.replace("'", "''");

		String url = "";
		if (!Utility.stringIsEmpty(bookmark.url))
			url = bookmark.url.replace("'", "''");

		String sql =  String.format(Locale.US, "update Bookmark set ParentId=%d,Name='%s',Url='%s',[Index]=%d,Type=%d,UpdateTime=%d where Id=%d", 
							bookmark.parentId, name, url, bookmark.index, bookmark.type.ordinal(), System.currentTimeMillis(), bookmark.id);		
		Utility.LogD("insert sql:%s", sql);
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if(helper != null){
			helper.executeNonQuery(sql);			
			helper.close();
		}
	}

	/**
	 * Moves a row from oldIndex to newIndex within one folder by shifting the rows in between by
	 * one place. Moving 2 to 5 turns 3,4,5 into 2,3,4; moving 5 to 2 turns 2,3,4 into 3,4,5. Equal
	 * indexes fall to the else branch, whose range is empty.
	 */
	public static void changedIndex(int id, int oldIndex, int newIndex, int parentId) {
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if (helper != null) {
			String sql = null;
			if (oldIndex < newIndex) {
				sql = String
						.format("update Bookmark set [Index] = [Index] - 1 where parentId = %d and [Index] > %d and [Index] <= %d",
								parentId,oldIndex, newIndex);
				helper.executeNonQuery(sql);
			} else {
				sql = String
						.format("update Bookmark set [Index] = [Index] + 1 where parentId = %d and [Index] >= %d and [Index] < %d",
								parentId,newIndex, oldIndex);
				helper.executeNonQuery(sql);
			}
			// Neither shift range includes oldIndex, so the moved row is untouched until this
			// final write.
			sql = String.format(
					"update Bookmark set [Index] = %d where id = %d", newIndex,
					id);
			helper.executeNonQuery(sql);

			helper.close();
		}
	}
	
	/**
	 * Returns the folder's children sorted by [Index], skipping negative ids. Returns null, not an
	 * empty list, when there is no helper or no rows match.
	 */
	public static ArrayList<Bookmark> getBookmarkByParentId(int parentId) {
		ArrayList<Bookmark> list = null;
		String sql = String.format(
				"select Id, ParentId, Name, Url, Type, UpdateTime from Bookmark where ParentId=%d and Id>=0 order by [Index]", parentId);
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if (helper == null)
			return list;
		ArrayList<HashMap<String, Object>> rows = helper.query(sql);
		helper.close();
		list = new ArrayList<Bookmark>();
		if (rows == null || rows.size() == 0)
			return null;
		for (int i = 0; i < rows.size(); i++) {
			HashMap<String, Object> row = rows.get(i);
			Bookmark bookmark = parseFromDatabase(row, false);
			if (bookmark != null)
				list.add(bookmark);
		}
		return list;
	}

	/**
	 * Selects [Index], which deleteById needs to close the gap among siblings; returns null when
	 * nothing matches.
	 */
	public static Bookmark getBookmarkById(int id)
	{
		Bookmark bookmark = null;
		String sql = String.format(Locale.US, "select Id, ParentId, Name, Url, [Index], Type, UpdateTime from Bookmark where Id=%d", id);
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if(helper == null)
			return bookmark;
		ArrayList<HashMap<String, Object>> rows = helper.query(sql);
		helper.close();
		if(rows == null || rows.size() == 0)
			return null;
		HashMap<String, Object> row = rows.get(0);	
		bookmark = parseFromDatabase(row, false);
		return bookmark;
	}
	
	/**
	 * Matches url and type exactly and returns only the first row, or null; addWebVideoToBookmark
	 * uses it as a duplicate check.
	 */
	public static Bookmark getBookmarkByUrl(String book_url,BOOKMARKTYPE type)
	{
		Bookmark bookmark = null;
		String url = "";
		if (!Utility.stringIsEmpty(book_url))
			url = book_url.replace("'", "''");
		String sql = String.format(Locale.US, "select Id, ParentId, Name, Url, Type, UpdateTime from Bookmark where Url='%s' and Type=%d",url,type.ordinal());
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if(helper == null)
			return bookmark;
		ArrayList<HashMap<String, Object>> rows = helper.query(sql);
		helper.close();
		if(rows == null || rows.size() == 0)
			return null;
		HashMap<String, Object> row = rows.get(0);	
		bookmark = parseFromDatabase(row, false);
		return bookmark;
	}
	
	/**
	 * Returns every row of the type across all folders, with no ORDER BY, or null when there are
	 * none.
	 */
	public static ArrayList<Bookmark> getBookmarkByType(BOOKMARKTYPE type)
	{
		ArrayList<Bookmark> list = null;
		String sql = String.format(Locale.US, "select Id, ParentId, Name, Url, Type, UpdateTime from Bookmark where Type=%d",type.ordinal());
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if(helper == null)
			return list;
		ArrayList<HashMap<String, Object>> rows = helper.query(sql);
		helper.close();
		if(rows == null || rows.size() == 0)
			return null;
		list = new ArrayList<Bookmark>();
		for(int i = 0; i < rows.size(); i++)		
		{
			HashMap<String, Object> row = rows.get(i);	
			Bookmark bookmark = parseFromDatabase(row, false);
			if(bookmark != null)
				list.add(bookmark);
		}
		return list;
	}

	/**
	 * Stores a web video as a top-level WEBVIDEO bookmark whose url is the video id in decimal,
	 * e.g. id 42 gives "42". Does nothing if a bookmark with that url already exists.
	 */
	public static void addWebVideoToBookmark(WebVideo video) {
        if (video != null) {
            Bookmark checkBookmark = Bookmark.getBookmarkByUrl(String
                    .format("%d", video.id), Bookmark.BOOKMARKTYPE.WEBVIDEO);
            if (checkBookmark == null) {
                Bookmark bookmark = new Bookmark();
                bookmark.name = video.name;
                bookmark.url = String.format("%d", video.id);
                bookmark.type = Bookmark.BOOKMARKTYPE.WEBVIDEO;
                bookmark.parentId = 0;
                bookmark.updateTime = new Date();
                Bookmark.insert(bookmark);
            }
        }
    }

	/**
	 * Collects up to 20 URL bookmarks whose name contains the text, then up to 10 history rows
	 * whose name or url contains it. Each group is sorted by name, and the history entries are
	 * flagged isHistory. A null text becomes the pattern '%%', which matches every non-null value.
	 */
	public static ArrayList<Bookmark> search(String name)
	{
		if (name == null)
			name = "";
		else
			name = name.replace("'", "''");
		String sql = String.format(Locale.US, "select * from Bookmark where Name like '%%%s%%' and Type=%d order by Name limit(20)",name,BOOKMARKTYPE.URL.ordinal());
		String sql2 = String.format("select * from History where (Name like '%%%s%%' or Url like '%%%s%%') order by Name limit(10)",name,name);
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		// Unlike the other readers, this returns an empty list rather than null.
		if(helper == null)
			return new ArrayList<Bookmark>();
		ArrayList<HashMap<String, Object>> rows = helper.query(sql);
		ArrayList<HashMap<String, Object>> rows2 = helper.query(sql2);
		helper.close();
		ArrayList<Bookmark> list = new ArrayList<Bookmark>();
		if(rows != null && rows.size() >= 0)
		{
			for(int i = 0; i < rows.size(); i++)		
			{
				HashMap<String, Object> row = rows.get(i);	
				Bookmark bookmark = parseFromDatabase(row, false);
				if(bookmark != null)
					list.add(bookmark);
			}
		}
		if(rows2 != null && rows2.size() >= 0)
		{
			for(int i = 0; i < rows2.size(); i++)		
			{
				HashMap<String, Object> row = rows2.get(i);	
				Bookmark bookmark = parseFromDatabase(row, true);
				if(bookmark != null)
					list.add(bookmark);
			}
		}
		return list;
	}

	/**
	 * Builds a Bookmark from one column map; any exception thrown while reading the columns makes
	 * it return null.
	 */
	public static Bookmark parseFromDatabase(HashMap<String, Object> row, boolean isHistory)
	{
		Bookmark bookmark = null;
		if(row == null || row.size() == 0)
			return null;
		try {
			bookmark = new Bookmark();
			bookmark.id = Utility.parseInt(row.get("Id"));
			bookmark.parentId = Utility.parseInt(row.get("ParentId"));
			bookmark.name = (String) row.get("Name");
			bookmark.url = (String) row.get("Url");
			bookmark.index = Utility.parseInt(row.get("Index"));
			int type = Utility.parseInt(row.get("Type"));
			// Type codes other than 0, 1 and 2 fall back to WEBVIDEO.
			bookmark.type = BOOKMARKTYPE.WEBVIDEO;
			if(type == 0)
				bookmark.type = BOOKMARKTYPE.WEBVIDEO;
			else if(type == 1)
				bookmark.type = BOOKMARKTYPE.URL;
			else if(type == 2)
				bookmark.type = BOOKMARKTYPE.FOLDER;
			// UpdateTime holds epoch milliseconds, as written by System.currentTimeMillis in the
			// insert and update methods.
			bookmark.updateTime = new Date(Utility.parseLong(row.get("UpdateTime")));
			bookmark.isHistory = isHistory;
		} catch (Exception e) {
			e.printStackTrace();
			bookmark = null;
		}
		return bookmark;
	}

	//////////////////////////////// history
	public static void insertHistoryUrl(String url,String name) {
		// Records a visit under today's folder in History. It finds the FOLDER row named
		// yyyy-MM-dd, creating it through insertHistory if absent. It then deletes any earlier
		// entry for the same url under that folder and inserts a new one, so a repeat visit gets
		// the newest Id and is listed first by getHistoryByParentId.
		String name1 = "";
		if (!Utility.stringIsEmpty(name))
			name1 = name.replace("'", "''");

		String url1 = "";
		if (!Utility.stringIsEmpty(url))
			url1 = url.replace("'", "''");
		
		int historyId = 0;
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if (helper != null) {
			CharSequence day = DateFormat.format("yyyy-MM-dd", new Date());
			String sql = String.format(
					"select Id from History where Name='%s' and Type=%d", day,BOOKMARKTYPE.FOLDER.ordinal());
			String id = helper.executeScalar(sql);
			if(id != null && id.length() > 0)
				historyId = Utility.parseInt(id);
			// historyId 0 means no folder was found. The folder is inserted with ParentId 0, and
			// its new Id is read back with the same query.
			if(historyId == 0)
			{
				Bookmark bookmark = new Bookmark();
				bookmark.name = day.toString();
				bookmark.type = BOOKMARKTYPE.FOLDER;
				insertHistory(bookmark);
				sql = String.format(
						"select Id from History where Name='%s' and Type=%d", day,BOOKMARKTYPE.FOLDER.ordinal());
				historyId = Utility.parseInt(helper.executeScalar(sql));
			}
			sql = String.format(
					"delete from History where Url='%s' and ParentId=%d", url1,historyId);
			helper.executeNonQuery(sql);
			sql = String.format(
					"insert into History (ParentId,Name,Url,Type,UpdateTime) values (%d,'%s','%s',%d,%d)",
					historyId, name1, url1, BOOKMARKTYPE.URL.ordinal(),
					System.currentTimeMillis());
			Utility.LogD("insert sql:%s", sql);
			helper.executeNonQuery(sql);
			helper.close();
		}
	}
	
	/**
	 * Inserts one History row with the object's fields and the current time, with no duplicate
	 * check.
	 */
	public static void insertHistory(Bookmark bookmark)
	{
		String name = "";
		if (!Utility.stringIsEmpty(bookmark.name))
			name = bookmark.name.replace("'", "''");

		String url = "";
		if (!Utility.stringIsEmpty(bookmark.url))
			url = bookmark.url.replace("'", "''");
		
		String sql =  String.format(Locale.US, "insert into History (ParentId,Name,Url,Type,UpdateTime) values (%d,'%s','%s',%d,%d)", 
							bookmark.parentId, name, url, bookmark.type.ordinal(), System.currentTimeMillis());		
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if(helper != null){
			helper.executeNonQuery(sql);			
			helper.close();
		}
	}
	
	/**
	 * Deletes one row by id; deleting a day folder leaves its entries in the table.
	 */
	public static void deleteHistory(final int id) 
	{
		String sql = String.format(Locale.US, "delete from History where Id=%d",id);
		DBHelper helper= DBHelper.getInstance("bookmark.db");
		if(helper != null){
			helper.executeNonQuery(sql);
			helper.close();
		}
	}
	
	public static void clearHistory()
	{
		String sql = "delete from History";
		DBHelper helper= DBHelper.getInstance("bookmark.db");
		if(helper != null){
			helper.executeNonQuery(sql);
			helper.close();
		}
	}
	
	/**
	 * Deletes every History row, day folders included, whose UpdateTime in milliseconds is earlier
	 * than date.
	 */
	public static void cleaHistory(long date) 
	{
		String sql = String.format(Locale.US, "delete from History where UpdateTime<%d",date);
		DBHelper helper= DBHelper.getInstance("bookmark.db");
		if(helper != null){
			helper.executeNonQuery(sql);
			helper.close();
		}
	}
	
	/**
	 * Returns the entries of one day folder, or the day folders themselves for parentId 0, newest
	 * Id first; returns null when there are none.
	 */
	public static ArrayList<Bookmark> getHistoryByParentId(int parentId)
	{
		ArrayList<Bookmark> list = null;
		String sql = String.format(Locale.US, "select Id,Name,Url,Type,UpdateTime from History where ParentId=%d order by Id desc", parentId);

		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if(helper == null)
			return list;
		ArrayList<HashMap<String, Object>> rows = helper.query(sql);
		helper.close();
		if(rows == null || rows.size() == 0)
			return null;
		list = new ArrayList<Bookmark>();
		for(int i = 0; i < rows.size(); i++)		
		{
			HashMap<String, Object> row = rows.get(i);	
			Bookmark history = parseFromDatabase(row,true);
			if (history != null)
				list.add(history);
		}
		return list;
	}

	public static Bookmark getHistoryById(int id)
	{
		Bookmark history = null;
		String sql = String.format(Locale.US, "select Id,Name,Url,Type,UpdateTime from History where Id=%d",id);
		DBHelper helper = DBHelper.getInstance("bookmark.db");
		if(helper == null)
			return history;
		ArrayList<HashMap<String, Object>> rows = helper.query(sql);
		helper.close();
		if(rows == null || rows.size() == 0)
			return null;
		HashMap<String, Object> row = rows.get(0);	
		history = parseFromDatabase(row,true);
		return history;
	}
	
	/**
	 * Joins the url of every bookmark in the Const.MYFAVORITE_PARENTID folder with commas, e.g.
	 * "12,34,56", and passes the string to WebApi.myFavoriteUpgrade. Nothing is sent for an empty
	 * folder.
	 */
	public static void handleOldMyFavorite()
	{
		ArrayList<Bookmark> list = Bookmark.getBookmarkByParentId(Const.MYFAVORITE_PARENTID);
		if(list != null && list.size() > 0)
		{
			String mvId = null;
			for(Bookmark bookmark:list)
			{
				if(mvId == null)
					mvId = bookmark.url;
				else
					mvId += ","+bookmark.url;
			}
			if(!Utility.stringIsEmpty(mvId))
				WebApi.myFavoriteUpgrade(mvId);
		}
	}
	
	/**
	 * Deletes every WEBVIDEO bookmark in any folder, not only those in the folder read by
	 * handleOldMyFavorite.
	 */
	public static void clearOldMyFavorite()
	{
		String sql = String.format(Locale.US, "delete from Bookmark where Type=%d",BOOKMARKTYPE.WEBVIDEO.ordinal());
		DBHelper helper= DBHelper.getInstance("bookmark.db");
		if(helper != null){
			helper.executeNonQuery(sql);
			helper.close();
		}
	}
}
