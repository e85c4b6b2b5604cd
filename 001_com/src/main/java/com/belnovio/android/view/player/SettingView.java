/*
 * Builds the player's settings panel: a left menu of three categories and a right function list
 * whose rows, footer seek bar and footer icons are rebuilt each time a category is picked. Menu
 * clicks go through BounceListViewOnItemClickListener into initFuncitonListViewByMenuTitleId,
 * which records _currentMenuId, installs a fresh adapter and retags the seek bar. Function clicks
 * reach functionItemClick, which turns the title id into an operation code with getTagByTitleId
 * and hands it to the PlayerController. The seek bar's tag decides whether a drag changes
 * brightness or volume. Volume notifications received while attached move the bar only while the
 * audio category is shown.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.WrapperListAdapter;

import com.belnovio.android.adapter.SettingViewAudioListAdapter;
import com.belnovio.android.adapter.SettingViewGridAdaper;
import com.belnovio.android.adapter.SettingViewMenuAdapter;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.BounceListView;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class SettingView extends RelativeLayout implements MRObserver {
	private BounceListView _functionListView = null;
	private BounceListView _menuListView = null;
	/**
	 * Inflated on its own and added once as the function list's footer; it holds the seek bar and
	 * the two icons beside it.
	 */
	private View _footerView = null;
	private SeekBar _seekBar = null;
	private PlayerController _controller = null;
	private ImageView _iconLeft = null;
	private ImageView _iconRight = null;
	private LinearLayout _arrowLayout = null;
	/**
	 * _softDecode and _videoaspect choose row icons in the video category, while _audiotrack and
	 * _channel become row titles in the audio category, with default strings when empty.
	 */
	private boolean _softDecode = false;
	private int _videoaspect = 0;
	private String _audiotrack = "";
	private String _channel = "";
	/**
	 * Title id of the category on screen; notify checks it so volume updates touch the seek bar
	 * only in the audio category.
	 */
	private int _currentMenuId = 0;
	public SettingView(Context context) {
		super(context);
	}
	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
    protected void onFinishInflate () {
		// isInEditMode is true in the layout editor, where these lookups and listeners are
		// skipped.
		if (!isInEditMode()) {
			// A zero-length animation from alpha 1 to 0 with fillAfter leaves the background
			// layout fully transparent as soon as it is inflated, until another call to this
			// method animates it again.
			startBackgroundAlpUpAnima(1, 0, 0, 0, true);	
			_menuListView = (BounceListView) findViewById(R.id.menuListView);
			_functionListView = (BounceListView) findViewById(R.id.functionListView);
			_footerView = LayoutInflater.from(getContext()).inflate(R.layout.settingview_function_footerview, null, false);
			_seekBar = (SeekBar) _footerView.findViewById(R.id.SeekBar);
			_iconLeft = (ImageView) _footerView.findViewById(R.id.IconDefault);
			_iconRight = (ImageView) _footerView.findViewById(R.id.IconBecomeGig);
			_arrowLayout = (LinearLayout)findViewById(R.id.arrowLayout);
			// Must stay after the seek bar lookup, because attatchEventListener only sets the seek
			// bar listener when _seekBar is non-null.
			attatchEventListener(_menuListView, _functionListView);
		}
		super.onFinishInflate();
    }
	public static SettingView create(PlayerController controller,
			Context context, boolean decode, int videoaspect, String channel, String audiotrack) {
		// Inflation runs onFinishInflate before the setters below, so the lists and footer exist
		// by the time initSettingView fills them.
		SettingView view = (SettingView) LayoutInflater.from(context).inflate(R.layout.settingview_layout, null);
		view.setSoftDecode(decode);
		view.setVideoaspect(videoaspect);
		// initSettingView builds the video category from _videoaspect and _softDecode, so those
		// setters must run first; _channel and _audiotrack are read only once the audio category
		// is picked, so setting them afterwards is enough.
		view.initSettingView(controller);
		view._channel = channel;
		view._audiotrack = audiotrack;
		return view;
	}
	public void initSettingView(PlayerController controller) {
		_controller = controller;
		int menuTitles[] = {R.string.local_video_title_default, R.string.settingview_audio_title, R.string.settingview_subtitle_title};
		if(null != _menuListView) {
			// onItemClick casts each menu item back to an Integer title id, so this adapter's
			// items are these string ids.
			_menuListView.setAdapter(new SettingViewMenuAdapter(menuTitles, 0));
		}
		if(null != _functionListView) {
			if(null != _footerView) {
				// The footer count check keeps a repeated initSettingView call from adding the
				// footer a second time.
				if(_functionListView.getFooterViewsCount() == 0)
					_functionListView.addFooterView(_footerView);
			}
		}
		initFuncitonListViewByMenuTitleId(R.string.local_video_title_default);
	}
	/**
	 * Runs an AlphaAnimation on the SettingviewLayout child and does nothing if that child is
	 * absent; with fillAfter the final alpha stays after the animation ends.
	 */
	public void startBackgroundAlpUpAnima(float fromAlpaha, float toAlpaha, int duration,
			int repeatCount, boolean fillAfter) {
		View view = findViewById(R.id.SettingviewLayout);
		if (view != null) {
			AlphaAnimation alpUpAnima = new AlphaAnimation(fromAlpaha,
					toAlpaha);
			alpUpAnima.setDuration(duration);
			alpUpAnima.setRepeatCount(repeatCount);
			alpUpAnima.setFillAfter(fillAfter);
			view.startAnimation(alpUpAnima);
		}
	}
	public LinearLayout getBackgroundLayout() {
		return (LinearLayout) findViewById(R.id.SettingviewLayout);
	}
	/**
	 * Each row is a map with a "drawable" id and a "title" id or string. An id outside the three
	 * cases falls to default and changes nothing, not even _currentMenuId.
	 */
	private void initFuncitonListViewByMenuTitleId(int MenuTitleId) {
		switch(MenuTitleId) {
		case R.string.local_video_title_default: {
			_currentMenuId = R.string.local_video_title_default;
			ArrayList<ConcurrentHashMap<String, Integer>> functionMenuList = new ArrayList<ConcurrentHashMap<String, Integer>>();
			ConcurrentHashMap<String, Integer> functionMenuMap = new ConcurrentHashMap<String, Integer>();
			functionMenuMap.put("drawable", R.drawable.player_btn_speed);
			functionMenuMap.put("title", R.string.settingview_functiontitle_playspeed);
			functionMenuList.add(functionMenuMap);
			
			functionMenuMap = new ConcurrentHashMap<String, Integer>();
			int drawableId = 0;
			// Aspect codes 1, 2 and 3 each pick an icon, for example 3 gives
			// player_btn_settingframefull; any other value leaves drawableId at 0.
			if (_videoaspect == 1)
				drawableId = R.drawable.player_btn_settingframedefault;
			else if (_videoaspect == 3)
				drawableId = R.drawable.player_btn_settingframefull;
			else if (_videoaspect == 2)
				drawableId = R.drawable.player_btn_settingframestretch;
			functionMenuMap.put("drawable", drawableId);
			functionMenuMap.put("title", R.string.settingview_functiontitle_frameratio);
			functionMenuList.add(functionMenuMap);
			
			functionMenuMap = new ConcurrentHashMap<String, Integer>();
			if (_softDecode)
				drawableId = R.drawable.player_btn_decoding_s;
			else
				drawableId = R.drawable.player_btn_decoding_h;
			functionMenuMap.put("drawable", drawableId);
			functionMenuMap.put("title", R.string.settingview_functiontitle_switchdecoding);
			functionMenuList.add(functionMenuMap);
			
			functionMenuMap = new ConcurrentHashMap<String, Integer>();
			functionMenuMap.put("drawable", R.drawable.player_btn_screenshot);
			functionMenuMap.put("title", R.string.settingview_functiontitle_capture);
			functionMenuList.add(functionMenuMap);
			
			functionMenuMap = new ConcurrentHashMap<String, Integer>();
			functionMenuMap.put("drawable", R.drawable.player_btn_render_settingview);
			functionMenuMap.put("title", R.string.settingview_functiontitle_pushtorender);
			functionMenuList.add(functionMenuMap);
			if(null != _functionListView) {
				SettingViewGridAdaper adapter = new SettingViewGridAdaper();
				_functionListView.setAdapter(adapter);
				// The grid adapter routes clicks through its own OnClickListener, which reads the
				// clicked view's tag; a view whose tag is not an Integer is ignored.
				_functionListView.setOnItemClickListener(null);
				adapter.setData(functionMenuList);
				adapter.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Object tag = v.getTag();
						if (tag != null && tag instanceof Integer) {
							functionItemClick((Integer) tag);
						}
					}
				});
			}
			
			if(null != _seekBar) {
				// The tag tells SeekBarChangeListener to drive brightness, and max and progress
				// are reloaded from BrightnessManagerController so the bar shows the current
				// level.
				_seekBar.setTag(R.string.local_video_title_default);
				_seekBar.setMax(BrightnessManagerController.getInstance().getMaxBrigthenss());
				_seekBar.setProgress(BrightnessManagerController.getInstance().getCurrentBrigthenss());
			}
			if(null != _iconLeft) {
				_iconLeft.setImageResource(R.drawable.btn_setting_video_brightness_low);
			}
			if(null != _iconRight) {
				_iconRight.setImageResource(R.drawable.btn_setting_video_brightness_high);
			}
			if (_footerView != null) {
				_footerView.setVisibility(View.VISIBLE);
			}
			}break;
		case R.string.settingview_audio_title:{
			_currentMenuId = R.string.settingview_audio_title;
			ArrayList<ConcurrentHashMap<String, Object>> itemList = new ArrayList<ConcurrentHashMap<String, Object>>();
			ConcurrentHashMap<String, Object> item = new ConcurrentHashMap<String, Object>();
			item.put("drawable", R.drawable.player_btn_audiochanle);
			// An empty channel or track name falls back to a default string resource.
			item.put("title", Utility.stringIsEmpty(_channel) ? getContext().getString(R.string.audio_stereo) : _channel);
			itemList.add(item);
			item = new ConcurrentHashMap<String, Object>();
			item.put("drawable", R.drawable.player_btn_audiotrack);
			item.put("title", Utility.stringIsEmpty(_audiotrack) ? getContext().getString(R.string.audiotrack_default_title) : _audiotrack);
			itemList.add(item);
			item = new ConcurrentHashMap<String, Object>();
			if(null != _functionListView) {
				SettingViewAudioListAdapter adapter = new SettingViewAudioListAdapter();
				_functionListView.setAdapter(adapter);
				adapter.setData(itemList);
				// Audio rows use item clicks instead; the listener casts getItemAtPosition to
				// Integer, and functionItemClick matches audio rows by their drawable ids.
				_functionListView.setOnItemClickListener(new BounceListViewOnItemClickListener(_functionListView.getId()));
			}
			
			if(null != _seekBar) {
				_seekBar.setTag(R.string.settingview_audio_title);
				_seekBar.setMax(AudioManagerController.getInstance().getMaxVolume());
				_seekBar.setProgress(AudioManagerController.getInstance().getCurrentVolume());
			}
			if(null != _iconLeft) {
				_iconLeft.setImageResource(R.drawable.btn_setting_sound_low);
			}
			if(null != _iconRight) {
				_iconRight.setImageResource(R.drawable.btn_setting_sound_high);
			}
			if (_footerView != null) {
				_footerView.setVisibility(View.VISIBLE);
			}
			}break;
		case R.string.settingview_subtitle_title:{
			_currentMenuId = R.string.settingview_subtitle_title;
			ArrayList<ConcurrentHashMap<String, Integer>> itemList = new ArrayList<ConcurrentHashMap<String, Integer>>();
			ConcurrentHashMap<String, Integer> item = new ConcurrentHashMap<String, Integer>();
			item.put("drawable", R.drawable.player_btn_settingsubtitle);
			item.put("title", R.string.settingview_subtitle_title);
			itemList.add(item);
			
			// The subtitle category hides the footer and leaves the seek bar's tag from the
			// previous category.
			if (_footerView != null) {
				_footerView.setVisibility(View.GONE);
			}
			if(null != _functionListView) {
				SettingViewGridAdaper adapter = new SettingViewGridAdaper();
				_functionListView.setAdapter(adapter);
				_functionListView.setOnItemClickListener(null);
				adapter.setData(itemList);
				adapter.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Object tag = v.getTag();
						if (tag != null && tag instanceof Integer) {
							functionItemClick((Integer) tag);
						}
					}
				});
			}
			} break;
		default:break;	
		}
	}
	private void attatchEventListener(BounceListView menuListView, BounceListView functionListView) {
		// The listener is keyed by the list's own id so onItemClick takes the menu branch.
		menuListView.setOnItemClickListener(new BounceListViewOnItemClickListener(menuListView.getId()));
		findViewById(R.id.settingviewcancel).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				if(null != _controller) {
					_controller.dismissSettingView(true);
				}
			}
		});
		if(null != _seekBar) {
			_seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
		}
	}
	
	/**
	 * Only changes made by the user are applied; setProgress calls from this class arrive with
	 * fromUser false, so they never send the value back to the brightness or volume controller.
	 */
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				// The tag is the category set by initFuncitonListViewByMenuTitleId, and a category
				// with no matching case makes no change.
				int position = (Integer) seekBar.getTag();
				switch (position) {
				case R.string.local_video_title_default:
					BrightnessManagerController.getInstance().setBrightness(false, true, progress);
					break;
				case R.string.settingview_audio_title:
					AudioManagerController.getInstance().setVolume(progress);
					break;

				default:
					break;
				}
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
	}
	
	/**
	 * One listener class serves both lists; the view id given at construction picks the branch,
	 * and the clicked item is read as an Integer title id.
	 */
	class BounceListViewOnItemClickListener implements AdapterView.OnItemClickListener {
		private int _vid;
		public BounceListViewOnItemClickListener(int vid) {
			_vid = vid;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int titleId = (Integer)parent.getItemAtPosition(position);
			switch(_vid) {
			case R.id.menuListView: {
				if (_arrowLayout != null) {
					int height = view.getHeight();
					int top = view.getTop();
					// Moves the arrow next to the clicked row by offsetting its top with half of
					// (height - 40); for a row at top 100 with height 80 the padding is 100 + 20 =
					// 120.
					int tmpTop = top + (height - 40) / 2;
					_arrowLayout.setPadding(0, tmpTop, 0, 0);
				}
				SettingViewMenuAdapter adapter = (SettingViewMenuAdapter)_menuListView.getAdapter();
				adapter.setSelectTag(position);
				SettingView.this.initFuncitonListViewByMenuTitleId(titleId);
				}break;
			case R.id.functionListView:
				functionItemClick(titleId);
				break;
			}
		}	
	}
	/**
	 * Every listed id sends its operation code and closes the panel. The background-play id sends
	 * 1021, keeps the panel open and refreshes the third audio row's right icon from
	 * isSupportBackground. Any other id does nothing.
	 */
	private void functionItemClick(int titleId) {
		switch(titleId) {
		case R.string.settingview_functiontitle_playspeed:
		case R.string.settingview_functiontitle_frameratio:
		case R.string.settingview_functiontitle_switchdecoding:
		case R.string.settingview_functiontitle_capture:
		case R.string.settingview_functiontitle_pushtorender:
		case R.drawable.player_btn_audiochanle:
		case R.drawable.player_btn_audiotrack:
		case R.string.settingview_subtitle_title:{
			if(null != _controller) {
				_controller.onOperationClickListener(getTagByTitleId(titleId), null);
				_controller.dismissSettingView(false);
			}
			}break;
		case R.drawable.player_btn_playinbackground:{
			if(null != _controller) {
				_controller.onOperationClickListener(1021, null);
				// A ListView with a footer wraps its adapter, so the wrapper is unwrapped before
				// checking for the audio adapter.
				ListAdapter adapters = _functionListView.getAdapter();
				if(adapters instanceof WrapperListAdapter)
					adapters = ((WrapperListAdapter)adapters).getWrappedAdapter();
				if (adapters instanceof SettingViewAudioListAdapter) {
					((SettingViewAudioListAdapter)adapters).setData(2, "rightIconSelected", _controller.isSupportBackground());
				}
			}
			}break;
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Registers for volume notifications only while attached; onDetachedFromWindow removes the
		// registration.
		ObserverManager.getInstance().addObserver("notify_player_volume_changed", this);
		super.onAttachedToWindow();
	}
	@Override
	protected void onDetachedFromWindow() {
		// Detaching drops the lists, footer, icons and controller and removes all children, and
		// onAttachedToWindow restores none of them, so a reattached instance has nothing to show.
		ObserverManager.getInstance().removeObserver(this);
		if (_functionListView != null) {
			_functionListView.setAdapter(null);
			_functionListView = null;
		}
		if (_menuListView != null) {
			_menuListView.setAdapter(null);
			_menuListView = null;
		}
		_footerView = null;
		_seekBar = null;
		_iconLeft = null;
		_iconRight = null;
		_arrowLayout = null;
		_controller = null;
		removeAllViews();
		super.onDetachedFromWindow();
	}

	public void setSoftDecode(boolean value) {
		this._softDecode = value;
	}
	public void setVideoaspect(int value) {
		this._videoaspect = value;
	}
	/**
	 * Unknown ids give 0.
	 */
	public int getTagByTitleId(int titleId) {
		int tag = 0;
		switch(titleId) {
		case R.string.settingview_functiontitle_playspeed:
			tag = 1016;
			break;
		case R.string.settingview_functiontitle_frameratio:
			tag = 1009;
			break;
		case R.string.settingview_functiontitle_switchdecoding:
			tag = 1015;
			break;
		case R.string.settingview_functiontitle_capture:
			tag = 1007;
			break;
		case R.string.settingview_functiontitle_pushtorender:
			tag = 1006;
			break;
		case R.drawable.player_btn_audiochanle:
			tag = 1018;
			break;
		case R.drawable.player_btn_audiotrack:
			tag = 1017;		
			break;
		case R.string.settingview_subtitle_title:
			tag = 1022;
			break;
		
		default:break;
		}
		return tag;
	}
	@Override
	public void notify(String key, Object sender, Object object) {
		if (key.equals("notify_player_volume_changed")) {
			if (_seekBar != null && _currentMenuId == R.string.settingview_audio_title) {
				_seekBar.setProgress((Integer) sender);
			}
		}
	}
}
