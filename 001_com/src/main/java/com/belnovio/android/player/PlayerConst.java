/*
 * Holds the integer codes and string keys the player shares: UI event ids, notification names,
 * media event codes, playback states, video display modes, view ids, message ids and control tags.
 * getPlayerEventString turns a media event code into its constant name and falls back to the
 * number for any code it does not list.
 */
package com.belnovio.android.player;

public class PlayerConst {

    /**
     * UI event ids 0 to 3 share values with the playback states and display modes, so a number
     * alone does not say which group it belongs to.
     */
    public static final int EVENT_PLAYERVOLUMECHANGED = 0;
    public static final int EVENT_PLAYERBRIGHTNESSCHANGED = 1;
    public static final int EVENT_PLAYERLOCKED = 2;       //锁屏
    
    public static final int EVENT_PLAYERMSGCLICKED = 3;

    /**
     * Notification keys are plain strings, and a listener has to use exactly the text written
     * here.
     */
    public static final String NOTIFY_PLAYERVOLUME_CHANGED = "notify_playervolume_changed";
    public static final String NOTIFY_PLAYERBRIGHTNESS_CHANGED = "notify_playerbrighness_changed";
    public static final String NOTIFY_PLAYEVENT = "notify_playevent";

	/**
	 * Media event codes fall in bands: the 300s for playback and stream state, the 500s for
	 * opening, source, battery and network changes, the 800s for playlist and player control, and
	 * the 900s for brightness and error handling.
	 */
	public static final int EVENT_CONVERSION_DECODING = 805;
	public static final int EVENT_RESTART_SWPLAYER = 804;
	public static final int EVENT_PLAYERSTATECHANGED = 803;
	public static final int EVENT_PLAYNEXT = 802;
	public static final int EVENT_PLAYPREVIOUS = 801;
	public static final int EVENT_BATTERY_CHANGED = 502;
	public static final int EVENT_MEDIA_OPEN = 505;
	public static final int EVENT_MEDIA_RECONNECT = 504;
	public static final int EVENT_MEDIA_SWITCHSOURCE = 503;
	public static final int EVENT_MEDIA_LOWNETSPEED = 506;
	public static final int EVENT_MEDIA_NETWORKRECONNECTED = 507;
	public static final int EVENT_MEDIA_NETWORKDISCONNECTED = 508;
	public static final int EVENT_MEDIA_STARTP2PPARSE = 509;
	/**
	 * Open completion uses 10, outside every band, so a test on the band ranges will not catch it.
	 */
	public static final int EVENT_MEDIAOPEN_COMPLETED = 10;
	public static final int EVENT_MEDIA_BEFORELOAD = 315;
	public static final int EVENT_MEDIA_FRAMESTEPLOADING = 316;
	public static final int EVENT_MEDIA_FIRSTFRAME = 317;
	/**
	 * Fast-forward is 318 and fast-back 319, the reverse of the order they are listed in.
	 */
	public static final int EVENT_MEDIA_FASTBACK = 319;
	public static final int EVENT_MEDIA_FASTFORWARD = 318;
	public static final int EVENT_MEDIA_CACHECHANGE = 311;
	public static final int EVENT_MEDIA_SEEKCHANGE = 310;
	public static final int EVENT_MEDIA_NETSPEED = 309;
	public static final int EVENT_MEDIA_BUFFERINGCHANGED = 308;
	public static final int EVENT_MEDIA_SUBTITLE = 306;
	public static final int EVENT_MEDIA_ERROR = 305;
	public static final int EVENT_MEDIA_END = 304;
	public static final int EVENT_MEDIA_POSCHANGE = 303;
	public static final int EVENT_MEDIA_PAUSE = 302;
	public static final int EVENT_MEDIA_STOP = 301;
	public static final int EVENT_MEDIA_PLAY = 300;
	/**
	 * Brightness has two codes: EVENT_PLAYERBRIGHTNESSCHANGED is 1 among the UI ids and
	 * EVENT_BRIGHTNESSCHANGED is 900 here, so they never compare equal.
	 */
	public static final int EVENT_BRIGHTNESSCHANGED = 900;
	public static final int EVENT_HANDLEERROR = 920;
    
	/**
	 * Playback states run from stopped at 0 to paused at 3.
	 */
	public static final int MEDIAPLAYERSTATESTOPPED = 0;
	public static final int MEDIAPLAYERSTATEPREPARETOPLAY = 1;
	public static final int MEDIAPLAYERSTATEPLAYING = 2;
	public static final int MEDIAPLAYERSTATEPAUSED = 3;
	
	/**
	 * Names every code in the 300s and 500s bands and the code 10; the 800s and 900s codes and the
	 * UI ids 0 to 3 fall to the default branch.
	 */
	public static String getPlayerEventString(int type){
		String typeString = null;
		switch(type){
		case EVENT_MEDIA_BEFORELOAD:
			typeString = "EVENT_MEDIA_BEFORELOAD";
			break;
		case EVENT_MEDIA_BUFFERINGCHANGED:
			typeString = "EVENT_MEDIA_BUFFERINGCHANGED";
			break;
		case EVENT_MEDIA_CACHECHANGE:
			typeString = "EVENT_MEDIA_CACHECHANGE";
			break;
		case EVENT_MEDIA_END:
			typeString = "EVENT_MEDIA_END";
			break;
		case EVENT_MEDIA_ERROR:
			typeString = "EVENT_MEDIA_ERROR";
			break;
		case EVENT_MEDIA_FASTBACK:
			typeString = "EVENT_MEDIA_FASTBACK";
			break;
		case EVENT_MEDIA_FASTFORWARD:
			typeString = "EVENT_MEDIA_FASTFORWARD";
			break;
		case EVENT_MEDIA_FIRSTFRAME:
			typeString = "EVENT_MEDIA_FIRSTFRAME";
			break;
		case EVENT_MEDIA_FRAMESTEPLOADING:
			typeString = "EVENT_MEDIA_FRAMESTEPLOADING";
			break;
		case EVENT_MEDIA_LOWNETSPEED:
			typeString = "EVENT_MEDIA_LOWNETSPEED";
			break;
		case EVENT_MEDIA_NETSPEED:
			typeString = "EVENT_MEDIA_NETSPEED";
			break;
		case EVENT_MEDIA_NETWORKDISCONNECTED:
			typeString = "EVENT_MEDIA_NETWORKDISCONNECTED";
			break;
		case EVENT_MEDIA_NETWORKRECONNECTED:
			typeString = "EVENT_MEDIA_NETWORKRECONNECTED";
			break;
		case EVENT_MEDIA_OPEN:
			typeString = "EVENT_MEDIA_OPEN";
			break;
		case EVENT_MEDIA_PAUSE:
			typeString = "EVENT_MEDIA_PAUSE";
			break;
		case EVENT_MEDIA_PLAY:
			typeString = "EVENT_MEDIA_PLAY";
			break;
		case EVENT_MEDIA_POSCHANGE:
			typeString = "EVENT_MEDIA_POSCHANGE";
			break;
		case EVENT_MEDIA_RECONNECT:
			typeString = "EVENT_MEDIA_RECONNECT";
			break;
		case EVENT_MEDIA_SEEKCHANGE:
			typeString = "EVENT_MEDIA_SEEKCHANGE";
			break;
		case EVENT_MEDIA_STARTP2PPARSE:
			typeString = "EVENT_MEDIA_STARTP2PPARSE";
			break;
		case EVENT_MEDIA_STOP:
			typeString = "EVENT_MEDIA_STOP";
			break;
		case EVENT_MEDIA_SUBTITLE:
			typeString = "EVENT_MEDIA_SUBTITLE";
			break;
		case EVENT_MEDIA_SWITCHSOURCE:
			typeString = "EVENT_MEDIA_SWITCHSOURCE";
			break;
		case EVENT_MEDIAOPEN_COMPLETED:
			typeString = "EVENT_MEDIAOPEN_COMPLETED";
			break;
		case EVENT_BATTERY_CHANGED:
			typeString = "EVENT_BATTERY_CHANGED";
			break;
		default:
			// An unlisted code comes back as its decimal text, so 804 gives "804" and the result
			// is never null.
			typeString = String.valueOf(type);
			break;
			
		}
		return typeString;
	}
	
    /**
     * Video display modes numbered 1 to 3, again overlapping the UI event ids and playback states
     * in value.
     */
    public static final int VIDEO_CENTER = 1;
    public static final int VIDEO_FIT = 2;
    public static final int VIDEO_FILL = 3;
    

    /**
     * The orientation ids 82 and 83 follow the progress-bar message ids 80 and 81, so the four
     * values stay distinct.
     */
    public static final int CHOICEVIEW_VERTIAL = 82;
    public static final int CHOICEVIEW_HORIZONTAL = 83;
    
    public static final int MSG_PROGRESSBAR_SHOW = 80;
    public static final int MSG_PROGRESSBAR_CLOSE = 81;
    
    /**
     * Control tags run from 1000 to 1042 with no gaps or repeats; the next free value for a new
     * tag is 1043.
     */
    public static final int TAG_PLAY = 1000;
    public static final int TAG_PAUSE = 1001;
    public static final int TAG_FASTBACK = 1002;
    public static final int TAG_FASTFORWARD = 1003;
    public static final int TAG_PREV = 1004;
    public static final int TAG_NEXT = 1005;
    public static final int TAG_RENDER = 1006;
    public static final int TAG_CAPTURE = 1007;
    public static final int TAG_LOCK = 1008;
    public static final int TAG_FRAME = 1009;
    public static final int TAG_LONGCLICK = 1010;
    public static final int TAG_SETTING = 1011;
    public static final int TAG_PLAYLIST = 1012;
    public static final int TAG_PLAYLISTSTYLE = 1013;
    public static final int TAG_BACK = 1014;
    public static final int TAG_SWITCHDECODING = 1015;
    public static final int TAG_PLAYERSPEED = 1016;
    public static final int TAG_AUDIOTRACK = 1017;
    public static final int TAG_AUDIOCHANEL = 1018;
    public static final int TAG_ANGLEINFO = 1019;
    public static final int TAG_RESTOREPLAYER= 1020;
    public static final int TAG_PLAYINBACKGROUND = 1021;
    public static final int TAG_SWITCHVIDEOSUBTITLE = 1022;
    public static final int TAG_DRAG = 1023;
    public static final int TAG_ZOOM = 1024;
    public static final int TAG_ZOOM_START = 1025;
    public static final int TAG_ZOOM_END = 1026;
    public static final int TAG_DOUBLETAP = 1027;
    public static final int TAG_STEPMODE  = 1028;
    public static final int TAG_STEP  = 1029;
    public static final int TAG_SEEKMODE  = 1030;
    public static final int TAG_SEEKPREVIEW  = 1031;
    public static final int TAG_VIDEOSOURCE  = 1032;
    public static final int TAG_PROVINCE  = 1033;
    public static final int TAG_FAVORITE  = 1034;
    public static final int TAG_GESTURE_STARTSEEK = 1035;
    public static final int TAG_GESTURE_SEEK = 1036;
    public static final int TAG_GESTURE_ENDSEEK = 1037;
    public static final int TAG_VIDEODEFINITION = 1038;
    public static final int TAG_VIDEOSITE = 1039;
    public static final int TAG_SPORTS = 1040;
    public static final int TAG_WEBVIDEOPLAYLIST = 1041;
    public static final int TAG_SPORTSCATEGORY = 1042;
}
