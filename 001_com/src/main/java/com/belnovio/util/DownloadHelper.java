/*
 * Runs local video downloads through a native cache manager and keeps no more active at once than
 * Setting.getDownloadCount() allows. One shared instance holds a native manager handle and three
 * in-memory structures keyed by downloading id: the active list, the native cache ids and the
 * stall counters. Most changes to them happen while holding _lockObj. Callers queue, toggle,
 * cancel or stop records stored through Downloading, and downloadNext then fills free slots on a
 * background thread. A timer polls each active cache every two seconds, while refreshDownloadList
 * pushes changes to any open screens; a second queue path hands records to upnpHelper instead.
 */
package com.belnovio.util;

import android.content.Intent;

import com.belnovio.android.LibraryManager;
import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.activity.DownloadListActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.RenderControlActivity;
import com.belnovio.android.activity.WebVideoInfoActivity;
import com.belnovio.android.activity.WebVideoInfoBrowerActivity;
import com.belnovio.android.player.Anchor3JNILib;
import com.belnovio.android.player.Anchor3JNILib.CacheState;
import com.belnovio.android.upnpHelper;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.DownloadListView;
import com.belnovio.model.Downloading;
import com.belnovio.model.Downloading.DOWNLOADSTATUS;
import com.belnovio.model.PlayList;
import com.belnovio.model.Site;
import com.belnovio.model.WebVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadHelper {
	/**
	 * Poll period in milliseconds for checkStatus, used both as the first delay and as the repeat
	 * interval.
	 */
	private static final int CHECKINTERVAL = 2000;
	/**
	 * A download is restarted on the 121st poll in a row whose speed plus progress did not change,
	 * which is about four minutes at the 2000 ms interval.
	 */
	private static final int MAXSAMESPEEDCOUNT = 120;

	/**
	 * Cleared by destory, so the next getInstance builds a fresh helper with a new timer.
	 */
	private static DownloadHelper _insatnce = null;
	/**
	 * Guards the active list, both maps and _isDownloading; the public mutators, the background
	 * fill thread and the timer poll all take it.
	 */
	private Object _lockObj = null;
	/**
	 * Serializes refreshDownloadList calls; in this class it is taken inside _lockObj on most
	 * paths, and never the other way round.
	 */
	private Object _refreshLockObj = null;
	/**
	 * Native manager handle, where 0 means not open; getCatcherPtr opens it lazily and
	 * closeCatcher resets it to 0.
	 */
	private int _catcherPtr = 0;
	/**
	 * Downloads that currently have a live native cache; its size is what every slot check
	 * compares with the configured count.
	 */
	private ArrayList<Downloading> _currentDownloadArray;
	/**
	 * Maps a downloading id to the cache id returned by openCache. Entries are added together with
	 * the active list, so each active download has one.
	 */
	private HashMap<Integer, Integer> _currentCatcherMap;
	/**
	 * Per-download counters for checkStatus: lastSaveTime in seconds (-1 means unset), lastSpeed
	 * and sameSpeedCount; created on the first poll and dropped whenever the download leaves the
	 * active list.
	 */
	private HashMap<Integer, HashMap<String, Integer>> _currentStateMap;
	/**
	 * While false, the next downloadNextThread first resumes stored DOWNLOADING records;
	 * pauseCurrent, reset and checkStatus clear it so a later fill restarts them.
	 */
	private boolean _isDownloading;
	private Timer _checkStatusTimer;

	/**
	 * The timer starts right away; checkStatus does nothing until a manager handle is open and
	 * something is active.
	 */
	private DownloadHelper() {
		_lockObj = new Object();
		_refreshLockObj = new Object();
		_currentDownloadArray = new ArrayList<Downloading>();
		_currentCatcherMap = new HashMap<Integer, Integer>();
		_currentStateMap = new HashMap<Integer, HashMap<String, Integer>>();
		_isDownloading = false;
		_checkStatusTimer = new Timer();
		_checkStatusTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkStatus();
			}
		}, CHECKINTERVAL, CHECKINTERVAL);
	}

	/**
	 * The timer is cancelled first so no poll runs while pauseCurrent stops every cache and closes
	 * the manager. Stored statuses are left as they are, so a new instance resumes DOWNLOADING
	 * records on its first fill.
	 */
	public void destory() {
		if (_checkStatusTimer != null) {
			_checkStatusTimer.cancel();
			_checkStatusTimer.purge();
			_checkStatusTimer = null;
		}

		pauseCurrent();

		_insatnce = null;
	}

	/**
	 * Class-level synchronization keeps concurrent first calls from creating two helpers, each
	 * with its own timer.
	 */
	public static synchronized DownloadHelper getInstance() {
		if (_insatnce == null) {
			_insatnce = new DownloadHelper();
		}

		return _insatnce;
	}

	/**
	 * Checks for an instance without creating one.
	 */
	public static boolean isRunning() {
		return _insatnce != null;
	}
	/**
	 * webVideoId is read from storage before the record is deleted, so the linked web video can be
	 * rechecked afterwards.
	 */
	public void cancel(int downloadingId) {
		synchronized (_lockObj) {
			Downloading downloading = null;
			int webVideoId = 0;
			downloading = Downloading.getDownloadingById(downloadingId);
			if (downloading != null) {
				webVideoId = downloading.webVideoId;
				downloading = null;
			}

			// The loop leaves `downloading` on the matching entry or on the last entry, so the id
			// is compared again below to tell the two apart.
			if (_currentDownloadArray != null
					&& _currentDownloadArray.size() > 0) {

				for (int i = 0; i < _currentDownloadArray.size(); i++) {
					downloading = _currentDownloadArray.get(i);
					if (downloading.id == downloadingId) {
						break;
					}
				}

				if (downloading != null && downloading.id == downloadingId) {

					int downCatcherId = _currentCatcherMap.get(downloading.id);
					stopCatcherDownloading(downCatcherId);
					// downloadNext then refills the freed slot from storage on another thread.
					_currentDownloadArray.remove(downloading);
					_currentCatcherMap.remove(downloading.id);
					_currentStateMap.remove(downloading.id);

					downloadNext();
				}
			}
			// The record is deleted whether or not it was active, so pending, stopped and failed
			// records are removed too.
			Downloading.deleteById(downloadingId);
			// Only records tied to a web video have a positive id; browser downloads carry -999
			// and skip the check.
			if (webVideoId > 0)
				WebVideo.checkWebVideo(webVideoId);
			refreshDownloadList();
		}
	}

	/**
	 * Works like cancel for each record but takes the id and webVideoId from the passed objects
	 * instead of reloading them, and refreshes the screens once at the end.
	 */
	public void batchCancel(ArrayList<Downloading> toRemoveDownloadingArray) {
		if (toRemoveDownloadingArray == null
				|| toRemoveDownloadingArray.size() == 0)
			return;

		Downloading downloading = null;
		synchronized (_lockObj) {
			for(Downloading toRemoveDownloading:toRemoveDownloadingArray){
				int webVideoId = toRemoveDownloading.webVideoId;
				int downloadingId = toRemoveDownloading.id;
				if (_currentDownloadArray != null
						&& _currentDownloadArray.size() > 0) {

					for (int i = 0; i < _currentDownloadArray.size(); i++) {
						downloading = _currentDownloadArray.get(i);
						if (downloading.id == downloadingId) {
							break;
						}
					}

					if (downloading != null && downloading.id == downloadingId) {

						int downCatcherId = _currentCatcherMap.get(downloading.id);
						stopCatcherDownloading(downCatcherId);
						_currentDownloadArray.remove(downloading);
						_currentCatcherMap.remove(downloading.id);
						_currentStateMap.remove(downloading.id);

						// Each downloadNext started here runs on its own thread, which waits on
						// _lockObj until the whole batch is finished.
						downloadNext();
					}
				}
				Downloading.deleteById(downloadingId);
				if (webVideoId > 0)
					WebVideo.checkWebVideo(webVideoId);

			}
			refreshDownloadList();
		}
	}

	public boolean queue(String url, String name, String referrerUrl) {
		// -999 marks a browser download, so the full overload removes duplicates by URL and then
		// by referrer rather than by web video, season and episode.
		return queue(url, name, referrerUrl, -999, 0, 0);
	}
	
	/**
	 * Returns true only when a new record was inserted. An existing match leaves storage untouched
	 * and returns false, and an empty url or name returns false before any analytics event is
	 * sent.
	 */
	public boolean queue(String url, String name, String referrerUrl,
			int webVideoId, int seasonId, int episode) {
		if (Utility.stringIsEmpty(url) || Utility.stringIsEmpty(name))
			return false;

		// Logged before the duplicate check, so requests that end up finding an existing record
		// are counted too.
		AnalyticsHelper.onEvent(Utility.getCurrentContext(), "Download",
				webVideoId > 0 ? "from_webvideo" : "from_webbrowser");
		boolean queued = false;
		synchronized (_lockObj) {

			// The referrer's site is used as an analytics label and, for web videos, as part of
			// the duplicate key, with 0 when the site is unknown.
			Site site = Downloading.getDownloadSiteByUrl(referrerUrl);
			AnalyticsHelper.onEvent(Utility.getCurrentContext(), "Download",
					site == null ? "Unknown" : site.name);
			Downloading downloading;
			if (webVideoId == -999) {
				downloading = Downloading.getDownloadingByUrl(url);
				if (downloading == null)
					downloading = Downloading.getDownloadingByReferrer(referrerUrl);
			} else
				downloading = Downloading.getDownloadingByWebVideoId(
						webVideoId, seasonId, episode,
						site == null ? 0 : site.siteId);
				
			if (downloading == null) {
				downloading = new Downloading();
				downloading.url = url;
				downloading.referrer = referrerUrl;
				downloading.name = name;

				downloading.status = DOWNLOADSTATUS.PENDING;
				downloading.progress = 0;
				downloading.size = 0;
				downloading.priority = 0;
				downloading.playPosition = 0;
				downloading.folder = Setting.getDownloadingFolder();

				downloading.webVideoId = webVideoId;
				downloading.seasonId = seasonId;
				downloading.episode = episode;
				Downloading.insert(downloading);
				queued = true;

				refreshDownloadList();

				// A new record starts only when a slot is free; otherwise it waits in storage as
				// PENDING for a later fill.
				if (_currentDownloadArray.size() < Setting.getDownloadCount()) {
				    
		            MRUtility.showNetworkInfo();

					downloadNext();
				}
			}
		}
		return queued;
	}

	/**
	 * A browser-style queue (-999) that also carries a download type and a device MAC address for
	 * the remote path.
	 */
	public boolean queueMI(String url, String name, String referrerUrl,int DLType,String MacAdresse) {
		return queue(url, name, referrerUrl, -999, 0, 0,DLType,MacAdresse);
	}
		
	/**
	 * Removes duplicates like the local overload but logs no analytics. A new record goes to
	 * remoteDLNext whether or not a local slot is free, and never enters the active list.
	 */
	public boolean queue(String url, String name, String referrerUrl,
			int webVideoId, int seasonId, int episode,int DLType,String MacAdresse) {
		if (Utility.stringIsEmpty(url) || Utility.stringIsEmpty(name))
			return false;
		boolean queued = false;
		synchronized (_lockObj) {
			Downloading downloading;
			if (webVideoId == -999) {
				downloading = Downloading.getDownloadingByUrl(url);
				if (downloading == null)
					downloading = Downloading.getDownloadingByReferrer(referrerUrl);
			} else {
				Site site = Downloading.getDownloadSiteByUrl(referrerUrl);
				int siteId = site == null ? 0 : site.siteId;
				downloading = Downloading.getDownloadingByWebVideoId(
						webVideoId, seasonId, episode,siteId);
			}
				
			if (downloading == null) {
				downloading = new Downloading();
				downloading.url = url;
				downloading.referrer = referrerUrl;
				downloading.name = name;

				downloading.status = DOWNLOADSTATUS.PENDING;
				downloading.progress = 0;
				downloading.size = 0;
				downloading.priority = 0;
				downloading.playPosition = 0;
				downloading.folder = "";

				downloading.webVideoId = webVideoId;
				downloading.seasonId = seasonId;
				downloading.episode = episode;
				downloading.dlType = DLType;
				downloading.dlMac = MacAdresse;
				Downloading.insert(downloading);
				queued = true;

				refreshDownloadList();
				MRUtility.showNetworkInfo();
				remoteDLNext(downloading);
			}
		}
		return queued;
	}
	
	/**
	 * Forwards the record only when LibraryManager reports the expected library; otherwise it
	 * stays stored as PENDING and nothing is sent.
	 */
	public void remoteDLNext(Downloading downloading)
	{
    	if(!LibraryManager.isUsingWrongLib())
    	{
    		upnpHelper upnpDL = upnpHelper.getInstance();
			upnpDL.DownloadTo(downloading);
		}
		
	}

	/**
	 * Cycles a download: DOWNLOADING becomes STOPPED, FAILED or STOPPED becomes PENDING, and
	 * PENDING becomes DOWNLOADING. The active in-memory object is preferred, so its live progress
	 * and size are the values saved.
	 */
	public void toggleStatus(int downloadingId) {
		synchronized (_lockObj) {
			Downloading downloading = null;
			if (_currentDownloadArray.size() > 0) {
				for (Downloading d : _currentDownloadArray) {
					if (d.id == downloadingId) {
						downloading = d;
						break;
					}
				}
			}

			if (downloading == null)
				downloading = Downloading.getDownloadingById(downloadingId);

			if (downloading != null) {
				DOWNLOADSTATUS status = DOWNLOADSTATUS.STOPPED;
				if (downloading.status == DOWNLOADSTATUS.DOWNLOADING) {
					status = DOWNLOADSTATUS.STOPPED;
					downloading.status = status;
				} else if (downloading.status == DOWNLOADSTATUS.FAILED
						|| downloading.status == DOWNLOADSTATUS.STOPPED) {
					status = DOWNLOADSTATUS.PENDING;
					downloading.status = status;
				} else if (downloading.status == DOWNLOADSTATUS.PENDING) {

					// Picks the active download to demote: highest priority first, then highest
					// id. For example, among id 4 p0, id 7 p0 and id 5 p1, id 5 is chosen. It is
					// demoted only when the list is full.
					Downloading willPendngDownloading = null;

					for (Downloading d : _currentDownloadArray) {
						if (willPendngDownloading == null
								|| (d.priority > (willPendngDownloading.priority))
								|| (d.priority == (willPendngDownloading.priority) && d.id > (willPendngDownloading.id)))
							willPendngDownloading = d;
					}
					if (willPendngDownloading != null
							&& _currentDownloadArray.size() >= Setting.getDownloadCount()) {
						willPendngDownloading.status = DOWNLOADSTATUS.PENDING;
						Downloading.updateProgress(willPendngDownloading.id,
								willPendngDownloading.progress,
								willPendngDownloading.size,
								willPendngDownloading.duration);

						Downloading.updateStatus(willPendngDownloading.id,
								willPendngDownloading.status);

						if (_currentCatcherMap
								.containsKey(willPendngDownloading.id)) {
							int downCatcherId = _currentCatcherMap
									.get(willPendngDownloading.id);
							stopCatcherDownloading(downCatcherId);
							_currentCatcherMap.remove(willPendngDownloading.id);
							_currentStateMap.remove(willPendngDownloading.id);
							_currentDownloadArray.remove(willPendngDownloading);
						}
					}
					status = DOWNLOADSTATUS.DOWNLOADING;
					downloading.status = status;
				}

				// Progress is saved before the status, so a stopped download keeps its last
				// in-memory values in storage.
				Downloading.updateProgress(downloadingId,
						downloading.progress, downloading.size,
						downloading.duration);

				Downloading.updateStatus(downloadingId, status);

				// Only a download that has a native cache is torn down; a STOPPED record that was
				// never active just gets its new stored status.
				if (downloading.status == DOWNLOADSTATUS.STOPPED
						&& _currentCatcherMap.containsKey(downloadingId)) {

					int downCatcherId = _currentCatcherMap.get(downloadingId);
					stopCatcherDownloading(downCatcherId);
					_currentCatcherMap.remove(downloadingId);
					_currentStateMap.remove(downloadingId);
					_currentDownloadArray.remove(downloading);

				} 
				else if (downloading.status == DOWNLOADSTATUS.DOWNLOADING) {
					// openCache returns -1 when there is no network or no manager handle, and the
					// record is then marked FAILED both in memory and in storage.
					int catcherId = startCatcherDownloading(downloading.url,
							Downloading.getM3u8Folder(downloading.id));
					if (catcherId > -1) {
						_currentDownloadArray.add(downloading);
						_currentCatcherMap.put(downloading.id, catcherId);
					} else {
						downloading.status = DOWNLOADSTATUS.FAILED;
						Downloading.updateStatus(downloading.id,
								DOWNLOADSTATUS.FAILED);
					}

				}

				refreshDownloadList();

				// Any slot still free after the toggle, including one freed by stopping, is
				// refilled on a background thread.
				if (_currentDownloadArray.size() < Setting.getDownloadCount()) {
				    
		            MRUtility.showNetworkInfo();

					downloadNext();
				}
			}
		}
	}
	
	
	/**
	 * Same status cycle for remote downloads, but pause and resume go to upnpHelper by URL, with
	 * no slot limit and no demotion.
	 */
	public void toggleStatusMi(int downloadingId,String url) {
		synchronized (_lockObj) {
			Downloading downloading = null;
			if (_currentDownloadArray.size() > 0) {
				for (Downloading d : _currentDownloadArray) {
					if (d.id == downloadingId) {
						downloading = d;
						break;
					}
				}
			}

			if (downloading == null)
				downloading = Downloading.getDownloadingById(downloadingId);

			if (downloading != null) {
				DOWNLOADSTATUS status = DOWNLOADSTATUS.STOPPED;
				if (downloading.status == DOWNLOADSTATUS.DOWNLOADING) {
					status = DOWNLOADSTATUS.STOPPED;
					downloading.status = status;
				} else if (downloading.status == DOWNLOADSTATUS.FAILED
						|| downloading.status == DOWNLOADSTATUS.STOPPED) {
					status = DOWNLOADSTATUS.PENDING;
					downloading.status = status;
				} 
				else if (downloading.status == DOWNLOADSTATUS.PENDING) {

					status = DOWNLOADSTATUS.DOWNLOADING;
					downloading.status = status;
				}

				Downloading.updateProgress(downloadingId,
						downloading.progress, downloading.size,
						downloading.duration);

				Downloading.updateStatus(downloadingId, status);

				if (downloading.status == DOWNLOADSTATUS.STOPPED) {

					upnpHelper upnpDL = upnpHelper.getInstance();
					upnpDL.RemoteDownLoadPause(url);
					// These removals have no effect when the id was never in the local active set.
					_currentCatcherMap.remove(downloadingId);
					_currentStateMap.remove(downloadingId);
					_currentDownloadArray.remove(downloading);

				} 
				else if (downloading.status == DOWNLOADSTATUS.DOWNLOADING) {

					upnpHelper upnpDL = upnpHelper.getInstance();
					upnpDL.RemoteDownLoadRusume(url);

				}

				refreshDownloadList();
			}
		}
	}



	/**
	 * Returns without action when Utility.checkNetwork fails. The work runs on a new thread so the
	 * caller returns at once; that thread waits on _lockObj, so it sees the caller's finished
	 * changes.
	 */
	public void downloadNext() {
		if (!Utility.checkNetwork())
			return;

		if (Setting.checkFreeSpace()) {

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					downloadNextThread();
				}
			});

			thread.start();
		} else {
			// stop all downloading tasks
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					stopAll();
				}
			});

			thread.start();
		}
	}

	/**
	 * Runs in two phases. On the first run after _isDownloading was cleared, stored DOWNLOADING
	 * records that are not yet active are restarted; those past the limit go back to PENDING and
	 * failed starts become FAILED. With a limit of 2 and three such records, two start and the
	 * third is set PENDING.
	 */
	public void downloadNextThread() {
		synchronized (_lockObj) {

			boolean needNotify = false;

			int downloadCount = Setting.getDownloadCount();

			if (_isDownloading == false) {
				_isDownloading = true;
				ArrayList<Downloading> downloadArray = Downloading
						.getDownloading(DOWNLOADSTATUS.DOWNLOADING);
				if (downloadArray != null && downloadArray.size() > 0) {
					for (Downloading downloading : downloadArray) {
						boolean hasStarted = false;
						for (Downloading startedDownload : _currentDownloadArray) {
							if (startedDownload.id == downloading.id) {
								hasStarted = true;
								break;
							}
						}
						if (hasStarted)
							continue;
						if (_currentDownloadArray.size() >= downloadCount) {
							downloading.status = DOWNLOADSTATUS.PENDING;
							Downloading.updateStatus(downloading.id,
									DOWNLOADSTATUS.PENDING);

							needNotify = true;
							continue;
						}
						int catcherId = startCatcherDownloading(
								downloading.url,
								Downloading.getM3u8Folder(downloading.id));
						if (catcherId > -1) {
							_currentDownloadArray.add(downloading);
							_currentCatcherMap.put(downloading.id, catcherId);
						} else {
							downloading.status = DOWNLOADSTATUS.FAILED;
							Downloading.updateStatus(downloading.id,
									DOWNLOADSTATUS.FAILED);

							needNotify = true;
						}
					}
				}
			}

			// Each pass either activates the record or marks it FAILED, so the loop expects
			// getNextDownloading to stop returning a record once its status has changed.
			while (_currentDownloadArray.size() < downloadCount) {
				Downloading downloading = Downloading.getNextDownloading();
				if (downloading == null)
					break;

				int catcherId = startCatcherDownloading(downloading.url,
						Downloading.getM3u8Folder(downloading.id));
				if (catcherId > -1) {
					downloading.status = DOWNLOADSTATUS.DOWNLOADING;
					Downloading.updateStatus(downloading.id,
							DOWNLOADSTATUS.DOWNLOADING);

					_currentDownloadArray.add(downloading);
					_currentCatcherMap.put(downloading.id, catcherId);

					needNotify = true;
				} else {
					downloading.status = DOWNLOADSTATUS.FAILED;
					Downloading.updateStatus(downloading.id,
							DOWNLOADSTATUS.FAILED);

					needNotify = true;
				}
			}

			// With nothing active the native manager is closed; getCatcherPtr reopens it on the
			// next start.
			if (_currentDownloadArray.size() == 0)
				closeCatcher();
			// The screens are refreshed only when some status actually changed.
			if (needNotify)
				refreshDownloadList();
		}
	}

	/**
	 * Reads no download state itself: each open screen reloads its own view. The popups are
	 * refreshed only while shown, and activities that are finishing are skipped.
	 */
	public void refreshDownloadList() {
		synchronized (_refreshLockObj) {
			BrowserActivity browser = BrowserActivity.get_instance();
			if (browser != null && !browser.isFinishing()
					&& browser.getDownloadPop() != null
					&& browser.getDownloadPop().isShowing()) {
				browser.refreshDownloadList();
			}
			 
			WebVideoInfoBrowerActivity infoBrowser = WebVideoInfoBrowerActivity.getInstance();
			if (infoBrowser != null && !infoBrowser.isFinishing()
					&& infoBrowser.getDownloadPop() != null
					&& infoBrowser.getDownloadPop().isShowing()) {
				infoBrowser.refreshDownloadList();
			}
			
			MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
			if (instance != null && !instance.isFinishing()) {
				instance.SendMessage(26);
			}

			DownloadListActivity downloadListActivity = DownloadListActivity
					.getInsatnce();
			if (downloadListActivity != null
					&& !downloadListActivity.isFinishing()) {
				downloadListActivity.showData();
			}
			
			WebVideoInfoActivity videoInfoActivity = WebVideoInfoActivity.getInstance();
			if (videoInfoActivity != null && !videoInfoActivity.isFinishing()) {
				videoInfoActivity.refreshDownloadListView();
			}
		}
	}

	/**
	 * Stored statuses are updated first, so the refill that follows sees the restarted records.
	 */
	public void startAll() {
		synchronized (_lockObj) {
			Downloading.startAll();
			refreshDownloadList();
			downloadNext();
		}
	}

	/**
	 * Unlike pauseCurrent, this also writes the stopped state to storage and leaves _isDownloading
	 * as it is.
	 */
	public void stopAll() {
		synchronized (_lockObj) {

			if (_currentDownloadArray.size() > 0) {
				for (Downloading d : _currentDownloadArray) {
					if(d != null){
						int downCatcherId = _currentCatcherMap.get(d.id);
						stopCatcherDownloading(downCatcherId);
					}
				}

				_currentDownloadArray.clear();
				_currentCatcherMap.clear();
				_currentStateMap.clear();

				closeCatcher();
			}
			Downloading.stopAll();

			refreshDownloadList();
		}
	}

	/**
	 * Stops native work but keeps stored statuses, and clears _isDownloading so the next fill
	 * resumes the records that were downloading.
	 */
	public void pauseCurrent() {

		synchronized (_lockObj) {

			if (_currentDownloadArray != null && _currentCatcherMap != null && _currentDownloadArray.size() > 0) {
				for (Downloading d : _currentDownloadArray) {
					if(d != null){
						int downCatcherId = _currentCatcherMap.get(d.id);
						stopCatcherDownloading(downCatcherId);
					}
				}

				_currentDownloadArray.clear();
				_currentCatcherMap.clear();
				_currentStateMap.clear();

				closeCatcher();
			}
			refreshDownloadList();
			_isDownloading = false;
		}
	}

	/**
	 * Stall recovery, called by checkStatus while it holds _lockObj. The stored status stays
	 * DOWNLOADING and _isDownloading is cleared, so the fill restarts this download with a fresh
	 * native cache.
	 */
	private void reset(int downloadingId) {
		int downCatcherId = _currentCatcherMap.get(downloadingId);
		stopCatcherDownloading(downCatcherId);
		_currentCatcherMap.remove(downloadingId);

		_currentStateMap.remove(downloadingId);
		for (Downloading d : _currentDownloadArray) {
			if (d.id == downloadingId) {
				// The break right after removing keeps the for-each loop from continuing over a
				// changed list.
				_currentDownloadArray.remove(d);
				break;
			}
		}

		_isDownloading = false;
		downloadNext();
	}

	/**
	 * Consults storage only, not the in-memory list: true if a DOWNLOADING record exists or
	 * getNextDownloading returns one.
	 */
	public boolean hasDownloading() {
		boolean result = false;
		ArrayList<Downloading> downloadArray = Downloading
				.getDownloading(DOWNLOADSTATUS.DOWNLOADING);

		if (downloadArray != null && downloadArray.size() > 0) {
			result = true;
		} else {
			Downloading downloading = Downloading.getNextDownloading();
			if (downloading != null)
				result = true;
		}
		return result;
	}

	public int getCatcherPtr() {
		// With the wrong library no open is attempted, and the current handle is returned as is.
		if (LibraryManager.isUsingWrongLib())
			return _catcherPtr;
		else
		{
			if (_catcherPtr == 0) {
				try {
					_catcherPtr = Anchor3JNILib.getInstance().openManager();
				} catch (Throwable ex) {
					// An UnsatisfiedLinkError gets exactly one retry, and only while the expected
					// library is still in use. Any other Throwable, or a failed retry, leaves the
					// handle at 0.
					if (ex instanceof UnsatisfiedLinkError
							&& !LibraryManager.isUsingWrongLib())
						try {
							_catcherPtr = Anchor3JNILib.getInstance().openManager();
						} catch (UnsatisfiedLinkError retryEx) {
						}
				}
			}

			return _catcherPtr;
		}
	}

	/**
	 * Any caches still active are stopped before the manager is closed; the handle is set to 0 in
	 * every case.
	 */
	private void closeCatcher() {
		if (_catcherPtr != 0) {
			if (_currentDownloadArray.size() > 0) {
				for (Downloading d : _currentDownloadArray) {
					int downCatcherId = _currentCatcherMap.get(d.id);
					stopCatcherDownloading(downCatcherId);
				}

				_currentDownloadArray.clear();
				_currentCatcherMap.clear();
				_currentStateMap.clear();
			}

			Anchor3JNILib.getInstance().closeManager(_catcherPtr);
		}

		_catcherPtr = 0;
	}

	/**
	 * Returns -1 when there is no network or no handle; otherwise it returns the openCache result
	 * after starting it, and callers treat any value above -1 as success.
	 */
	public int startCatcherDownloading(String url, String folder) {
		int downloadCatcherId = -1;
		if (Utility.checkNetwork()) {
			int catcherPtr = getCatcherPtr();
			if (catcherPtr != 0) {
				downloadCatcherId = Anchor3JNILib.getInstance().openCache(
						catcherPtr, url, folder);
				
				Anchor3JNILib.getInstance()
						.startCache(catcherPtr, downloadCatcherId);
			}
		}
		return downloadCatcherId;
	}

	public void stopCatcherDownloading(int downloadCatcherId) {
		// Does nothing while no manager handle is open.
		if (_catcherPtr != 0) {
			Anchor3JNILib.getInstance().stopCache(_catcherPtr,
					downloadCatcherId);
			Anchor3JNILib.getInstance().closeCache(_catcherPtr,
					downloadCatcherId);
		}
	}

	/**
	 * Raising the count triggers a fill. Lowering it demotes active downloads from the end of the
	 * list to PENDING, saving their progress first; for example, 3 active with a count of 1
	 * demotes the last two. An equal count does nothing.
	 */
	public void changeDownloadCount(int count) {
		synchronized (_lockObj) {
			if (_currentDownloadArray.size() < count) {
				downloadNext();
			} else if (_currentDownloadArray.size() > count) {
				while (_currentDownloadArray.size() > count) {
					Downloading downloading = _currentDownloadArray
							.get(_currentDownloadArray.size() - 1);
					int downCatcherId = _currentCatcherMap.get(downloading.id);
					stopCatcherDownloading(downCatcherId);

					Downloading.updateProgress(downloading.id,
							downloading.progress, downloading.size,
							downloading.duration);
					Downloading.updateStatus(downloading.id,
							DOWNLOADSTATUS.PENDING);

					_currentDownloadArray.remove(downloading);
					_currentCatcherMap.remove(downloading.id);
					_currentStateMap.remove(downloading.id);
				}
				refreshDownloadList();
			}
		}
	}

	/**
	 * Timer-thread poll. Native state 0 is ignored, states 1 and 3 end the cache, and any other
	 * value is handled as a progress update.
	 */
	private void checkStatus() {
		synchronized (_lockObj) {
			if (_catcherPtr != 0 && _currentDownloadArray.size() > 0) {
				ArrayList<Downloading> removeList = new ArrayList<Downloading>();
				for (int i = 0; i < _currentDownloadArray.size(); i++) {
					Downloading d = _currentDownloadArray.get(i);
					if(d != null && _currentCatcherMap != null && _currentCatcherMap.get(d.id) != null){
						int downCatcherId = _currentCatcherMap.get(d.id);

						HashMap<String, Integer> states = _currentStateMap
								.get(d.id);
						if (states == null) {
							states = new HashMap<String, Integer>();

							states.put("lastSaveTime", -1);
							states.put("lastSpeed", 0);
							states.put("sameSpeedCount", 0);
							_currentStateMap.put(d.id, states);
						}

						CacheState state = Anchor3JNILib.getInstance()
								.newCacheState();
						Anchor3JNILib.getInstance().getState(_catcherPtr,
								downCatcherId, state);

						switch (state.state) {
						case 0:
							break;
						case 1:
						case 3:
	
							DOWNLOADSTATUS status = DOWNLOADSTATUS.DOWNLOADING;
							// State 1 is stored as DOWNLOADED with progress 100 and the final
							// length and duration.
							if (state.state == 1) {
								status = DOWNLOADSTATUS.DOWNLOADED;
								d.progress = 100;
								d.size = state.fileLen;
								d.duration = (int) state.duration;
								
								Downloading.updateProgress(d.id, d.progress,
										d.size, d.duration);
							} else if (state.state == 3) {
							    // State 3 becomes FAILED only when a real network is present.
							    // Otherwise the status stays DOWNLOADING and _isDownloading is
							    // cleared, so a later fill restarts it.
							    if(Utility.checkRealNetwork())
							    {
							        status=DOWNLOADSTATUS.FAILED;
							    }
							    else
							    {
							        _isDownloading = false;
							    }
							} else
								status = DOWNLOADSTATUS.STOPPED;
	
							// The status is written and the screens refreshed only when it
							// changed.
							if (d.status != status) {
								d.status = status;
								Downloading.updateStatus(d.id, d.status);
								
								if (d.status == DOWNLOADSTATUS.DOWNLOADED) {
									MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
									if(instance != null) {
										instance.SendMessage(3);
									}
								}
	
								refreshDownloadList();
							}
	
							// The cache is stopped now, but the map entries are removed after the
							// loop so the indices stay valid while it runs.
							stopCatcherDownloading(downCatcherId);
							removeList.add(d);
							break;
						default:
							if (d.size > 0 && state.fileLen == 0) {
								Utility.LogD("Debug", "filelen is zero...");
							}
	
							d.progress = state.progress;
							if (state.duration > 0)
								d.duration = (int) state.duration;
							d.size = state.fileLen;
							// Progress is saved at most once every 30 seconds or more. The first
							// poll only records the time; with lastSaveTime at 1000, a poll at
							// 1030 skips and one at 1032 saves.
							int lastSaveTime = states.get("lastSaveTime");
							int currentTime = (int) (System.currentTimeMillis() / 1000);
							if (lastSaveTime == -1) {
								lastSaveTime = currentTime;
								states.put("lastSaveTime", lastSaveTime);
							} else if (currentTime - lastSaveTime > 30) {
								lastSaveTime = currentTime;
								states.put("lastSaveTime", lastSaveTime);
								Downloading.updateProgress(d.id, state.progress,
										state.fileLen, d.duration);
							}
							// The list view is updated on every poll, even when nothing is saved.
							notifyStatusChanged(d.id, state.state, state.speed,
									state.progress, (int) state.duration,
									state.fileLen);
	
							int lastSpeed = states.get("lastSpeed");
							int sameSpeedCount = states.get("sameSpeedCount");
	
							// The sum of speed and progress is compared with the previous poll's
							// sum. An equal sum adds one to the count, while any change resets it
							// to 0.
							if (lastSpeed == state.speed + state.progress) {
								sameSpeedCount++;
							} else {
								sameSpeedCount = 0;
							}
							states.put("sameSpeedCount", sameSpeedCount);
							if (sameSpeedCount > MAXSAMESPEEDCOUNT) {
								// reset
								states.put("sameSpeedCount", 0);
	
								reset(d.id);
							}
	
							states.put("lastSpeed",state.speed + state.progress);
						}
					}
				}

				// Finished or failed entries are dropped together, and the freed slots are then
				// refilled.
				if (removeList.size() > 0) {
					for (Downloading d : removeList) {

						_currentCatcherMap.remove(d.id);
						_currentStateMap.remove(d.id);
						_currentDownloadArray.remove(d);
					}

					removeList.clear();
					downloadNext();
				}
			}
		}
	}

	/**
	 * Packs the values into a map and passes it to DownloadListView if one exists; nothing is
	 * saved.
	 */
	public void notifyStatusChanged(int downloadingId, int state, int speed,
			int progress, int duration, long fileSize) {
		Utility.LogD("Debug",
				String.format("%d, %d, %d, %d, %d, %d", downloadingId, state,
						speed, progress, duration, fileSize));

		HashMap<String, Object> downloadMap = new HashMap<String, Object>();
		downloadMap.put("downloadingId", (int) downloadingId);
		downloadMap.put("state", (int) state);
		downloadMap.put("speed", (int) speed);
		downloadMap.put("progress", (int) progress);
		downloadMap.put("duration", (int) duration);
		downloadMap.put("fileSize", (long) fileSize);

		DownloadListView view = DownloadListView.getInstance();
		if (view != null)
			view.downloadStatusChanged(downloadMap);
	}

	/**
	 * The record is found by URL. state is used as an index into DOWNLOADSTATUS.values(), so it
	 * must be within that range. Status and progress are saved only when the status differs, but
	 * the list view is notified on every call.
	 */
	public void notifyStatusChanged(String url, int state, int speed,
			int progress, int duration, long fileSize) {
		int downloadingId = 8888;

		Utility.LogD("Debug",
				String.format("%d, %d, %d, %d, %d, %d", downloadingId, state,
						speed, progress, duration, fileSize));
		Downloading downloading = Downloading.getDownloadingByUrl(url);
		if (downloading != null) {
			DOWNLOADSTATUS tempState = DOWNLOADSTATUS.values()[state];

			if (downloading.status != tempState) {
				downloading.status = tempState;
				Downloading.updateStatus(downloading.id, downloading.status);
				Downloading.updateProgress(downloading.id, progress, fileSize,
						duration);

				refreshDownloadList();
			}

			notifyStatusChanged(downloading.id, state, speed, progress,
					duration, fileSize);
		}
		else
		{
			Utility.LogD("notifyStatusChanged.Downloading.getDownloadingByUrl", " not found by this url: "+url);
		}
	}

	/**
	 * Acts only when the status changes, reporting the stored progress, duration and size with a
	 * speed of 0.
	 */
	public void notifyStatusChangedWithNoOtherInfo(String url, int state) {
		Downloading downloading = Downloading.getDownloadingByUrl(url);
		if (downloading != null) {
			DOWNLOADSTATUS tempState = DOWNLOADSTATUS.values()[state];
			if (downloading.status != tempState) {
				downloading.status = tempState;
				Downloading.updateStatus(downloading.id, downloading.status);

				refreshDownloadList();

				notifyStatusChanged(downloading.id, state, 0,
						downloading.progress, downloading.duration,
						downloading.size);
			}
		}
	}
	
	/**
	 * Does nothing unless a player activity instance exists; it then starts RenderControlActivity
	 * with the download's duration and a PlayList built from it.
	 */
	public void renderIntent(Downloading downloading) {

		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if (instance != null) {
			Intent in = new Intent( instance, RenderControlActivity.class);
			PlayList pl = new PlayList(null, downloading);
			in.putExtra("duration", downloading.duration);
			in.putExtra("playlist", pl);
			
			instance.startActivity(in);
		}
	}
	

}
