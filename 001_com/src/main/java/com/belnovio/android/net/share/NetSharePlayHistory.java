/*
 * Holds one played item from a network share (UPnP/DLNA or Samba) and stores it in the
 * NetShareDevicePlayHistory table, using a DBApi taken from BaseContentProvider.Default. Readers
 * turn each table row into an object through parserFromDatabase, and the Parcel methods copy an
 * object across process boundaries in a fixed field order. The writers first look for a matching
 * row. If there is none they prune the table and insert; otherwise they update the row. The
 * single-record writers then push the object into NetSharePlayHistoryManager's cache, and the
 * pruning step evicts what it deletes from that same cache. Each public database method gets its
 * own DBApi and closes it when finished; the pruning helper borrows the caller's open handle.
 */
package com.belnovio.android.net.share;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.model.DisplayItem;
import com.belnovio.android.util.DBApi;
import com.belnovio.android.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Locale;

import org.json.JSONObject;

public class NetSharePlayHistory extends DisplayItem implements Parcelable, Serializable {
	private static final long serialVersionUID = 3337459080023846420L;
	private boolean isCheckValid = false;// 是否已检查过
	private boolean isChecking = false; // 是否正在检查
	private String title = null;// 文件名基础信息 (不变)
	private String resource = null; // 资源地址 (dlna play地址 ； samba path ) (不变)
	/**
	 * When both sides have it, equals compares only this key, and getAllPlayHistory uses it as the
	 * map key; the pruning step also uses it to evict entries from the manager cache.
	 */
	private String contentKey = null; // 判断资源是否相同
	/**
	 * Holds one of the PlAYHISTORY_TYPE_* constants declared below; getSize and
	 * getCheckConnectedUrl branch on it.
	 */
	private int playHistoryType = -1;// 默认 PlAYHISTORY_TYPE_UNKNOWN

	/**
	 * Stored as JSON text in both the Extra column and the parcel; failed parses leave this empty
	 * object in place.
	 */
	private JSONObject extraInfo = new JSONObject(); // 携带信息

    private String videoFrameSize; // 视频分辨率 1280*720
	/**
	 * Lazily filled cache for getCheckConnectedUrl.
	 */
	private String checkConnectedUrl;

    /**
     * Computes the URL once and caches it. A UPnP entry uses the resource as is. A Samba entry
     * wraps the URI-encoded path with the local media server's web root. While the web root is
     * null, or the type is unknown, it returns null and retries on the next call.
     */
    public String getCheckConnectedUrl() {
        if (null==checkConnectedUrl){
            if(playHistoryType == PlAYHISTORY_TYPE_UPNPFILE) {
                checkConnectedUrl = resource;
            } else if(playHistoryType == PlAYHISTORY_TYPE_SAMBAFILE) {
                String mediaWebRoot = UpnpManager.getInstance().getLocalMediaServer().getMediaWebRoot();
                if(mediaWebRoot != null){
                    checkConnectedUrl = SambaNativeHelper.sambaWrapfile(Utility.encodeURI(resource),mediaWebRoot);
                }
            }
        }
        return checkConnectedUrl;
    }

    public long getPlayTime() {
        return PlayTime;
    }

    public void setPlayTime(long playTime) {
        PlayTime = playTime;
    }

    public int getId() {
		return Id;
	}

	public JSONObject getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(JSONObject extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setId(int id) {
		this.Id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public void setDuration(int duration) {
		Duration = duration;
	}

	public int getPlayPosition() {
		return PlayPosition;
	}

	public void setPlayPosition(int playPosition) {
		PlayPosition = playPosition;
	}

	public int getPlayHistoryType() {
		return playHistoryType;
	}

	public void setPlayHistoryType(int playHistoryType) {
		this.playHistoryType = playHistoryType;
	}
	
	public void setVideoFrameSize(String videoFrameSize){
        this.videoFrameSize = videoFrameSize;
    }

	public String getContentKey() {
		return contentKey;
	}

	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}

	public boolean isCheckValid() {
		return isCheckValid;
	}

	public void setCheckValid(boolean isCheckValid) {
		this.isCheckValid = isCheckValid;
	}

	public boolean isChecking() {
		return isChecking;
	}

	public void setChecking(boolean isChecking) {
		this.isChecking = isChecking;
	}

	/**
	 * Matching is tried in order of strength: contentKey if both sides have one, else title,
	 * resource and type if both have a resource, else title and type. For example, two entries
	 * with key "k" but different titles count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof NetSharePlayHistory))
			return false;
		NetSharePlayHistory h = (NetSharePlayHistory) o;
		if (h.contentKey != null && contentKey != null)
			return contentKey.equals(h.contentKey);
		if (h.resource != null && resource != null)
			return title.equals(h.title) && resource.equals(h.resource) && playHistoryType == h.playHistoryType;
		return title.equals(h.title) && playHistoryType == h.playHistoryType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match createFromParcel read for read, or every later field shifts. Id
	 * and the two checking flags are not written, so a parceled copy starts with the flags false.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(resource);
		dest.writeInt(playHistoryType);
		dest.writeString(extraInfo.toString());
		dest.writeString(contentKey);
		dest.writeString(Sample);
		dest.writeString(videoFrameSize);
		dest.writeInt(Duration);
		dest.writeInt(PlayPosition);
		dest.writeLong(PlayTime);
	}

	public static final Parcelable.Creator<NetSharePlayHistory> CREATOR =
	new Creator<NetSharePlayHistory>() {

		@Override
		public NetSharePlayHistory createFromParcel(Parcel source) {
			NetSharePlayHistory history = new NetSharePlayHistory();
			history.title = source.readString();
			history.resource = source.readString();
			history.playHistoryType = source.readInt();
			// On a parse failure, extraInfo keeps the empty JSONObject from its field initializer.
			try {
				history.extraInfo = new JSONObject(source.readString());
			} catch (Exception e) {
			}
			history.contentKey = source.readString();
			history.Sample = source.readString();
            history.videoFrameSize = source.readString();
			history.Duration = source.readInt();
			history.PlayPosition = source.readInt();
			history.PlayTime = source.readLong();
			return history;
		}

		@Override
		public NetSharePlayHistory[] newArray(int size) {
			return new NetSharePlayHistory[size];
		}
	};

	public final static int PlAYHISTORY_TYPE_UNKNOWN = -1;
	public final static int PlAYHISTORY_TYPE_UPNPFILE = 0;
	public final static int PlAYHISTORY_TYPE_SAMBAFILE = 1;

	/**
	 * Resets the inherited playback fields so a fresh entry has no duration, position or play
	 * time; parserFromDatabase relies on these defaults for absent columns.
	 */
	public NetSharePlayHistory() {
		super();
		Duration = 0;
		PlayPosition = 0;
		videoFrameSize = null;
		PlayTime = 0;
		IsDirectory = false;
	}

	/**
	 * Removes every row but does not touch the NetSharePlayHistoryManager cache.
	 */
	public static void deleteAll() {
		DBApi db = null;
		if (BaseContentProvider.Default != null) {
			db = BaseContentProvider.Default.getDB();
			if (db != null) {
				String sql = "delete from NetShareDevicePlayHistory";
				db.executeNonQuery(sql);
				db.close();
			}
		}
	}
	
	/**
	 * Keeps the rows but zeroes PlayPosition and PlayTime. getAllPlayHistories then filters them
	 * out, while getAllPlayHistory still returns them.
	 */
	public static void clearAllPlayHistory() {
		DBApi db = null;
		if (BaseContentProvider.Default != null) {
			db = BaseContentProvider.Default.getDB();
			if (db != null) {
				String sql = "update NetShareDevicePlayHistory set PlayPosition=?, PlayTime=?";
				db.executeNonQuery(sql, new Object[]{0, 0});
				db.close();
			}
		}
	}
	
	/**
	 * Matches an existing row by Title alone, unlike addPlayHistoryToDB, which needs four columns
	 * to match. Null elements are skipped. An exception stops the rest of the list, gets logged,
	 * and the handle is still closed. The manager cache is not notified.
	 */
	public static void addToDB(List<NetSharePlayHistory> playHistories) {
		String sql;
		DBApi db = null;
		if (BaseContentProvider.Default != null) {
			db = BaseContentProvider.Default.getDB();
			if (db != null) {
				try {
					for (NetSharePlayHistory playHistory : playHistories) {
						if (playHistory == null)
							continue;
						sql = "select * from NetShareDevicePlayHistory where Title=?";
						ArrayList<HashMap<String, Object>> items = db.query(sql, new String[] { playHistory.title });
						if (items == null || items.size() == 0) {
							// Pruning runs only before an insert, so updates never trigger it.
							removeUnusedShareNetPlayHistory(db);
							sql = "insert into NetShareDevicePlayHistory (Title, Resource, Type, Extra, ContentKey, Sample, Duration, PlayPosition, VideoFrameSize, PlayTime) values (?,?,?,?,?,?,?,?,?,?)";
							db.executeNonQuery(sql, new Object[] { playHistory.title, playHistory.resource, playHistory.playHistoryType,
									playHistory.extraInfo.toString(), playHistory.contentKey, playHistory.Sample, playHistory.Duration,
									playHistory.PlayPosition, playHistory.videoFrameSize, playHistory.PlayTime });
						} else {
							sql = "update NetShareDevicePlayHistory set Resource=?, Type=?, Extra=?, ContentKey=?, Sample=?,  Duration=? , PlayPosition=?, VideoFrameSize=?, PlayTime=? where Title=?";
							db.executeNonQuery(sql, new Object[] { playHistory.resource, playHistory.playHistoryType, playHistory.extraInfo.toString(),
									playHistory.contentKey, playHistory.Sample, playHistory.Duration,
									playHistory.PlayPosition, playHistory.videoFrameSize, playHistory.PlayTime, playHistory.title });
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null) {
						db.close();
					}
				}
			}
		}
	}

	/**
	 * Returns only entries that can be resumed, meaning both a stored position and a play time
	 * above zero.
	 */
	public static ArrayList<NetSharePlayHistory> getAllPlayHistories() {
		ArrayList<NetSharePlayHistory> histories = new ArrayList<NetSharePlayHistory>();
		String sql;
		if (BaseContentProvider.Default != null) {
			sql = "select * from NetShareDevicePlayHistory where PlayPosition > 0 and PlayTime > 0";
			DBApi db = BaseContentProvider.Default.getDB();
			if (db != null) {
				ArrayList<HashMap<String, Object>> items = db.query(sql);
				db.close();
				NetSharePlayHistory playHistory;
				for (HashMap<String, Object> item : items) {
					playHistory = parserFromDatabase(item);
					if(playHistory!=null)
						histories.add(playHistory);
				}
			}
		}
		return histories;
	}

	/**
	 * Rows without a ContentKey are dropped. If two rows share a key, the one returned later by
	 * the query replaces the earlier one in the map.
	 */
	public static ConcurrentHashMap<String, NetSharePlayHistory> getAllPlayHistory() {
		ConcurrentHashMap<String, NetSharePlayHistory> histories = new ConcurrentHashMap<String, NetSharePlayHistory>();
		String sql;
		if (BaseContentProvider.Default != null) {
			sql = "select * from NetShareDevicePlayHistory";
			DBApi db = BaseContentProvider.Default.getDB();
			if (db != null) {
				ArrayList<HashMap<String, Object>> items = db.query(sql);
				db.close();
				NetSharePlayHistory playHistory;
				for (HashMap<String, Object> item : items) {
					playHistory = parserFromDatabase(item);
					if(playHistory!=null && playHistory.getContentKey() != null)
						histories.put(playHistory.getContentKey(), playHistory);
				}
			}
		}
		return histories;
	}
	
	/**
	 * A row is deleted only when all four columns match this object's values.
	 */
	public static void deleteFromDB(NetSharePlayHistory playHistory) {
		String sql;
		if (playHistory == null)
			return;
		if (BaseContentProvider.Default != null) {
			sql = "delete from NetShareDevicePlayHistory where Title=? and Resource=? and Type=? and ContentKey=?";
			DBApi db = BaseContentProvider.Default.getDB();
			if (db != null) {
				try {
					db.executeNonQuery(sql, new Object[] { playHistory.title, playHistory.resource, playHistory.playHistoryType, playHistory.contentKey });
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null) {
						db.close();
					}
				}
			}
		}
	}

	public final static String kPlayHistoryCreatorName = "PLAYHISTORY_CREATOR";

	/**
	 * Copies only the columns present in the map, so absent ones keep the constructor defaults. It
	 * returns null for a null or empty map, and callers skip those nulls.
	 */
	public static NetSharePlayHistory parserFromDatabase(HashMap<String, Object> map) {
		if (map == null || map.size() == 0) {
			return null;
		}
		NetSharePlayHistory playHistory = new NetSharePlayHistory();
		if (map.containsKey("Id"))
			playHistory.Id = Utility.parseInt(map.get("Id"));
		if (map.containsKey("Title"))
			playHistory.title = (String) map.get("Title");
		if (map.containsKey("Resource"))
			playHistory.resource = (String) map.get("Resource");
		if (map.containsKey("ContentKey"))
			playHistory.contentKey = (String) map.get("ContentKey");
		if (map.containsKey("Sample"))
			playHistory.Sample = (String) map.get("Sample");
		if (map.containsKey("Type"))
			playHistory.playHistoryType = Utility.parseInt(map.get("Type"));
		if (map.containsKey("Duration"))
			playHistory.Duration = Utility.parseInt(map.get("Duration"));
		if (map.containsKey("PlayPosition"))
			playHistory.PlayPosition = Utility.parseInt(map.get("PlayPosition"));
        if (map.containsKey("VideoFrameSize"))
            playHistory.videoFrameSize = (String) map.get("VideoFrameSize");
		if (map.containsKey("PlayTime"))
			playHistory.PlayTime = Utility.parseLong(map.get("PlayTime"));
		if (map.containsKey("Extra")) {
			String extra = (String) map.get("Extra");
			try {
				playHistory.extraInfo = new JSONObject(extra);
			} catch (Exception e) {
			}
		}
		return playHistory;
	}

	public interface PlayHistoryCreator<T> {
		public T createFromPlayHistory(NetSharePlayHistory history);
	}

	/**
	 * Reports the share protocol in place of a size: "dlna" for UPnP, "samba" for Samba, and an
	 * empty string for any other type.
	 */
	@Override
	public String getSize() {
		String str = "";
		if(playHistoryType == PlAYHISTORY_TYPE_UPNPFILE) {
			str = "dlna";
		} else if(playHistoryType == PlAYHISTORY_TYPE_SAMBAFILE) {
			str = "samba";
		}
		return str;
	}

	/**
	 * Takes the text after the last dot of the decoded resource path. For example, "/v/movie.mkv"
	 * gives "mkv". A path with no dot, or whose only dot is at index 0 such as ".hidden", gives
	 * "".
	 */
	@Override
	public String getExt() {
		String ext = getFilePath();
		if(ext == null) ext = "";
		else {
			int i=ext.lastIndexOf(".");
			if(i>0) ext = ext.substring(i+1);
			else ext = "";
		}
		return ext;
	}

	@Override
	public String getFileName() {
		return Utility.decode(this.title);
	}

	@Override
	public String getFilePath() {
		return Utility.decode(this.resource);
	}
	
	@Override
	public String getVideoFrameSize() {
		return videoFrameSize;
	}

	/**
	 * Counts every row and does nothing below 100. ContentKeys are read before each delete because
	 * the rows are gone afterwards and the keys are still needed to evict the cache entries.
	 */
	private static void removeUnusedShareNetPlayHistory(DBApi db) {// 记录达到100条时 删除Id<0的记录和最旧的20条记录
		try {
			if (db == null)
				return;
			String cmd = "select Id from NetShareDevicePlayHistory";
			ArrayList<HashMap<String, Object>> result = db.query(cmd);
			if (result == null || result.size() < 100) {
				return;
			}
			
			// Rows with a negative Id are the ones flagged by updateNetShareInfoFailed, and they
			// are removed first.
			cmd = "select ContentKey from NetShareDevicePlayHistory where Id < 0";
			ArrayList<HashMap<String, Object>> map_historys = db.query(cmd);
			if (map_historys != null && map_historys.size() > 0) {
				
				cmd = "delete from NetShareDevicePlayHistory where Id < 0";
				try {
					db.executeNonQuery(cmd);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				
				for (HashMap<String, Object> ms : map_historys) {
					if (ms != null && ms.containsKey("ContentKey")) {
						String key = (String) ms.get("ContentKey");
						NetSharePlayHistoryManager.getInstance().removeNetShareHistory(key);
					}
				}
			}
			
			// The 20 rows with the smallest PlayTime are read here. The delete below re-runs the
			// same ordering in its subquery to remove those rows.
			cmd = "select Id,ContentKey from NetShareDevicePlayHistory order by PlayTime asc LIMIT 20";
			ArrayList<HashMap<String, Object>> map_history = db.query(cmd);
			if (map_history != null && map_history.size() > 0) {
				
				cmd = "delete from NetShareDevicePlayHistory where Id in (select Id from NetShareDevicePlayHistory order by PlayTime asc LIMIT 20)";
				try {
					db.executeNonQuery(cmd);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				
				for (HashMap<String, Object> ms : map_history) {
					if (ms != null && ms.containsKey("ContentKey")) {
						String key = (String) ms.get("ContentKey");
						NetSharePlayHistoryManager.getInstance().removeNetShareHistory(key);
					}
				}
				
				// Takes the Id of the last selected row, the newest of the 20, and moves the
				// stored start id up to it. For example, a start id of 5 with a last Id of 37 is
				// set to 37. A start id of 0 is never changed.
				int id = Utility.parseInt(map_history.get(map_history.size() - 1).get("Id"));
				int startId = BaseSetting.getConfigInt("config_netsharemediainfo_startid", 0);
				if (startId > 0 && startId < id) {
					BaseSetting.setConfig("config_netsharemediainfo_startid", String.valueOf(id));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Negates the row's Id (42 becomes -42). Pruning then removes such rows first, and Id>?
	 * lookups skip them. Exceptions are swallowed, and the result reflects only whether a content
	 * provider exists.
	 */
	public static boolean updateNetShareInfoFailed(int id) {
		boolean success = false;
		if (BaseContentProvider.Default != null) {
			DBApi db = BaseContentProvider.Default.getDB();
			if (db != null) {
				try {
					// Locale.US keeps the formatted digits ASCII whatever the device locale is.
					String cmd = String.format(Locale.US, "update NetShareDevicePlayHistory set Id=-Id where Id = %d", id);
					db.executeNonQuery(cmd);
				} catch (Exception exception) {

				} finally {
					if (db != null) {
						db.close();
					}
				}
			}
			success = true;
		}
		return success;
	}

	/**
	 * Looks up the row by title, resource, content key and type, with the type passed as a string.
	 * The insert leaves Sample unset, and the update changes only the playback columns and Extra.
	 * The manager cache is updated only when the database block finishes without throwing.
	 */
	public static void addPlayHistoryToDB(NetSharePlayHistory playHistory) {
		if (null == playHistory) {
			return;
		}
		if (BaseContentProvider.Default == null)
			return;
		DBApi api = BaseContentProvider.Default.getDB();
		if (null == api) {
			return;
		}
		String sql = "select * from NetShareDevicePlayHistory where Title=? and Resource=? and ContentKey=? and Type=?";
		try {
		ArrayList<HashMap<String, Object>> items = api.query(sql, new String[] { playHistory.getTitle(), playHistory.getResource(),
				playHistory.getContentKey(), "" + playHistory.getPlayHistoryType() });
		if (items == null || items.size() == 0) {
			removeUnusedShareNetPlayHistory(api);
			sql = "insert into NetShareDevicePlayHistory (Title, Resource, Type, Extra, ContentKey, Duration, PlayPosition, VideoFrameSize, PlayTime) values (?,?,?,?,?,?,?,?,?)";
			api.executeNonQuery(sql, new Object[] { playHistory.getTitle(), playHistory.getResource(), playHistory.getPlayHistoryType(),
					playHistory.getExtraInfo().toString(), playHistory.getContentKey(), playHistory.Duration, playHistory.PlayPosition,
					playHistory.getVideoFrameSize(), playHistory.PlayTime });
		} else {
			sql = "update NetShareDevicePlayHistory set Extra=?, Duration=?, PlayPosition=?, VideoFrameSize=?, PlayTime=? where Title=? and Resource=? and Type=? and ContentKey=?";
			api.executeNonQuery(sql, new Object[] { playHistory.getExtraInfo().toString(), playHistory.Duration, playHistory.PlayPosition,
					playHistory.getVideoFrameSize(), playHistory.PlayTime, playHistory.getTitle(), playHistory.getResource(),
					playHistory.getPlayHistoryType(), playHistory.getContentKey() });
		}
		} finally {
			api.close();
		}
		NetSharePlayHistoryManager.getInstance().updateNetShareHistory(playHistory);
	}

	/**
	 * Does nothing unless the sample path names an existing file. Sample and Duration are set on
	 * the object first, so the copy pushed to the manager carries them too.
	 */
	public static void updateNetShareInfo(NetSharePlayHistory playHistory, String sample, int duration) {
		if (null == playHistory || !Utility.isFileExists(sample)) {
			return;
		}
		if (BaseContentProvider.Default == null)
			return;
		DBApi api = BaseContentProvider.Default.getDB();
		if (null == api) {
			return;
		}
		playHistory.Sample = sample;
		playHistory.Duration = duration;
		String sql = "select * from NetShareDevicePlayHistory where Title=? and Resource=? and ContentKey=? and Type=?";
		try {
		ArrayList<HashMap<String, Object>> items = api.query(sql, new String[] { playHistory.getTitle(), playHistory.getResource(),
				playHistory.getContentKey(), "" + playHistory.getPlayHistoryType() });
		if (items == null || items.size() == 0) {
			removeUnusedShareNetPlayHistory(api);
			sql = "insert into NetShareDevicePlayHistory (Title, Resource, Type, Extra, ContentKey, Sample, Duration, PlayPosition, VideoFrameSize, PlayTime) values (?,?,?,?,?,?,?,?,?,?)";
			api.executeNonQuery(sql, new Object[] { playHistory.getTitle(), playHistory.getResource(), playHistory.getPlayHistoryType(),
					playHistory.getExtraInfo().toString(), playHistory.getContentKey(), sample, duration, playHistory.PlayPosition,
					playHistory.getVideoFrameSize(), playHistory.PlayTime });
		} else {
			sql = "update NetShareDevicePlayHistory set Extra=?, Sample=?, Duration=?, PlayPosition=?, VideoFrameSize=?, PlayTime=? where Title=? and Resource=? and Type=? and ContentKey=?";
			api.executeNonQuery(sql, new Object[] { playHistory.getExtraInfo().toString(), sample, duration, playHistory.PlayPosition,
					playHistory.getVideoFrameSize(), playHistory.PlayTime, playHistory.getTitle(), playHistory.getResource(),
					playHistory.getPlayHistoryType(), playHistory.getContentKey() });
		}
		} finally {
			api.close();
		}
		NetSharePlayHistoryManager.getInstance().updateNetShareHistory(playHistory);
	}

	/**
	 * Returns the row with the smallest Id strictly above startId. For example, with rows 8, 12
	 * and 15 and a startId of 10, it returns 12. Rows flagged with negative Ids never qualify when
	 * startId is zero or more.
	 */
	public static NetSharePlayHistory getNetSharePlayHistoryByStartId(int startId) {
		ArrayList<NetSharePlayHistory> playHistories = getNetSharePlayHistoryFromDatabase("select * from NetShareDevicePlayHistory where Id>? order by Id asc LIMIT 1",
				new String[] { String.valueOf(startId) });
		if (playHistories != null && playHistories.size() > 0)
			return playHistories.get(0);
		else
			return null;
	}

	/**
	 * Returns null when there is no content provider and an empty list when no DBApi is available,
	 * so callers must handle both.
	 */
	private static ArrayList<NetSharePlayHistory> getNetSharePlayHistoryFromDatabase(String str, String[] params) {
		ArrayList<NetSharePlayHistory> playHistories = null;
		if (BaseContentProvider.Default == null)
			return playHistories;
		DBApi db = BaseContentProvider.Default.getDB();
		playHistories = new ArrayList<NetSharePlayHistory>();
		if (db != null) {
			ArrayList<HashMap<String, Object>> items = db.query(str, params);
			db.close();
			if (items != null) {
				for (HashMap<String, Object> item : items) {
					NetSharePlayHistory playHistory = NetSharePlayHistory.parserFromDatabase(item);
					if (playHistory != null) {
						playHistories.add(playHistory);
					}
				}
			}
		}
		return playHistories;
	}

	/**
	 * Gathers every non-empty Sample path, one per row, so a path shared by several rows appears
	 * more than once.
	 */
	public static ArrayList<String> getAllSamples() {
		ArrayList<String> files = new ArrayList<String>();
		if (BaseContentProvider.Default == null) {
			return files;
		}
		DBApi db = BaseContentProvider.Default.getDB();
		if (db == null) {
			return files;
		}
		ArrayList<HashMap<String, Object>> items = db.query("select Sample from NetShareDevicePlayHistory");
		db.close();
		if (items == null) {
			return files;
		}
		for (HashMap<String, Object> item : items) {
			String sample = (String) item.get("Sample");
			if (!Utility.stringIsEmpty(sample)) {
				files.add(sample);
			}
		}
		return files;
	}
}
