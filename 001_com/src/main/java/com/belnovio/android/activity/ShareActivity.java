/*
 * Runs the share screen, which finds nearby devices through the ShareHelper singleton and connects
 * to one of them. initContent picks one of three states: a starter view when browsing is off, a
 * device list when browsing but not connected, or a connected header with a log of shared messages
 * in the same ListView. The static _instance and the MessageListener handler let timer threads and
 * other code post message codes that rebuild content, refresh browsing, or poll Wi-Fi and hotspot
 * state. Polling starts after the user accepts showNetworkDialog and runs until the radios settle
 * or a limit is hit. onDestroy clears pending messages, the popup and the static instance.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.share.RemoteService;
import com.belnovio.share.ShareHelper;
import com.belnovio.share.ShareLog;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ShareActivity extends Activity {
	/**
	 * Only cleared here, in onDestroy; nothing in this class sets it to true.
	 */
	public static boolean willStart = false;
	private Button _backBtn;
	private ImageButton _refreshBtn;
	private LinearLayout _shareStarterView;
	private LinearLayout _DevideList;
	private ListView _listView;
	private LayoutInflater _layoutInflater;
	private listAdapter _adapter;
	private ShareHelper _help;
	/**
	 * Set in onCreate before init runs, because init and the adapters read strings and the
	 * inflater through it; cleared in onDestroy, so timer tasks and other callers must null-check
	 * it.
	 */
	private static ShareActivity _instance;
	private TextView _deviceNum;

	private LinearLayout _connectedLayout;
	private ImageButton _disconnectButton;
	private PopupWindow _progressDialog;

	/**
	 * Replaced on each startRefreshServiceTimer call, so at most one refresh is pending at a time.
	 */
	private Timer _refreshServiceTimer = null;
	/**
	 * Counts TASK_CHECKNETWORKSTATE polls; polling stops after more than 30. Reset when the Wi-Fi
	 * check hands over to network polling.
	 */
	private int _checkNetworkTimes;
	/**
	 * Counts polls spent in the Scanning or Idle state; only 5 such polls may repeat before
	 * polling ends.
	 */
	private int _checkNetworkIdleTimes;

	private TextView _remoteName;
	private TextView _remoteDesc;

	/**
	 * Message codes handled by MessageListener; LINK_SUCCESS is accepted but does nothing.
	 */
	public static final int LINK_SUCCESS = 200;
	public static final int TASK_REFRESHSERVICE = 201;
	public static final int TASK_CHECKWIFISTATE = 202;
	public static final int TASK_CHECKNETWORKSTATE = 203;
	public static final int TASK_CHECKAPSTATE = 204;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Paired with Utility.removeContext at the start of onDestroy.
		Utility.addContext(this);
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_activity);
		_instance = this;
		_help = ShareHelper.getInstance();
		// Any earlier browse is stopped first, and browsing restarts only while sharing is enabled
		// in Setting.
		_help.stopBrowsing();
		if (Setting.getIsOpenShare())
			_help.startBrowsing();
		// initContent toggles the views that init looks up, so init must run first.
		init();
		initContent();
		// If the Wi-Fi check fails, the dialog offers to turn on Wi-Fi or the hotspot, depending
		// on the radio state.
		if (!MRUtility.checkWifiwork())
			showNetworkDialog();
	}

	public static ShareActivity getInstance() {
		return _instance;
	}

	/**
	 * The TimerTask runs on the Timer's own thread, so it posts TASK_REFRESHSERVICE and lets
	 * refresh run on the main thread. It fires once, after 3000 ms, and skips the post if the
	 * activity is gone or finishing.
	 */
	public void startRefreshServiceTimer() {
		if (_refreshServiceTimer != null) {
			_refreshServiceTimer.cancel();
			_refreshServiceTimer.purge();
			_refreshServiceTimer = null;
		}
		_refreshServiceTimer = new Timer();
		_refreshServiceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (_instance != null && !_instance.isFinishing()) {
					_instance.MessageListener
							.sendEmptyMessage(TASK_REFRESHSERVICE);
				}
			}
		}, 3000);
	}

	public void init() {
		_listView = (ListView) findViewById(R.id.share_listView);
		_backBtn = (Button) findViewById(R.id.backTextView);
		_refreshBtn = (ImageButton) findViewById(R.id.refresh);
		_shareStarterView = (LinearLayout) findViewById(R.id.ShareStarterView);
		_DevideList = (LinearLayout) findViewById(R.id.deviceList);
		_connectedLayout = (LinearLayout) findViewById(R.id.connectedLayout);
		_remoteName = (TextView) findViewById(R.id.remoteName);
		_remoteDesc = (TextView) findViewById(R.id.remoteDesc);
		_disconnectButton = (ImageButton) findViewById(R.id.disconnectionButton);
		_deviceNum = (TextView) findViewById(R.id.myphone_num);

		TextView myPhone = (TextView) findViewById(R.id.myphone);
		TextView myPhone_des = (TextView) findViewById(R.id.myphone_des);
		ImageView shakeImageView = (ImageView) findViewById(R.id.shake_image);
		myPhone.setText(Setting.getShareName());
		// Tapping the image repeats the stop/start browse sequence from onCreate and then rebuilds
		// the content.
		shakeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_help.stopBrowsing();
				if (Setting.getIsOpenShare())
					_help.startBrowsing();
				initContent();
			}
		});

		// Free space is available blocks times block size, divided down to whole MB. Example:
		// 500000 blocks of 4096 bytes is 2,048,000,000 bytes, or 1953 MB. That is at least 1024,
		// so it shows as 1953/1024, formatted "1.9 GB".
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(path.getPath());
			long blockSize = statfs.getBlockSize();
			long availCount = statfs.getAvailableBlocks();
			// share_sd is used as a format pattern whose only argument is the size text.
			String str = ((Activity) _instance).getString(R.string.share_sd);
			// The product is formed in long before dividing, so large volumes don't overflow; only
			// the MB result is narrowed to int.
			int availSpace = new Long(availCount * blockSize / 1024 / 1024)
					.intValue();
			if (availSpace >= 1024) {
				float avail_f = (new Integer(availSpace).floatValue()) / 1024;
				str = String.format(str,
						String.format("%3.1f GB", avail_f));
			} else {
				str = String.format(str, String.format("%d MB", availSpace));
			}
			myPhone_des.setText(str);
		} else {
			myPhone_des.setText(((Activity) _instance).getString(R.string.share_no_sd));
		}

		_backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// After disconnecting, it posts code 100, which makes the handler rebuild content and show
		// the device list again.
		_disconnectButton
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ShareHelper.getInstance() != null) {
							ShareHelper.getInstance().disconnect();
						}
						_connectedLayout.setVisibility(View.GONE);
						if (ShareActivity.getInstance() != null)
							ShareActivity.getInstance().MessageListener
									.sendEmptyMessage(100);
					}
				});

		_refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		// Opens the system wireless settings so the user can enable Wi-Fi manually.
		findViewById(R.id.ShareTipWiFiBtn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
					}
				});
	}

	/**
	 * Rebuilds the screen from ShareHelper state. It may start sharing and browsing first, then
	 * shows exactly one of the starter view, the device list or the connected layout with share
	 * logs.
	 */
	private void initContent() {
		if (_help != null) {
			// When sharing is enabled in Setting but the helper has not started,
			// MReliPlayerActivity.startShare is asked to start it.
			if (Setting.getIsOpenShare() && !_help.isStarted()) {
				MReliPlayerActivity.startShare();
			}

			// Browsing is retried once here; the check below reads isBrowsing again, so a failed
			// start falls through to the starter view.
			if (!_help.isBrowsing) {
				_help.stopBrowsing();
				if (Setting.getIsOpenShare())
					_help.startBrowsing();
			}

			// Not browsing: the image and text depend on the share setting and, when sharing is
			// off, on the Wi-Fi check, which decides between the open-share text and the no-Wi-Fi
			// tip.
			if (!_help.isBrowsing) {
				_shareStarterView.setVisibility(View.VISIBLE);
				_DevideList.setVisibility(View.GONE);
				_deviceNum.setVisibility(View.GONE);
				_connectedLayout.setVisibility(View.GONE);
		        ImageView shareImage = (ImageView)findViewById(R.id.shake_image);
		        TextView shareText = (TextView)findViewById(R.id.openorcloseshare);
		        View tipView = findViewById(R.id.ShareTipNoWifi);
            	if (Setting.getIsOpenShare()) {
            		shareImage.setImageResource(R.drawable.img_shakeshare);
            		shareText.setText(R.string.share_tip_shareclose);
            		shareText.setVisibility(View.VISIBLE);
            		tipView.setVisibility(View.GONE);
            	} 
            	else {
            		shareImage.setImageResource(R.drawable.un);
            		if (MRUtility.checkWifiwork()) {
        				shareText.setText(R.string.share_tip_shareopen);
        				shareText.setVisibility(View.VISIBLE);
        				tipView.setVisibility(View.GONE);
            		}
            		else
            		{
            			shareText.setVisibility(View.GONE);
            			tipView.setVisibility(View.VISIBLE);
            		}
            	}
			} else {
				// Browsing without a connected remote shows the device list and count. A connected
				// remote keeps the list area but fills it with share logs under the connected
				// header.
				if (_help.getRemoteService() == null
						|| !_help.getRemoteService().getConnected()) {
					_shareStarterView.setVisibility(View.GONE);
					_DevideList.setVisibility(View.VISIBLE);
					_deviceNum.setVisibility(View.VISIBLE);
					_connectedLayout.setVisibility(View.GONE);
					showDeviceList();
				} else {
					_shareStarterView.setVisibility(View.GONE);
					_DevideList.setVisibility(View.VISIBLE);
					_deviceNum.setVisibility(View.GONE);
					_connectedLayout.setVisibility(View.VISIBLE);
					showShareLogs();
				}
			}
		}
	}

	/**
	 * Does nothing when the hotspot is already on. With Wi-Fi enabled, it offers the hotspot only
	 * when Wi-Fi is not connected and isAPExists is true; with Wi-Fi disabled, it offers to enable
	 * Wi-Fi. A connected Wi-Fi shows no dialog.
	 */
	public void showNetworkDialog() {
		Reachability reach = Reachability.getInstance();
		if (reach.isAPEnabled())
			return;
		if (reach.isWiFiEnabled()) {
			if (!reach.isWiFiConnected() && reach.isAPExists())
				new MyDialog(this).setIcon(R.drawable.dialog_info)
						.setTitle(R.string.dialog_openap_title2)
						.setMessage(R.string.dialog_openwifi_msg)
						.setPositiveButton(R.string.yes, new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (Reachability.getInstance()
										.setWifiApEnabled(true)) {
									// On success, the progress popup covers the screen and the
									// hotspot state is first checked 10 s later.
									showProgressBar();
									MessageListener.sendEmptyMessageDelayed(
											TASK_CHECKAPSTATE, 10000);
								} else {
									new MyDialog(ShareActivity.this)
											.setIcon(R.drawable.dialog_info)
											.setTitle(R.string.dialog_apfailed_title)
											.setMessage(
													R.string.dialog_apfailed_msg)
											.setPositiveButton(
													R.string.yes,
													new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															Intent intent = new Intent(
																	android.provider.Settings.ACTION_WIRELESS_SETTINGS);
															startActivity(intent);
														}
													}).setNegativeButton(
													R.string.no, null)
											.create(null).show();
								}
							}
						}).setNegativeButton(R.string.no, null).create(null)
						.show();
		} else {
			new MyDialog(this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.dialog_openwifi_title)
					.setMessage(R.string.dialog_openwifi_msg)
					.setPositiveButton(R.string.yes, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (Reachability.getInstance().setWifiEnabled(true)) {
								// Wi-Fi is first checked 5 s later; TASK_CHECKWIFISTATE then hands
								// over to network polling.
								showProgressBar();
								MessageListener.sendEmptyMessageDelayed(
										TASK_CHECKWIFISTATE, 5000);
							} else {
								new MyDialog(ShareActivity.this)
										.setIcon(R.drawable.dialog_info)
										.setTitle(R.string.dialog_apfailed_title)
										.setMessage(
												R.string.dialog_wififailed_msg)
										.setPositiveButton(
												R.string.yes,
												new OnClickListener() {
													@Override
													public void onClick(
															View v) {
														Intent intent = new Intent(
																android.provider.Settings.ACTION_WIRELESS_SETTINGS);
														startActivity(intent);
													}
												})
										.setNegativeButton(R.string.no, null)
										.create(null).show();
							}
						}
					}).setNegativeButton(R.string.no, null).create(null)
					.show();
		}
	}

	/**
	 * Shows a full-screen popup with a spinning loading image. Only one popup is shown at a time,
	 * and it needs the starter view's parent as an anchor.
	 */
	public void showProgressBar() {
        if (_progressDialog != null || _shareStarterView == null)
            return;
        View view = (View) _shareStarterView.getParent();
        if (view == null)
            return;
        View contentView = LayoutInflater.from(this.getApplicationContext())
					.inflate(R.layout.refresh_popup, null, false);
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        // The popup is sized to the full display, so it covers and blocks the whole screen while
        // polling runs.
        _progressDialog =
                new PopupWindow(view, defaultDisplay.getWidth(), defaultDisplay.getHeight());
        _progressDialog.setContentView(contentView);
        try {
            // If the window cannot accept the popup yet, the method returns before starting the
            // animation.
            _progressDialog.showAtLocation(view, Gravity.CENTER, 0, 0);
        } catch (WindowManager.BadTokenException e) {
            return;
        }
        Animation anim =
			    AnimationUtils.loadAnimation(this, R.animator.popup_loading);
			LinearInterpolator lir = new LinearInterpolator();
			anim.setInterpolator(lir);
			// A linear interpolator with infinite repeats gives a constant-speed spin until
			// dismissal.
			anim.setRepeatCount(Animation.INFINITE);
			contentView.findViewById(R.id.PopupLoading).startAnimation(anim);
	}

	/**
	 * Dismisses the popup 300 ms later through a Handler bound to the calling thread's Looper.
	 * Clearing the field lets showProgressBar show a new popup.
	 */
	public void closeProgressBar() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (_progressDialog != null) {
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, 300);
	}

	/**
	 * Copies the map's keys into a new list. Row order follows HashMap iteration, which is
	 * unspecified; a null map gives an empty list.
	 */
	public ArrayList<String> getDeviceNameList(
			HashMap<String, RemoteService> serviceMap) {
		ArrayList<String> list = new ArrayList<String>();
		if (serviceMap != null) {
			Set tmpSet = serviceMap.keySet();
			for (Iterator it = tmpSet.iterator(); it.hasNext();) {
				list.add((String) it.next());
			}
		}
		return list;
	}

	/**
	 * Detaches the device adapter and restarts browsing when sharing is enabled. It then rebuilds
	 * content 500 ms later on the UI thread through the list view's queue.
	 */
	public void refresh() {
		if (_help != null) {
			_help.stopBrowsing();
			recycle();
			_adapter = null;
			if (Setting.getIsOpenShare())
				_help.startBrowsing();
		}
		Runnable refreshRunnable = new Runnable() {

			@Override
			public void run() {
				initContent();
			}
		};
		_listView.postDelayed(refreshRunnable, 500);
	}

	/**
	 * Builds a new adapter on each call. It runs only while no remote is connected, and a null
	 * service map is treated as empty.
	 */
	public void showDeviceList() {
		if (_instance != null) {
			ShareHelper helper = ShareHelper.getInstance();
			if (helper == null || helper.getRemoteService() == null
					|| !helper.getRemoteService().getConnected()) {
				HashMap<String, RemoteService> serviceList = _help
						.getServiceList();
				if (serviceList == null)
					serviceList = new HashMap<String, RemoteService>();
				// The adapter keeps the map but fixes its name list at construction, so devices
				// found later appear only after the next showDeviceList.
				_adapter = new listAdapter(serviceList);
				_listView.setAdapter(_adapter);
				String str = ((Activity) _instance).getString(R.string.share_device_num);
				// The count is passed as a string. Example: three services make the argument "3".
				str = String.format(str, ""+serviceList.size());
				_deviceNum.setText(str);
				_listView.setDivider(new ColorDrawable(0xFF000000));
			}
		}
	}

	/**
	 * ListView wraps its adapter in HeaderViewListAdapter when headers or footers are present, so
	 * the wrapper is unwrapped before the type check. Only a device-list adapter is detached; a
	 * share-log adapter stays.
	 */
	public void recycle() {
		ListAdapter adapter = _listView.getAdapter();
		if (adapter != null && adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		if (adapter != null && adapter instanceof listAdapter) {
			_listView.setAdapter(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created during field initialisation, so it runs on the thread that constructed the activity.
	 * It is public so other classes can post codes through getInstance.
	 */
	public Handler MessageListener = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LINK_SUCCESS:
				break;

			// messages that only require the content to be rebuilt
			case 15:
			case 100:
			case 101:
				initContent();
				break;

			case TASK_REFRESHSERVICE:
				refresh();
				break;

			// Repeats every second while the Wi-Fi state equals 2. Any other value resets both
			// counters and starts network polling 2 s later.
			case TASK_CHECKWIFISTATE: {
				int wifiState = Reachability.getInstance().getWiFiState();
				if (wifiState == 2) {
					MessageListener
							.sendEmptyMessageDelayed(TASK_CHECKWIFISTATE, 1000);
				} else {
					_checkNetworkTimes = 0;
					_checkNetworkIdleTimes = 0;
					MessageListener.sendEmptyMessageDelayed(
							TASK_CHECKNETWORKSTATE, 2000);
				}
			}
				break;

			// Disconnected and Connecting keep polling without using the idle allowance. Scanning
			// or Idle may repeat 5 times: if every poll is idle, polls 1 to 5 raise the idle count
			// to 5, and poll 6 falls through. Ending rebuilds content, closes the popup, and
			// re-offers the dialog if Wi-Fi still fails the check.
			case TASK_CHECKNETWORKSTATE: {
				_checkNetworkTimes = _checkNetworkTimes + 1;
				Reachability.WifiNetworkStatus wifiNetworkStatus = Reachability
						.getInstance().getWifiNetWorkStatus();
				// Over 30 polls, roughly half a minute at one-second spacing, polling gives up
				// whatever the status.
				if (_checkNetworkTimes > 30) {
					initContent();
					closeProgressBar();
				} else if (wifiNetworkStatus == Reachability.WifiNetworkStatus.Disconnected
						|| wifiNetworkStatus == Reachability.WifiNetworkStatus.Connecting) {
					MessageListener.sendEmptyMessageDelayed(
							TASK_CHECKNETWORKSTATE, 1000);
				} else if ((wifiNetworkStatus == Reachability.WifiNetworkStatus.SCANNING || wifiNetworkStatus == Reachability.WifiNetworkStatus.Idle)
						&& _checkNetworkIdleTimes < 5) {
					_checkNetworkIdleTimes = _checkNetworkIdleTimes + 1;
					MessageListener.sendEmptyMessageDelayed(
							TASK_CHECKNETWORKSTATE, 1000);
				} else {
					initContent();
					closeProgressBar();
					if (!MRUtility.checkWifiwork())
						showNetworkDialog();
				}
			}
				break;

			// Hotspot state 2 repeats the check each second, and state 3 rebuilds content. Any
			// other value closes the popup and shows a dialog linking to wireless settings.
			case TASK_CHECKAPSTATE: {
				int apState = Reachability.getInstance().getAPState();
				Utility.LogD("Debug", "apState = " + apState);
				if (apState == 2)
					MessageListener.sendEmptyMessageDelayed(TASK_CHECKAPSTATE,
							1000);
				else if (apState == 3) {
					initContent();
					closeProgressBar();
				} else {
					closeProgressBar();
					new MyDialog(ShareActivity.this)
							.setIcon(R.drawable.dialog_info)
							.setTitle(R.string.dialog_apfailed_title)
							.setMessage(R.string.dialog_apfailed_msg)
							.setPositiveButton(R.string.yes,
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													android.provider.Settings.ACTION_WIRELESS_SETTINGS);
											startActivity(intent);
										}
									}).setNegativeButton(R.string.no, null)
							.create(null).show();
				}
			}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		Utility.removeContext(this);
		if (_help != null) {
		}
		recycle();
		// Drops queued polls and refreshes, so delayed messages don't run against a destroyed
		// activity.
		MessageListener.removeCallbacksAndMessages(null);
		// Dismissing here keeps the popup window from outliving the activity.
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
		_instance = null;
		_adapter = null;
		super.onDestroy();
		willStart = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Rows come from the name list built once in the constructor; each row looks up its
	 * RemoteService in the map by that name.
	 */
	public class listAdapter extends BaseAdapter {
		private ArrayList<String> list;
		private HashMap<String, RemoteService> deviceList;

		public listAdapter(HashMap<String, RemoteService> serviceList) {
			// Sets the activity-wide inflater field, which ShareLogListAdapter also sets and uses.
			_layoutInflater = LayoutInflater.from((Context) _instance);
			deviceList = serviceList;
			list = getDeviceNameList(serviceList);
		}

		public int getCount() {
			return list.size();

		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View result = null;
			ViewHolder h = null;
			final RemoteService service = deviceList.get(list.get(position));
			if (service != null) {
				// A new row is inflated and tagged with a ViewHolder; a recycled row reuses its
				// tag, so the lookups run once per view.
				if (convertView == null) {
					convertView = _layoutInflater.inflate(
							R.layout.share_list_item, null);
					h = new ViewHolder();

					convertView.setTag(h);
					TextView name = (TextView) convertView
							.findViewById(R.id.phone_name);
					TextView des = (TextView) convertView
							.findViewById(R.id.phone_des);
					ImageView phone = (ImageView) convertView
							.findViewById(R.id.phone_pic);
					h.name = name;
					h.des = des;
					h.phone = phone;
				} else {
					h = (ViewHolder) convertView.getTag();
				}
				// With a nickname, the title is the nickname and the subtitle the name; without
				// one, the name and IP are shown.
				if (service.getNick() != null) {
					h.name.setText(service.getNick());
					h.des.setText(service.getName());
				} else {
					h.name.setText(service.getName());
					h.des.setText(service.getIP());
				}
				Utility.LogD("test",
						"service.getDeviceType()=" + service.getDeviceType());
				// Only exact "iPad" or "iPhone" choose those icons, and any other type gets the
				// Android icon. A null type gets the iPhone icon. The connected header uses
				// case-insensitive matching instead.
				if (service.getDeviceType() != null) {
					if (service.getDeviceType().equals("iPad"))
						h.phone.setBackgroundResource(R.drawable.icon_ipad);
					else if (service.getDeviceType().equals("iPhone"))
						h.phone.setBackgroundResource(R.drawable.icon_iphone);
					else
						h.phone.setBackgroundResource(R.drawable.icon_android);
				} else {
					h.phone.setBackgroundResource(R.drawable.icon_iphone);
				}

				convertView.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// With working Wi-Fi, a null IP gives a toast and any other IP connects.
						// The header texts are set either way, to the nickname and the map key.
						// Without Wi-Fi, the screen is rebuilt and the network dialog offered.
						if (MRUtility.checkWifiwork()) {
							if (service.getIP() == null)
								Toast.makeText(
										_instance,
										getString(R.string.share_connection_error),
										Toast.LENGTH_SHORT).show();
							else {
								_help.connectTo(service);
							}
							_remoteName.setText(service.getNick());
							_remoteDesc.setText(list.get(position));
						} else {
							initContent();
							showNetworkDialog();
						}
					}
				});
				result = convertView;
			}

			return result;
		}
	}

	/**
	 * Shared by both adapters: device rows fill name, des and phone, and log rows fill leftButton
	 * and rightButton.
	 */
	public class ViewHolder {
		TextView name;
		TextView des;
		ImageView phone;
		Button leftButton;
		Button rightButton;
	}

	/**
	 * Fills the connected header from the remote's name and IP, picks an icon and shows the
	 * offline badge. It then swaps the list to a new share-log adapter without a divider.
	 */
	public void showShareLogs() {
		ShareHelper helper = ShareHelper.getInstance();
		if (helper != null) {
			ArrayList<ShareLog> shareLogList = helper.getShareLogs();
			ImageView connectedImage = (ImageView) findViewById(R.id.connectedDeviceImage);
			ImageView offlineImage = (ImageView) findViewById(R.id.connectedOfflineImage);
			RemoteService rs = _help.getRemoteService();
			if (_help != null && rs != null
					&& rs.getConnected()) {
				_remoteName.setText(_help.getRemoteService().getName());
				_remoteDesc.setText(_help.getRemoteService().getIP());
				if (rs.getDeviceType() != null) {
					// Matching ignores case here, so "IPAD" and "ipad" both get the iPad icon.
					if (rs.getDeviceType().equalsIgnoreCase("ipad")) {
						connectedImage.setImageResource(R.drawable.icon_ipad);
					} else if (rs.getDeviceType().equalsIgnoreCase("iphone")) {
						connectedImage
								.setImageResource(R.drawable.icon_iphone);
					} else {
						connectedImage
								.setImageResource(R.drawable.icon_android);
					}
				} else {
					connectedImage.setImageResource(R.drawable.icon_iphone);
				}
				if (rs.getOffline()) {
					offlineImage.setVisibility(View.VISIBLE);
				} else {
					offlineImage.setVisibility(View.GONE);
				}
			}
			_listView.setDivider(null);
			_listView.setAdapter(new ShareLogListAdapter(shareLogList));
		}
	}

	/**
	 * A null log list counts as zero rows.
	 */
	public class ShareLogListAdapter extends BaseAdapter {
		ArrayList<ShareLog> shareLogListList = new ArrayList<ShareLog>();

		public ShareLogListAdapter(ArrayList<ShareLog> shareLogList) {
			_layoutInflater = (LayoutInflater) _instance
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			shareLogListList = shareLogList;
		}

		@Override
		public int getCount() {
			return shareLogListList != null ? shareLogListList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder = null;
			if (convertView == null) {
				view = _layoutInflater.inflate(R.layout.share_log_view, null);
				holder = new ViewHolder();
				view.setTag(holder);
				Button left = (Button) view.findViewById(R.id.leftButton);
				Button right = (Button) view.findViewById(R.id.rightButton);
				holder.leftButton = left;
				holder.rightButton = right;
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			ShareLog share = shareLogListList.get(position);
			int direction = share.direction;
			// direction 0: shown on the right side, otherwise on the left
			if (direction == 0) {
				holder.rightButton.setVisibility(View.VISIBLE);
				holder.leftButton.setVisibility(View.GONE);
				holder.rightButton.setText(share.message);
			} else {
				holder.leftButton.setVisibility(View.VISIBLE);
				holder.rightButton.setVisibility(View.GONE);
				holder.leftButton.setText(share.message);
			}
			return view;
		}
	}

}
