/*
 * Opens a media file through the native library, copies its duration and metadata into public
 * fields and, when an icon folder is given, turns the thumbnail into a 120x90 PNG and a larger one
 * no wider than 600 pixels. Callers construct it, call execMediaInfo once, then read IconPath,
 * Duration and XmlInfo. The downloading flag picks both the native open/close pair and the way the
 * PNG files are written.
 */
package com.belnovio.android.player;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaInfo {
	public String FilePath;
	public String IconPath;
	public int Duration;
	public String XmlInfo;
	private Bitmap Icon;
	private Bitmap BigIcon;
	private String _iconFolder;
	/**
	 * Taken from the shared native instance at construction; execMediaInfo does nothing when it is
	 * null.
	 */
	private Anchor3JNILib mMyLib = Anchor3JNILib.getInstance();
	private boolean _isDownloading;

	public MediaInfo(String filePath) {
		FilePath = filePath;
	}
	
	public MediaInfo(String filePath, String iconFolder) {
		FilePath = filePath;
		_iconFolder = iconFolder;
		_isDownloading = false;
	}
	
	public MediaInfo(String filePath, String iconFolder, boolean isDownloading) {
		FilePath = filePath;
		_iconFolder = iconFolder;
		_isDownloading = isDownloading;
	}
	
	@SuppressLint("DefaultLocale")
	public void execMediaInfo() {
		// Without the library or provider every result field keeps its default: Duration 0,
		// IconPath and XmlInfo null.
		if (mMyLib == null || BaseContentProvider.Default == null)
			return;
		int mi_handle = 0;
		// A handle from plInfoOpen is released with plInfoClose and one from MInfoOpen with
		// MInfoClose; the same flag picks the close call at the end.
		if (_isDownloading) {
			int catcher = BaseContentProvider.Default.getCacheManager();
			mi_handle = mMyLib.plInfoOpen(catcher, FilePath, 0);
		}
		else mi_handle = mMyLib.MInfoOpen(FilePath);
		// Zero means the open failed, so nothing is read and nothing is closed.
		if (mi_handle == 0)
			return;
		Duration = (int)(mMyLib.MInfoGetDuration(mi_handle));
		
		int iconWidth = mMyLib.MInfoGetThumnailWidth(mi_handle);
		int iconHeight = mMyLib.MInfoGetThumnailHeight(mi_handle);

		if (!Utility.stringIsEmpty(_iconFolder)) {
			byte[] iconBuf = null;
			try {
				iconBuf = mMyLib.MInfoGetThumnailBits(mi_handle);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			if (iconBuf != null) {
			    try {
			    	// RGB_565 uses two bytes per pixel, so the native buffer must hold at least
			    	// width*height*2 bytes, or copyPixelsFromBuffer throws and Icon is reset to
			    	// null.
			    	Icon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.RGB_565);
					Icon.copyPixelsFromBuffer(ByteBuffer.wrap(iconBuf));
					// Keeps the aspect ratio with the width capped at 600: a 1280x720 thumbnail
					// becomes 600x337.
					if (iconWidth > 600) {
						BigIcon = resizeBitmap(Icon, 600, iconHeight * 600 / iconWidth);
					}
					else
						BigIcon = resizeBitmap(Icon, iconWidth, iconHeight);
					// Forced to 120x90 whatever the source aspect ratio.
					Icon = resizeBitmap(Icon, 120, 90);
				} catch (Exception e) {
					Icon = null;
					e.printStackTrace();
				}
				catch (OutOfMemoryError e) {
				}
			}
			
			if (Icon != null) {
				// A folder value ending in .png, in any case, is used as the file path itself;
				// otherwise a name made from the current time in milliseconds is joined to the
				// folder.
				if (_iconFolder.toLowerCase().endsWith(".png"))
					IconPath = _iconFolder;
				else
					IconPath = Utility.combinePath(_iconFolder, new StringBuilder().append(System.currentTimeMillis()).append(".png").toString());
				
				try {
					saveBitmap();
				} catch (Exception e) {
					IconPath = null;
					e.printStackTrace();
				}
			}
			
		}
		
		// Read whether or not a thumbnail was saved; the bytes decode with the platform default
		// charset.
		byte[] xmlBuf = mMyLib.MInfoGetMetadata(mi_handle);
		if (xmlBuf != null) {
			XmlInfo = new String(xmlBuf);
		}
		
		if (_isDownloading) {
			mMyLib.plInfoClose(mi_handle);
		}
		else mMyLib.MInfoClose(mi_handle);
		
	}
	
	/**
	 * Writes the small icon to IconPath and the big one beside it with a big_ prefix; each bitmap
	 * is recycled after writing, so neither field can be drawn afterwards.
	 */
	private void saveBitmap() throws IOException {
		saveBitmap(Icon, IconPath);
		
		String newIcon = getBigSampleFromPath(IconPath);
		
		saveBitmap(BigIcon, newIcon);
	}
	
	private void saveBitmap(Bitmap image, String path) {
		if (image != null) {
			File f = new File(path);
            FileOutputStream fOut = null;  
			try {
				if (_isDownloading) {
					fOut = new FileOutputStream(f);
				}
				else
					fOut = Utility.getContext().openFileOutput(f.getName(), 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
            image.compress(Bitmap.CompressFormat.PNG, 100, fOut);  
            try {  
                fOut.flush();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
            try {  
                fOut.close();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
            image.recycle();
		}
		
	}
	
	/**
	 * Scales with a Matrix and filtering, and returns src itself if createBitmap gives null.
	 */
	private Bitmap resizeBitmap(Bitmap src, int dw, int dh) {  
		int w = src.getWidth();     
		int h = src.getHeight();  
		float scaleWidth = ((float)dw) / w;  
		float scaleHeight = ((float)dh) / h;  
		  
		Matrix matrix = new Matrix();  
		  
		matrix.postScale(scaleWidth, scaleHeight);  
		  
		Bitmap des = Bitmap.createBitmap(src, 0,0, w, h, matrix, true);  
		if (des == null) {
			des = src;
		}
		return des;  
	}
		
	/**
	 * Inserts big_ before the file name: /a/b/1.png gives /a/b/big_1.png and /x.png gives
	 * /big_x.png. Returns null for an empty path or a bare name with no parent folder.
	 */
	public static String getBigSampleFromPath(String sampleFile) {
		String bigSampleFile = null;
		if (!TextUtils.isEmpty(sampleFile)) {
			File file = new File(sampleFile);
			String name = file.getName();
			String folder = file.getParent();
			if (!TextUtils.isEmpty(folder)) {
				bigSampleFile = new StringBuilder().append(folder)
						.append(folder.endsWith("/") ? "big_" : "/big_")
						.append(name).toString();
			}
		}
		return bigSampleFile;
	}
}
