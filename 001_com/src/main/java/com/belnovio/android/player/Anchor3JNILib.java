/*
 * Bridges a native media engine and Android: the native-declared methods open, play, seek, capture
 * and cache media through int handles. The public Java callbacks take engine events and subtitles
 * and repost them as Messages on ObserverManager's "notify_playevent" channel. Audio output is one
 * AudioTrack held in mAudioTrack, which each newAudioTrack call replaces whole. One shared
 * instance comes from getInstance. Subtitle payloads are parsed here into StringSubtitle or
 * ImgSubtitle objects, and segment events are forwarded to SegmentPlayer's handler.
 */
package com.belnovio.android.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Message;
import android.os.Process;
import android.view.Surface;

import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Anchor3JNILib {
    private boolean mIsInitialized = false;
    /**
     * Holds Build.VERSION.SDK_INT, filled once in the private constructor.
     */
    public int SDKVersion = 0;

    /**
     * The current output track. newAudioTrack stops and releases the previous one before assigning
     * a new one, and leaves this null when construction fails.
     */
    public AudioTrack mAudioTrack = null;

    private static Anchor3JNILib sInstance;

    /**
     * Plain holder whose fields are written by the native getState call. As a non-static inner
     * class it needs an enclosing Anchor3JNILib instance, which newCacheState supplies.
     */
    public final class CacheState {
    	public int state;
    	public long fileLen;
    	public int speed;
    	public long duration;
    	public int progress;
	} 
    
    private Anchor3JNILib() {
        SDKVersion = Build.VERSION.SDK_INT;
    }

    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static Anchor3JNILib getInstance() {
        if (sInstance == null)
            sInstance = new Anchor3JNILib();
        return sInstance;
    }

    /**
     * Returns a started 16-bit PCM streaming track on the music stream, or null if the AudioTrack
     * constructor throws. A failure of play() is ignored, so a non-null result may still not be
     * playing.
     */
    public AudioTrack newAudioTrack(int nSampleRate, int nChannels, int nPipeSizeInMs)
    {
    	Utility.LogD("NativePlayer", "--- player newAudioTrack");
    	// Tears down any earlier track first. If stop, flush or release throws, the reference is
    	// still dropped so a fresh track is built below.
    	try {
    		if (mAudioTrack != null) {
    			mAudioTrack.stop();
    			mAudioTrack.flush();
    			mAudioTrack.release();
    			mAudioTrack = null;
    		}
    	}
    	catch (Exception ex) {
    		mAudioTrack = null;
    	}
        int channelConfiguration;

        // Any channel count other than 2, including 0 or 6, falls back to mono.
        if  (nChannels==2) {
            channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
        }
        else {
            channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
        }
        // A zero or negative rate is replaced by 44100 Hz before the buffer is sized.
        if (nSampleRate <= 0) {
            nSampleRate = 44100;
        }

        int nMinSize = AudioTrack.getMinBufferSize(nSampleRate,channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is the larger of the platform minimum and nChannels*nPipeSizeInMs, then
        // doubled when passed to the constructor. For example, with 2 channels and a pipe of 8000,
        // a minimum of 14000 is raised to 16000 and the track gets 32000 bytes. A negative error
        // code from getMinBufferSize is also replaced whenever the product is positive.
        if ( nMinSize < (nChannels*nPipeSizeInMs) ) nMinSize = nChannels*nPipeSizeInMs;
        try {
        	mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, nMinSize * 2, AudioTrack.MODE_STREAM);
        }
        catch(Exception ex) {
        	mAudioTrack = null;
        }
        // play is tried only on a track that was built.
        if (mAudioTrack != null) {
        	try {
        		mAudioTrack.play();
        	}
        	catch (Exception ex) {
        		
        	}
        }

        Utility.LogD("NativePlayer", "--- player newAudioTrack end");
        
        return mAudioTrack;
    }

    /**
     * The single-argument Process.setThreadPriority sets the priority of the calling thread, so
     * the value passed here is used as a priority, not as a thread id. Any exception, such as one
     * for a refused priority, is swallowed.
     */
    public void setThreadPriority(int pid) {
        try {
            Process.setThreadPriority(pid);
        }
        catch (Exception e)
        {

        }

    }
    
    /**
     * Posts a text subtitle as event code 306, with the duration in arg2 and the text in obj; no
     * parsing happens here.
     */
    public void FeedSubtitle(int i_duration, String text)
    {
    	Utility.LogD("subtitle", "subtitle received");
    	Message msg = new Message();
        msg.arg1 = 306;
        msg.arg2 = i_duration;
        msg.obj = text;
        ObserverManager.getInstance().notify("notify_playevent", null, msg);
    }
    
    /**
     * Decodes a little-endian binary subtitle record and posts it under event code 306, with the
     * Subtitle object in obj. A null array is ignored. A record too short for its header fields
     * makes getInt throw BufferUnderflowException to the caller.
     */
    public void FeedSubtitleV2(byte[] data)
    {
    	Utility.LogD("subtitle", "subtitle received v2");
    	if(data != null)
    	{
    		Message message = Message.obtain();
        	message.arg1 = 306;
        	int i_type = 0;
        	ByteBuffer buf = ByteBuffer.wrap(data);
        	buf.order(ByteOrder.LITTLE_ENDIAN);
        	// The first int is read only to skip it. The second selects the layout: 0 means text
        	// and any other value means images.
        	buf.getInt();
        	i_type = buf.getInt();
        	Subtitle subTitle = null;
        	if(i_type == 0)
        	{
        		// Text layout is start, duration and byte length, followed by that many bytes. A
        		// negative length, or one beyond the remaining bytes, drops the whole record
        		// without posting.
        		long i_start = buf.getInt();
        		long i_duration = buf.getInt();
				int i_length = buf.getInt();
				if (i_length < 0 || i_length > buf.remaining())
					return;
				byte[] i_string = new byte[i_length];
				buf.get(i_string, 0, i_string.length);
				StringSubtitle stringSub = new StringSubtitle(i_string, i_start, i_duration);
				subTitle = stringSub;
        	}else
        	{
        		// Image layout is item count, start and duration, then for each item x, y, width,
        		// height and byte length followed by the image bytes.
        		int i_num = buf.getInt();
        		long i_start = buf.getInt();
        		long i_duration = buf.getInt();
        		ImgSubtitle items = new ImgSubtitle(i_start, i_duration);
        		for(int i=0;i<i_num;i++)
        		{
        			// Each item header is five 4-byte ints, so fewer than 20 remaining bytes ends
        			// the loop. Items read before the stop are still posted.
        			if (buf.remaining() < 20)
        				break;
        			int i_xpos = buf.getInt();
        			int i_ypos = buf.getInt();
        			int i_width = buf.getInt();
        			int i_height = buf.getInt();
        			int i_length = buf.getInt();
        			if (i_length < 0 || i_length > buf.remaining())
        				break;
        			byte[] i_img = new byte[i_length];
        			buf.get(i_img, 0, i_length);
        			ImgSubtitleItem item = new ImgSubtitleItem(i_xpos, i_ypos, i_width, i_height, i_img);
        			items.addItem(item);
        			// subTitle is set only once an item is added, so a count of 0, or a first item
        			// that fails its checks, posts nothing.
        			subTitle = items;
        		}
        	}
        	if(subTitle != null)
        	{
        		message.obj = subTitle;
        		ObserverManager.getInstance().notify("notify_playevent", null, message);
        	}
    	}
    }
    
    /**
     * Forwards engine events 300, 304, 308 and 311 to observers. arg1 carries the code, arg2
     * carries the handle for 304 and err for the others, and obj carries the boxed handle. Any
     * other code is logged and dropped.
     */
    public void plNativeNotify(int handle, int mpevent, int err) {
    	Utility.LogD("Debug", String.format("plNativeNotify: handle=%d, code=%d, arg=%d", handle, mpevent, err));
        int njsEvent;
        
        Message msg = null;
        switch(mpevent) {
        case 300:
        	njsEvent = 300;
        	msg = new Message();
        	msg.arg1 = njsEvent;
        	break;
        case 304:
        	njsEvent = 304;
        	msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = handle;
        	break;
        case 308:
        	njsEvent = 308;
        	msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
        	Utility.LogD("Debug", "bufferingchanged: " + err);
        	break;
        case 311:
        	njsEvent = 311;
        	msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
        	Utility.LogD("Debug", "cachechanged: " +err);
        	break;
        }
		if(msg != null) {
			msg.obj = handle;
			ObserverManager.getInstance().notify("notify_playevent", null, msg);
		}
    }
    
    /**
     * Same routing as plNativeNotify over a wider set of codes. Code 300 is posted with arg1 81
     * instead of 300 and no arg2; 304 puts the handle in arg2, and every other listed code puts
     * err there. Unlisted codes send nothing.
     */
    public void NativeNofify(int handle, int mpevent, int err)
    {
    	int njsEvent;
        Message msg = null;

        switch(mpevent) {
		case 300:
			msg = new Message();
			msg.arg1 = 81;
			break;
		case 301:
			njsEvent = 301;
			msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
			break;
		case 304:
			njsEvent = 304;
			msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = handle;
			break;
		case 305:
			njsEvent = 305;
			msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
			break;
		case 308:
			njsEvent = 308;
			msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
        	Utility.LogD("Debug", "bufferingchanged: " + err);
			break;
		case 310:
			njsEvent = 310;
			msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
			break;
		case 311:
			njsEvent = 311;
			msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
        	Utility.LogD("Debug", "cachechanged: " +err);
			break;
		case 315:
        	njsEvent = 315;
        	msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
        	break;
		case 316:
			njsEvent = 316;
			msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
			break;
		case 317:
			njsEvent = 317;
			msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
			break;
		case 505:
			njsEvent = 505;
			msg = new Message();
        	msg.arg1 = njsEvent;
        	msg.arg2 = err;
        	break;
        }
		if(msg != null) {
			msg.obj = handle;
			ObserverManager.getInstance().notify("notify_playevent", null, msg);
		}
    }
    
    /**
     * Only event 0 is handled. It goes to SegmentPlayer's handler as what 0, with param1 in arg1
     * and the handle in obj, and only when SegmentPlayer.getInstance() returns non-null. param2 is
     * not used, and other events are ignored.
     */
    public void TrsEvent(int trshandle, int ev, int param1, int param2)
    {
    	SegmentPlayer trs = SegmentPlayer.getInstance();
    	switch(ev) {
    	case 0:
    		if(trs != null) {
    			
    			Message msg = new Message();
    			msg.what = 0;
    			msg.arg1 = param1;
    			msg.obj = trshandle;
    			trs.mSegmentPlayerHander.sendMessage(msg);
    		}
    		break;
    	default:
    		break;
    	}
    }

    /**
     * Lets callers, including native code, create a CacheState bound to this instance for getState
     * to fill.
     */
    public CacheState newCacheState() {
        return new CacheState();
    }
    
    /**
     * Native entry points whose bodies come from a JNI library. Calling one before that library is
     * loaded throws UnsatisfiedLinkError.
     */
    public native	int GetAudioTrack(int handle);
    public native	void SetAudioTrack(int handle, int idx);
    public native	byte[] GetAudioTracks(int handle);
    public native	int GetAudioStereo(int handle);
    public native	void SetAudioStereo(int handle, int stereo);
    
    public native	double MediaGetPos(int handle);
    public native	double MediaGetDuration(int handle);
    public native   void MediaSetSeekMode(int handle, int on);
    public native   void MediaSeekPreview(int handle, int backword, double pos);
    public native   void MediaSetStepMode(int handle, int on);
    public native   void MediaStep(int handle, int backword);
    public native void SetVideoTrack(int handle, int idx);
    
    public native	int plGetVideoWidth(int handle);
    public native	int plGetVideoHeight(int handle);
    public native	double plGetSampleAspect(int handle);
    
    public native	int plOpen(int handle, String filepath, double pos, int options, int isAVStream);
    public native   void plPlay(int handle);
    public native	void plPause(int handle);
    public native	int plClose(int handle);
    public native	int plCapture(int handle);
    
    public native	int plInfoOpen(int handle, String url, int isLive);
    public native	void plInfoClose(int handle);
    
    public native	void plSetSurface(int handle, Surface surface);
    public native	void plSetNetworkRestrict(int handle, int init);
    public native	void plSeek(int handle, double pos);
    
    public native	double plGetPos(int handle);
    public native	double plGetDuration(int handle);
    
    public native void nativeCancelThread(int ptdHander);
    public native void nativeEnableThreadCancel();
    public native int nativeGetCurrentThreadHandle();
    
    public native int GetSubtitleTrack(int handle);
    public native void SetSubtitleTrack(int handle, int idx);
    public native byte[] GetSubtitleTracks(int handle);
    public native byte[] GetSubtitleLanguages();
    public native void SetSubtitleLanguage(String lang);
    public native void SetSubtitleClock(int handle, double nClock,boolean rel);
    
    public native int CaptureWidth(int handle);
    public native int CaptureHeight(int handle);
    public native double CaptureSAR(int handle);
    public native byte[] CaptureBits(int handle);
    public native void CaptureClose(int handle);
    
    public native int MediaCapture(int handle);
   
    public native int MediaOpen(String sSource, double nStart, String referer,String useragent, int options, int threads);
    public native int MediaOpen2(String sSource, double nStart, String referer,String useragent, String extra, int options, int threads);
    public native int MediaOpen3(String sSource, double nStart, String referer,String useragent, String extra, int options, int threads, String flag);
    public native int MediaHasVideo(int handle);	
    
    public native int MediaGetVideoWidth(int handle);
    public native int MediaGetVideoHeight(int handle);
    public native double MediaGetVideoSAR(int handle);
    
    public native void MediaPlay(int handle);
    public native void MediaPause(int handle);
    public native void MediaClose(int handle);
	public native void MediaAbort(int handle);
    
    public native void SetSurface(int handle, Surface surface,int width,int height);
    
    public native void MediaSeek(int handle, double pos);
    public native float MediaGetRate(int handle);
    public native void MediaSetRate(int handle, float rate);
    
    public native int MediaOpenSubtitle(String filename, String encoding, double pos, int threads);
    
    public native int MInfoOpen(String url);
    
    public native int MInfoGetBitRate(int handle);
    public native long MInfoGetDuration(int handle);
    public native byte[] MInfoGetMetadata(int handle);
    public native int MInfoGetThumnailWidth(int handle);
    public native int MInfoGetThumnailHeight(int handle);
    public native byte[] MInfoGetThumnailBits(int handle);
    public native void MInfoClose(int handle);
    
    public native int TrsOpen(String sMediaDir, String sPlayxml, float quality, float w_h_ratio,int flag);
    public native void TrsStart(int handle);
    public native void TrsPause(int handle);
    public native void TrsStop(int handle);
    public native void TrsClose(int handle);
    public native double TrsGetDuration(int handle);
    public native void TrsSeek(int handle, double pos);
    public native void TrsGetItemByIndex(int handle, int idx, VodList plItem);
    
    public native int openManager();
    public native void closeManager(int manager);
    public native int openCache(int manager, String url, String path);
    public native int openCache2(int manager, String url, String path,String extra);
    public native void closeCache(int manager, int cache);
    public native void startCache(int manager, int cache);
    public native void stopCache(int manager, int cache);
    public native void getState(int manager, int cache, CacheState state);
    
    public native void setBufferSize(int handle, int size);
    
    public native byte[] getMFormat(int handle);
    public native byte[] getMInfo(int handle);
    public native byte[] getMState(int handle);
    public native byte[] GetFilename(int handle);
    
    public native byte[] GetVideoSourcesBitrate(int MediaHandle);
    
    public native int TrsCanWrok(String url);
    
    
}
