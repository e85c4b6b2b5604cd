/*
 * Describes one playable item: its path or URL, title, subtitle, resume position, and a type and
 * subtype that decide how it is played. Constructors fill it from a FileItem, a Downloading
 * record, a path and type, or a path with an explicit decode type, and createPlayItem wraps
 * network share content. getDecodeType and isMusic resolve their answers from the database,
 * settings or file extension on first use and cache them. getPostion combines isMusic with the
 * start-style setting.
 */
package com.belnovio.model;

import com.belnovio.android.net.share.DeviceContent;
import com.belnovio.android.net.share.SambaDeviceContent;
import com.belnovio.android.util.Utility;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PlayItem implements Serializable {
	public static final String kPlayItemCreatorName = "PI_CREATOR";
	private static final long serialVersionUID = -132113616002769573L;

	public static final int DECODE_UNKNOWN = -1;
	public static final int DECODE_HW = 0;
	public static final int DECODE_SW = 1;

	public enum PlayItemType {
		Local, Http, Download, Unknown
	}

	public enum PlayItemSubType {
		None, Upnp, Samba, Browser, Live, Weibo, CloudStorage
	}

	public String videoPath;
	public String subTitle;
	public int position;
	public int downloadId;
	public String title;
	public String pageUrl;
	public boolean isSubTitleReady = false;
	public String parserDuration;
	public boolean isFirtError = true;
	public PlayItemType playItemType = PlayItemType.Unknown;
	public PlayItemSubType playItemSubType = PlayItemSubType.None;
	/**
	 * Holds DECODE_UNKNOWN (-1) until getDecodeType resolves it.
	 */
	private int mDecodeType;
	/**
	 * Cached music check: -1 not yet known, 0 music, 1 not music.
	 */
	private int _isMusic = -1;

	public interface PlayItemCreator<T> {
		PlayItem createPlayItem(T delegate);
	}

	public PlayItem() {
	}
	public PlayItem(FileItem item) {
		this.videoPath = item.FilePath;
		this.position = item.PlayPosition;
		this.subTitle = item.subtitle;
		this.mDecodeType = DECODE_UNKNOWN;
		this.title = Utility.getVideoName(item.FilePath);
		this.playItemType = PlayItemType.Local;
	}
	public PlayItem(String videoPath, PlayItemType playItemType) {
		this.videoPath = videoPath;
		this.mDecodeType = DECODE_UNKNOWN;
		this.playItemType = playItemType;
	}
	public PlayItem(String videoPath, String title, int position, int decodeType) {
		this.videoPath = videoPath;
		this.title = title;
		this.position = position;
		this.mDecodeType = decodeType;
		if (videoPath != null)
			if (videoPath.toLowerCase(Locale.getDefault()).startsWith("http")) {
				playItemType = PlayItemType.Http;
			} else
				playItemType = PlayItemType.Local;
	}
	public PlayItem(Downloading item){
		this.videoPath = item.getM3u8FilePath();
		this.position = item.playPosition;
		this.subTitle = "";
		this.mDecodeType = DECODE_SW;
		this.title = item.name;
		this.pageUrl = item.referrer;
		this.downloadId = item.id;
		this.playItemType = PlayItemType.Download;
		// dlType 1 maps to Weibo, 2 to CloudStorage and any other value to Browser.
		if(item.dlType == 1){
			this.playItemSubType = PlayItemSubType.Weibo;
		}else if(item.dlType == 2){
			this.playItemSubType = PlayItemSubType.CloudStorage;
		}else{
			this.playItemSubType = PlayItemSubType.Browser;
		}
		
	}

	public static PlayItem createPlayItem(DeviceContent content) {
		// 只处理视频类型的内容
		if (content.getContentType() == 1) {
			// Any other content type gives null.
			PlayItem item = new PlayItem(content.getResource(),
					PlayItemType.Http);
			item.playItemSubType = (content instanceof SambaDeviceContent) ? PlayItemSubType.Samba
					: PlayItemSubType.Upnp;
			item.title = content.getContentTitle();
			return item;
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		// Each field is compared only when both sides have it, so a null title, path or subtitle
		// on either item never makes them unequal; two items with all three null are equal.
		if (o instanceof PlayItem) {
			PlayItem item = (PlayItem) o;
			boolean ret = true;
			if ((item.subTitle != null && this.subTitle != null))
				ret = ret && this.subTitle.equals(item.subTitle);
			if (this.videoPath != null && item.videoPath != null)
				ret = ret && this.videoPath.equals(item.videoPath);
			if (this.title != null && item.title != null)
				ret = ret && this.title.equals(item.title);
			return ret;
		}
		return false;
	}

	public String getTitle() {
		if (Utility.stringIsEmpty(title))
			return Utility.getVideoName(videoPath);
		return title;
	}

	public String getSubTitleFullPath() {
		if (isURL()) {
			return Utility
					.encodeURIComponent(Utility.getSubTtileFullPath(Utility.decode(this.videoPath), this.subTitle));
		}
		return Utility.convertSubTitle(Utility.getSubTtileFullPath(
				this.videoPath, this.subTitle));
	}

	public boolean isURL() {
		return playItemType == PlayItemType.Http;
	}

	public boolean isLocal() {
		return playItemType == PlayItemType.Local;
	}

	public boolean isDownloading() {
		return playItemType == PlayItemType.Download;
	}

	public boolean isLive() {
		return playItemSubType == PlayItemSubType.Live;
	}

	public boolean isHttpForParser() {
		// True only for an Http item whose direct path is empty but whose page URL is set.
		return this.isURL() && Utility.stringIsEmpty(this.videoPath)
				&& !Utility.stringIsEmpty(this.pageUrl);
	}

	public boolean isInvalid() {
		return Utility.stringIsEmpty(videoPath)
				&& Utility.stringIsEmpty(pageUrl);
	}

	public int getDecodeType() {
		// Local items take the decode value stored for the file in the database, falling back to
		// the setting; other items use the setting. If the result is still -1, DECODE_HW is
		// returned but -1 stays cached, so the lookup runs again on the next call.
		if (mDecodeType == -1) {
			if (isLocal()) {
				DatabaseHelper helper = DatabaseHelper.getInstance();
				if (helper == null)
					return Setting.getPlayDecodeIndex();

				FileItem item = helper.getVideoFileBySub(this.videoPath);
				helper.close();
				if (item != null)
					mDecodeType = item.Decode;
				else
					mDecodeType = Setting.getPlayDecodeIndex();
			} else
				mDecodeType = Setting.getPlayDecodeIndex();
		}
		return mDecodeType == DECODE_UNKNOWN ? DECODE_HW : mDecodeType;
	}

	public void setDecodeType(int decodeType){
		mDecodeType = decodeType;
	}
	
	public boolean isSoftDecode() {
		return getDecodeType() == DECODE_SW;
	}

	public boolean isMusic() {
		if (_isMusic < 0) {
			String mediaInfo = null;
			if (isLocal()) {
				DatabaseHelper helper = DatabaseHelper.getInstance();
				if (helper == null)
					return false;
				FileItem fileItem = helper.getVideoFileByName(videoPath);
				if (fileItem == null)
					fileItem = VideoData.getContainsVideo(videoPath);
				if (fileItem != null)
					mediaInfo = fileItem.MediaInfo;				
			} else if (isDownloading()) {
				Downloading downloding = Downloading.getDownloadingById(this.downloadId);
				if(downloding != null)
					mediaInfo = downloding.mediaInfo;
			} 
			// Media info is parsed as an XML document, and an audio node without a video node
			// marks the item as music. If no media info parses, the file extension decides below.
			if (mediaInfo != null) {
				Document doc = Utility.getDocument(mediaInfo);
				if (doc != null) {
					Node videoNode = Utility.getNode(doc, "video");
					Node audioNode = Utility.getNode(doc, "audio");
					if (videoNode == null && audioNode != null)
						_isMusic = 0;
					else
						_isMusic = 1;
				}
			}
		}

		// Also reached for Http items, which never look up media info.
		if (_isMusic < 0) {
			String videoExt = Utility.getExtension(videoPath);
			_isMusic = Utility.isMusicExt(videoExt) ? 0 : 1;
		}
		return _isMusic == 0;
	}

	public void setIsMusic(boolean isMusic) {
		_isMusic = isMusic ? 0 : 1;
	}

	public int getPostion() {
		int configStartPlayStype = Setting.getConfigInt(
				"config_playstartstyle", 0);
		int pos = this.position;
		// Start style OnlyMusicFromBeginning resets only music items to 0, and AllFromBeginning
		// resets every item; any other style keeps the stored position.
		if (configStartPlayStype == PlayList.PlayStartStyle.OnlyMusicFromBeginning
				.ordinal() && isMusic()) {
			pos = 0;
		} else if (configStartPlayStype == PlayList.PlayStartStyle.AllFromBeginning
				.ordinal()) {
			pos = 0;
		}
		return pos;
	}

}
