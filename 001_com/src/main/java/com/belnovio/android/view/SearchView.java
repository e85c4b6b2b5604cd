/*
 * A search panel that rebuilds a mixed result list on every text edit and shows the current search
 * engine as a list header. Results come from local videos, downloads, web videos and bookmarks.
 * Picking the header, the go button or a result hides the keyboard and routes the item by type: to
 * playback through an observer notification, to WebVideoActivity, or to the browser. It may then
 * save the keyword, and it asks the hosting context, which must implement SearchViewDelegate, to
 * close the panel. The chosen engine lives in _currentSearchEngine and is persisted under
 * "se_default" when the user cycles engines.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.WebVideoActivity;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.model.Bookmark;
import com.belnovio.model.Downloading;
import com.belnovio.model.FileItem;
import com.belnovio.model.Keyword;
import com.belnovio.model.PlayItem;
import com.belnovio.model.SearchEngine;
import com.belnovio.model.WebVideo;
import com.belnovio.util.Setting;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.File;
import java.util.ArrayList;

public class SearchView extends LinearLayout {
	private EditText _textView;
	private ImageButton _textBtn;
	private Button _goBtn, _cancelBtn;
	private Context _context;
	/**
	 * Engine used by the header row and the go button; it stays null when no engine is available,
	 * and then the go button only hides the keyboard.
	 */
	private SearchEngine _currentSearchEngine;
	/**
	 * Inflated only when an engine exists at init; showSearchEngine and showResult check it for
	 * null, so the panel also works without a header.
	 */
	private View _searchEngineView;

	/**
	 * Inflation attaches the layout to this view before init runs, which is required because init
	 * finds every child by id.
	 */
	public SearchView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.searchview, this, true);
		this._context = context;
		this.init();
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.searchview, this, true);
		this._context = context;
		this.init();
	}

	/**
	 * The panel starts with empty text, so cancel is shown and go is hidden, matching the
	 * empty-text rule in afterTextChanged.
	 */
	public void init() {
		_textView = (EditText) findViewById(R.id.SearchTextView);
		_textBtn = (ImageButton) findViewById(R.id.SearchTextBtn);
		_goBtn = (Button) findViewById(R.id.SearchGoBtn);
		_cancelBtn = (Button)findViewById(R.id.SearchCancelBtn);
		
		_cancelBtn.setVisibility(VISIBLE);
		_goBtn.setVisibility(GONE);
		
		attachEventListener();
	}

	/**
	 * Setting the text fires the TextWatcher, which rebuilds the results. Clearing focus and then
	 * requesting it forces a focus change, so the focus listener shows the keyboard even if the
	 * field already had focus.
	 */
	public void search(String text) {
		this._textView.setText(text);
		this._textView.clearFocus();
		this._textView.requestFocus();
	}

	/**
	 * Clearing focus first lets the focus listener hide the keyboard. The parent is cast to
	 * FrameLayout, so this view must be placed in one.
	 */
	public void dismiss() {
		this._textView.clearFocus();
		FrameLayout parentView = (FrameLayout) getParent();
		if (parentView != null) {
			parentView.removeView(this);
		}
	}

	private void attachEventListener() {
		this._textView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus drives the keyboard: it is forced open on gaining focus and hidden on
				// losing it.
				if (hasFocus) {
					((InputMethodManager) _context
							.getSystemService(Context.INPUT_METHOD_SERVICE))
							.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				} else {
					((InputMethodManager) _context
							.getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}

		});
		_textView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Results are requeried on every edit using the trimmed text; for example, typing
				// "  cat " searches for "cat".
				String searchtxt = _textView.getText().toString().trim();
				showResult(searchtxt);
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String searchtxt = _textView.getText().toString().trim();
				
				// Trimmed length decides the buttons, so whitespace-only input such as "   " still
				// counts as empty and shows cancel.
				if(searchtxt.length() == 0)
				{
					_cancelBtn.setVisibility(VISIBLE);
					_goBtn.setVisibility(GONE);
				}
				else
				{
					_goBtn.setVisibility(VISIBLE);
					_cancelBtn.setVisibility(GONE);
				}
			}
		});
		_textBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, which empties the results and brings back
				// the cancel button.
				_textView.setText("");
			}

		});
		
		_goBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				clickSearchResultItem(_currentSearchEngine);
			}
		});
		
		// The context is cast to SearchViewDelegate, so a host that does not implement it fails
		// here.
		_cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((SearchViewDelegate)_context).dismissSearchView();
			}	
		});

		ListView list = (ListView) findViewById(R.id.SearchResultView);
		// The engine is resolved once at init. The header is added here, before showResult ever
		// sets an adapter on the list.
		this._currentSearchEngine = getCurrentSeachEngine();
		if (this._currentSearchEngine != null) {
			_searchEngineView = LayoutInflater.from(this._context).inflate(
					R.layout.searchengine_item, null);
			list.addHeaderView(_searchEngineView);
			ImageButton switchBtn = (ImageButton) _searchEngineView
					.findViewById(R.id.SearchEngineSwitchBtn);
			switchBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cycles to the next engine and stores its id, so later panels start with it
					// through getCurrentSeachEngine. If no next engine is found, the field becomes
					// null and showSearchEngine leaves the header unchanged.
					_currentSearchEngine = getNextSearchEngine();
					if (_currentSearchEngine != null)
						Setting.setConfig("se_default",
								String.valueOf(_currentSearchEngine.id));
					showSearchEngine();
				}

			});
			_searchEngineView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					clickSearchResultItem(_currentSearchEngine);
				}

			});
			showSearchEngine();
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position counts the header row; getItemAtPosition resolves it through the
				// list's adapter, so the item passed on comes from SearchResultAdapter.
				clickSearchResultItem(arg0.getItemAtPosition(arg2));
			}
		});
	}

	private void showSearchEngine() {
		if (_searchEngineView != null && _currentSearchEngine != null) {
			ImageView iconView = (ImageView) _searchEngineView
					.findViewById(R.id.SearchEngineIcon);
			String iconPath = SearchEngine
					.getIconPath(_currentSearchEngine.id);
			File file = new File(iconPath);
			// The icon is shown only when a file exists at the engine's icon path; otherwise the
			// icon view is hidden.
			if (file.exists()) {
				iconView.setImageURI(Uri.parse(iconPath));
				iconView.setVisibility(View.VISIBLE);
			} else
				iconView.setVisibility(View.GONE);
			TextView nameView = (TextView) _searchEngineView
					.findViewById(R.id.SearchEngineName);
			nameView.setText(String.format(
					this._context.getString(R.string.search_engineformat),
					this._currentSearchEngine.name));
		}
	}

	/**
	 * Uses the stored id, defaulting to -1 when none is saved. It falls back to the first engine
	 * in the list when no id is stored or the id matches no engine, and returns null when the list
	 * is null or empty.
	 */
	private SearchEngine getCurrentSeachEngine() {
		SearchEngine searchEngine = null;

		int default_id = Utility.parseInt(Setting.getConfig("se_default",
				String.valueOf(-1)));

		if (default_id > -1) {
			searchEngine = SearchEngine.getSearchEngineById(default_id);
		}
		if (searchEngine == null) {
			ArrayList<SearchEngine> searchEngines = SearchEngine
					.getSearchEngine();
			if (searchEngines != null && searchEngines.size() > 0) {
				searchEngine = searchEngines.get(0);
			}
		}
		return searchEngine;
	}

	private SearchEngine getNextSearchEngine() {
		if (_currentSearchEngine != null) {
			ArrayList<SearchEngine> searchEngines = SearchEngine
					.getSearchEngine();
			if (searchEngines != null) {
				for (int index = 0; index < searchEngines.size(); index++) {
					if (searchEngines.get(index).id == _currentSearchEngine.id) {
						// Wraps around the list: with three engines and the current one at index
						// 2, (2+1)%3 gives 0, the first engine. It returns null when the current
						// engine is not in the list.
						index = (index + 1) % searchEngines.size();
						return searchEngines.get(index);
					}
				}
			}
		}
		return null;
	}

	/**
	 * The keyboard is hidden for every click, including a null item; the dispatch and dismissal
	 * below run only for a non-null item.
	 */
	private void clickSearchResultItem(Object data) {
		((InputMethodManager) _context
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(_textView.getWindowToken(), 0);
		if (data != null) {
			if (data instanceof FileItem) {
				// Files and downloads are played only while a player activity instance exists;
				// they are wrapped in a PlayItem and posted as "notify_playactivity_begin".
				MReliPlayerActivity instance = MReliPlayerActivity
						.getCurrentInstance();
				if (instance != null) {
					PlayItem item = new PlayItem((FileItem) data);
					ObserverManager.getInstance().notify(
							"notify_playactivity_begin", null,
							item);

				}
			} else if (data instanceof Downloading) {
				MReliPlayerActivity instance = MReliPlayerActivity
						.getCurrentInstance();
				if (instance != null) {
					PlayItem item = new PlayItem((Downloading) data);
					ObserverManager.getInstance().notify(
							"notify_playactivity_begin", null,
							item);
				}
			} else if (data instanceof WebVideo) {
				// Type 1 opens WebVideoActivity with the video id as parentId; type 2 opens its
				// url only when non-empty; any other type does nothing.
				if (((WebVideo) data).type == 1) {
					Intent intent = new Intent(_context, WebVideoActivity.class);
					intent.putExtra("parentId", ((WebVideo) data).id);
					_context.startActivity(intent);
				} else if (((WebVideo) data).type == 2) {
					if (!Utility.stringIsEmpty(((WebVideo) data).url)) {
						openUrl(((WebVideo) data).url);
					}
				}
			} else if (data instanceof Bookmark) {
				if (((Bookmark) data).type == Bookmark.BOOKMARKTYPE.URL) {
					openUrl(((Bookmark) data).url);
				} else if (((Bookmark) data).type == Bookmark.BOOKMARKTYPE.WEBVIDEO) {
					Intent intent = new Intent(_context, WebVideoActivity.class);
					// For web-video bookmarks, the bookmark url is passed as the parentId.
					intent.putExtra("parentId", ((Bookmark) data).url);
					_context.startActivity(intent);
				}

			} else if (data instanceof SearchEngine) {
				String keyword = null;
				if (_textView != null) {
					keyword = _textView.getText().toString().trim();
				}

				if (!Utility.stringIsEmpty(keyword)) {
					SearchEngine engine = (SearchEngine) data;
					String url = keyword;
					if (!url.startsWith("http://")) {
						url = engine.getSearchUrl(keyword);
					}
					openUrl(url);
				}
			}
			// The keyword is read again for every item type, so picking any result, not only an
			// engine search, can record the typed text. The panel is then dismissed through the
			// delegate.
			String keyword = _textView.getText().toString().trim();

			// privacy mask bit 4 enables keyword history
			if (!Utility.stringIsEmpty(keyword) && !keyword.startsWith("http://")
					&& (Setting.getPrivacyMask() & 4) == 4) {
				Keyword pKeyword = new Keyword();
				pKeyword.name = keyword;
				pKeyword.type = 0;
				Keyword.insert(pKeyword);
			}
			((SearchViewDelegate) _context).dismissSearchView();
		}

	}

	private void openUrl(String url) {
		// Inside the browser, the URL loads in place. Otherwise, a live browser instance loads it
		// and is reordered to the front with the URL as an extra. With no instance, a new browser
		// is started with that extra.
		if (_context instanceof BrowserActivity) {
			((BrowserActivity) _context).WebUrl = url;
			((BrowserActivity) _context).webView.loadUrl(url);
		} else {
			if (BrowserActivity.get_instance() != null) {

				((BrowserActivity) BrowserActivity.get_instance()).WebUrl = url;
				((BrowserActivity) BrowserActivity.get_instance()).webView
						.loadUrl(url);
				Intent intent = new Intent(_context, BrowserActivity.class);
				intent.putExtra("url", url);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				_context.startActivity(intent);
			} else {
				Intent intent = new Intent(_context, BrowserActivity.class);
				intent.putExtra("url", url);
				_context.startActivity(intent);
			}
		}
	}

	private void showResult(String keyword) {

		// The header echoes the current keyword so the engine row reads as a search for it.
		if (this._searchEngineView != null) {
			TextView textView = (TextView) this._searchEngineView
					.findViewById(R.id.SearchEngineKeyword);
			textView.setText(keyword);
		}

		ArrayList<Object> data = new ArrayList<Object>();
		// An empty keyword yields an empty list. Otherwise results are concatenated in a fixed
		// order: local files, downloads, web videos, then bookmarks, with null query results
		// skipped.
		if (!Utility.stringIsEmpty(keyword)) {
			ArrayList<FileItem> localFiles = VideoData.search(keyword);
			ArrayList<Downloading> downloadingFiles = Downloading
					.search(keyword);
			ArrayList<WebVideo> webVideos = WebVideo.search(keyword);
			ArrayList<Bookmark> bookmarks = Bookmark.search(keyword);

			if (localFiles != null)
				data.addAll(localFiles);
			if (downloadingFiles != null)
				data.addAll(downloadingFiles);
			if (webVideos != null)
				data.addAll(webVideos);
			if (bookmarks != null)
				data.addAll(bookmarks);
		}

		ListView list = (ListView) findViewById(R.id.SearchResultView);
		// A new adapter is set on every text change, replacing the previous results.
		list.setAdapter(new SearchResultAdapter(data, _context));
	}

	/**
	 * Adapts the mixed result list; getView chooses the title, subtitle and icon by each item's
	 * runtime type.
	 */
	private class SearchResultAdapter extends BaseAdapter {
		private ArrayList<Object> _data;
		private Context _context;
		private LayoutInflater _inflater;

		public SearchResultAdapter(ArrayList<Object> data, Context context) {
			this._data = data;
			this._context = context;
			_inflater = LayoutInflater.from(_context);
		}

		@Override
		public int getCount() {
			return _data == null ? 0 : _data.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end return null instead of throwing.
			return _data != null && position < _data.size() ? _data.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (_data == null || _data.size() == 0)
				return null;

			Object data = _data.get(position);

			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.searchresult_item, null);
			}
			TextView nameView = (TextView) convertView
					.findViewById(R.id.SearchResultItemName);
			TextView urlView = (TextView) convertView
					.findViewById(R.id.SearchResultItemUrl);
			ImageView iconView = (ImageView) convertView
					.findViewById(R.id.SearchResultItemIcon);

			String name = "";
			String url = "";
			// Unknown item types keep a 0 resource and empty strings, which leaves the icon blank.
			int iconRes = 0;
			if (data instanceof FileItem) {
				name = ((FileItem) data).getFileName();
				url = ((FileItem) data).getFolderPath();
				iconRes = R.drawable.icon_4result_localvideo;
			} else if (data instanceof Downloading) {
				name = ((Downloading) data).name;
				url = ((Downloading) data).url;
				iconRes = R.drawable.icon_4result_download;
			} else if (data instanceof WebVideo) {
				name = ((WebVideo) data).name;
				url = ((WebVideo) data).url;
				if (((WebVideo) data).type == 1) {
					iconRes = R.drawable.icon_4result_webfolder;
				} else {
					iconRes = R.drawable.icon_4result_webpage;
				}
			} else if (data instanceof Bookmark) {
				name = ((Bookmark) data).name;
				url = ((Bookmark) data).url;
				// History entries and saved bookmarks share the Bookmark type and differ only by
				// this flag and their icon.
				if (((Bookmark) data).isHistory)
					iconRes = R.drawable.icon_4result_history;
				else
					iconRes = R.drawable.icon_4result_bookmark;
			}
			iconView.setImageResource(iconRes);
			nameView.setText(name);
			urlView.setText(url);
			return convertView;
		}

	}

	/**
	 * Must be implemented by the hosting context, because the cancel button and item clicks cast
	 * the context to it.
	 */
	public interface SearchViewDelegate {
		void dismissSearchView();
	}
}
