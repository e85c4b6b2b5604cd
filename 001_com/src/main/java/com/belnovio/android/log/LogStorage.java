/*
 * Stores LogItem records in a Log table of the database that BaseContentProvider.Default provides,
 * and reads or deletes them. Each public method gets the database through getLogDB, which creates
 * the table on first use, runs one statement, then closes the database. When there is no provider
 * or no database, each method does nothing and getLog returns null.
 */
package com.belnovio.android.log;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.util.JsonUtil;
import com.belnovio.android.util.LocalDatabase;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LogStorage {
	/**
	 * Set once the table is known to exist, so later calls skip the existence check for the rest
	 * of the process.
	 */
	private static boolean mDBReady = false;
	/**
	 * Synchronized so that two threads cannot both find the table missing and both try to create
	 * it.
	 */
	private synchronized static LocalDatabase getLogDB()
	{
		if(BaseContentProvider.Default == null) return null;
		LocalDatabase db = BaseContentProvider.Default.getDB();
		if(db == null)
			return null;
		if(!mDBReady)
		{
			if(!db.tableExists("Log"))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("create table Log([");
				sb.append("Id").append("] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT, [");
				sb.append("Url").append("] TEXT, [");
				sb.append("Headers").append("] Text, [");
				sb.append("Type").append("] INTEGER DEFAULT '0', [");
				sb.append("CreatedTime").append("] INTEGER DEFAULT '0'");
				sb.append(")");
				db.execSQL(sb.toString());									
			}
			mDBReady = true;
		}
		return db;
	}
	
	public static void deleteLog(int id){
		LocalDatabase db = getLogDB();
		if(db != null){
			String sql = String.format(Locale.US, "delete from Log where Id=%d", id);
			db.execSQL(sql);
			db.close();
		}
	}
	/**
	 * A count of zero or less reads every row. Returns null, not an empty list, when there are no
	 * rows or no database.
	 */
	public static List getLog(int count){
		LocalDatabase db = getLogDB();
		ArrayList results = null;
		if(db != null){
			String sql;
			if(count > 0)
				sql = String.format(Locale.US, "select * from Log limit %d", count);
			else
				sql = "select * from Log";
			// The database is closed before the rows are converted, because the conversion only
			// reads the returned maps.
			List datas = db.query(sql);
			db.close();
			if(datas != null && datas.size() > 0){
				results = new ArrayList();
				for(HashMap data : (ArrayList<HashMap>)datas){
					LogItem log = new LogItem(data);
					results.add(log);
				}
			}
		}
		return results;
	}
	public static void save(LogItem log){
		// Items without a URL are dropped without writing anything.
		if(log == null || Utility.stringIsEmpty(log.getUrl()))
			return;
		LocalDatabase db = getLogDB();
		if(db != null){
			StringBuilder sb = new StringBuilder();
			JSONObject jo = JsonUtil.toJSONObject(log.getHeaders());
			// When the headers convert to no JSON object, an empty string is stored in Headers.
			String headers = "";
			if(jo != null)
				headers = jo.toString();
			sb.append("insert into Log(");
			sb.append("Url, Headers, Type, CreatedTime");
			sb.append(") values(");
			// The two text values go through Utility.getDBString before being quoted. Locale.US
			// keeps the type and time as plain ASCII digits.
			sb.append(String.format(Locale.US, "'%s', '%s', %d, %d", Utility.getDBString(log.getUrl()), Utility.getDBString(headers), log.getType(), log.getCreatedTime()));
			sb.append(")");
			db.execSQL(sb.toString());
			db.close();
		}
	}
}
