/*
 * Stand-in for the native player library behind Anchor3JNILib (a Robolectric shadow): the player,
 * media-info and capture natives. Nothing is decoded. Opening reads what a probe of the media gives:
 * duration and frame size from an MP4/MOV header, or the duration of an HLS playlist (whose
 * segments carry no frame size, so 640x360 is reported). Playback is a clock on the main looper
 * that runs while playing, at the set rate, and reports through the Java upcalls the native code
 * makes (NativeNofify, or plNativeNotify for media opened by plOpen): 300 on play, 316 after a
 * frame step, 304 at the end with the position kept just below the duration. The audio tracks are
 * the MP4's sound traks (stream index and mdhd language), as the JSON list AudioStarck reads; the
 * first is current at open and SetAudioTrack records the choice. Captures and
 * thumbnails are blank RGB_565 frames of the video's size. The download-cache natives are handed to
 * CacheEngineStandIn. Natives not written here keep Robolectric's defaults (no-op, 0 or null).
 */
package com.belnovio.stub.shadows;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belnovio.android.player.Anchor3JNILib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(Anchor3JNILib.class)
public class ShadowAnchor3JNILib {
	private static final Map<Integer, Media> sMedia = new ConcurrentHashMap<Integer, Media>();
	private static final Map<Integer, Media> sCaptures = new ConcurrentHashMap<Integer, Media>();
	private static final AtomicInteger sHandles = new AtomicInteger();

	@RealObject
	private Anchor3JNILib mReal;

	/** An opened media: what the probe found, and its clock (pos in seconds at start). */
	private static class Media {
		double duration;
		int width;
		int height;
		boolean audio;
		/** The audio tracks as the JSON list GetAudioTracks hands over, and the current one. */
		String tracks = "[]";
		int track;
		boolean pl;
		double pos;
		long start = -1;
		float rate = 1;
		Handler handler;

		double pos() {
			return start < 0 ? pos : Math.min(pos + (SystemClock.uptimeMillis() - start) * rate / 1000.0, duration - 0.001);
		}
	}

	@Resetter
	public static void reset() {
		sMedia.clear();
		sCaptures.clear();
	}

	@Implementation
	protected int MediaOpen2(String source, double start, String referer, String useragent, String extra, int options, int threads) {
		return open(source, start, false);
	}

	@Implementation
	protected int MediaOpen3(String source, double start, String referer, String useragent, String extra, int options, int threads, String flag) {
		return open(source, start, false);
	}

	@Implementation
	protected int plOpen(int manager, String path, double pos, int options, int isAVStream) {
		return open(path, pos, true);
	}

	@Implementation
	protected int MInfoOpen(String url) {
		return open(url, 0, false);
	}

	@Implementation
	protected int plInfoOpen(int manager, String url, int isLive) {
		return open(url, 0, false);
	}

	@Implementation
	protected void MediaPlay(int h) {
		final Media m = sMedia.get(h);
		if (m != null) {
			clock(h, m, true);
			event(h, m, 300);
		}
	}

	@Implementation
	protected void plPlay(int h) {
		MediaPlay(h);
	}

	@Implementation
	protected void MediaPause(int h) {
		Media m = sMedia.get(h);
		if (m != null)
			clock(h, m, false);
	}

	@Implementation
	protected void plPause(int h) {
		MediaPause(h);
	}

	@Implementation
	protected void MediaSeek(int h, double pos) {
		Media m = sMedia.get(h);
		if (m != null)
			seek(h, m, pos, m.rate);
	}

	@Implementation
	protected void plSeek(int h, double pos) {
		MediaSeek(h, pos);
	}

	/** One frame (1/25 s) on or back, then 316 with 0: stepping is possible again. */
	@Implementation
	protected void MediaStep(int h, int backward) {
		Media m = sMedia.get(h);
		if (m != null) {
			seek(h, m, m.pos() + (backward != 0 ? -0.04 : 0.04), m.rate);
			event(h, m, 316);
		}
	}

	@Implementation
	protected double MediaGetPos(int h) {
		Media m = sMedia.get(h);
		return m == null ? 0 : m.pos();
	}

	@Implementation
	protected double plGetPos(int h) {
		return MediaGetPos(h);
	}

	@Implementation
	protected double MediaGetDuration(int h) {
		Media m = sMedia.get(h);
		return m == null ? 0 : m.duration;
	}

	@Implementation
	protected double plGetDuration(int h) {
		return MediaGetDuration(h);
	}

	@Implementation
	protected long MInfoGetDuration(int h) {
		return (long) (MediaGetDuration(h) * 1000);
	}

	@Implementation
	protected float MediaGetRate(int h) {
		Media m = sMedia.get(h);
		return m == null ? 1 : m.rate;
	}

	@Implementation
	protected void MediaSetRate(int h, float rate) {
		Media m = sMedia.get(h);
		if (m != null)
			seek(h, m, m.pos(), rate);
	}

	@Implementation
	protected int MediaGetVideoWidth(int h) {
		Media m = sMedia.get(h);
		return m == null ? 0 : m.width;
	}

	@Implementation
	protected int MediaGetVideoHeight(int h) {
		Media m = sMedia.get(h);
		return m == null ? 0 : m.height;
	}

	@Implementation
	protected int plGetVideoWidth(int h) {
		return MediaGetVideoWidth(h);
	}

	@Implementation
	protected int plGetVideoHeight(int h) {
		return MediaGetVideoHeight(h);
	}

	@Implementation
	protected int MInfoGetThumnailWidth(int h) {
		return MediaGetVideoWidth(h);
	}

	@Implementation
	protected int MInfoGetThumnailHeight(int h) {
		return MediaGetVideoHeight(h);
	}

	@Implementation
	protected double MediaGetVideoSAR(int h) {
		return 1;
	}

	@Implementation
	protected double plGetSampleAspect(int h) {
		return 1;
	}

	@Implementation
	protected int MediaHasVideo(int h) {
		return MediaGetVideoWidth(h) > 0 ? 1 : 0;
	}

	@Implementation
	protected byte[] MInfoGetThumnailBits(int h) {
		return frame(sMedia.get(h));
	}

	/** The tracks found, as XML: a video node with the frame size and an audio node. */
	@Implementation
	protected byte[] MInfoGetMetadata(int h) {
		Media m = sMedia.get(h);
		if (m == null)
			return null;
		String xml = "<media>" + (m.width > 0 ? "<video width=\"" + m.width + "\" height=\"" + m.height + "\"/>" : "")
				+ (m.audio ? "<audio/>" : "") + "</media>";
		return xml.getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected byte[] GetAudioTracks(int h) {
		Media m = sMedia.get(h);
		return m == null ? null : m.tracks.getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected int GetAudioTrack(int h) {
		Media m = sMedia.get(h);
		return m == null ? -1 : m.track;
	}

	@Implementation
	protected void SetAudioTrack(int h, int index) {
		Media m = sMedia.get(h);
		if (m != null)
			m.track = index;
	}

	@Implementation
	protected void MediaClose(int h) {
		Media m = sMedia.remove(h);
		if (m != null)
			m.handler.removeCallbacksAndMessages(null);
	}

	@Implementation
	protected void MediaAbort(int h) {
		MediaClose(h);
	}

	@Implementation
	protected int plClose(int h) {
		MediaClose(h);
		return 0;
	}

	@Implementation
	protected void MInfoClose(int h) {
		MediaClose(h);
	}

	@Implementation
	protected void plInfoClose(int h) {
		MediaClose(h);
	}

	/** A capture of the current frame; 0 when the media has no video. */
	@Implementation
	protected int MediaCapture(int h) {
		Media m = sMedia.get(h);
		if (m == null || m.width <= 0)
			return 0;
		int id = sHandles.incrementAndGet();
		sCaptures.put(id, m);
		return id;
	}

	@Implementation
	protected int plCapture(int h) {
		return MediaCapture(h);
	}

	@Implementation
	protected int CaptureWidth(int id) {
		Media m = sCaptures.get(id);
		return m == null ? 0 : m.width;
	}

	@Implementation
	protected int CaptureHeight(int id) {
		Media m = sCaptures.get(id);
		return m == null ? 0 : m.height;
	}

	@Implementation
	protected double CaptureSAR(int id) {
		return 1;
	}

	@Implementation
	protected byte[] CaptureBits(int id) {
		return frame(sCaptures.get(id));
	}

	@Implementation
	protected void CaptureClose(int id) {
		sCaptures.remove(id);
	}

	private static byte[] frame(Media m) {
		return m == null || m.width <= 0 ? null : new byte[m.width * m.height * 2];
	}

	private static int open(String url, double start, boolean pl) {
		Media m = probe(url);
		if (m == null)
			return 0;
		m.pl = pl;
		m.pos = Math.max(0, Math.min(start, m.duration - 0.001));
		m.handler = new Handler(Looper.getMainLooper());
		int h = sHandles.incrementAndGet();
		sMedia.put(h, m);
		return h;
	}

	/** Moves the clock to pos at the given rate, keeping it running if it was. */
	private void seek(int h, Media m, double pos, float rate) {
		boolean playing = m.start >= 0;
		clock(h, m, false);
		m.pos = Math.max(0, Math.min(pos, m.duration - 0.001));
		m.rate = rate;
		clock(h, m, playing);
	}

	/** Folds the running time into pos, then starts or stops the clock; a running one ends in 304. */
	private void clock(final int h, final Media m, boolean run) {
		m.pos = m.pos();
		m.start = run ? SystemClock.uptimeMillis() : -1;
		m.handler.removeCallbacksAndMessages(m);
		if (run)
			m.handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					clock(h, m, false);
					event(h, m, 304);
				}
			}, m, m.start + (long) Math.ceil((m.duration - m.pos) * 1000 / m.rate));
	}

	/** The native side reports from its own thread: here, posted to the main looper. */
	private void event(final int h, final Media m, final int code) {
		m.handler.post(new Runnable() {
			@Override
			public void run() {
				if (m.pl)
					mReal.plNativeNotify(h, code, 0);
				else
					mReal.NativeNofify(h, code, 0);
			}
		});
	}

	/** Reads the media's header: an HLS playlist, or the top-level boxes of an MP4/MOV up to moov. */
	private static Media probe(String url) {
		try (InputStream raw = url.matches("(?i)(https?|file):.*") ? new URL(url).openStream() : new FileInputStream(url);
				DataInputStream in = new DataInputStream(new BufferedInputStream(raw))) {
			Media m = new Media();
			in.mark(8);
			byte[] head = new byte[7];
			in.readFully(head);
			in.reset();
			if (new String(head, StandardCharsets.ISO_8859_1).equals("#EXTM3U")) {
				Matcher extinf = Pattern.compile("#EXTINF:([0-9.]+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				while (extinf.find())
					m.duration += Double.parseDouble(extinf.group(1));
				m.width = 640;
				m.height = 360;
				m.audio = true;
				m.tracks = "[{\"index\":0}]";
				return m;
			}
			while (true) {
				long size = in.readInt() & 0xFFFFFFFFL, header = 8;
				String type = new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
				if (size == 1) {
					size = in.readLong();
					header = 16;
				}
				if (!type.equals("moov")) {
					in.skipNBytes(size - header);
					continue;
				}
				byte[] moov = in.readNBytes((int) (size - header));
				ByteBuffer box = ByteBuffer.wrap(moov);
				String text = new String(moov, StandardCharsets.ISO_8859_1);
				int i = text.indexOf("mvhd");
				if (i < 0)
					return null;
				boolean v1 = moov[i + 4] == 1;
				m.duration = (v1 ? box.getLong(i + 28) : box.getInt(i + 20) & 0xFFFFFFFFL) / (double) box.getInt(i + (v1 ? 24 : 16));
				for (i = text.indexOf("tkhd"); i >= 0 && m.width <= 0; i = text.indexOf("tkhd", i + 4)) {
					int at = i + (moov[i + 4] == 1 ? 92 : 80);
					m.width = box.getInt(at) >> 16;
					m.height = box.getInt(at + 4) >> 16;
				}
				audioTracks(m, box);
				return m;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** The moov's traks in stream order; each whose hdlr is soun is an audio track, with its mdhd language. The media has sound when one is found. */
	private static void audioTracks(Media m, ByteBuffer moov) {
		StringBuilder json = new StringBuilder();
		int stream = 0, first = -1;
		for (int trak = child(moov, 0, moov.limit(), "trak"); trak >= 0; trak = child(moov, trak + moov.getInt(trak), moov.limit(), "trak"), stream++) {
			int mdia = child(moov, trak + 8, trak + moov.getInt(trak), "mdia");
			if (mdia < 0)
				continue;
			int end = mdia + moov.getInt(mdia), hdlr = child(moov, mdia + 8, end, "hdlr"), mdhd = child(moov, mdia + 8, end, "mdhd");
			if (hdlr < 0 || moov.getInt(hdlr + 16) != 0x736F756E) // "soun"
				continue;
			int code = mdhd < 0 ? 0 : moov.getShort(mdhd + (moov.get(mdhd + 8) == 1 ? 40 : 28)) & 0x7FFF;
			String language = new String(new char[] { (char) ((code >> 10) + 0x60), (char) ((code >> 5 & 31) + 0x60), (char) ((code & 31) + 0x60) });
			json.append(json.length() == 0 ? "" : ",").append("{\"index\":").append(stream);
			if (code != 0 && !language.equals("und"))
				json.append(",\"language\":\"").append(language).append('"');
			json.append('}');
			first = first < 0 ? stream : first;
		}
		m.tracks = "[" + json + "]";
		m.track = first;
		m.audio = first >= 0;
	}

	/** The offset of the first box of that type among the boxes from start to end, or -1. */
	private static int child(ByteBuffer box, int start, int end, String type) {
		for (int at = start; at >= 0 && at + 8 <= end && box.getInt(at) >= 8; at += box.getInt(at))
			if (new String(box.array(), at + 4, 4, StandardCharsets.ISO_8859_1).equals(type))
				return at;
		return -1;
	}

	// Download cache engine (gaps area5 E): handed to CacheEngineStandIn (same package).
	@Implementation
	protected int openManager() {
		return CacheEngineStandIn.openManager();
	}

	@Implementation
	protected void closeManager(int manager) {
		CacheEngineStandIn.closeManager(manager);
	}

	@Implementation
	protected int openCache(int manager, String url, String path) {
		return CacheEngineStandIn.openCache(manager, url, path);
	}

	@Implementation
	protected int openCache2(int manager, String url, String path, String extra) {
		return CacheEngineStandIn.openCache2(manager, url, path, extra);
	}

	@Implementation
	protected void startCache(int manager, int cache) {
		CacheEngineStandIn.startCache(manager, cache);
	}

	@Implementation
	protected void stopCache(int manager, int cache) {
		CacheEngineStandIn.stopCache(manager, cache);
	}

	@Implementation
	protected void closeCache(int manager, int cache) {
		CacheEngineStandIn.closeCache(manager, cache);
	}

	@Implementation
	protected void getState(int manager, int cache, Anchor3JNILib.CacheState state) {
		CacheEngineStandIn.getState(manager, cache, state);
	}
}
