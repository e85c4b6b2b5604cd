/*
 * Builds the pages of a swipeable video gallery, one per WebVideo, each showing the video's name
 * over a banner image. Each page view is inflated once per position and kept in a sparse cache, so
 * later calls reuse it. Banners come from MRWebVideoImageCache. A missing banner is downloaded
 * through WebImageApi, and a per-URL status stops the same URL from being requested twice. When
 * the download finishes, the image view is found again by its URL tag inside the parent gallery
 * view. Taps reported by the gallery open the info screen for that video through the shared
 * WebVideoContext.
 */
package com.belnovio.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.WebVideoInfoActivity;
import com.belnovio.android.net.util.WebImageApi;
import com.belnovio.android.view.MRIndexGalleryView;
import com.belnovio.model.WebVideo;
import com.belnovio.model.WebVideoContext;
import com.belnovio.model.WebVideoInfoContentType;
import com.belnovio.util.MRWebVideoImageCache;
import com.molivideo.android.R;

import java.util.ArrayList;

public class MRImageGalleryAdapter extends PagerAdapter implements MRIndexGalleryView.OnPagerItemClickListener {
	private MRIndexGalleryView _parentView;
	private Context _context;
	private ArrayList<WebVideo> _videos;
	private MRWebVideoImageCache _imageCache = new MRWebVideoImageCache();
	/**
	 * Page views keyed by position. Entries are never removed, so destroyItem only detaches a view
	 * and a later instantiateItem re-adds the same one.
	 */
	private SparseArray<View> _cacheViews = new SparseArray<View>();
	public MRImageGalleryAdapter(MRIndexGalleryView parentView, Context context, ArrayList<WebVideo> videos) {
		_parentView = parentView;
		_context = context;
		_videos = videos;
	} 
	 
	@Override
	public boolean isViewFromObject(View view, Object obj) { 
		return view == obj;
	}
	
	@Override
	public int getCount() {
		return _videos.size() == 0 ? 0 : _videos.size();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) _cacheViews.get(position));
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		int selectIndex = position;
		final WebVideo videoInfo = _videos.get(selectIndex);
		LayoutInflater inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout root = null;
		if (_cacheViews.get(selectIndex) == null) { 
			root = (RelativeLayout) inflator.inflate(R.layout.index_gallery_item, null);
			final ImageView galleryImageView = (ImageView) root.findViewById(R.id.gallery_icon);
			TextView titleView = (TextView) root.findViewById(R.id.gallery_title); 
			int width, height;
			if(_context != null){
				DisplayMetrics dm = new DisplayMetrics();
				((Activity)_context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The shorter screen side sets the width so the banner fits in either orientation.
				// The height keeps a 480:269 ratio and multiplies before dividing, so a width of
				// 1080 gives 1080*269/480 = 605.
				width = Math.min(dm.widthPixels, dm.heightPixels);
				height = width * 269/480;
				container.getLayoutParams().height = height;
				container.getLayoutParams().width = width;
			}
			titleView.setText(videoInfo.name);
			// The icon URL is stored as the tag so the download callback can find this image view
			// later with findViewWithTag on the gallery.
			galleryImageView.setTag(videoInfo.icon);
			if (videoInfo.icon != null && videoInfo.icon.length() != 0) {
				Bitmap bitmap = _imageCache.getImageByWebVideo(videoInfo, true);
				if (bitmap != null) {
					galleryImageView.setImageBitmap(bitmap);
				}else{
					// Status 1 is written just before a download starts, so seeing it here means a
					// request for this URL is already pending and only the placeholder is shown.
					int status = _imageCache.getImageStatus(videoInfo.icon);
					switch (status) {
					case 1:
						galleryImageView.setImageDrawable(_context.getResources().getDrawable(R.drawable.bg_carousel_default));
						break;
					default:
						_imageCache.setImageStatus(videoInfo.icon, 1);
						galleryImageView.setImageDrawable(_context.getResources().getDrawable(R.drawable.bg_carousel_default));
						WebImageApi.downloadImage(galleryImageView, videoInfo.icon, new WebImageApi.ImageCallback() {
							
							@Override
							public void imageLoaded(ImageView imageView, byte[] buffer, String imageUrl) {
								try{
									Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
									// On success the status becomes 2 and the bitmap is cached
									// under the video, so the next page built for it is filled
									// straight from the cache.
									_imageCache.setImageStatus(imageUrl, 2);
									_imageCache.setImageByWebVideo(videoInfo, bitmap, true);
									ImageView view = (ImageView)_parentView.findViewWithTag(imageUrl);
									if(view != null)
										view.setImageBitmap(bitmap);
								}catch(Exception ex){
									// Resetting the status to 0 after a decode failure or
									// out-of-memory error lets the next page built with this URL
									// start a fresh download.
									_imageCache.setImageStatus(imageUrl, 0);
								} catch (OutOfMemoryError e) {
									_imageCache.setImageStatus(imageUrl, 0);
									System.gc();
								}
							}
						});
						
						break;
					}
				}
			} else {
				galleryImageView.setImageDrawable(_context.getResources().getDrawable(R.drawable.bg_carousel_default));
			}
			_cacheViews.put(selectIndex, root);
		} else {
			root = (RelativeLayout) _cacheViews.get(selectIndex);
		}
		// An addView failure is printed and swallowed, and the same root is still returned as the
		// page object that isViewFromObject compares against.
		try {
			container.addView(root);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return root;
	}

	@Override
	public void itemClicked(int position) {
		// The modulo maps a position past the end of the list back into range. For example,
		// position 7 with 5 videos opens index 2.
		int selectIndex = position % _videos.size();
		WebVideo videoInfo = _videos.get(selectIndex);
		// Does nothing when no player activity is current. Otherwise it puts the video in the
		// shared context, clears its cached info and opens the info screen as an episode view.
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if (instance != null) {
			Intent webVideoInfo = new Intent(instance, WebVideoInfoActivity.class);
			webVideoInfo.putExtra("WebVideoInfoContentType", WebVideoInfoContentType.Episode.ordinal());
			WebVideoContext.shareInstance.setCurrentWebVideo(videoInfo);
			WebVideoContext.shareInstance.setCurrentWebVideoInfo(null);
			instance.startActivity(webVideoInfo);
		}
	}
}
