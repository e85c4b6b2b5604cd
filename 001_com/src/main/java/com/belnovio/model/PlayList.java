/*
 * Holds an ordered list of playable items with one shared cursor, startPos, that every navigation
 * call reads and moves. The constructors build the list from downloads, from local files or from a
 * supplied list, and place the cursor on the item that should play first. createPlayList instead
 * fills the list from a device container's children and keeps video entries apart from subtitle
 * paths. getNext, getPreview and the style-aware getNext(PlayListStyle) move the cursor, while
 * getItem and getItemAtPos read without moving it. Subtitle names for a video are found by
 * file-name prefix among the stored subtitle paths, and the remaining methods forward to the
 * backing list.
 */
package com.belnovio.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.belnovio.android.net.share.DeviceContent;
import com.belnovio.android.util.Utility;
import com.belnovio.util.VideoData;
import com.molivideo.android.R;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;

public class PlayList implements PlayListProvider, Serializable {
	private static final long serialVersionUID = -7551519784044852707L;

	/**
	 * Turns a stored ordinal back into a style: 4 gives Random, and any value outside the enum's
	 * range, such as -1 or 7, falls back to Single.
	 */
	public static PlayListStyle getStyle(int style) {

		PlayListStyle[] array = PlayListStyle.values();
		if (style < 0 || style >= array.length) {
			return PlayListStyle.Single;
		} else {
			return array[style];
		}
	}
	
	/**
	 * Declaration order fixes the ordinals that getStyle maps from, so reordering or inserting
	 * constants changes how stored integers are read.
	 */
	public enum PlayListStyle {
		Single,		//单个播放
		Sequence,	//顺序播放
		Circle,		//列表循环
		Repeat,		//单曲循环
		Random,		//随机播放
	}
	
	public enum PlayInBackgroundStyle {
		Forbidden,	//始终不允许
		All,		//全部都能播放
	}
	
	public enum PlayStartStyle {
		OnlyMusicFromBeginning,
		AllFromBeginning,
		AllFromPosition
	}
	
	private List<PlayItem> mPlayItems;
	/**
	 * One cursor serves as both the start and the current position; it can hold an out-of-range
	 * value, and the readers below handle that differently.
	 */
	private int startPos = 0; //播放列表的开始位置，默认为索引0
	public PlayList() {
		mPlayItems = new ArrayList<PlayItem>();
	}
	
	/**
	 * Uses the given list itself as backing storage, so later changes made through either
	 * reference are visible to the other; the cursor stays at 0.
	 */
	public PlayList(List<PlayItem> items) {
		mPlayItems = items;
	}
	
	/**
	 * Only downloads whose canPlay is true are added, so the cursor is taken from the list size at
	 * the moment of the match rather than from i. For example, with three downloads where the
	 * second cannot play and curPlay matches the third, two items are added and the cursor becomes
	 * 1. A curPlay that is absent or unplayable is inserted at the front and becomes position 0.
	 */
	public PlayList(List<Downloading> ds, Downloading curPlay) {
		mPlayItems = new ArrayList<PlayItem>();
		int localStartPos = 0;
		boolean found = false;
		if( ds != null ) {
		    for( int i=0; i<ds.size(); i++) {
		        Downloading d = ds.get(i);
		        if(d.canPlay()) {
		            PlayItem item = new PlayItem(d);
		            this.add(item);
		            if(curPlay != null && curPlay.id == d.id) {
		            	localStartPos = getPlayCount() <= 0 ? 0 : getPlayCount() - 1;
		            	found = true;
		            }
		        }
		    }
		}
		if( !found && curPlay != null ) {
			PlayItem item = new PlayItem(curPlay);
			this.add(0, item);
			localStartPos = 0;
		}
		setCurrentPos(localStartPos);
	}
	
	/**
	 * Every file is added, so i equals the item's position, and paths are compared ignoring case.
	 * A non-empty curPlayPath with no matching file is inserted at the front as a Local item and
	 * selected.
	 */
	public PlayList(List<FileItem> files, String curPlayPath) {
		mPlayItems = new ArrayList<PlayItem>();
		int localStartPos = 0;
		boolean found = false;
		if(files!=null) {
			for(int i=0; i<files.size(); i++) {
				PlayItem item = new PlayItem(files.get(i));
				this.add(item);
				if(curPlayPath!=null && curPlayPath.equalsIgnoreCase(files.get(i).FilePath)) {
					localStartPos = i;
					found = true;
				}
			}
		}
		if( !found && !Utility.stringIsEmpty(curPlayPath) ) {
			PlayItem item = new PlayItem(curPlayPath, PlayItem.PlayItemType.Local);
			this.add(0, item);
			localStartPos = 0;
		}
		setCurrentPos(localStartPos);
	}
	
	public void setStartPos(int position) {
		startPos = position;
	}
	
	public int getStartPos() {
		return startPos;
	}
	
	/**
	 * Unlike getCurrentItem, this resets an out-of-range cursor to 0 before reading, so the call
	 * can move the position; it returns null only for an empty list.
	 */
	public PlayItem getStartItem() {

		if (mPlayItems.size() == 0)
			return null;
		
		if (startPos < 0 || startPos >= mPlayItems.size())
			startPos = 0;
		
		return mPlayItems.get(startPos);
	}
	
	/**
	 * Full paths of the subtitle files collected alongside the videos; getSubTitles matches
	 * against these.
	 */
	private List<String> mSubTitleFullPaths;
	/**
	 * Returns null unless the container's content type is 0. Only children of type 1 with a
	 * non-empty resource are considered: video extensions become play items, and subtitle
	 * resources are stored decoded.
	 */
	public static PlayList createPlayList(DeviceContent container) {

		PlayList playList = new PlayList();
		List<String> subTitles = new ArrayList<String>();
		
		if (container.getContentType() != 0) {
			//not a container
			playList = null;
			return playList;
		}

        List<DeviceContent> contents = container.getChildren();
        // Holding the children list's lock keeps other code that synchronizes on the same list
        // from changing it during iteration.
        synchronized(contents) {//防止列表改变
            for (DeviceContent content : contents) {
                if (content.getContentType() == 1) {
                    if(content.getResource().length()>0) {
                        String ext = Utility.getExtension(content.getResource());
                        if (VideoData.isVideo(ext, true)) {
                            playList.add(PlayItem.createPlayItem(content));
                        } else if (Utility.isSubTitle(ext)) {
                            subTitles.add(Utility.decode(content.getResource()));
                        }
                    }
                }
            }
        }
		playList.setSubTitleFullPaths(subTitles);

		return playList;
	}
	
	public void setSubTitleFullPaths(List<String> subTitles) {
		mSubTitleFullPaths = subTitles;
	}
	
	@SuppressLint("DefaultLocale")
	public String[] getSubTitles(String srcFullPath) {

		if (mSubTitleFullPaths == null || mSubTitleFullPaths.size() == 0)
			return null;
		
		if (Utility.stringIsEmpty(srcFullPath))
			return null;
		
		List<String> subTitles = new ArrayList<String>();
		String srcName = Utility.getFileNameWithoutExt(srcFullPath);
		for (String subTitle : mSubTitleFullPaths) {
			String subTitleName = Utility.getFileName(subTitle);
			if (subTitleName.toLowerCase().startsWith(srcName.toLowerCase() + ".")) {
				subTitles.add(subTitleName.substring(srcName.length()+1));
			}
		}
		if(subTitles != null && subTitles.size()>0) {
			Collections.sort(subTitles, new Comparator<String>() {

				@Override
				public int compare(String object1, String object2) {
					int ret = -1;
					if (!TextUtils.isEmpty(object1) && !TextUtils.isEmpty(object2)) {
						Collator callator = Collator.getInstance(Locale.getDefault());
						ret = callator.compare(object1.toLowerCase(), object2.toLowerCase());
					}
					return ret;
				}
				
			});
			// The label is appended only when a context is available, so callers can receive the
			// matches without it.
			Context context = Utility.getContext();
			if (context != null) {
				subTitles.add(context.getString(R.string.setting_subtitle_title));
			}
		}
		return subTitles.toArray(new String[0]);
	}
	
	@Override
	public int getPlayCount() {
		return mPlayItems.size();
	}

	@Override
	public int getCurrentPos() {
		return startPos;
	}
	
	@Override
	public void setCurrentPos(int pos) {
		startPos = pos;
	}

	@Override
	public PlayItem getCurrentItem() {
		if (startPos < 0 || startPos >= mPlayItems.size())
			return null;
		
		return mPlayItems.get(startPos);
	}

	@Override
	public PlayItem getNext() {
		startPos++;
		if(startPos>=mPlayItems.size() || startPos<0)	//out of range
			startPos = 0;

		return getCurrentItem();
	}

	@Override
	public PlayItem getPreview() {
		startPos--;
		if(startPos>=mPlayItems.size() || startPos<0)	//out of range
			startPos = mPlayItems.size() - 1;

		return getCurrentItem();
	}

	public PlayItem getItemAtPos(int pos) {
		if (pos >= 0 && pos < mPlayItems.size())
			return mPlayItems.get(pos);
		else
			return null;
	}
	
	/**
	 * Single returns null and Repeat returns the current item, and neither moves the cursor.
	 * Sequence moves only if a following item exists, so at the end it returns null instead of
	 * wrapping. Circle wraps through getNext. Random picks a new index uniformly from the whole
	 * list, which can repeat the current one.
	 */
	public PlayItem getNext(PlayListStyle style) {
		if (style == PlayListStyle.Single) {
		} else if (style == PlayListStyle.Sequence) {
			PlayItem item = getItemAtPos(startPos + 1);
			if (item != null)
				startPos++;
			return item;
		} else if (style == PlayListStyle.Repeat) {
			return getCurrentItem();
		} else if (style == PlayListStyle.Circle) {
			return getNext();
		} else if (style == PlayListStyle.Random) {
			Random rand = new Random();
			startPos = rand.nextInt(mPlayItems.size());
			return getCurrentItem();
		}
		return null;
	}
	
	@Override
	public PlayItem getItem(int pos) {
		if(pos >= 0 && pos < mPlayItems.size()) {
			return mPlayItems.get(pos);
		}
		return null;
	}

	/**
	 * This and the following methods forward to the backing list unchanged and never adjust
	 * startPos, so inserting or removing before the cursor shifts which item it refers to.
	 */
	public boolean add(PlayItem object) {
		return mPlayItems.add(object);
	}

	public void add(int location, PlayItem object) {
		mPlayItems.add(location, object);
	}

	public boolean addAll(Collection<? extends PlayItem> collection) {
		return mPlayItems.addAll(collection);
	}

	public boolean addAll(int location, Collection<? extends PlayItem> collection) {
		return mPlayItems.addAll(location, collection);
	}

	public void clear() {
		mPlayItems.clear();
	}

	public boolean contains(Object object) {
		return mPlayItems.contains(object);
	}

	public boolean containsAll(Collection<?> collection) {
		return mPlayItems.containsAll(collection);
	}

	public PlayItem get(int location) {
		return mPlayItems.get(location);
	}

	public int indexOf(Object object) {
		return mPlayItems.indexOf(object);
	}

	public boolean isEmpty() {
		return mPlayItems.isEmpty();
	}

	public Iterator<PlayItem> iterator() {
		return mPlayItems.iterator();
	}

	public int lastIndexOf(Object object) {
		return mPlayItems.lastIndexOf(object);
	}

	public ListIterator<PlayItem> listIterator() {
		return mPlayItems.listIterator();
	}

	public ListIterator<PlayItem> listIterator(int location) {
		return mPlayItems.listIterator(location);
	}

	public PlayItem remove(int location) {
		return mPlayItems.remove(location);
	}

	public boolean remove(Object object) {
		return mPlayItems.remove(object);
	}

	public boolean removeAll(Collection<?> collection) {
		return mPlayItems.removeAll(collection);
	}

	public boolean retainAll(Collection<?> collection) {
		return mPlayItems.retainAll(collection);
	}

	public PlayItem set(int location, PlayItem object) {
		return mPlayItems.set(location, object);
	}

	public int size() {
		return mPlayItems.size();
	}

	public List<PlayItem> subList(int start, int end) {
		return mPlayItems.subList(start, end);
	}

	public Object[] toArray() {
		return mPlayItems.toArray();
	}

	public <T> T[] toArray(T[] array) {
		return mPlayItems.toArray(array);
	}
}
