package com.belnovio.android.net.share;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The play histories of network-share files in memory, by content key, loaded from the database
 * on first use and kept in step with its writes.
 */
public class NetSharePlayHistoryManager {
	private static NetSharePlayHistoryManager sInstance;
	private final ConcurrentHashMap<String, NetSharePlayHistory> mHistories = NetSharePlayHistory.getAllPlayHistory();

	public static synchronized NetSharePlayHistoryManager getInstance() {
		if (sInstance == null)
			sInstance = new NetSharePlayHistoryManager();
		return sInstance;
	}

	public void removeNetShareHistory(String contentKey) {
		if (contentKey != null)
			mHistories.remove(contentKey);
	}

	public void updateNetShareHistory(NetSharePlayHistory history) {
		if (history != null && history.getContentKey() != null)
			mHistories.put(history.getContentKey(), history);
	}
}
