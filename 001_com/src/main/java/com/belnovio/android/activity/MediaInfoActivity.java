/*
 * Shows the details of one local video, passed in through intent extras, and wires the buttons
 * that start playback or sharing. Path, size and duration are shown as given, and an XML
 * media-info string is parsed for resolution, codecs, channels and bitrate. Each play button
 * builds a PlayItem, posts it through ObserverManager under "notify_playactivity_begin" and then
 * finishes the activity. When a connected, online remote service is present and the download has
 * finished, the second button shares the file instead of picking a decoder. The subtitle chooser
 * writes the pick into _currentSubTitle, which the play listeners read at click time, and into the
 * recent-video database record.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.model.PlayItem;
import com.belnovio.model.PlayItem.PlayItemType;
import com.belnovio.share.RemoteService;
import com.belnovio.share.ShareHelper;
import com.belnovio.util.DatabaseHelper;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MediaInfoActivity extends Activity {
	private Toast _toast = null;
	private String _currentSubTitle = null;
	private String _filePath = null;
	/**
	 * Decode value stored in the database for this file; it stays 0 when no record is found, and 0
	 * means the global decode setting is followed.
	 */
	int _currentPlayDedcode;
	/**
	 * Button labels from the mreliplayer_playbydecode array, indexed by the decode value that
	 * onCreate works out.
	 */
	private String[] playDecode; 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before anything else; onDestroy removes the same context with
		// Utility.removeContext.
		Utility.addContext(this);
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mediainfo_activity);

		Bundle extras = getIntent().getExtras();
		// These defaults stay in place when the intent has no extras; a null filePath then skips
		// the whole info section.
		String filePath=null,duration=null,fileSize=null,mediaInfo=null,subTitle=null,videoTitle = "";
		int position = 0,downloadId = -1;
		if (extras != null) {
			_filePath = extras.getString("FilePath");
			filePath = extras.getString("FilePath");
			duration = extras.getString("Duration");
			fileSize = extras.getString("FileSize");
			mediaInfo = extras.getString("MediaInfo");
			subTitle = extras.getString("SubTitle");
			position = extras.getInt("Position");
			videoTitle = extras.getString("VideoTitle");
			// -1 when the extra is absent; the listeners below treat only ids above 0 as downloads
			// and attach id and title.
			downloadId = extras.getInt("DownloadId", -1);
		}
		// Read once here and captured by the decode listeners, so a later change to the setting
		// does not reach them.
		int decode = Setting.getPlayDecodeIndex();
		
		Document doc = null;
		Node mediaNode = null;
		Node videoNode = null;
		Node audioNode = null;
		
		if (filePath != null) {
			TextView textView = (TextView) findViewById(R.id.Info_FilePath);
			textView.setText(filePath);

			textView = (TextView) findViewById(R.id.Info_FileSize);
			textView.setText(fileSize);

			textView = (TextView) findViewById(R.id.Info_Duration);
			textView.setText(duration);

			if (mediaInfo != null && mediaInfo.length() > 0) {
				Utility.LogD("mediaInfo", mediaInfo);
				doc = Utility.getDocument(mediaInfo);
				videoNode = Utility.getNode(doc, "video");
				audioNode = Utility.getNode(doc, "audio");
				mediaNode = Utility.getNode(doc, "media");

				String width = Utility.getAttribute(videoNode, "width");
				String height = Utility.getAttribute(videoNode, "height");
				// The text is cleared only when both values are empty; if only one is missing, the
				// view shows, for example, "1280 x ".
				if ("".equals(width) && "".equals(height)) {
					textView = (TextView) findViewById(R.id.Info_Resolution);
					textView.setText("");
				} else {
					textView = (TextView) findViewById(R.id.Info_Resolution);
					textView.setText(width + " x " + height);
				}

				textView = (TextView) findViewById(R.id.Info_VideoCodec);
				textView.setText(Utility.getAttribute(videoNode, "type"));

				textView = (TextView) findViewById(R.id.Info_AudioCodec);
				textView.setText(Utility.getAttribute(audioNode, "type"));

				textView = (TextView) findViewById(R.id.Info_Channels);
				textView.setText(Utility.getAttribute(audioNode, "channels"));

				int bitRate = 0;
				// A missing or unparsable bitrate leaves 0. Integer division turns 1536000 into
				// 1500 and shows "1500 kbps"; any value under 1024 becomes 0, and the field is
				// left empty.
				String temp = Utility.getAttribute(mediaNode, "bitrate");
				try {
					bitRate = Integer.parseInt(temp);
				} catch (NumberFormatException e) {
				}
				bitRate /= 1024;
				textView = (TextView) findViewById(R.id.Info_Rate);
				textView.setText(bitRate == 0 ? "" : bitRate + " kbps");
			}
		}
		ShareHelper helper = ShareHelper.getInstance();
		RemoteService service = null;
		if(helper != null) {
			service = ShareHelper.getInstance().getRemoteService();
		}
		// Final copies so the anonymous listeners below can capture them.
		final String currentFilePath = filePath;
		final int currentPosition = position;
		_currentSubTitle = subTitle;
		final int i = downloadId;
		final String s = videoTitle;
		Button btnPlay = (Button) findViewById(R.id.Info_Btn_Play);
		Button btnPlayWithDecode = (Button) findViewById(R.id.Info_Btn_PlayWithDecode);
		// a finished download with a connected remote service: offer playing and sharing
		if(service != null && service.getConnected() && !service.getOffline() && (downloadId <= 0 || service.getAppType().equalsIgnoreCase("moliVideo")) && downloadId > 0 && Downloading.getDownloadingById(downloadId).status == Downloading.DOWNLOADSTATUS.DOWNLOADED) {
			btnPlay.setText(R.string.action_play);
			btnPlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayItem playItem = new PlayItem();
					// Reads the decode setting fresh at click time; unlike the other branch, it
					// does not check that the file exists or that a player instance is present.
					playItem.setDecodeType(Setting.getPlayDecodeIndex());
					playItem.playItemType = PlayItemType.Local;
					playItem.videoPath = currentFilePath;
					playItem.position = currentPosition;
					playItem.subTitle = MediaInfoActivity.this._currentSubTitle;
					if(i > 0) {
						playItem.downloadId = i;
						playItem.title = s;
					}
					ObserverManager.getInstance().notify("notify_playactivity_begin", null, playItem);
					finish();
				}				
			});
			// Labels the button with the service's nick, or with its name when the nick is null.
			btnPlayWithDecode.setText(String.format(getString(R.string.action_share),service.getNick() == null ? service.getName() : service.getNick()));
			btnPlayWithDecode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					ShareHelper helper = ShareHelper.getInstance();
					FileItem waitintForUpload = null;
					// A download is looked up by its id and any other file by its path; the upload
					// is requested only if the service is still connected and online at click
					// time.
					if(i > 0) {
						waitintForUpload = FileItem.getAFileItemFileByDownLoadId(i);
					}else {
						waitintForUpload = VideoData.getContainsVideo(currentFilePath);
					}
					if(helper != null && helper.getRemoteService() != null && helper.getRemoteService().getConnected() && !helper.getRemoteService().getOffline() && waitintForUpload != null) {
						ArrayList<FileItem> files = new ArrayList<FileItem>();
						files.add(waitintForUpload);
						helper.askForUploading(files);
					}
				}				
			});
		}else {
			btnPlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (!Utility.isFileExists(currentFilePath)) {
						showMessage(Utility.getStringFromFormat(
								getString(R.string.prompt_file_not_exists),
								currentFilePath));
					} else {
						// The item is posted only while a player instance exists; otherwise the
						// click is only logged and the activity stays open.
						if (MReliPlayerActivity.getCurrentInstance() != null) {
							PlayItem item = new PlayItem();
							item.videoPath = currentFilePath;
							item.subTitle = MediaInfoActivity.this._currentSubTitle;
							item.setDecodeType(decode);
							item.playItemType = PlayItemType.Local;
							if(i > 0) {
								item.downloadId = i;
								item.title = s;
							}
							ObserverManager.getInstance().notify("notify_playactivity_begin", null, item);
							
							finish();
						} else {
							Utility.LogE("error",
									"MReliPlayerActivity.getInstance(_instanceKey) == null");
						}
					}
				}
			});
			FileItem subFileItem = null;
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			if(dbHelper != null) {
				// Looks up the file's database record to learn whether a decode choice was saved
				// for it.
				subFileItem = dbHelper.getVideoFileBySub(currentFilePath);
				dbHelper.close();
			}
			if(subFileItem != null){
				_currentPlayDedcode = subFileItem.Decode;
			}
			int currentDecode;
			// Label index: stored 0 uses the global index, stored 1 shows label 0, and any other
			// value shows label 1.
			if(_currentPlayDedcode == 0) {
				currentDecode = decode;
			}else if(_currentPlayDedcode == 1){
				currentDecode = 0;
			}else {
				currentDecode = 1;
			}
			playDecode = getResources().getStringArray(R.array.mreliplayer_playbydecode);
			btnPlayWithDecode.setText(playDecode[currentDecode]);
			btnPlayWithDecode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int currentDecode = 0;
					// Takes the path from the displayed text, which holds filePath whenever
					// filePath was non-null.
					String path = ((TextView) findViewById(R.id.Info_FilePath)).getText().toString();
					// Decode actually used: stored 0 with global 0 plays with 1, and stored 0 with
					// any other global value plays with 0; stored 1 plays with 1 and other values
					// play with 0.
					if(_currentPlayDedcode == 0) {
						currentDecode = decode == 0 ? 1 : 0;
					}else if(_currentPlayDedcode == 1){
						currentDecode = 1;
					}else {
						currentDecode = 0;
					}
					if (!Utility.isFileExists(path)) {
						showMessage(Utility.getStringFromFormat(
								getString(R.string.prompt_file_not_exists),
								path));
					} else {
						if (MReliPlayerActivity.getCurrentInstance() != null) {
							PlayItem item = new PlayItem();
							item.videoPath = currentFilePath;
							item.playItemType = PlayItemType.Local;
							item.isFirtError = false;
							// Resumes from the saved PlayPosition when the video is known;
							// otherwise the item keeps its default position.
							FileItem mfileItem = VideoData.getContainsVideo(currentFilePath);
							if(mfileItem!= null){
								item.position = mfileItem.PlayPosition;
						    }
							item.setDecodeType(currentDecode);
							if(i > 0) {
								item.downloadId = i;
								item.title = s;
							}
							ObserverManager.getInstance().notify("notify_playactivity_begin", null, item);
							finish();
						} else {
							Utility.LogE("error",
									"MReliPlayerActivity.getInstance(_instanceKey) == null");
						}
					}
				}
			});
		}
		
		

		LinearLayout btnClose = (LinearLayout) findViewById(R.id.Info_Btn_Close);
		btnClose.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		Button btn = (Button) findViewById(R.id.Info_Btn_Subtitle);
		btn.setText(getString(R.string.info_btn_subtitle));
		// Matches are sorted and then one extra entry, the setting_subtitle_title label, is
		// appended, so the list reaches two entries whenever at least one subtitle is found.
		String[] tempMatches = MRUtility.getSubTitles(_filePath);
		ArrayList<String> list = new ArrayList<String>();
		if(tempMatches != null && tempMatches.length > 0) {
			Arrays.sort(tempMatches);
			for (int index = 0; index < tempMatches.length; index++) {
				list.add(tempMatches[index]);
			}	
			list.add(getResources().getString(R.string.setting_subtitle_title));
		}
		final String[] subtitles = list.toArray(new String[0]);
		if(subtitles.length >= 2) {
			btn.setOnClickListener(new OnClickListener() {
				// Held in the listener so the dialog reopens with the last chosen entry checked.
				int _subtitleIndex = 0;
				
				@Override
				public void onClick(View v) {
					Dialog dlg = new MyDialog(MediaInfoActivity.this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.dialog_play_title)
					.setSingleChoiceItems(subtitles, _subtitleIndex, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_subtitleIndex = which;
						}
					})
					.setPositiveButton(R.string.ok, new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// Choosing the last entry stores that label string as the subtitle.
							_currentSubTitle = subtitles[_subtitleIndex];

							DatabaseHelper helper = DatabaseHelper.getInstance();
							if(helper != null) {
								// Persists the chosen subtitle for this path so it is kept in the
								// recent-video record.
								helper.insertRecentVideoFile(_filePath, _currentSubTitle, 0);
								helper.close();
							}
						}
					})
					.create(null);

					dlg.show();
				}
			});
		}else {
			btn.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Offers the wireless settings screen; the negative button passes no listener.
	 */
	public void showNetDialog() {
		Dialog dlg = new MyDialog(this).setIcon(R.drawable.dialog_err).setTitle(
				R.string.link_title).setMessage(R.string.link_message)
				.setPositiveButton(R.string.link_setting, new OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(
						"android.settings.WIRELESS_SETTINGS");
						startActivity(i);
					}
				}).setNegativeButton(R.string.link_exit, null).create(null);
		dlg.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsHelper.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Undoes the addContext call from onCreate and drops the held references.
		Utility.removeContext(this);
		_toast = null;
		_currentSubTitle = null;
		_filePath = null;
		super.onDestroy();
	}
	
	private void showMessage(String msg) {
		// One toast is reused: the visible one is cancelled and its text replaced, so repeated
		// messages replace each other instead of queueing.
		if (_toast != null) {
			_toast.cancel();
		} else {
			_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		_toast.setText(msg);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
	}	
}
