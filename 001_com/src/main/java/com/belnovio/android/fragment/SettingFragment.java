/*
 * Shows and edits the app's playback, download, privacy and recommendation settings as a single
 * scrolling row inside a ListView. When the activity is created, work is posted to MainHandler.
 * That work loads option labels from resource arrays into static fields, takes contentView from a
 * SingleAdapter, fills every row's description from Setting in initialView, and only then wires
 * the click and checkbox listeners in AttachEventListener. Rows that need a choice call showDialog
 * with an id. onCreateDialog builds the MyDialog, onPrepareDialog re-checks the stored value
 * before each showing, and the OK button writes Setting and relabels the row. ObserverManager
 * callbacks refresh the capture and download-folder rows, and onDestroy unregisters and may tell
 * the main activity to refresh.
 */
package com.belnovio.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.util.AccessTokenKeeper;
import com.belnovio.android.DownloadAsyncTask;
import com.belnovio.android.activity.FileExplorerActivity;
import com.belnovio.android.activity.FolderListActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.adapter.PlayListStyleAdapter;
import com.belnovio.android.adapter.SingleAdapter;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MRRowView;
import com.belnovio.android.view.MainVideoView;
import com.belnovio.android.view.MainView;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Bookmark;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.model.Keyword;
import com.belnovio.model.PlayList;
import com.belnovio.model.SpecialtopicData;
import com.belnovio.util.DownloadHelper;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends MRBaseFragment implements MRObserver{
        /**
         * Ids passed to showDialog. Each one that builds a dialog has a case in onCreateDialog,
         * and the single-choice ones also have a case in onPrepareDialog that re-checks the stored
         * value.
         */
        private static final int DIALOG_CLEARRECENT = 1;
        private static final int DIALOG_RECENTCOUNT = 2;
        private static final int DIALOG_INTERVAL = 3;
        private static final int DIALOG_STYLE = 4;
        private static final int DIALOG_FONTSIZE = 5;
        private static final int DIALOG_FONTCOLOR = 6;
        private static final int DIALOG_ABOUT = 7;
        private static final int DIALOG_UPGRADEINTERVAL = 8;
        private static final int DIALOG_THANKS = 9;
        private static final int DIALOG_DECODE = 10;
        private static final int DIALOG_SHARENAME = 11;
        private static final int DIALOG_DOWNLOADCOUNT = 12;
        private static final int DIALOG_CLEAR_PRIVATEDATA = 13;
        private static final int DIALOG_DOWNLOADSPACECOUNT = 14;
        private static final int DIALOG_NOWIFI_MESSAGE = 15;
        private static final int DIALOG_DOMAIN = 16;
        private static final int DIALOG_REMOVECACHEIMG = 17;
        private static final int DIALOG_DEFINITION = 18;
        private static final int DIALOG_NOWIFI_SHOW_REMIND = 19;
        private static final int DIALOG_PLAYLISTSTYLE = 20;
               
        /**
         * Option labels, filled from resource arrays by the runnable posted in onActivityCreated.
         * They are static, so they outlive one fragment instance, but they stay null until that
         * runnable first runs, and every dialog and initialView indexes them.
         */
        private static String[] playStyleItems;
        private static String[] playFontSizeItems;
        private static String[] playFontColorItems;
        private static String[] playRecent;
        private static String[] download_count;
        private static String[] downloadSpace_count;
        private static String[] playInterval;
        private static String[] playDecode;
        private static String[] playDefinition;
        private static String[] upgradeInterval;
        /**
         * Positions currently picked in the matching label arrays. Single-choice callbacks
         * overwrite them on each tap, onPrepareDialog reloads them from Setting before every
         * showing, and the OK handlers read them to decide what to store.
         */
        private static int intStyle = 0 ;
        private static int intFontSize = 0;
        private static int intFontColor = 0;
        private static int intRecent = 1;
        private static int intDownload = 2;
        private static int intDownloadSpace = 1;
        private static int intInterval = 1;
        private static int intUpgradeInterval = 0;
        private static int intDecode = 0;
        private static int intDefinition = 0;
        /**
         * Two labels for the no-Wi-Fi reminder choice. noWifiShowIndex is the chosen position,
         * stored as a string under "nowifi_show_remind" and read back with getConfigInt.
         */
        private static String[] noWifiShow;
        private static int noWifiShowIndex = 0;
        /**
         * Set in onActivityCreated and cleared in onDestroy, so getInstance returns null whenever
         * no settings screen is live.
         */
        private static SettingFragment _instance = null;
        /**
         * Raised by the clear dialogs and the recent-count dialog. onDestroy only messages the
         * main activity when it is true.
         */
        private boolean _needRefresh = false;
        /**
         * Read from the "InstanceKey" fragment argument, 0 when absent, and forwarded unchanged to
         * FolderListActivity by the video search row.
         */
        private Long _instanceKey = 0l;
        /**
         * Kept so showMessage can cancel the toast still on screen before showing the next one.
         */
        private Toast _toast = null;
        /**
         * Maps a position in the definition dialog to a VideoDefinition ordinal, so
         * playDefinition[i] must describe Definition[i]. Position 2, for example, stores the HD2
         * ordinal.
         */
        private static int[] Definition = {VideoDefinition.VideoDefinition_SD.ordinal(),
            VideoDefinition.VideoDefinition_HD.ordinal(), VideoDefinition.VideoDefinition_HD2.ordinal(),VideoDefinition.VideoDefinition_BluRay.ordinal()};
        /**
         * Position in the PlayListStyleAdapter title list. It is turned into a
         * PlayList.PlayListStyle with PlayList.getStyle on OK, and taken from the style's ordinal
         * when the dialog is prepared.
         */
        private static int intPlayListStyle = 0;
        /**
         * The single settings row handed out by SingleAdapter, through which every findViewById
         * here goes. It is null until the posted runnable runs, which is why initialView,
         * initVideoCapture, initDownloadingFolder and AttachEventListener return early on null.
         */
        private View contentView;
        /**
         * Interval description view, kept as a field so the percent checkbox listener can relabel
         * it with the new unit without another lookup.
         */
        private TextView _interval_text;
        public static SettingFragment getInstance() {
            return _instance;
        }
        
		@Override
		public void onCreateOptionsMenu(Menu menu) {
		    
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    
		    return false;
		}

		/**
		 * Messages routed to this fragment are ignored.
		 */
		@Override
		public void handleMessage(Message msg) {
		    
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		    // Only the outer layout with the SettingList ListView is inflated here. The rows are
		    // attached once the posted runnable has built the adapter.
		    return inflater.inflate(R.layout.setting_activity, container, false);
		}
		
		public void onActivityCreated(Bundle savedInstanceState) {
		    super.onActivityCreated(savedInstanceState);
		    setCustomActionBar(R.layout.mrtitleview_layout).setTitle(getString(R.string.menu_setting));
		    // Published before the async build, so getInstance can return this fragment while
		    // contentView is still null.
		    _instance = this;
	        Bundle b = getArguments();
	        if (b != null) {
	            _instanceKey = b.getLong("InstanceKey", 0);
	        }
            // The progress bar stays up until the posted runnable reaches closeProgressBar at its
            // end.
            showProgressBar();
            // Deferring the build lets this lifecycle callback return first. The runnable
            // re-checks getActivity because the fragment may already be detached when it runs.
            MainHandler.post(new Runnable() {
                public void run() {
                    if (getActivity() == null)
                        return;
                    Resources rs = getActivity().getResources();
                    // All label arrays must be loaded before initialView, because it indexes
                    // playFontSizeItems, playDefinition and others directly.
                    playStyleItems = rs.getStringArray(R.array.setting_playstyle_items);
                    playFontSizeItems = rs.getStringArray(R.array.setting_playfontsize_items);
                    playFontColorItems = rs.getStringArray(R.array.setting_playfontcolor_items);
                    playRecent = rs.getStringArray(R.array.setting_recent);
                    download_count = rs.getStringArray(R.array.download_count);
                    downloadSpace_count = rs.getStringArray(R.array.download_space_count);
                    playInterval = rs.getStringArray(R.array.setting_interval);
                    playDecode = rs.getStringArray(R.array.setting_fontdecode);
                    playDefinition = rs.getStringArray(R.array.setting_playdefinition);
                    upgradeInterval = rs.getStringArray(R.array.setting_upgradeinterval);
                    noWifiShow = new String[] {rs.getString(R.string.setting_download_nowifi_show_remind), rs.getString(R.string.setting_download_nowifi_show_remind_no),}; 
                    SingleAdapter adapter = new SingleAdapter(getActivity(), R.layout.setting);
                    contentView = adapter.getView();
                    // Order matters. initialView sets each checkbox's state before
                    // AttachEventListener adds the change listeners, so those setChecked calls do
                    // not write back to Setting or trigger downloads.
                    initialView();
                    AttachEventListener();
                    ListView listView = (ListView)getView().findViewById(R.id.SettingList);
                    listView.setSelected(false);
                    listView.setAdapter(adapter);
                    // The advanced block is only made visible when canShowAdvanced passes.
                    // Otherwise it keeps the visibility its layout gives it.
                    if (canShowAdvanced()) {
                        View v = contentView.findViewById(R.id.layout_advanced);
                        if(v!=null){
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    closeProgressBar();
                }
            });
	        // These two keys are dispatched in notify to refresh the capture-path and
	        // download-folder rows. removeObserver in onDestroy undoes both registrations.
	        ObserverManager.getInstance().addObserver("notify_setcapturepath_end", this);
            ObserverManager.getInstance().addObserver("notify_downloadvideopath_changed", this);
		}
		
		/**
		 * Builds the dialog for an id given to showDialog. An id with no case returns null.
		 * Single-choice dialogs record taps only in the static index and write Setting only when
		 * OK is pressed.
		 */
		public Dialog onCreateDialog(int id) {
			Dialog dlg = null;
			switch (id) {
			case DIALOG_CLEARRECENT:
		        dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
		                .setTitle(R.string.setting_clear_title)
		                .setMessage(R.string.setting_clear_msg)
		                .setPositiveButton(R.string.setting_clear, new View.OnClickListener() {
		                    public void onClick(View v) {
		                        // Clears recent videos, play traces and recent downloads, and
		                        // refreshes the cached video list. _needRefresh then makes
		                        // onDestroy notify the main activity.
		                        MRUtility.clearRecentVideo();
		                        MRUtility.clearPlayVideoTrace();
		                        VideoData.RefreshAllVideoFiles();
		                        Downloading.clearRecent(0);
		                        _needRefresh = true;
		                    }
		                })
		                .setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
		                    public void onClick(View v) {
		                      
		                    }
		                })
		                .create(null);
		            break;
			case DIALOG_CLEAR_PRIVATEDATA:
                dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.private_clear_all)
                        .setMessage(R.string.private_clear_message)
                        .setPositiveButton(R.string.setting_clear, new View.OnClickListener() {
                            public void onClick(View v) {
                                MRUtility.clearRecentVideo();
                                MRUtility.clearPlayVideoTrace();
                                VideoData.RefreshAllVideoFiles();
                                Downloading.clearRecent(0);
                                // Does everything the clear-recent dialog does, plus wiping
                                // bookmark history and all saved keywords.
                                Bookmark.clearHistory();
                                Keyword.removeAll(0);
                                _needRefresh = true;
                            }
                        })
                        .setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
                            public void onClick(View v) {
                              
                            }
                        })
                        .create(null);
                break;
			case DIALOG_RECENTCOUNT:
	            dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
	                    .setTitle(R.string.setting_recentcount_title)
	                    .setSingleChoiceItems(playRecent, intRecent, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            intRecent = which;
	                        }
	                    })
	                    .setPositiveButton(R.string.ok, new View.OnClickListener() {
	                        public void onClick(View v) {
	                            if(getActivity()==null)
	                                return;
	                            // The label itself is parsed as the count, so every setting_recent
	                            // entry must be a plain integer, or Integer.valueOf throws
	                            // NumberFormatException.
	                            String strInterval = GetItemString(playRecent, intRecent);
	                            Setting.setRecentCount(Integer.valueOf(strInterval));
	                            TextView text = (TextView)contentView.findViewById(R.id.SettingRecentCountDesc);
	                            text.setText(getString(R.string.setting_recentcount_desc) + strInterval);
	                            _needRefresh = true;
	                        }
	                    })
	                    .setNegativeButton(R.string.cancel, new View.OnClickListener() {
	                        public void onClick(View v) {
	                           
	                        }
	                    })
	                    .create(null);
	            break;
			case DIALOG_DOWNLOADCOUNT:
			    dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.max_download_count)
                        .setSingleChoiceItems(download_count, intDownload, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                intDownload = which;
                            }
                        })
                        .setPositiveButton(R.string.ok, new View.OnClickListener() {
                            public void onClick(View v) {
                                if(getActivity()==null)
                                    return;
                                // The label is parsed as the limit, as with recent count. The new
                                // value is also pushed straight to DownloadHelper so the running
                                // queue picks it up without a restart.
                                String strInterval = GetItemString(download_count, intDownload);
                                Setting.setDownloadCount(Integer.valueOf(strInterval));
                                TextView text = (TextView)contentView.findViewById(R.id.Setting_download_Desc);
                                text.setText(getString(R.string.current_can_download) + strInterval);
                                DownloadHelper.getInstance().changeDownloadCount(Integer.valueOf(strInterval));
                            }
                        })
                        .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                            public void onClick(View v) {
                               
                            }
                        })
                        .create(null);
                break;
			case DIALOG_DOWNLOADSPACECOUNT:
                 dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                         .setTitle(R.string.download_space_count)
                         .setSingleChoiceItems(downloadSpace_count, intDownloadSpace, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 intDownloadSpace = which;
                             }
                         })
                         .setPositiveButton(R.string.ok, new View.OnClickListener() {
                             public void onClick(View v) {
                                 if(getActivity()==null)
                                     return;
                                 // Stores the position, not the label, under "LimitSpace".
                                 // initialView and onPrepareDialog read it back as a position into
                                 // downloadSpace_count.
                                 String strInterval = GetItemString(downloadSpace_count, intDownloadSpace);
                                 setLimitType(intDownloadSpace);
                                 TextView text = (TextView)contentView.findViewById(R.id.Setting_downloadspace_Desc);
                                 text.setText(getString(R.string.download_current_space) + strInterval);
                             }
                         })
                         .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                             public void onClick(View v) {
                                
                             }
                         })
                         .create(null);
                 break;
			// Shown when the no-Wi-Fi box is unchecked. The positive button, labelled cancel,
			// restores "true" and re-checks the box. That check fires the box listener, which
			// calls setNetworkConfig again. The negative button, labelled OK, commits "false".
			case DIALOG_NOWIFI_MESSAGE:
                dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.nowifi_tixing)
                        .setMessage(R.string.nowifi_message)
                        .setPositiveButton(R.string.setting_cancel, new View.OnClickListener() {
                            public void onClick(View v) {
                               Setting.setConfig("NetworkConfig", "true");
                               CheckBox box = (CheckBox) contentView.findViewById(R.id.download_nowifi_box);
                               box.setChecked(true);
                               // Both answers end by pausing the current download and asking
                               // DownloadHelper for the next one, so the queue is re-evaluated
                               // under the new network rule.
                               DownloadHelper.getInstance().pauseCurrent();
                               DownloadHelper.getInstance().downloadNext();
                            }
                        })
                        .setNegativeButton(R.string.setting_ok, new View.OnClickListener() {
                            public void onClick(View v) {
                               Setting.setConfig("NetworkConfig", "false");
                               DownloadHelper.getInstance().pauseCurrent();
                               DownloadHelper.getInstance().downloadNext();
                           }
                        })
                        .create(null);
                break;
            case DIALOG_NOWIFI_SHOW_REMIND:
                dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.setting_download_nowifi_show_title)
                        .setSingleChoiceItems(noWifiShow, noWifiShowIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                noWifiShowIndex = which;                                
                            }
                        })
                        .setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
                            public void onClick(View v) {
                                // The position is stored as text, e.g. "1", and read back with
                                // getConfigInt in onPrepareDialog and AttachEventListener.
                                Setting.setConfig("nowifi_show_remind", String.valueOf(noWifiShowIndex));
                                TextView nowifi_show_text = (TextView) contentView.findViewById(R.id.setting_download_nowifi_show_desc);
                                nowifi_show_text.setText(noWifiShow[noWifiShowIndex]);
                            }
                        })
                        .setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
                            public void onClick(View v) {
                              
                            }
                        })
                        .create(null);
                break;
            case DIALOG_DOMAIN:
              // Pre-filled with the current domain. OK stores the typed text as it stands under
              // "ServerDomain" and relabels the row from Setting.
              final EditText edittext = new EditText(getActivity());
              edittext.setText(Setting.getServerDomain());
              dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                      .setTitle(R.string.setting_domain)
                      .addView(edittext)
                      .setPositiveButton(R.string.ok, new View.OnClickListener() {
                          public void onClick(View v) {
                              if(getActivity()==null)
                                  return;
                              Setting.setConfig("ServerDomain", edittext.getText().toString());
                              TextView domainDesc = (TextView)contentView.findViewById(R.id.SettingDomainDesc);
                              domainDesc.setText(getString(R.string.setting_domain_des) + Setting.getServerDomain());
                          }
                      })
                      .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                          public void onClick(View v) {
                              
                          }
                      })
                      .create(null);
              break;
            case DIALOG_REMOVECACHEIMG:
                  dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                          .setTitle(R.string.setting_deletecacheimg_title)
                          .setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
                              public void onClick(View v) {
                                  // The icon folder is deleted on a separate thread so the dialog
                                  // callback returns at once. The progress bar covers the time the
                                  // deletion takes.
                                  showProgressBar();
                                  Thread thread = new Thread(new Runnable() {
                                      @Override
                                      public void run() {
                                          String path = Setting.getWebVideoIconFolder();
                                          Utility.deleteFile(new File(path));
                                          closeProgressBar();
                                      }
                                  });
                                  thread.start();
                              }
                          })
                          .setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
                              public void onClick(View v) {
                                 
                              }
                          })
                          .create(null);
                  break;
			case DIALOG_STYLE:
                dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.setting_playstyle_title)
                        .setSingleChoiceItems(playStyleItems, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                intStyle = which;
                            }
                        })
                        .setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
                            public void onClick(View v) {
                                if(getActivity()==null)
                                    return;
                                String str = GetItemString(playStyleItems, intStyle);
                                // Stored as the label text, and onPrepareDialog finds it again by
                                // string equality. If the stored text matches no current label,
                                // e.g. after a translation change, GetItemInt falls back to
                                // position 0.
                                Setting.setPlayStyle(str);
                                TextView text = (TextView)contentView.findViewById(R.id.text_style_desc);
                                text.setText(getActivity().getString(R.string.setting_playstyle_desc) + str);
                            }
                        })
                        .setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
                            public void onClick(View v) {
                              
                            }
                        })
                        .create(null);
				break;
			case DIALOG_DECODE:
                dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.setting_decode_title)
                        .setSingleChoiceItems(playDecode, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                intDecode = which;
                            }
                        })
                        .setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
                            public void onClick(View v) {
                                if(getActivity()==null)
                                    return;
                                // Decode is stored as a position. onPrepareDialog resets an
                                // out-of-range stored position to 0.
                                Setting.setPlayDecodeIndex(intDecode);
                                TextView text = (TextView)contentView.findViewById(R.id.SettingDecodeDesc);
                                text.setText(getString(R.string.setting_decode_desc) + playDecode[intDecode]);
                            }
                        })
                        .setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
                            public void onClick(View v) {
                              
                            }
                        })
                        .create(null);
                break;
			case DIALOG_DEFINITION:
                dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.setting_definition_title)
                        .setSingleChoiceItems(playDefinition, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                intDefinition = which;
                            }
                        })
                        .setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
                            public void onClick(View v) {
                                if(getActivity()==null)
                                    return;
                                // Converts the list position to a VideoDefinition ordinal through
                                // Definition. Position 1, for example, stores the HD ordinal.
                                Setting.setPlayDefinition(Definition[intDefinition]);
                                TextView text = (TextView)contentView.findViewById(R.id.SettingDefinitionDesc);
                                text.setText(getString(R.string.setting_definition_desc) + playDefinition[intDefinition]);
                            }
                        })
                        .setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
                            public void onClick(View v) {
                              
                            }
                        })
                        .create(null);
                break;
			case DIALOG_FONTSIZE:
                dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.setting_fontsize_title)
                        .setSingleChoiceItems(playFontSizeItems, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                intFontSize = which;
                            }
                        })
                        .setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
                            public void onClick(View v) {                                
                                if(getActivity()==null)
                                    return;
                                // Setting maps a list position to an actual font size.
                                // getFontSizeIndex maps it back when the dialog is prepared or the
                                // row is filled.
                                int size = Setting.getFontSizeByIndex(intFontSize);
                                Setting.setPlayFontSize(size);                               
                                TextView text = (TextView)contentView.findViewById(R.id.SettingFontSizeDesc);
                                text.setText(getString(R.string.setting_fontsize_desc) + playFontSizeItems[intFontSize]);
                            }
                        })
                        .setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
                            public void onClick(View v) {
                              
                            }
                        })
                        .create(null);
				break;
			case DIALOG_FONTCOLOR:
                dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.setting_fontcolor_title)
                        .setSingleChoiceItems(playFontColorItems, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                intFontColor = which;
                            }
                        })
                        .setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
                            public void onClick(View v) {
                                if(getActivity()==null)
                                    return;
                                // Font color is stored as its label text, and no row description
                                // is updated for it.
                                String str = GetItemString(playFontColorItems, intFontColor);
                                Setting.setPlayFontColor(str);
                            }
                        })
                        .setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
                            public void onClick(View v) {
                              
                            }
                        })
                        .create(null);
				break;
			case DIALOG_ABOUT:
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View view = inflater.inflate(R.layout.about, null);
				TextView aboutHtml = (TextView)view.findViewById(R.id.AboutHtml);
                // The version name is looked up from the package manager. If the package is not
                // found it stays "", and String.format still fills the about HTML with an empty
                // version.
                String pkgName = getActivity().getPackageName();
                String versionName = "";
                try{
                    versionName = getActivity().getPackageManager().getPackageInfo(pkgName, 0).versionName;
                }
                catch(PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
				aboutHtml.setText(Html.fromHtml(String.format(getString(R.string.setting_aboutreli_html), versionName)));
				// LinkMovementMethod makes links in the HTML-rendered about text respond to taps.
				aboutHtml.setMovementMethod(LinkMovementMethod.getInstance());				
		        dlg = new MyDialog(getActivity()).addView(view)
		                .setNegativeButton(R.string.back, new View.OnClickListener() {
		                    public void onClick(View v) {
		                      
		                    }
		                })
		                .create(null);
				break;
			case DIALOG_THANKS:
	            dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
	                    .setTitle(R.string.setting_thanks)
	                    .setMessage(R.string.setting_thanks_message)
	                    .setNegativeButton(R.string.back, new View.OnClickListener() {
	                        public void onClick(View v) {
	                            
	                        }
	                    })
	                    .create(null);
	            break;
			case DIALOG_UPGRADEINTERVAL:
				dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
						.setTitle(R.string.setting_upgradeinterval_title)
						.setSingleChoiceItems(upgradeInterval, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								intUpgradeInterval = which;
							}
						})
						.setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
							public void onClick(View v) {
							    if(getActivity()==null)
							        return;
								Setting.setUpgradeIntervalIndex(intUpgradeInterval);
								TextView text = (TextView)contentView.findViewById(R.id.SettingUpgradeIntervalDesc);
								text.setText(getString(R.string.setting_upgradeinterval_desc) + upgradeInterval[intUpgradeInterval]);
							}
						})
						.setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
							public void onClick(View v) {
							  
							}
						})
						.create(null);
				break;
            case DIALOG_INTERVAL:
                // Labels get "%" or the minute suffix according to the mode at build time. The
                // same flag decides the suffix written to the row on OK.
                boolean intervalBypercent_checked = Setting.getFastByChoice();
                String[] interval = new String[playInterval.length];
                for (int i=0;i<playInterval.length;i++) {
                    if(intervalBypercent_checked) {
                        interval[i] = playInterval[i] + "%";
                    }
                    else {
                        interval[i] = playInterval[i]+getString(R.string.setting_playIntervalMinute);
                    }
                }
                dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                    .setTitle(R.string.setting_interval_title)
                    .setSingleChoiceItems(interval, intInterval, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            intInterval = which;
                        }
                    })
                    .setPositiveButton(R.string.ok, new View.OnClickListener() {
                        public void onClick(View v) {
                            if(getActivity()==null)
                                return;
                            // The raw number from playInterval is parsed and stored, not the
                            // suffixed label. For example, the label "10%" stores 10.
                            String strInterval = GetItemString(playInterval, intInterval);
                            Setting.setPlayInterval(Integer.valueOf(strInterval));
                            TextView text = (TextView)contentView.findViewById(R.id.SettingIntervalDesc);
                            if(intervalBypercent_checked) {
                                text.setText(getString(R.string.setting_interval_desc) + strInterval + "%");
                            }
                            else {
                                text.setText(getString(R.string.setting_interval_desc) + strInterval + getString(R.string.setting_playIntervalMinute));
                            }
                            // Both buttons discard this dialog, so the next showing rebuilds the
                            // suffixed labels and the captured mode flag instead of reusing stale
                            // ones.
                            removeDialog(DIALOG_INTERVAL);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                        public void onClick(View v) {
                            removeDialog(DIALOG_INTERVAL);
                        }
                    })
                    .create(null);
            break;
            case DIALOG_PLAYLISTSTYLE:
                // Titles come from adapter resource ids. onPrepareDialog checks the position equal
                // to the stored style's ordinal, so this list order must match the enum order.
                int[] strs = PlayListStyleAdapter.getTitleResIds();
                String[] ss = new String[strs.length];
                for(int i=0;i< strs.length; i++)
                    ss[i] = getString(strs[i]);
                dlg = new MyDialog(getActivity()).setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.playliststyle_title)
                        .setSingleChoiceItems(ss, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                intPlayListStyle = which;
                            }
                        })
                        .setPositiveButton(R.string.setting_ok, new View.OnClickListener() {
                            public void onClick(View v) {
                                if(getActivity()==null)
                                    return;
                                 PlayList.PlayListStyle style = PlayList.getStyle(intPlayListStyle);
                                 Setting.setPlayListStyle(style);
                                 // The play-next row is an MRRowView, so its description is set
                                 // through setRowDesc rather than a TextView.
                                 MRRowView mrItem = (MRRowView) contentView.findViewById(R.id.SettingPlayNext);
                                 mrItem.setRowDesc(SettingFragment.this.getString(R.string.playliststyle_desc) + SettingFragment.this.getString(PlayListStyleAdapter.getTitleResId(style)));  
                            }
                        })
                        .setNegativeButton(R.string.setting_cancel, new View.OnClickListener() {
                            public void onClick(View v) {
                              
                            }
                        })
                        .create(null);
                break;
			}
			return dlg;
		}
		
		/**
		 * Before each showing of a single-choice dialog, reloads the stored value into the static
		 * index and checks that row in the dialog's DialogContentList. The OK handler then starts
		 * from the saved setting, not the last tap.
		 */
		public void onPrepareDialog(int id, Dialog dlg){
			switch(id){
	        case DIALOG_RECENTCOUNT: 
                // GetItemInt returns 0 when nothing matches. A stored count of 7 with no "7"
                // entry, for example, checks the first item.
                intRecent = GetItemInt(playRecent, String.valueOf(Setting.getRecentCount()));
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(intRecent, true);
                break;
	        case DIALOG_INTERVAL: 
                intInterval = GetItemInt(playInterval, String.valueOf(Setting.getPlayInterval()));
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(intInterval, true);
            break;
            case DIALOG_STYLE:
                intStyle = GetItemInt(playStyleItems, Setting.getPlayStyle());
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(intStyle, true);
                break;
            case DIALOG_FONTSIZE:
                intFontSize = Setting.getFontSizeIndex(Setting.getPlayFontSize());
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(intFontSize, true);
                break;
            case DIALOG_FONTCOLOR:
                intFontColor = GetItemInt(playFontColorItems, Setting.getPlayFontColor());
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(intFontColor, true);
                break;
            case DIALOG_UPGRADEINTERVAL:
            	intUpgradeInterval = Setting.getUpgradeIntervalIndex();
            	// A stored index past the array end, e.g. after the array shrank, is reset to 0
            	// before checking.
            	if (intUpgradeInterval >= upgradeInterval.length) {
            		intUpgradeInterval = 0;
            	}
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(intUpgradeInterval, true);
                break;
            case DIALOG_DECODE:
                intDecode = Setting.getPlayDecodeIndex();
                if (intDecode >= playDecode.length) {
                    intDecode = 0;
                }
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(intDecode, true);
                break;
            case DIALOG_DEFINITION:
                int intPlayDefinition = Setting.getPlayDefinition();
                // GetDefinitionInt always returns a valid position, falling back to HD's when the
                // stored ordinal is not in Definition.
                int index = GetDefinitionInt(intPlayDefinition);
                intDefinition = index;
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(index, true);
                break;
            case DIALOG_PLAYLISTSTYLE:
                intPlayListStyle = Setting.getPlayListStyle().ordinal();
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(intPlayListStyle, true);
                break;
            case DIALOG_DOWNLOADCOUNT:
                intDownload = GetItemInt(download_count, String.valueOf(Setting.getDownloadCount()));
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(intDownload, true);
                break;
            case DIALOG_DOWNLOADSPACECOUNT:
                // Read with default "1" and parsed by Utility.parseInt. The result is used
                // directly as a list position.
                intDownloadSpace = Utility.parseInt(Setting.getConfig("LimitSpace", String.valueOf(1)));
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(intDownloadSpace, true);
                break;
            case DIALOG_NOWIFI_SHOW_REMIND:
                noWifiShowIndex = Setting.getConfigInt("nowifi_show_remind", 0);
                ((ListView)dlg.findViewById(R.id.DialogContentList)).setItemChecked(noWifiShowIndex, true);
                break;
	        }
		}
		
		/**
		 * Unregisters from ObserverManager, sends message 28 to the current main activity only if
		 * something was cleared or changed, then drops the static instance.
		 */
		public void onDestroy(){
			super.onDestroy();
			closeProgressBar();
            ObserverManager.getInstance().removeObserver(this);
			if (_needRefresh) {
                MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
                if (mainActivity != null) {
                    mainActivity.SendMessage(28);
                }
			}
			_instance = null;
		}
		
		/**
		 * Fills each row's description and checkbox from Setting. It runs before the listeners
		 * exist, so nothing here writes settings back.
		 */
		public void initialView(){ 
		    if (contentView == null) {
                return;
            }
            View view = contentView;
            
            TextView domainDesc = (TextView)view.findViewById(R.id.SettingDomainDesc);
            domainDesc.setText(getString(R.string.setting_domain_des) + Setting.getServerDomain());
            
            TextView recentcount_text = (TextView)view.findViewById(R.id.SettingRecentCountDesc);
            recentcount_text.setText(getString(R.string.setting_recentcount_desc) + String.valueOf(Setting.getRecentCount()));
            
            TextView downloadspace_text = (TextView)view.findViewById(R.id.Setting_downloadspace_Desc);
            // LimitSpace holds a position. GetItemString shows the first label if that position is
            // past the end.
            int limitType = Utility.parseInt(Setting.getConfig("LimitSpace", String.valueOf(1)));
            downloadspace_text.setText(getString(R.string.download_current_space) + GetItemString(downloadSpace_count, limitType));
            
            TextView nowifi_Text = (TextView) view.findViewById(R.id.download_nowifi_desc);
            CheckBox nowifi_box = (CheckBox) view.findViewById(R.id.download_nowifi_box);
            // Defaults to "true" when unset. An empty stored value counts as unchecked.
            String nowifi_value = Setting.getConfig("NetworkConfig", "true");
            boolean nowifi_Checked = false;
            if(nowifi_value.length() > 0)
                nowifi_Checked = Boolean.parseBoolean(nowifi_value);
            nowifi_box.setChecked(nowifi_Checked);
            if(nowifi_Checked)
                nowifi_Text.setText(R.string.download_nowifi_desc);
            else
                nowifi_Text.setText(R.string.download_nowifi_desc_no);
            
            TextView downloadcount_text = (TextView)view.findViewById(R.id.Setting_download_Desc);
            downloadcount_text.setText(getString(R.string.current_can_download) + String.valueOf(Setting.getDownloadCount()));

            initDownloadingFolder();
            
            LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.Search_video);

            // Scans external storage for video files on a background thread, collects the non-null
            // paths, and hands them in a Bundle under "video_paths" to FolderListActivity together
            // with the instance key.
            searchLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (Setting.isSDCardOK()) {
                        showProgressBar();
                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                ArrayList<String> paths = new ArrayList<String>();
                                ArrayList<FileItem> fileItems = FileItem
                                        .getVideoFiles(Environment.getExternalStorageDirectory().getAbsolutePath(), 0, true);
                                for (int i = 0; i < fileItems.size(); i++) {
                                    FileItem item = fileItems.get(i);
                                    if (item != null)
                                        paths.add(fileItems.get(i).FilePath);
                                }
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("paths", paths);

                                // Checked only after the scan, since the fragment may have been
                                // detached while the scan ran.
                                if (getActivity() == null)
                                    return;
                                Intent intent = new Intent(getActivity(), FolderListActivity.class);
                                if (intent != null) {
                                    intent.putExtra("InstanceKey", _instanceKey);
                                    intent.putExtra("video_paths", bundle);
                                    closeProgressBar();
                                    getActivity().startActivity(intent);
                                }
                            }
                        });
                        thread.start();
                    } else {
                        // Without a usable SD card no scan starts and a toast explains why.
                        showMessage(R.string.nosd_msg);
                    }
                }

            });
            
            TextView clear_text = (TextView)view.findViewById(R.id.SettingExitClearDesc);
            CheckBox clear_box = (CheckBox) view.findViewById(R.id.SettingExitClearRecentCheckBox);
            boolean clear_checked = Setting.getExitClearRecent();
            clear_box.setChecked(clear_checked);
            if (clear_checked) {
                clear_text.setText(R.string.setting_exit_clear_recent_select);
            } else {
                clear_text.setText(R.string.setting_exit_clear_recent);
            }
            
            TextView save_playText = (TextView)view.findViewById(R.id.private_save_playDesc);
            CheckBox save_playBox = (CheckBox) view.findViewById(R.id.save_playBox);
            // Each privacy box's tag holds its bit in the privacy mask: 1 for play history, 2 for
            // open history, 4 for search history. setPrivacy reads that tag to flip the right bit.
            save_playBox.setTag(Integer.valueOf(1));
            // A mask of 5, for example, checks the play and search boxes and leaves the
            // open-history box unchecked.
            boolean save_playChecked = (Setting.getPrivacyMask() & 1) == 1;
            save_playBox.setChecked(save_playChecked);
            if(save_playChecked) {
                save_playText.setText(R.string.private_save_play_historyDesc);
            }
            else {
                save_playText.setText(R.string.private_save_play_historyDesc_no);
            }
            TextView save_openText = (TextView)view.findViewById(R.id.private_save_openDesc);
            CheckBox save_openBox = (CheckBox) view.findViewById(R.id.save_openBox);
            save_openBox.setTag(Integer.valueOf(2));
            boolean save_openChecked = (Setting.getPrivacyMask() & 2) == 2;
            save_openBox.setChecked(save_openChecked);
            if(save_openChecked) {
                save_openText.setText(R.string.private_save_open_historyDesc);
            }
            else {
                save_openText.setText(R.string.private_save_open_historyDesc_no);
            }
            
            TextView save_searchText = (TextView)view.findViewById(R.id.private_save_searchDesc);
            CheckBox save_searchBox = (CheckBox) view.findViewById(R.id.save_searchBox);
            save_searchBox.setTag(Integer.valueOf(4));
            boolean save_searchChecked = (Setting.getPrivacyMask() & 4) == 4;
            save_searchBox.setChecked(save_searchChecked);
            if(save_searchChecked) {
                save_searchText.setText(R.string.private_save_search_historyDesc);
            }
            else {
                save_searchText.setText(R.string.private_save_search_historyDesc_no);
            }
            
            MRRowView playNextLayout = (MRRowView) contentView.findViewById(R.id.SettingPlayNext);
            PlayList.PlayListStyle playStyle = Setting.getPlayListStyle();
            playNextLayout.setRowDesc(getString(R.string.playliststyle_desc) + getString(PlayListStyleAdapter.getTitleResId(playStyle)));  
            
            TextView intervalBypercent_text = (TextView)view.findViewById(R.id.SettingIntervalpercentDesc);
            CheckBox intervalBypercent_box = (CheckBox) view.findViewById(R.id.SettingIntervalByPercentBox);
            boolean intervalBypercent_checked = Setting.getFastByChoice();
            intervalBypercent_box.setChecked(intervalBypercent_checked);
            if (intervalBypercent_checked) {
                intervalBypercent_text.setText(R.string.setting_intervalpercent_title);
            } else {
                intervalBypercent_text.setText(R.string.setting_intervalsecond_desc);
            }
            
            // Stored in a field so the percent checkbox listener can change this row's unit later.
            _interval_text = (TextView)view.findViewById(R.id.SettingIntervalDesc);
            if (intervalBypercent_checked) {
                _interval_text.setText(getString(R.string.setting_interval_desc) + String.valueOf(Setting.getPlayInterval()) + "%");
            } else {
                _interval_text.setText(getString(R.string.setting_interval_desc) + String.valueOf(Setting.getPlayInterval()) + getString(R.string.setting_playIntervalMinute));
            }
                        
            TextView fontsize_text = (TextView)view.findViewById(R.id.SettingFontSizeDesc);
            // The index from getFontSizeIndex is used directly, without the GetItemString
            // fallback.
            fontsize_text.setText(getString(R.string.setting_fontsize_desc) + playFontSizeItems[Setting.getFontSizeIndex(Setting.getPlayFontSize())]);

            TextView style_text = (TextView)view.findViewById(R.id.text_style_desc);
            String style = Setting.getPlayStyle();
            style_text.setText(getString(R.string.setting_playstyle_desc) + style);

            
            TextView play_decode = (TextView)view.findViewById(R.id.SettingDecodeDesc);
            int index = Setting.getPlayDecodeIndex();
            play_decode.setText(getString(R.string.setting_decode_desc) + GetItemString(playDecode, index));
            initVideoCapture();
            
            TextView play_definition = (TextView)view.findViewById(R.id.SettingDefinitionDesc);
            int intPlayDefinition = Setting.getPlayDefinition();
            int indexDef = GetDefinitionInt(intPlayDefinition);
            // GetDefinitionInt keeps this index inside playDefinition as long as it has as many
            // entries as Definition.
            play_definition.setText(getString(R.string.setting_definition_desc) + playDefinition[indexDef]);
            initVideoCapture();
            
            TextView image_text = (TextView)view.findViewById(R.id.text_ableimage_desc);
            CheckBox image_box = (CheckBox) view.findViewById(R.id.checkBox_ableimage);
            Boolean image_checked = Setting.getLowerImage();
            image_box.setChecked(image_checked);
            if (image_checked) {
                image_text.setText(R.string.setting_ableimage_desc_2);
            } else {
                image_text.setText(R.string.setting_ableimage_desc_1);
            }
            
            TextView audio_text = (TextView)view.findViewById(R.id.text_ableaudio_desc);
            CheckBox audio_box = (CheckBox) view.findViewById(R.id.checkBox_ableaudio);
            Boolean audio_checked = Setting.getMuteAudio();
            audio_box.setChecked(audio_checked);
            if (audio_checked) {
                audio_text.setText(R.string.setting_ableaudio_desc_2);
            } else {
                audio_text.setText(R.string.setting_ableaudio_desc_1);
            }
            
            TextView upgradeinterval_text = (TextView)view.findViewById(R.id.SettingUpgradeIntervalDesc);
            upgradeinterval_text.setText(getString(R.string.setting_upgradeinterval_desc) + GetItemString(upgradeInterval, Setting.getUpgradeIntervalIndex()));
            
            // 推荐应用
            LinearLayout llApp = (LinearLayout) view.findViewById(R.id.layout_specialtopic);
            // The recommendation block starts hidden and is shown by setRecommendMsg. With a
            // cached entry present, setRecommendMsg(null) reads the cache. Otherwise, on Wi-Fi
            // only, DownloadAsyncTask fetches the list and RecommendCallback delivers it. Without
            // Wi-Fi the block stays hidden.
            llApp.setVisibility(View.GONE);
            if(AccessTokenKeeper.judgePathExist(getActivity(), "2")){
                for(int i = 0; i < 3; i++){
                    setRecommendMsg(null);
                }
            }else{
                if(Reachability.getInstance().isWiFiConnected()){
                    new DownloadAsyncTask(getActivity(), new RecommendCallback()).execute("https://api.vendor.example/json/android/recommend_mp.json");
                }else{
                    llApp.setVisibility(View.GONE);
                }
            }
           
		}
		
        /**
         * Shows the stored capture path converted by MRUtility.getCovertPath. An empty result
         * shows the "not set" text instead. notify also calls this when the capture path changes.
         */
        public void initVideoCapture() {
            if (contentView == null) return;
            TextView videoCapture_path = (TextView)contentView.findViewById(R.id.SettingVideoCaptureDesc);
            String path = Setting.getVideoCapturePath();
            path = MRUtility.getCovertPath(path, getActivity());
            if (path != null && path.equals("")) {
                path = getActivity().getResources().getString(R.string.setting_videoCapture_nosetting);
            }
            videoCapture_path.setText(getActivity().getResources().getString(R.string.setting_videoCapture_desc) + path);
        }
        
        /**
         * Shows the converted downloading folder. notify calls this again on
         * "notify_downloadvideopath_changed".
         */
        public void initDownloadingFolder() {
            if(contentView == null) return;
            TextView downloadingfolder_des = (TextView)contentView.findViewById(R.id.settingdownloadingfolderdesc);
            downloadingfolder_des.setText(getString(R.string.setting_downloadingfolder_des) + MRUtility.getCovertPath(Setting.getDownloadingFolder(), getActivity()));
        }
		
		/**
		 * Wires every row. Checkbox rows toggle their box when the row itself is tapped, and each
		 * box listener saves the setting and relabels its row. Choice rows open their dialog
		 * through showDialog.
		 */
		private void AttachEventListener(){
            if (contentView == null) {
                return;
            }            
			View view = contentView;
			LinearLayout layoutDomain = (LinearLayout)view.findViewById(R.id.layout_settingdomain);
			layoutDomain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_DOMAIN);
				}
			});
            LinearLayout layout_clear = (LinearLayout) view.findViewById(R.id.SettingClearRecent);
            layout_clear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_CLEARRECENT);
                }
            });
            LinearLayout layout_clearPrivate = (LinearLayout) view.findViewById(R.id.Setting_clear_privatedata);
            layout_clearPrivate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_CLEAR_PRIVATEDATA);
                }
            });
            RelativeLayout layout_savePlay = (RelativeLayout) view.findViewById(R.id.layout_save_playHistory);
            final CheckBox save_playBox = (CheckBox) view.findViewById(R.id.save_playBox);
            layout_savePlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    save_playBox.setChecked(!save_playBox.isChecked());
                }
            });
            save_playBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setPrivacy(save_playBox);
                    // The description is found from the checkbox's grandparent, so the layout must
                    // keep each box two levels below the view that holds its description.
                    View parent = (View) (buttonView.getParent().getParent());
                    TextView savePlay_desc = (TextView) parent.findViewById(R.id.private_save_playDesc);
                    if(isChecked) {
                        savePlay_desc.setText(R.string.private_save_play_historyDesc);
                    }
                    else {
                        savePlay_desc.setText(R.string.private_save_play_historyDesc_no);
                    }
                }
            });
            
            RelativeLayout layout_openHistory = (RelativeLayout) view.findViewById(R.id.layout_save_openHistory);
            final CheckBox save_openBox = (CheckBox) view.findViewById(R.id.save_openBox);
            layout_openHistory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    save_openBox.setChecked(!save_openBox.isChecked());
                }
            });
            save_openBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setPrivacy(save_openBox);
                    View parent = (View) (buttonView.getParent().getParent());
                    TextView saveOpen_desc = (TextView) parent.findViewById(R.id.private_save_openDesc);
                    if(isChecked) {
                        saveOpen_desc.setText(R.string.private_save_open_historyDesc);
                    }
                    else {
                        saveOpen_desc.setText(R.string.private_save_open_historyDesc_no);
                    }
                }
            });
            
            RelativeLayout layout_searchHistory = (RelativeLayout) view.findViewById(R.id.layout_save_searchHistory);
            final CheckBox save_searchBox = (CheckBox) view.findViewById(R.id.save_searchBox);
            layout_searchHistory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    save_searchBox.setChecked(!save_searchBox.isChecked());
                }
            });
            save_searchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setPrivacy(save_searchBox);
                    View parent = (View) (buttonView.getParent().getParent());
                    TextView saveSearch_desc = (TextView) parent.findViewById(R.id.private_save_searchDesc);
                    if(isChecked) {
                        saveSearch_desc.setText(R.string.private_save_search_historyDesc);
                    }
                    else {
                        saveSearch_desc.setText(R.string.private_save_search_historyDesc_no);
                    }
                }
            });
            
            RelativeLayout layout_exit_clear = (RelativeLayout) view.findViewById(R.id.SettingExitClearRecent);
            final CheckBox clear_auto = (CheckBox) view.findViewById(R.id.SettingExitClearRecentCheckBox);
            layout_exit_clear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clear_auto.setChecked(!clear_auto.isChecked());
                }
            });
            clear_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Setting.setExitClearRecent(isChecked);
                    View parent = (View) (buttonView.getParent().getParent());
                    TextView clear_text = (TextView) parent.findViewById(R.id.SettingExitClearDesc);
                    if (isChecked) {
                        clear_text.setText(R.string.setting_exit_clear_recent_select);
                    } else {
                        clear_text.setText(R.string.setting_exit_clear_recent);
                    }
                }
            });
            
            // Tapping the play-next row opens the play-list style dialog.
            View v = contentView.findViewById(R.id.SettingPlayNext);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_PLAYLISTSTYLE);
                }
            });
            
            RelativeLayout layout_intervalChoice = (RelativeLayout) view.findViewById(R.id.SettingIntervalByPercent);
            final CheckBox box_intervalByChoice = (CheckBox) view.findViewById(R.id.SettingIntervalByPercentBox);
            layout_intervalChoice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    box_intervalByChoice.setChecked(!box_intervalByChoice.isChecked());
                }
            });
            // Switching mode updates the interval row at once with the stored number and the new
            // unit. The stored number itself is not changed.
            box_intervalByChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Setting.setFastByChoice(isChecked);
                    View parent = (View) (buttonView.getParent().getParent());
                    TextView intervalByChoice_text = (TextView) parent.findViewById(R.id.SettingIntervalpercentDesc);
                    if (isChecked) {
                        intervalByChoice_text.setText(R.string.setting_intervalpercent_title);
                        _interval_text.setText(getString(R.string.setting_interval_desc) + String.valueOf(Setting.getPlayInterval()) + "%");
                    } else {
                        intervalByChoice_text.setText(R.string.setting_intervalsecond_desc);
                        _interval_text.setText(getString(R.string.setting_interval_desc) + String.valueOf(Setting.getPlayInterval()) + getString(R.string.setting_playIntervalMinute));
                    }
                }
            });
            
            LinearLayout layout_recentcount = (LinearLayout) view.findViewById(R.id.SettingRecentCount);
            layout_recentcount.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_RECENTCOUNT);
                }
            });
            
            LinearLayout layout_downloadcount = (LinearLayout) view.findViewById(R.id.download_video);
            layout_downloadcount.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_DOWNLOADCOUNT);
                }
            });
            LinearLayout layout_downloadingfolder = (LinearLayout)view.findViewById(R.id.layout_settingdownloadingfolder);
            layout_downloadingfolder.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FileExplorerActivity.class);
                    // Opens FileExplorerActivity with type 3 to pick the downloading folder. Type
                    // 2 is used for the capture path further down.
                    intent.putExtra("type", 3);
                    startActivity(intent);
                }
            });
            
            LinearLayout layout_downloadSpace = (LinearLayout) view.findViewById(R.id.download_space_count);
            layout_downloadSpace.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_DOWNLOADSPACECOUNT);
                }
            });
            
            LinearLayout layout_SettingNoWifiShow = (LinearLayout) view.findViewById(R.id.SettingNoWifiShow);
            // The reminder row's description is filled here rather than in initialView. The stored
            // position indexes noWifiShow directly.
            noWifiShowIndex = Setting.getConfigInt("nowifi_show_remind", 0);
            TextView nowifi_show_text = (TextView)layout_SettingNoWifiShow.findViewById(R.id.setting_download_nowifi_show_desc);
            nowifi_show_text.setText(noWifiShow[noWifiShowIndex]);
            layout_SettingNoWifiShow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_NOWIFI_SHOW_REMIND);
                }
            });
            
            RelativeLayout layout_nowifi = (RelativeLayout) view.findViewById(R.id.layout_nowifi);
            final CheckBox nowifi_box = (CheckBox) view.findViewById(R.id.download_nowifi_box); 
            layout_nowifi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    nowifi_box.setChecked(!nowifi_box.isChecked());
                }
            });
            // setNetworkConfig saves a check immediately but turns an uncheck into a confirmation
            // dialog, whose buttons decide the final value.
            nowifi_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setNetworkConfig(nowifi_box);
                    View parent = (View) (buttonView.getParent().getParent());
                    TextView nowifi_desc = (TextView) parent.findViewById(R.id.download_nowifi_desc);
                    if(isChecked)
                        nowifi_desc.setText(R.string.download_nowifi_desc);
                    else
                        nowifi_desc.setText(R.string.download_nowifi_desc_no);
                }
            });
            
            LinearLayout layout_interval = (LinearLayout) view.findViewById(R.id.SettingInterval);            
            layout_interval.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_INTERVAL);
                }
            });          
            LinearLayout layout_videocapture = (LinearLayout)view.findViewById(R.id.layout_videoCapture);
            layout_videocapture.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FileExplorerActivity.class);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                }
            });
            LinearLayout layout_removecacheImg = (LinearLayout)view.findViewById(R.id.layout_settingremovedownloadimg);
            layout_removecacheImg.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    showDialog(DIALOG_REMOVECACHEIMG);
                }
            });
            LinearLayout layout_decode = (LinearLayout)view.findViewById(R.id.SettingDecode);
            layout_decode.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    showDialog(DIALOG_DECODE);
                }
            });
            LinearLayout layout_definition = (LinearLayout)view.findViewById(R.id.SettingDefinition);
            layout_definition.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    showDialog(DIALOG_DEFINITION);
                }
            });
            LinearLayout layout_style = (LinearLayout)view.findViewById(R.id.layout_style);
            layout_style.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    showDialog(DIALOG_STYLE);
                }
            });
            LinearLayout layout_fontsize = (LinearLayout)view.findViewById(R.id.layout_fontsize);
            layout_fontsize.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    showDialog(DIALOG_FONTSIZE);
                }
            });
            LinearLayout layout_fontcolor = (LinearLayout)view.findViewById(R.id.layout_fontcolor);
            layout_fontcolor.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    showDialog(DIALOG_FONTCOLOR);
                }
            });
            RelativeLayout layout_image = (RelativeLayout)view.findViewById(R.id.layout_ableimage);
            final CheckBox box_image = (CheckBox) view.findViewById(R.id.checkBox_ableimage);
            layout_image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    box_image.setChecked(!box_image.isChecked());
                }
            });
            box_image.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Setting.setLowerImage(isChecked);
                    View parent = (View) (buttonView.getParent().getParent());
                    TextView image_text = (TextView) parent.findViewById(R.id.text_ableimage_desc);
                    if (isChecked) {
                        image_text.setText(R.string.setting_ableimage_desc_2);
                    } else {
                        image_text.setText(R.string.setting_ableimage_desc_1);
                    }
                }
            });
            RelativeLayout layout_audio = (RelativeLayout)view.findViewById(R.id.layout_ableaudio);
            final CheckBox box_audio = (CheckBox) view.findViewById(R.id.checkBox_ableaudio);
            layout_audio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    box_audio.setChecked(!box_audio.isChecked());
                }
            });
            box_audio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Setting.setMuteAudio(isChecked);
                    View parent = (View) (buttonView.getParent().getParent());
                    TextView audio_text = (TextView) parent.findViewById(R.id.text_ableaudio_desc);
                    if (isChecked) {
                        audio_text.setText(R.string.setting_ableaudio_desc_2);
                    } else {
                        audio_text.setText(R.string.setting_ableaudio_desc_1);
                    }
                }
            });
            
			LinearLayout layout_tipreli = (LinearLayout) view.findViewById(R.id.layout_tipreli);
			layout_tipreli.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the comments URL in a viewer. If no app handles it,
					// MRUtility.handleActivityNotFoundError deals with the uri.
					Uri uri = Uri.parse(getString(R.string.comments_url));
		    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    		try {
		    			startActivity(intent);
		    		}
		    		catch(ActivityNotFoundException e) {
		    			MRUtility.handleActivityNotFoundError(uri);
		    		}
				}
			});
            LinearLayout layout_thanks = (LinearLayout) view.findViewById(R.id.layout_thanks);
            layout_thanks.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_THANKS);
                }
            });
            LinearLayout layout_feedback = (LinearLayout) view.findViewById(R.id.layout_feedback);
            layout_feedback.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // Builds a feedback mail addressed from a string resource. The body contains
                    // device model, OS release and app version, and the version stays "" if the
                    // lookup throws.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);   
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_address)});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                    Activity activity = getActivity();
                    if(activity != null) {
                        String version = "";
                        try {   
                            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;   
                        }
                        catch (Exception e) {
                            
                        }
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
                                String.format(getString(R.string.setting_feedback_extratext), Build.MODEL, Build.VERSION.RELEASE, version));
                        try {
                            // A chooser lets the user pick a mail app. Any exception from starting
                            // it is swallowed, so the tap then does nothing.
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.email_dialog_title)));
                        }
                        catch(Exception e) {
                            
                        }
                    }
                }
            });
            LinearLayout layout_upgradeinterval = (LinearLayout) view.findViewById(R.id.layout_upgradeinterval);
			layout_upgradeinterval.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_UPGRADEINTERVAL);
				}
			});
		}
		
		/**
		 * Toggles a share checkbox only when Wi-Fi works. A toast appears instead when the
		 * player's stop flag is set and the box is unchecked, or its start flag is set and the box
		 * is checked.
		 */
		private void shareBoxClick(CheckBox box_isOpenShare){
            if (!MRUtility.checkWifiwork()) {
                showMessage(R.string.link_title);
            } else {
                if (!box_isOpenShare.isChecked()) {
                    if (MReliPlayerActivity._stopShareHandlerFlag) {
                        showMessage(R.string.setting_sharestop_msg);
                        return;
                    } 
                } else {
                    if (MReliPlayerActivity._startShareHandlerFlag) {
                        showMessage(R.string.setting_sharestart_msg);
                        return;
                    } 
                }
                box_isOpenShare.setChecked(!box_isOpenShare.isChecked());
            }

        
		}
		
		/**
		 * Cancels any previous toast so rapid calls replace the message rather than queueing. The
		 * toast is created empty and then given the resource text, centered.
		 */
		public void showMessage(int msg) {
		    if (_toast != null) {
		        _toast.cancel();
		    }
		    _toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
		    _toast.setText(getString(msg));
		    _toast.setGravity(Gravity.CENTER, 0, 0);
		    _toast.show();
		}
		
	    @Override
	    public void onConfigurationChanged(Configuration conf) {
		    super.onConfigurationChanged(conf);
	    }
	    
		/**
		 * Returns the label at index i, or the first label when i is past the end. With three
		 * items, for example, i = 5 yields items[0].
		 */
		private String GetItemString(String[] items, int i)
		{
			if (i > items.length -1)
				return items[0];
			return items[i];
		}
		
		/**
		 * Returns the first position whose label equals str, or 0 when none does. A miss therefore
		 * looks the same as matching the first item.
		 */
		private int GetItemInt(String[] items, String str){
			int i = 0;
			for(i=0;i<items.length;i++){
				if (items[i].equals(str))
					return i;
			}
			return 0;
		}
		
		/**
		 * Finds the position of ordinal m in Definition. If m is absent, the HD position is
		 * returned. An SD ordinal gives 0 and the BluRay ordinal gives 3, while an unknown value
		 * records HD at i = 1 and returns 1.
		 */
		private int GetDefinitionInt(int m) {
		    int index = 0;
		    for (int i = 0; i < Definition.length; i++) {
		        if (Definition[i] == m) {
		            index = i;
		            break;
		        } else {
		            if (Definition[i] == VideoDefinition.VideoDefinition_HD.ordinal()) {
		                index = i;
		            }
		        }
		    }
		    return index;
		}

		/**
		 * Sets or clears the bit stored in the box's tag. For example, a mask of 7 with the
		 * open-history box (2) unchecked becomes 7 & ~2 = 5.
		 */
		public void setPrivacy(CheckBox currentBox) {
		    int privacyMask = Setting.getPrivacyMask();
		    if(currentBox.isChecked()) {
		        privacyMask |= (Integer)currentBox.getTag();
		    } else {
		        privacyMask &= ~((Integer)currentBox.getTag());
		    }
		    Setting.setPrivacyMask(privacyMask);
        }
		
		public void setMarkAlert(CheckBox markAlert){
		    // Stores the inverse of the box state, so "true" is saved when the box is unchecked.
		    Setting.setConfig("MarkAlert", String.valueOf(!markAlert.isChecked()));
		}
		
		public void setLimitType(int limit){
		    // The space limit is saved as a list position in text form, the format initialView and
		    // onPrepareDialog parse.
		    Setting.setConfig("LimitSpace", String.valueOf(limit));
		}

		public void setNetworkConfig(CheckBox nowifi_box) {
            // Checking saves "true" and re-runs the download queue right away. Unchecking defers
            // to the no-Wi-Fi dialog, which saves the final value.
            boolean state = nowifi_box.isChecked();
            if(state) {
                Setting.setConfig("NetworkConfig", String.valueOf(state));
                DownloadHelper.getInstance().pauseCurrent();
                DownloadHelper.getInstance().downloadNext();
            }
            else {
                showDialog(DIALOG_NOWIFI_MESSAGE);
            }
		}
		
        // Advanced options appear only when a marker file exists on the SD card
        private boolean canShowAdvanced() {
            // A SecurityException from the existence check is swallowed, and the advanced block
            // stays hidden.
            if (Setting.isSDCardOK()) {
                File f = new File("/mnt/sdcard/devteam@mail.example");
                try {
                    return f.exists();
                } catch (SecurityException e) {

                }
            }
            return false;
        }
        
        /**
         * Fills the three recommendation slots. With a null list, each slot i reads its name, url
         * and image from the cache under key i. With a list, it uses the entries, writes them to
         * that cache, and stops at the list's end, leaving the remaining slots untouched. The
         * block is then made visible.
         */
        private void setRecommendMsg(List<SpecialtopicData>  listData){
            View view = contentView;
            if (view == null || getActivity() == null) {
                return;
            }
            List<ImageView> listImageView = new ArrayList<ImageView>();
            List<TextView> listTextView = new ArrayList<TextView>();
            listImageView.add((ImageView)view.findViewById(R.id.imageview_appimg_first));
            listImageView.add((ImageView)view.findViewById(R.id.imageview_appimg_second));
            listImageView.add((ImageView)view.findViewById(R.id.imageview_appimg_third));
            
            listTextView.add((TextView)view.findViewById(R.id.textview_appname_first));
            listTextView.add((TextView)view.findViewById(R.id.textview_appname_second));
            listTextView.add((TextView)view.findViewById(R.id.textview_appname_third));
            
            List<LinearLayout> listLinearLayout = new ArrayList<LinearLayout>();
            listLinearLayout.add((LinearLayout)view.findViewById(R.id.linearlayout_app_first));
            listLinearLayout.add((LinearLayout)view.findViewById(R.id.linearlayout_app_second));
            listLinearLayout.add((LinearLayout)view.findViewById(R.id.linearlayout_app_third));
            String name;
            String url;
            Bitmap bitmap;
            for(int i = 0; i < listLinearLayout.size(); i++){
                if(listData == null){
                    name = AccessTokenKeeper.readAccessToken(getActivity(), i + "", "name.txt");
                    url = AccessTokenKeeper.readAccessToken(getActivity(), i + "", "url.txt");
                    bitmap = AccessTokenKeeper.readImageAccessToken(getActivity(), i + "", "image.png");
                }else{
                    if(i < listData.size()){
                        bitmap =  listData.get(i).getAppimg();
                        name = listData.get(i).getAppname();
                        url = listData.get(i).getAppurl();
                        AccessTokenKeeper.writeAccessToken(getActivity(), name, i + "", "name.txt");
                        AccessTokenKeeper.writeAccessToken(getActivity(),url, i + "", "url.txt");
                        // A null image is not cached, but the slot still shows it, which clears
                        // the image view.
                        if(bitmap != null)
                            AccessTokenKeeper.writeImageAccessToken(getActivity(),bitmap, i + "", "image.png");
                    }else{
                        break;
                    }
                }
                listImageView.get(i).setImageBitmap(bitmap);
                listTextView.get(i).setText(name);
                // Each slot's click handler keeps its own final uri, so tapping a slot opens the
                // address it was filled with.
                final Uri uri = Uri.parse(url);
                listLinearLayout.get(i).setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException e) {
                            MRUtility.handleActivityNotFoundError(uri);
                        }
                    }
                });
                
            }
            LinearLayout llApp = (LinearLayout) view.findViewById(R.id.layout_specialtopic);
            llApp.setVisibility(View.VISIBLE);
           
        }

        @Override
        public void notify(String key, Object oldValue, Object newValue) {
            // Dispatches the two keys registered in onActivityCreated. Other keys are ignored.
            if(key.equals("notify_setcapturepath_end"))
                initVideoCapture();
            else if(key.equals("notify_downloadvideopath_changed")) {
                initDownloadingFolder();
            }
        }
        
        /**
         * Handed to DownloadAsyncTask in initialView. It moves the delivered list onto the UI
         * thread, because setRecommendMsg changes views.
         */
        public class RecommendCallback{
            public void run(final List<SpecialtopicData>  listData){
                
                Utility.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        setRecommendMsg(listData);
                    }
                });
            }
        }
}
