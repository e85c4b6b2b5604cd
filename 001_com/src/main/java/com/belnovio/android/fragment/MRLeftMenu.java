/*
 * Builds the side navigation list and turns a tap on a row into a request to the current
 * MReliPlayerActivity to show a screen. MenuAdapter lays out one flat list of MRMenuItem entries
 * in a fixed order: the fixed entries, a channel header, a home entry plus one entry per web video
 * category, a "more" header, then settings and about. Each entry's onMenuItemClick calls
 * initMainView with a MENU_* code, and category entries also pass a Bundle holding "categoryId".
 * onItemClick and showFragmentByMenuName both run an entry's action and then check its row.
 * getMenuString maps a code back to a display title.
 */
package com.belnovio.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.view.BounceListView;
import com.belnovio.model.WebVideoCategory;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MRLeftMenu extends Fragment implements
		AdapterView.OnItemClickListener {
	static String MenuLogTag = "MRLeftMenu";

	public static final int MENU_INDEX = 0;// 影视首页
	public static final int MENU_CHANNEL = 1; // 影视头道
	public static final int MENU_FAVORITE = 2;// 我的收藏
	public static final int MENU_DOWNLOAD = 3;// 正在下载
	public static final int MENU_LOCAL = 4;// 本地影视
	public static final int MENU_SCANNER = 5;// 扫描设置
	public static final int MENU_SETTING = 6;// 设置
	public static final int MENU_ABOUT = 7;// 关于
	public static final int MENU_REMOTE_CONTROLLER = 8;
	public static final int MENU_GAME = 9;
	public static final int MENU_OUTDOWN = 10;

	/**
	 * Reads titles through the current activity instance, not a passed context, so it returns ""
	 * when no instance exists. It also returns "" for codes with no case here, such as
	 * MENU_REMOTE_CONTROLLER, MENU_GAME or an unknown value.
	 */
	public static String getMenuString(int menuItem, Bundle mBundle) {
		String menuString = "";

		MReliPlayerActivity context = MReliPlayerActivity.getCurrentInstance();
		if (context != null) {
			switch (menuItem) {
			case MENU_INDEX:
				menuString = context.getResources().getString(
						R.string.menu_index);
				break;
			case MENU_CHANNEL:
				// With a null bundle the channel title stays ""; a bundle without the key gives
				// categoryId 0, because Bundle.getInt defaults to 0.
				if (mBundle != null) {
					int categoryId = mBundle.getInt("categoryId");
					menuString = WebVideoCategory
							.getWebVideoCategoryName(categoryId);
				}
				break;
			case MENU_FAVORITE:
				menuString = context.getResources().getString(
						R.string.menu_favorite);
				break;
			case MENU_DOWNLOAD:
				menuString = context.getResources().getString(
						R.string.menu_downloading);
				break;
			case MENU_LOCAL:
				menuString = context.getResources().getString(
						R.string.menu_video);
				break;
			case MENU_SCANNER:
				menuString = context.getResources().getString(
						R.string.menu_scanner);
				break;
			case MENU_SETTING:
				menuString = context.getResources().getString(
						R.string.menu_setting);
				break;
			case MENU_ABOUT:
				menuString = context.getResources()
						.getString(R.string.menu_about);
				break;
			case MENU_OUTDOWN:
				menuString = context.getResources().getString(
						R.string.menu_outdown);
				break;

			default:
				break;
			}
		}
		return menuString;
	}

	BounceListView mListView;
	TextView mHeader;
	Button mHeaderBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_list, null);
		mListView = (BounceListView) view.findViewById(android.R.id.list);

		View header = view.findViewById(R.id.top_header);
		mHeader = (TextView) header.findViewById(R.id.row_title);
		mHeader.setText(R.string.app_name);

		// Changes the height on the params object the title view already holds, so no
		// setLayoutParams call follows.
		ViewGroup.LayoutParams param = mHeader.getLayoutParams();
		param.height = getResources().getDimensionPixelSize(
				R.dimen.menu_list_header_top_height);
		mHeaderBtn = (Button) header.findViewById(R.id.header_btn);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The header button opens BrowserActivity through the current activity instance rather
		// than getActivity().
		if (mHeaderBtn != null) {
			mHeaderBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MReliPlayerActivity context = MReliPlayerActivity
							.getCurrentInstance();
					Intent intent = new Intent(context, BrowserActivity.class);
					context.startActivity(intent);
				}
			});
		}
		// The adapter is built here because it needs getActivity() as its context. onItemClick and
		// showFragmentByMenuName use it, so neither may run before this method.
		adapter = new MenuAdapter(getActivity());
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		// Checks the row at initChoice, the home entry, so the list opens with home highlighted.
		if (MRUtility.isXIAOMI()) {
			mListView.setItemChecked(adapter.initChoice, true);
		} else {
			mListView.setItemChecked(adapter.initChoice, true);
		}
	}

	public interface IMenuItemClicked {
		void onMenuItemClick();
	}

	/**
	 * title is the row text, and imgSrc is a drawable id or -1 for header rows. context carries an
	 * extra object, which is the WebVideoCategory for channel entries. Each anonymous subclass
	 * supplies the click action.
	 */
	public abstract class MRMenuItem implements IMenuItemClicked {
		public String title;
		public int imgSrc;
		public Object context;

		public MRMenuItem(String title, int src, Object extra) {
			this.title = title;
			this.imgSrc = src;
			context = extra;
		}

	}

	MenuAdapter adapter;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header rows report themselves disabled in isEnabled, so taps here come from real
		// entries. Those entries dispatch and then get checked.
		MRMenuItem item = (MRMenuItem) adapter.getItem(position);
		item.onMenuItemClick();
		mListView.setItemChecked(position, true);
	}

	public void showFragmentByMenuName(String name) {
		List<MRMenuItem> all = adapter.getMenus();
		for (int i = 0; i < all.size(); i++) {
			MRMenuItem menu = all.get(i);
			// Matches by reference first, so a null name matches an entry with a null title. Only
			// the first match runs, and a name with no match does nothing.
			if (menu.title == name || (name != null && name.equals(menu.title))) {
				menu.onMenuItemClick();
				mListView.setItemChecked(i, true);
				break;
			}
		}
	}

	public class MenuAdapter extends BaseAdapter {

		/**
		 * Fixed-size list from Arrays.asList; it is copied into all and never changed.
		 */
		List<MRMenuItem> defaultGroup;

		private Context mContext = null;

		/**
		 * Positions in all of the two header rows, read by isEnabled and getItemViewType.
		 */
		private ArrayList<Integer> headerIndedx = new ArrayList<Integer>();

		public static final int HEADER_VIEWTYPE = 0;
		public static final int ITEM_VIEWTYPE = 1;
		public static final int MAX_VIEWTYPE = 2;

		/**
		 * Stays 0 if no entry title equals the menu_index string.
		 */
		public int initChoice;
		private ArrayList<MRMenuItem> all = new ArrayList<MRMenuItem>();

		public MenuAdapter(Context mContext) {
			this.mContext = mContext;
			// The order of adds fixes every row position. Example: with neither game nor outdown
			// added, the five fixed entries take 0–4 and the channel header takes 5. The home
			// entry is then 6, the categories start at 7, and the "more" header comes after them,
			// followed by settings and about.
			defaultGroup = Arrays
					.asList(new MRMenuItem(mContext
							.getString(R.string.menu_favorite),
							R.drawable.icon_attention, null) {

						@Override
						public void onMenuItemClick() {
							MReliPlayerActivity context = MReliPlayerActivity
									.getCurrentInstance();
							if (context != null) {
								context.initMainView(MENU_FAVORITE, null);
							}
						}
					}, new MRMenuItem(mContext
							.getString(R.string.menu_downloading),
							R.drawable.icon_cache, null) {

						@Override
						public void onMenuItemClick() {
							MReliPlayerActivity context = MReliPlayerActivity
									.getCurrentInstance();
							if (context != null) {
								context.initMainView(MENU_DOWNLOAD, null);
							}
						}
					}, new MRMenuItem(mContext.getString(R.string.menu_video),
							R.drawable.icon_local, null) {

						@Override
						public void onMenuItemClick() {
							MReliPlayerActivity context = MReliPlayerActivity
									.getCurrentInstance();
							if (context != null) {
								context.initMainView(MENU_LOCAL, null);
							}
						}
					}, new MRMenuItem(mContext
							.getString(R.string.menu_scanner),
							R.drawable.icon_scanner, null) {

						@Override
						public void onMenuItemClick() {
							MReliPlayerActivity context = MReliPlayerActivity
									.getCurrentInstance();
							if (context != null) {
								context.initMainView(MENU_SCANNER, null);
							}
						}
					}, new MRMenuItem(
							mContext.getString(R.string.remote_controller),
							R.drawable.icon_remote_controller, null) {

						@Override
						public void onMenuItemClick() {
							MReliPlayerActivity context = MReliPlayerActivity
									.getCurrentInstance();
							if (context != null) {
								context.initMainView(MENU_REMOTE_CONTROLLER,
										null);
							}
						}
					});
			all.addAll(defaultGroup);
			// The game entry is added only on API level 14 or later and when the setting enables
			// it; otherwise the rows below shift up by one.
			if (Build.VERSION.SDK_INT >= 14 && Setting.isGameEnabled()) {
				all.add(new MRMenuItem(mContext.getString(R.string.menu_game),
						R.drawable.icon_game, null) {

					@Override
					public void onMenuItemClick() {
						MReliPlayerActivity context = MReliPlayerActivity
								.getCurrentInstance();
						if (context != null) {
							context.initMainView(MENU_GAME, null);
						}
					}
				});
			}
			if (MRUtility.isXIAOMI()) {
				all.add(new MRMenuItem(
						mContext.getString(R.string.menu_outdown),
						R.drawable.icon_xiaomi, null) {

					@Override
					public void onMenuItemClick() {
						MReliPlayerActivity context = MReliPlayerActivity
								.getCurrentInstance();
						if (context != null) {
							context.initMainView(MENU_OUTDOWN, null);
						}
					}
				});
			}

			// Header row: icon -1 and an empty action, since it is never clickable.
			all.add(new MRMenuItem(mContext
					.getString(R.string.menu_channel), -1, null) {

				@Override
				public void onMenuItemClick() {

				}

			});
			// Recorded right after the add, when all.size() - 1 is exactly this header's position.
			headerIndedx.add(all.size() - 1);

			List<MRMenuItem> webvideoGroup = new ArrayList<MRMenuItem>();
			// Home uses a local category with id 0 and dispatches MENU_INDEX, while real
			// categories dispatch MENU_CHANNEL.
			final WebVideoCategory specialCategory = new WebVideoCategory();
			specialCategory.categoryId = 0;
			specialCategory.name = mContext.getString(R.string.menu_index);
			webvideoGroup.add(new MRMenuItem(specialCategory.name,
					R.drawable.menu_item_indicator, specialCategory) {

				@Override
				public void onMenuItemClick() {
					MReliPlayerActivity context = MReliPlayerActivity
									.getCurrentInstance();
					if (context != null) {
						Bundle b = new Bundle();
						b.putInt("categoryId",
								specialCategory.categoryId);
						context.initMainView(MENU_INDEX, b);
					}
				}
			});

			// Each category is captured in its own final variable, so each row sends its own
			// categoryId.
			for (final WebVideoCategory category : WebVideoCategory
					.getWebVideoCategory()) {
				webvideoGroup.add(new MRMenuItem(category.name,
						R.drawable.menu_item_indicator, category) {

					@Override
					public void onMenuItemClick() {
						MReliPlayerActivity context = MReliPlayerActivity
								.getCurrentInstance();
						if (context != null) {
							Bundle b = new Bundle();
							b.putInt("categoryId", category.categoryId);
							context.initMainView(MENU_CHANNEL, b);
						}
					}
				});
			}
			all.addAll(webvideoGroup);

			all.add(new MRMenuItem(mContext.getString(R.string.menu_more), -1,
					null) {

				@Override
				public void onMenuItemClick() {

				}

			});
			// Same rule as the channel header: its position is the last index at the moment it is
			// added.
			headerIndedx.add(all.size() - 1);

			List<MRMenuItem> moreGroup = Arrays
					.asList(new MRMenuItem(mContext
							.getString(R.string.menu_setting),
							R.drawable.icon_set, null) {

						@Override
						public void onMenuItemClick() {
							MReliPlayerActivity context = MReliPlayerActivity
									.getCurrentInstance();
							if (context != null) {
								context.initMainView(MENU_SETTING, null);
							}
						}
					}, new MRMenuItem(mContext.getString(R.string.menu_about),
							R.drawable.icon_about, null) {

						@Override
						public void onMenuItemClick() {
							MReliPlayerActivity context = MReliPlayerActivity
									.getCurrentInstance();
							if (context != null) {
								context.initMainView(MENU_ABOUT, null);
							}
						}
					});

			all.addAll(moreGroup);

			// Takes the first title equal to the menu_index string. The home entry comes before
			// every category, so it wins even if a category shares that name.
			for (MRMenuItem i : all) {
				if (i.title
						.equals(mContext.getString(R.string.menu_index))) {
					initChoice = all.indexOf(i);
					break;
				}
			}

		}

		public List<MRMenuItem> getMenus() {
			return all;
		}

		@Override
		public boolean isEnabled(int position) {
			// Each header position counts as a disabled row, so ListView sends no clicks for it.
			for (Integer int1 : headerIndedx) {
				if (int1 == position)
					return false;
			}
			return true;
		}

		/**
		 * Two view types keep recycled header views from being handed to item rows and the
		 * reverse.
		 */
		@Override
		public int getItemViewType(int position) {
			for (Integer int1 : headerIndedx) {
				if (int1 == position)
					return HEADER_VIEWTYPE;
			}
			return ITEM_VIEWTYPE;
		}

		@Override
		public int getViewTypeCount() {
			return MAX_VIEWTYPE;
		}

		@Override
		public int getCount() {
			return all.size();
		}

		@Override
		public Object getItem(int position) {
			return all.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View res = convertView;

			int viewType = getItemViewType(position);
			MRMenuItem item = all.get(position);

			// New rows are inflated only when there is no recycled view; recycled ones are
			// refilled below.
			if (res == null) {
				if (viewType == HEADER_VIEWTYPE) {
					res = getActivity().getLayoutInflater().inflate(
							R.layout.menu_header, null);
				} else {
					res = getActivity().getLayoutInflater().inflate(
							R.layout.menu_item, null);
				}
			}
			if (viewType == HEADER_VIEWTYPE) {
				Button header_btn = (Button) res.findViewById(R.id.header_btn);
				// Header rows reuse a layout with a button that is not used here, so it is hidden.
				header_btn.setVisibility(View.GONE);

			} else {
				ImageView image = (ImageView) res.findViewById(R.id.menu_icon);
				// The icon is cleared and hidden for ids of 0 or less, so a recycled row never
				// shows a stale icon.
				if (item.imgSrc > 0) {
					image.setVisibility(View.VISIBLE);
					image.setImageResource(item.imgSrc);
				} else {
					image.setImageResource(0);
					image.setVisibility(View.GONE);
				}
			}
			TextView lName = (TextView) res.findViewById(R.id.row_title);

			// A null title leaves whatever text a recycled row already had.
			if (item != null && item.title != null) {
				lName.setText(item.title);
			}
			return res;
		}

	}
}
