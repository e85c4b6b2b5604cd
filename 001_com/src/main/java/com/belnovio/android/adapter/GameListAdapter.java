/*
 * Lists game entries as rows with an icon, rating, name, description and package name, and
 * throttles icon loading while the list scrolls. getView reuses rows through a ViewHolder and
 * setViewData fills them; icons go through the shared MRImageLoader with a disk path under the
 * game icon folder. The adapter also serves as the list's scroll listener, locking the loader
 * during a fling and unlocking it, with the full load limit, once scrolling settles.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chukong.cocosplay.tiny.CocosPlayGameInfo;
import com.chukong.cocosplay.tiny.CocosPlayTiny;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.MRImageLoader;
import com.belnovio.android.util.Utility;
import com.molivideo.android.R;

import java.io.File;
import java.util.List;

public class GameListAdapter extends BaseAdapter implements OnScrollListener{
	private List<CocosPlayGameInfo> mList = null;
	private Context mContext = null;
	private boolean isHideHeaderLine = false;
	private boolean isHideFooterLine = false;
	private boolean isShowTimeDivider = false;
	private ListView mListView;
	/**
	 * Shared by every row's button, whose tag carries its row position. It is attached only when a
	 * row is first inflated, so it must be set before the list builds its rows.
	 */
	private OnClickListener onProcessLis;
	public void setProcessLis(OnClickListener lis){
		onProcessLis = lis;
	}
	public GameListAdapter(Context context,List<CocosPlayGameInfo> list,ListView listView) {
		mContext = context;
		mList = list;
		mListView = listView;
		// Empties the shared image loader's pending queue when this adapter is created.
		MRImageLoader.getImageLoader().clearLoadQueue();

	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored rather than passed to the base class.
		if(observer !=null){
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public int getCount() {
		int count = mList.size();
		return count;
	}
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.common_listitem_view, null);
			if (convertView == null) {
				// Fails at once with a clear message if inflation yields no view.
				throw new NullPointerException("convertView is null");
			}
			holder = new ViewHolder();
			holder.layout = convertView;
			holder.icon = (ImageView) convertView.findViewById(R.id.apk_icon);
			holder.star = (RatingBar) convertView.findViewById(R.id.app_star);
			holder.topLine = (ImageView) convertView.findViewById(R.id.top_line);
			holder.bottomLine = (ImageView) convertView.findViewById(R.id.bottom_line);
			holder.name = (TextView) convertView.findViewById(R.id.apk_name);
			holder.pkgName = (TextView) convertView.findViewById(R.id.apk_pkg_name);
			holder.size = (TextView) convertView.findViewById(R.id.apk_size);
			holder.des = (TextView) convertView.findViewById(R.id.apk_description);
			holder.btn = (TextView) convertView.findViewById(R.id.apk_process_btn);
			holder.btn.setOnClickListener(onProcessLis);
			holder.verLayout = (RelativeLayout) convertView.findViewById(R.id.top_layout);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		setViewData(holder, position);
		
		return convertView;
	}
    private void setViewData(ViewHolder holder, final int position) {

		// Both divider lines are reset first because a recycled row may still carry the state of
		// another position.
		holder.topLine.setVisibility(View.GONE);

		// The top line shows only on row 0, and not at all when header lines are hidden.
		if (!isHideHeaderLine() && position == 0) {
			holder.topLine.setVisibility(View.VISIBLE);
		}
		holder.bottomLine.setVisibility(View.VISIBLE);
		// With footer lines hidden, only the last row, at getCount() - 1, loses its bottom line.
		if (isHideFooterLine()) {
			if (position == getCount()-1) {
				holder.bottomLine.setVisibility(View.GONE);
			}
		}
		holder.star.setRating(mList.get(position).mStar);
		// The tag is the icon link with the position appended, set before the load request so the
		// view carries the key of the row it now shows.
		holder.icon.setTag(mList.get(position).mIconLink + position);
		// A failed image request is printed and the row still gets its text filled.
		try {
				MRImageLoader.getImageLoader().setImage(mListView, holder.icon,
					mList.get(position).mIconLink,getIconPath(mList.get(position).mIconLink), position, R.drawable.icon_default, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.name.setText(mList.get(position).mGameName);
		holder.des.setText(mList.get(position).mDescription);
		holder.des.setVisibility(View.VISIBLE);
		holder.pkgName.setText(mList.get(position).mPackageName);
		// The boxed position lets onProcessLis read which row's button was pressed.
		holder.btn.setTag((Integer)position);
		
	}
    
    static class ViewHolder{
    	View layout;
    	ImageView icon;
    	TextView name;
    	TextView des;
    	TextView pkgName;
    	TextView size;
    	TextView time;
    	TextView btn;
    	TextView clear;
    	RatingBar star;
    	ImageView topLine;
    	ImageView bottomLine;
    	ImageView timeTopLine;
    	ImageView timeBottomLine;
    	RelativeLayout verLayout;
    }
    public boolean isHideHeaderLine() {
		return isHideHeaderLine;
	}
	public void setHideHeaderLine(boolean isHideHeaderLine) {
		this.isHideHeaderLine = isHideHeaderLine;
	}
	public boolean isHideFooterLine() {
		return isHideFooterLine;
	}
	public void setHideFooterLine(boolean isHideFooterLine) {
		this.isHideFooterLine = isHideFooterLine;
	}
	public boolean isShowTimeDivider() {
		return isShowTimeDivider;
	}
	public void setShowTimeDivider(boolean isShowTimeDivider) {
		this.isShowTimeDivider = isShowTimeDivider;
	}
	public String getIconPath(String url){
    	// The cache file is named from MD5Util.getMD5String of the URL plus .png, so the same URL
    	// maps to the same file each time.
    	return Utility.combinePath(getGameIconFolder(),MD5Util.getMD5String(url) + ".png");
    }
    public static String getGameIconFolder() {
		String path = Utility.combinePath(CocosPlayTiny.getRootPath(), "GameIcon");
		File file = new File(path);
		// Creates the folder tree if absent before returning its path.
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}
//==============================================滑动处理===============================================
    
	private int last_scroll_state = OnScrollListener.SCROLL_STATE_IDLE;
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// Leaving a fling restores the full load limit and unlocks the loader locked when the
			// fling began; leaving a touch scroll only restores the limit, as touch scrolling
			// already unlocked it.
			if (last_scroll_state == OnScrollListener.SCROLL_STATE_FLING) {
				MRImageLoader.getImageLoader().setLoadLimit(0, Integer.MAX_VALUE);
				unLoadLockHandler();
			} else if (last_scroll_state == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				MRImageLoader.getImageLoader().setLoadLimit(0, Integer.MAX_VALUE);
			}
			last_scroll_state = OnScrollListener.SCROLL_STATE_IDLE;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			last_scroll_state = scrollState;
			// Dragging by touch keeps loading enabled.
			unLoadLockHandler();
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			// A fling locks loading until the list comes to rest.
			loadLockHandler();
			last_scroll_state = scrollState;
			break;
		}
	}
	
	private void unLoadLockHandler() {
		MRImageLoader.getImageLoader().unlock();
	}

	private void loadLockHandler() {
		MRImageLoader.getImageLoader().lock();
	}
}
