/*
 * Searches web videos by keyword, lists the results page by page and keeps a keyword history.
 * onSearch swaps the screen to the history list, and offSearch restores whichever of the totals or
 * results panels was showing. search() records the keyword, resets the page to 1 and calls WebApi
 * with this activity as the AsyncRequest callback. RequestComplete advances the page and passes
 * the list to showResult, which updates the remaining count and either replaces or appends the
 * list data. The list's load-more callback runs showNext, which requests the next page while
 * results remain.
 */
package com.belnovio.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.net.util.JsonParser;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.MREmptyView;
import com.belnovio.android.view.MRTopBar;
import com.belnovio.android.view.MRWebVideoListView;
import com.belnovio.android.view.SearchBar;
import com.belnovio.android.view.SearchView;
import com.belnovio.android.widget.MRRefreshList;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.model.Keyword;
import com.belnovio.model.WebVideoList;
import com.belnovio.util.Setting;
import com.belnovio.util.WebApi;
import com.molivideo.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SearchActivity extends MRBaseActivity implements SearchBar.SearchBarDelegate, AsyncRequest {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction.
	 */
	public static SearchActivity _instance;
	/**
	 * Page to request next: search resets it to 1 and each non-null response increments it, so
	 * showNext asks for the page after the last one received.
	 */
	private int _page = 1;
	/**
	 * REQUEST_SEARCH and REQUEST_SEARCHNEXT are passed to WebApi as the request tag and come back
	 * as param in RequestComplete, telling a fresh search from a follow-up page.
	 */
	private final int REQUEST_SEARCH = 0;
	private final int REQUEST_SEARCHNEXT = 1;
	/**
	 * Results not yet loaded. Example: totalCount 45 with pages of 20 gives 25, then 5, then 0,
	 * which stops further loading.
	 */
	private int _remainCount;
	private String _keyword = null;
	public MRWebVideoListView _listView;
	private SearchView _searchView;
	private SearchBar _searchBar = null;
	/**
	 * Records whether results were visible before the history list covered them, so offSearch can
	 * bring back the right panel.
	 */
	private boolean _isResultVisibility = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		_instance = this;
		initTopBar();
		_listView = (MRWebVideoListView) findViewById(R.id.WebVideoListView);
		MREmptyView emptyView = (MREmptyView)findViewById(R.id.EmptyView);
		emptyView.setMessage(getString(R.string.emptymsg_search));
		_listView.setEmptyView(emptyView);
		// The empty view starts hidden so it does not show before any search has run.
		emptyView.setVisibility(View.GONE);
		_listView.setOnLoadMoreListener(new MRRefreshList.OnLoadMoreListener() {
			public void onLoadMore() {
				showNext();
			}
		});
		init();
		final String key = getIntent().getStringExtra("key");
		if (!Utility.stringIsEmpty(key)) {
			// Posted to the main handler so the search starts after onCreate returns, once the top
			// bar and lists are set up.
			MainHandler.post(new Runnable() {
				public void run() {
					if (_searchBar != null) _searchBar.setTextAndSearch(key);
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		_instance = null;
		super.onDestroy();
	}

	@Override
	public void finish() {
		if (_searchBar != null) _searchBar.hideInputKey();
		super.finish();
	}

	public static SearchActivity getInstance() {
		return _instance;
	}

	private void initTopBar() {
		MRTopBar topBar = MRTopBar.createMRTopBar(this, R.layout.topbarview_search);
		getSupportActionBar().setCustomView(topBar);
		_searchBar = (SearchBar) topBar.findViewById(R.id.SearchBar);
		topBar.setLeftButtonOnClick(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void init() {
		// The setting is parsed as a JSON object whose keys are labels and whose values are
		// counts.
		String totalPref = Setting.getConfig("config_settingtotalvideo", getString(R.string.default_totalcount));
		if (!Utility.stringIsEmpty(totalPref)){
			String msg1 = null;
			String msg2 = null;
			String msg3 = null;
			try {
				JSONObject jsonObject = (JSONObject) JsonParser.parseJSONObject(totalPref);
				if (jsonObject != null) {
					Iterator<String> itor = jsonObject.keys();
					int i = 0;
					// first three entries go to the first line, the next two to the second, the rest to the third
					while(itor.hasNext())
					{
						String key = itor.next();
						// Each entry is formatted with its count first and its key second.
						String msg = String.format(getString(R.string.search_count_format), jsonObject.getString(key), key);
						if (i < 3) {
							if (msg1 != null) {
								msg1 = msg1 + getResources().getString(R.string.punctuation_comma) + msg;
							} else {
								msg1 = msg;
							}
						} else if (i < 5) {
							if (msg2 != null) {
								msg2 = msg2 + getResources().getString(R.string.punctuation_comma) + msg;
							} else {
								msg2 = msg;
							}
						} else {
							if (msg3 != null) {
								msg3 = msg3 + getResources().getString(R.string.punctuation_comma) + msg;
							} else {
								msg3 = msg;
							}
						}
						i++;
					}
				}
			} catch (Exception e)
			{
				// A parse failure part way through keeps the lines built so far, and those are
				// still shown below.
				e.printStackTrace();
			}
			// A line with no entries is left as the layout defines it.
			if (msg1 != null) ((TextView)findViewById(R.id.TotalNumberText2)).setText(msg1);
			if (msg2 != null) ((TextView)findViewById(R.id.TotalNumberText3)).setText(msg2);
			if (msg3 != null) ((TextView)findViewById(R.id.TotalNumberText4)).setText(msg3);
		}
		attachEventListener();
	}

	private void clearSearchHistory() {
		new MyDialog(this)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.search_clear_title)
				.setMessage(R.string.search_clear_msg)
				.setPositiveButton(R.string.setting_clear, new View.OnClickListener() {
					public void onClick(View v) {
						// Removes keywords of type 0, the same type search inserts and onSearch
						// reads, then shows an empty adapter and disables the clear button.
						Keyword.removeAll(0);
						ListView listView = (ListView) findViewById(R.id.SearchHistoryListView);
						listView.setAdapter(new KeywordAdapter(SearchActivity.this, new ArrayList<Keyword>()));
						findViewById(R.id.SearchHistoryClearLayout).setEnabled(false);
					}
				}).setNegativeButton(R.string.setting_cancel, null).create(null).show();
	}

	public void attachEventListener() {
		ListView listView = (ListView) findViewById(R.id.SearchHistoryListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// getItem returns null for a position outside the list, so such clicks do nothing.
				Keyword history = (Keyword) arg0.getAdapter().getItem(position);
				if (history != null) {
					_searchBar.setTextAndSearch(history.name);
				}
			}
		});
		findViewById(R.id.SearchHistoryClearLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearSearchHistory();
			}
		});
		findViewById(R.id.SearchInWebLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String url = null;
				String defaultUrl = Setting.getConfig("DefaultSearchEngine", "http://www.soku.com/v?keyword=");
				try {
					// The current keyword is URL-encoded and appended to the configured search
					// URL. If encoding fails, url stays null and the browser is still started.
					url = defaultUrl + URLEncoder.encode(_keyword, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(SearchActivity.this, BrowserActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});
	}

	public void showSearchView(String keliyword) {
		// Only one SearchView is created. While it exists, later calls do nothing, until
		// onBackPressed dismisses it and clears the field.
		if (_searchView == null) {
			_searchView = new SearchView(this);
			FrameLayout fl = (FrameLayout)findViewById(R.id.SearchLayout);
			fl.addView(_searchView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			_searchView.search(keliyword);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the SearchView overlay and only leaves the screen when no overlay is
		// open.
		if (_searchView != null) {
			_searchView.dismiss();
			_searchView = null;
		} else {
			super.onBackPressed();
		}
	}

	public class KeywordAdapter extends BaseAdapter {
		private ArrayList<Keyword> _list;

		private Context _context;

		private LayoutInflater _inflater;

		public KeywordAdapter(Context context, ArrayList<Keyword> list) {
			_context = context;
			_list = list;
			_inflater = LayoutInflater.from(_context);
		}

		/**
		 * A null list counts as empty.
		 */
		public int getCount() {
			int count = 0;
			if (_list != null) {
				count = _list.size();
			}
			return count;
		}

		public Keyword getItem(int position) {
			Keyword keyword = null;
			if (_list != null && position >= 0 && _list.size() > position) {
				keyword = _list.get(position);
			}
			return keyword;
		}

		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		/**
		 * Reuses convertView as a TextView, or inflates a simple list row. Returns null when the
		 * position holds no keyword.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Keyword keyword = getItem(position);
			if (keyword != null) {
				TextView keywordView = null;
				if (convertView != null) {
					keywordView = (TextView) convertView;
				} else {
					keywordView = (TextView) _inflater.inflate(
							android.R.layout.simple_list_item_1, null);
				}
				if (keywordView != null) {
					keywordView.setText(_list.get(position).name);
					view = keywordView;
				}
			}
			return view;
		}
	}

	private void showNext() {
		// No request is made when nothing remains, so scrolling past the last page is ignored.
		if (_remainCount > 0) {
			showProgressBar();
			WebApi.searchWebVideo(_keyword, _page, this, REQUEST_SEARCHNEXT);
		}
	}

	private void showResult(final WebVideoList videoList, final boolean extend) {
		// The flag is set at once, but the view changes are posted to the main thread, so
		// closeProgressBar below may run before them.
		_isResultVisibility = true;
		MainHandler.post(new Runnable() {
			public void run() {
				findViewById(R.id.TotalNumberLayout).setVisibility(View.GONE);
				findViewById(R.id.SearchResultLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.SearchHistoryLayout).setVisibility(View.GONE);
				// A fresh search takes the server's totalCount as the starting remaining count.
				// Pages then subtract their own size.
				if (! extend) {
					_remainCount = (videoList == null) ? 0 : videoList.totalCount;
				}
				_remainCount -= (videoList != null && videoList.videos != null) ? videoList.videos.size() : 0;
				if (extend) {
					if (_remainCount > 0) {
						String title = getString(R.string.webvideo_loading);
						_listView.updateMoreView(title, null, true);
					} else {
						String title = getString(R.string.webvideo_loaded);
						_listView.updateMoreView(title, null, false);
					}
					_listView.appendData((videoList == null) ? null : videoList.videos);
				} else {
					// The load-more footer is shown only when more results remain after this first
					// page.
					_listView.SetLoadMoreViewVisiable(_remainCount > 0);
					if (_remainCount > 0) {
						String title = getString(R.string.webvideo_loading);
						_listView.updateMoreView(title, "", true);
					}
					_listView.setData(videoList);
				}
			}
		});
		closeProgressBar();
	}

	public void search(String keyword) {
		if (!Utility.stringIsEmpty(keyword)) {
			_keyword = keyword;
			showProgressBar();
			// only record the keyword when search history is allowed by the privacy mask
			if ((Setting.getPrivacyMask() & 4) == 4) {
				Keyword item = new Keyword();
				item.name = keyword;
				item.type = 0;
				Keyword.insert(item);
			}
			// Restarting at page 1 makes the response replace the list rather than append to it.
			_page = 1;
			WebApi.searchWebVideo(_keyword, _page, this, REQUEST_SEARCH);
		}
	}

	public void onSearch() {
		// Captured before the result layout is hidden, since that visibility is what offSearch
		// later restores.
		_isResultVisibility = (findViewById(R.id.SearchResultLayout).getVisibility() == View.VISIBLE);
		findViewById(R.id.TotalNumberLayout).setVisibility(View.GONE);
		findViewById(R.id.SearchResultLayout).setVisibility(View.GONE);
		findViewById(R.id.SearchHistoryLayout).setVisibility(View.VISIBLE);
		ListView listView = (ListView) findViewById(R.id.SearchHistoryListView);
		final ArrayList<Keyword> keywords = Keyword.getKeywords(0);
		listView.setAdapter(new KeywordAdapter(SearchActivity.this, keywords));
		// The clear button is enabled only when there is history to clear.
		findViewById(R.id.SearchHistoryClearLayout).setEnabled(keywords != null && keywords.size() > 0);
	}

	public void offSearch() {
		findViewById(R.id.TotalNumberLayout).setVisibility(_isResultVisibility ? View.GONE : View.VISIBLE);
		findViewById(R.id.SearchResultLayout).setVisibility(_isResultVisibility ? View.VISIBLE : View.GONE);
		findViewById(R.id.SearchHistoryLayout).setVisibility(View.GONE);
	}

	public void RequestComplete(Object param, Object jsonObject) {
		// A null response is ignored and leaves _page and _remainCount unchanged.
		if (jsonObject != null) {
			_page ++;
			// The tag is compared by identity. This matches because Integer.valueOf returns the
			// same cached instance for small values such as 0. Any other tag is treated as a
			// next-page response.
			if (param == Integer.valueOf(REQUEST_SEARCH)) {
				showResult((WebVideoList)jsonObject, false);
			} else {
				showResult((WebVideoList)jsonObject, true);
			}
		}
	}
	
	public void RequestError(Object param, final int errorCode, final String message) {
		// Errors only close the progress bar. The page and remaining count stay the same, so a
		// later load-more asks for the same page again.
		closeProgressBar();
	}
}
