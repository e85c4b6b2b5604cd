/*
 * Watches playback of one stream with a timer that ticks once per second and moves through four
 * states: P2P/parse loading, loading, buffering and playing. It keeps a switch score, a budget
 * counted in seconds that each state drains or refills. Callers drive the state through start,
 * startP2PLoading, startLoading, endLoading, bufferingChanged, onSeek and stop. On each tick the
 * timer task samples the app's network speed, calls calcSwitchScore, then runs the abort check for
 * the current state and posts play events through ObserverManager. Caller threads and the Timer
 * thread share these fields, and most score updates are synchronized on this object.
 */
package com.belnovio.android.player;

import android.os.Message;
import android.util.Log;

import com.belnovio.android.util.NetSpeedMonitor;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerStateMonitor {
	/**
	 * Values of _playingState. The timer task checks the first three explicitly and treats any
	 * other value as playing.
	 */
	public static final int MEDIA_PLAYSTATE_P2PLOADING	 	= 0;
	public static final int MEDIA_PLAYSTATE_LAODING 		= 1;
	public static final int MEDIA_PLAYSTATE_BUFFERING 		= 2;
	public static final int MEDIA_PLAYSTATE_PLAYING 		= 3;
	
	public static final int MEDIA_SWITCH_RESOLUTION 		= 0;
	public static final int MEDIA_SWITCH_SMOOTH 			= 1;
	
	public static final int MEDIA_BUFFERING_MAX_TIMES 		= 4;	// 2分钟内最好不超过4次
	public static final int MEDIA_BUFFERING_MAX_TIMES_DURATION 		= 2;	// 2分钟内最好不超过4次
	public static final int MEDIA_BUFFERING_MAX_RECONNECT_COUNT 		= 12;
	public static final int MEDIA_SEEK_BUFFERING_TIMES 		= 2;	// seek后bufferin次数小于该值
	/**
	 * Number of playing ticks after a seek before the seek flags are cleared in the timer task.
	 */
	public static final int MEDIA_SEEK_BUFFERING_TIMELEN 		= 60;
	
	private boolean _bInit = false;
	
	private long _lStartPlay = 0;
	private boolean _bIsBuffering = false;
	private long _lStartBuffering = 0;
	public class BufferingState {
		public long _timestamp;
		public int _percent;
		public double _speed;
		public BufferingState(long timestamp, int percent, double speed) {
			_timestamp = timestamp;
			_percent = percent;
			_speed = speed;
		}
	}
	/**
	 * Buffering progress samples for the current buffering run. bufferingChanged appends to it,
	 * and it has its own lock because the timer thread reads it in calcSwitchScore.
	 */
	private ArrayList<BufferingState> _mBufferingPercent = new ArrayList<BufferingState>();
	/**
	 * Index of the sample last credited by calcSwitchScore. -1 means nothing has been credited in
	 * this run, so the full percent of the newest sample counts.
	 */
	private int		_mLastUsingBufferingIndex = -1;
	private int 	_mBufferingCount 	= 0;
	/**
	 * Non-zero after onSeek. It halves the buffering drain, skips needAbortPlaying and skips the
	 * buffering-frequency warning until the timer clears it.
	 */
	private int		_mBufferingAfterSeek = 0;
	private int		_mPlayingAfterSeek = 0;
	/**
	 * Start times of recent buffering runs, trimmed in startBuffering to the last four.
	 */
	private ArrayList<Long> mBufferingTimeList 	= new ArrayList<Long>();
	
	private Timer _mTimer = null;
	private TimerTask _mTimerTask = null;
	private int _timeCount = 0;
	/**
	 * Set by reset calls from other threads. The timer task zeroes _timeCount on its next tick, so
	 * the count restarts without rescheduling.
	 */
	private boolean _timeReset = false;
	private int _playingState = 0;
	private int _switchSourceOption = MEDIA_SWITCH_SMOOTH;// 1:smooth 0:resolution
	
	private long _loadingTimeout = 1000 * 3;
	private boolean _p2pLoadingSwitchEnabled = true;
	private boolean _loadingSwitchEnabled = true;
	private int _bufferingSwitchSilentTick = 0;
	private long _bufferingTimeout = 1000 * 5;
	
	private long _p2pLoadingTimeout =  1000 * 3;
	/**
	 * Computed once from the default buffering timeout (5000 * 20 = 100000 ms). A later
	 * setBufferingTimeout does not change it.
	 */
	private long _playingZeroKBTimeout = _bufferingTimeout * 20;
	
	// netspeed monitor
	private int 	_netspeedCount = 0;
	private double	_netspeedTotal = 0.0;
	private double	_netspeedAvg = 0.0;
	private double	_currentSpeed = 0.0;
	private double	_bytes_recved = 0.0;
	/**
	 * Expected bytes per second. The playing checks compare it times the playing seconds with
	 * _bytes_recved.
	 */
	private double 	_bytes_feed_per_sec = 10.0;
	private long	_time_playing = 0;
	private NetSpeedMonitor _netSpeedMonitor = new NetSpeedMonitor();
	
	private double	_mSwitchWeight = 0.0;
	/**
	 * Seconds of tolerance left before the current state's abort check fires. The timer drains it,
	 * state events refill it, and calcSwitchScore caps it at 600.
	 */
	private double	_mSwitchScore = 3;
	
	private int		_mSourceCount = 1;
	private boolean _isLiveStream = true;
	
	private BasePlayer mPlayer = null;
	private int _low_netspeed_posttimes = 0;
	private float _f_last_position = 0;
	private boolean _isPaused = false;
	
	public PlayerStateMonitor() {
		_bInit = true;
		_isLiveStream = true;
	}
	
	public void setSwitchSourceOption(int opt) {
		_switchSourceOption = opt;
	}
	
	/**
	 * Non-positive values are ignored. The new timeout only takes effect at the next
	 * startP2PLoading.
	 */
	public void setParseTimeout(long timeout){
		if(timeout > 0)
			_p2pLoadingTimeout = timeout;
	}
	
	public void setLoadingTimeout(long timeout) {
		if (timeout > 0) {
			_loadingTimeout = timeout;
			// The score is reset to timeout plus 2 seconds, e.g. 4000 ms gives 6.
			_mSwitchScore = (double)timeout / 1000 + 2;
		}
	}
	
	public void setBufferingTimeout(long timeout) {
		if (timeout > 0)
			_bufferingTimeout = timeout;
	}
	
	public void setSourceCount(int iCount) {
		if (iCount > 0)
			_mSourceCount = iCount;
	}
	
	public void setSwitchWeight(int weight) {
		// A weight w gives the cube root of 2^w, i.e. 2^(w/3); e.g. w = 3 gives 2.0.
		double db_weight = Math.pow(2.0, weight);
		_mSwitchWeight =	Math.cbrt(db_weight);
	}
	
	public void setMediaStreamType(boolean livestream) {
		_isLiveStream = livestream;
	}
	
	public void setMediaPlayer(BasePlayer player) {
		mPlayer = player;
	}
	
	public void setMediaBitrate(int br) {
		_bytes_feed_per_sec = br;
	}
	
	public void setPlayingZeroKBTimeout(long timeout) {
		_playingZeroKBTimeout = timeout;
	}
	
	/**
	 * Fires at most once per loading phase: after returning true it disables itself until
	 * startLoading or start re-enables it.
	 */
	private boolean needAbortLoading() {
		boolean bAbort = false;
		if((_mSwitchScore <= 0) && _loadingSwitchEnabled) {
			bAbort = true;
			_loadingSwitchEnabled = false;
		}
		return bAbort;
	}

	/**
	 * Once the score is non-positive this fires, then stays silent for the next 10 calls while the
	 * score stays non-positive, and fires again on the 11th.
	 */
	private boolean needAbortBuffering() {
		boolean bAbort = false;
		if((_mSwitchScore <= 0)) {
			if (_bufferingSwitchSilentTick > 0) {
				_bufferingSwitchSilentTick --;
				return bAbort;
			}
			
			bAbort = true;
			_bufferingSwitchSilentTick = 10;
			
			if(_playingState == MEDIA_PLAYSTATE_LAODING)
				_mSwitchScore = (_loadingTimeout + (double)_bufferingTimeout * 0.2) / 1000;
			else if (_playingState == MEDIA_PLAYSTATE_PLAYING)
				_mSwitchScore = ((double)_bufferingTimeout / 1000);
			
			Log.v("PlayerStateMonitor","######## PlayerStateMonitor needAbortBuffering Timeout: " + _bufferingTimeout + " timeCount: " + _timeCount);
			if(Utility.DEBUG)
				ObserverManager.getInstance().notify("notify_playerlog", null,
						"PlayerStateMonitor needAbortBuffering is true, switch_source");
		}
		
		return bAbort;
	}
	
	private boolean needAbortP2pLoading() {
		boolean bAbort = false;
		if((_mSwitchScore <= 0) && _p2pLoadingSwitchEnabled) {
			bAbort = true;
			_p2pLoadingSwitchEnabled = false;
		}
		return bAbort;
	}

	// 视频已经缓冲完毕，正常播放中
	private boolean needAbortPlaying() {
		// Only for on-demand streams. It aborts when the score is exhausted, average speed is at
		// most 0.1, and bytes received fall short of bitrate times playing seconds; e.g. 10 B/s
		// over 120 s needs 1200 bytes. The score is then refilled to the zero-KB timeout.
		boolean bAbort = false;
		double bytes_need = _bytes_feed_per_sec * _time_playing;
		if((!_isLiveStream)
			&& (mPlayer != null)
			&& (_netspeedAvg <= 0.1)
			&& (_mSwitchScore <= 0)
			&& (_bytes_recved > 0)
			&& (_bytes_recved < bytes_need))
		{
			bAbort = true;
			//重置为一个长点的超时时间
			_mSwitchScore = (double)_playingZeroKBTimeout / 1000;
			Utility.LogD("com.belnovio.android.player.PlayerStateMonitor", "needAbortPlaying is true, not switch_source");
			if(Utility.DEBUG)
				ObserverManager.getInstance().notify("notify_playerlog", null,
						"PlayerStateMonitor needAbortPlaying is true, reconnect_source");
		}
		return bAbort;
	}
	
	/**
	 * Runs once per tick. P2P loading drains 1 point. Loading drains 1, plus 1 more while
	 * buffering, offset by progress credit of percent gained / 10. Buffering drains 1 (0.5 at
	 * speed ≥ 10), halved after a seek, and earns the same progress credit. Example: no seek,
	 * speed below 10, percent 20 -> 50 between ticks: -1 + 3 = +2.
	 */
	private synchronized void calcSwitchScore() {
		// state point
		if(_playingState == MEDIA_PLAYSTATE_P2PLOADING) {
			_mSwitchScore -= 1 ;
		} else if(_playingState == MEDIA_PLAYSTATE_LAODING) {
			_mSwitchScore -= 1;	//计时周期为1s
			if (_bIsBuffering){
				_mSwitchScore -= 1;
				synchronized (_mBufferingPercent) {	//缓冲百分比加分
					if (_mBufferingPercent.size() > 0) {
						int lastIndex = _mBufferingPercent.size() - 1;
						BufferingState bsLast = _mBufferingPercent.get(lastIndex);
						if (_mLastUsingBufferingIndex == -1) {
							// The first sample of a run credits its whole percent, e.g. 30% gives
							// +3.
							_mSwitchScore += (double)bsLast._percent / 10;
						} else {
							// start() and startBuffering() clear the list and this index; stop()
							// clears only the list. An index past
							// the end gives no credit and is just moved to the new last sample.
							if (_mLastUsingBufferingIndex < _mBufferingPercent.size()) {
								BufferingState bsPre = _mBufferingPercent.get(_mLastUsingBufferingIndex);
								_mSwitchScore += (double) (bsLast._percent - bsPre._percent) / 10;
							}
						}
						_mLastUsingBufferingIndex = lastIndex;
					}
				}
			}
		} else if(_playingState == MEDIA_PLAYSTATE_BUFFERING) {
			// check if buffering after seek
			double seek_ratio = 1;
			if (_mBufferingAfterSeek > 0)
				seek_ratio = 0.5;

			if (_netspeedAvg < 10.0)
				_mSwitchScore -= seek_ratio;
			else
				_mSwitchScore -= 0.5 * seek_ratio;

			synchronized (_mBufferingPercent) {
				if (_mBufferingPercent.size() > 0) {
					int lastIndex = _mBufferingPercent.size() - 1;
					BufferingState bsLast = _mBufferingPercent.get(lastIndex);
					if (_mLastUsingBufferingIndex == -1) {
						_mSwitchScore += (double)bsLast._percent / 10;
					} else {
						if (_mLastUsingBufferingIndex < _mBufferingPercent.size()) {
							BufferingState bsPre = _mBufferingPercent.get(_mLastUsingBufferingIndex);
							_mSwitchScore += (double) (bsLast._percent - bsPre._percent) / 10;
						}
					}
					_mLastUsingBufferingIndex = lastIndex;
				}
			}
		} else if(_playingState == MEDIA_PLAYSTATE_PLAYING) {
			// 针对点播流，播放位置没有变化且一段时间内没有数据接收的情况
			if(!_isLiveStream && mPlayer != null) {
				// For on-demand streams, a moving position refills the score. A stalled position
				// drains 1 per tick if speed is at most 0.5 and bytes for the next second are
				// still missing, and refills the score if speed is at least 10.
				float cur_position = mPlayer.GetPos();
				if(cur_position != _f_last_position) {
					_f_last_position = cur_position;
					_mSwitchScore = (double)_playingZeroKBTimeout / 1000;
				} else {
					// 如果接下来一段时间没有数据的接收，则算入缓冲机制
					double bytes_need = (_time_playing + 1) * _bytes_feed_per_sec;
					if((_netspeedAvg <= 0.5) && (_bytes_recved > 0) && (bytes_need > _bytes_recved)) 
					{
						_mSwitchScore -= 1;
					} else if(_netspeedAvg >= 10.0) {// 如果当前网速大于该值，可以恢复加载的超时时间
						_mSwitchScore = (double)_playingZeroKBTimeout / 1000;
					}
				}
			} else {
				// Live streams, or no player set: +1/60 per tick, i.e. one point per minute until
				// the cap.
				_mSwitchScore += (double)1/60;
			}
		}
		
		// 分数上限为600
		if(_mSwitchScore >= 600)
			_mSwitchScore = 600;
	}
	
	/**
	 * Posts code 503 with the reason (1 from loading, 2 from buffering or playing). Nothing is
	 * posted unless more than one source is set, but the abort checks have already updated their
	 * own state.
	 */
	private void postSwitchSource(int reason) {
		Message msg = new Message();
		msg.arg1 = 503;
		msg.arg2 = reason;
		
		if (_mSourceCount > 1)
			ObserverManager.getInstance().notify("notify_playevent", null, msg);
	}
	
	private void postReconnectSource() {
		if(!_isLiveStream) return;
		
		Message msg = new Message();
		msg.arg1 = 504;
		msg.arg2 = 0;
		
		ObserverManager.getInstance().notify("notify_playevent", null, msg);
	}
	
	/**
	 * Throttled: after a post, the next 60 calls are swallowed, so a persisting low-speed
	 * condition posts about once every 61 calls.
	 */
	private void postLowNetSpeed() {
		if(_low_netspeed_posttimes > 0) {
			_low_netspeed_posttimes--;
		} else {
			Message msg = new Message();
			msg.arg1 = 506;
			msg.arg2 = 0;
			
			ObserverManager.getInstance().notify("notify_playevent", null, msg);
			_low_netspeed_posttimes = 60;
		}
	}
	
	/**
	 * start() calls stopTimer first, so a fresh Timer and task are normally built here. The first
	 * run is after 1 s, then every 1 s.
	 */
	private void starTimer() {
		_timeCount = 0;
		_timeReset = false;
		_netSpeedMonitor.startAppTraficMonitor(android.os.Process.myUid());
		
		if (_mTimer == null)
			_mTimer = new Timer();
		
		if (_mTimerTask == null) {
			_mTimerTask = new TimerTask()
			{
				@Override
				public void run() {
					if(_timeReset){
						_timeReset = false;
						_timeCount = 0;
					}

					// While paused, speed sampling, scoring, checks and _timeCount all stop.
					if(_isPaused)
						return;
					_currentSpeed = _netSpeedMonitor.getAppNetSpeedBytesPerSec(android.os.Process.myUid());
					// Every 60 samples close a window: its mean becomes _netspeedAvg and its sum
					// is added to _bytes_recved. Between closes the average is the mean so far,
					// and the first tick uses the instant speed. _bytes_recved therefore stays 0
					// for the first minute, which keeps the playing checks idle.
					if (_netspeedCount >= 60) {	//记录60s平均速度
						_netspeedAvg = _netspeedTotal / _netspeedCount;
						_bytes_recved += _netspeedTotal;
						_netspeedTotal = 0.0;
						_netspeedCount = 0;
					} else if (_netspeedCount > 0) {// 如果不满60s，就取当前时间秒速均值
						_netspeedAvg = _netspeedTotal / _netspeedCount; //速度均值
					} else
						_netspeedAvg = _currentSpeed;
					
					_netspeedTotal += _currentSpeed;	//秒速均值累加
					_netspeedCount += 1;	//计时周期
					
					// 重新计算超时分
					calcSwitchScore();
					
					// After scoring, the state picks the check. Loading and buffering fall back to
					// the low-speed warning when the average speed is at most 5.
					if(_playingState == MEDIA_PLAYSTATE_P2PLOADING){
						// 1s, 解析超时
						if (needAbortP2pLoading())
							postSwitchSource(1);
					}
					else if(_playingState == MEDIA_PLAYSTATE_LAODING) {	//打开流后判断
						// 缓冲超时
						if(needAbortLoading())
							postSwitchSource(1);
						else if(_netspeedAvg <= 5)
							postLowNetSpeed();
					} else if(_playingState == MEDIA_PLAYSTATE_BUFFERING) {
						if(_bIsBuffering && needAbortBuffering())
							postSwitchSource(2);
						else if(_netspeedAvg <= 5)
							postLowNetSpeed();
					}else {		
						// Counts playing seconds for the bytes-needed checks. After a seek it
						// counts ticks and clears both seek fields once past 60.
						_time_playing ++;
						if (_mPlayingAfterSeek > MEDIA_SEEK_BUFFERING_TIMELEN) {
							_mBufferingAfterSeek = 0;
							_mPlayingAfterSeek = 0;
						}
						
						if (_mBufferingAfterSeek > 0) {
							_mPlayingAfterSeek ++;
						} else {
							if (needAbortPlaying())
								postSwitchSource(2);
						}
					}
										
					_timeCount++;
				}//end run
			} ;
		}
		
		if (_mTimer != null && _mTimerTask != null)
			_mTimer.schedule(_mTimerTask, 1000, 1000);
	}

	private void resetTimer() {
		_timeReset = true;
	}

	/**
	 * Both the timer and its task are cancelled and dropped, because a cancelled Timer cannot
	 * schedule again; starTimer builds new ones.
	 */
	private void stopTimer() {
		_timeCount = 0;
		
		if (_mTimer != null) {
			_mTimer.purge();
			_mTimer.cancel();
		}
		
		_mTimer = null;
		
		if (_mTimerTask != null)
			_mTimerTask.cancel();
		
		_mTimerTask = null;
	}
	
	// 外部调用，这个start初始化数据，开启timer，然后下面的状态机执行停止timer和reset timer操作
	public void start() {
		// sate switching start at
		_lStartPlay = 0;
		_bIsBuffering = false;
		_lStartBuffering = 0;
		synchronized (_mBufferingPercent) {
			_mBufferingPercent.clear();
			_mLastUsingBufferingIndex = -1;
		}
		
		_timeCount = 0;
		_timeReset = false;
		_isPaused = false;
		_playingState = MEDIA_PLAYSTATE_P2PLOADING;
		_loadingSwitchEnabled = true;
		_p2pLoadingSwitchEnabled = true;
		_bufferingSwitchSilentTick = 0;
		
		_mBufferingCount = 0;
		mBufferingTimeList.clear();
		
		stopTimer();
		starTimer();
	}
	
	public void stop() {
		_loadingSwitchEnabled = false;
		_bufferingSwitchSilentTick = 0;
		_time_playing = 0;
		_bytes_recved = 0.0;
		_isPaused = false;
		stopTimer();
		
		synchronized (_mBufferingPercent) {
			_mBufferingPercent.clear();
		}
		
		mBufferingTimeList.clear();
	}	
	//-------------------------------------------------------------------
	public synchronized void startP2PLoading() {
		_playingState = MEDIA_PLAYSTATE_P2PLOADING;
		_p2pLoadingSwitchEnabled = true;
		// Default 3000 ms gives a score of 3.
		_mSwitchScore = ((double)_p2pLoadingTimeout) / 1000;
		resetTimer();
	}
	
	public void endP2PLoading() {
		// The score is left as is, so the remaining P2P budget carries into loading until
		// startLoading resets it.
		_playingState = MEDIA_PLAYSTATE_LAODING;

	}
	
	public synchronized void startLoading() {
		_playingState = MEDIA_PLAYSTATE_LAODING;
		_lStartPlay = System.currentTimeMillis();
		_loadingSwitchEnabled = true;
		// Default 3000 ms gives a score of 5.
		_mSwitchScore = (double)_loadingTimeout / 1000 + 2;
		resetTimer();
	}

	public synchronized void endLoading(int err) {
		// Success adds the buffering timeout in seconds (default +5) to whatever remains. Failure
		// returns to P2P loading without changing the score.
		if(err == 0) {	//没有网络错误进入播放状态		
			_mSwitchScore += (double)_bufferingTimeout / 1000;
			_playingState = MEDIA_PLAYSTATE_PLAYING;
		} else	//网络错误进入解析状态
			_playingState = MEDIA_PLAYSTATE_P2PLOADING;
	}

	/**
	 * While loading, each buffering start adds 0.2 * buffering timeout (default +1) and the state
	 * stays loading. Otherwise the state becomes buffering, and from playing the score resets to
	 * the buffering timeout.
	 */
	private synchronized void startBuffering(){
		//Finished buffer first, then play
		if(_playingState == MEDIA_PLAYSTATE_LAODING)
			_mSwitchScore += (0.2 * (double)_bufferingTimeout) / 1000;
		else if (_playingState == MEDIA_PLAYSTATE_PLAYING)
			_mSwitchScore = ((double)_bufferingTimeout / 1000); //重置超时时间
		
		//Playing buffering, reset timer
		if (_playingState != MEDIA_PLAYSTATE_LAODING)
		{
			_playingState = MEDIA_PLAYSTATE_BUFFERING;
			_bufferingSwitchSilentTick = 0;
			
			if((_mBufferingCount >= 12) && (_mBufferingAfterSeek <= 0)) {
			}
			
			//记录缓冲事件
			_mBufferingCount += 1;
			long now = System.currentTimeMillis();
			mBufferingTimeList.add(now);
			
			// Keeps the last four start times. If the four span at most two minutes and there was
			// no recent seek, it warns, e.g. starts at 0, 30, 60 and 90 s. Dropping the oldest
			// makes every later start check the latest four again.
			while (mBufferingTimeList.size() > 4)
				mBufferingTimeList.remove(0);
			if (mBufferingTimeList.size() >= 4 && _mBufferingAfterSeek <= 0) {
				long firstTime =  mBufferingTimeList.get(0);
				if (now - firstTime <= 2 * 60 * 1000)	//2分钟内缓冲事件超过标准次数，进行提醒
					postLowNetSpeed();
				
				mBufferingTimeList.remove(0);
			}

		}
		
		synchronized (_mBufferingPercent) {
			_mBufferingPercent.clear();
			_mLastUsingBufferingIndex = -1;
		}
		_bIsBuffering = true;
		_lStartBuffering = System.currentTimeMillis();
		//Media Buffering need reset timer
		resetTimer();
	}

	/**
	 * Loading stays loading. Any other state becomes playing and refills the score to the zero-KB
	 * timeout (default 100).
	 */
	private synchronized void endBuffering() {
		// reset switching timer
		if (_playingState != MEDIA_PLAYSTATE_LAODING)
			_playingState = MEDIA_PLAYSTATE_PLAYING;
		
		//Finished buffering, then need to reset timer again, and reset switch score
		if (_playingState == MEDIA_PLAYSTATE_PLAYING)
			_mSwitchScore = (double)_playingZeroKBTimeout / 1000;
		
		_bIsBuffering = false;
	}
	
	// 播放器状态变化通知,主要是loading动画出现和消失,当percent=0时以及percent>0并处于缓冲状态
	// 重置timer，还有一种动画，并不影响监测器状态变化的状态
	public void bufferingChanged(int percent) {
		if(percent == 0 || !_bIsBuffering) {
			startBuffering();
		}
			
		//Save Buffering State		
		if (_bIsBuffering){	//加入缓冲百分比
			long ll = System.currentTimeMillis();
			BufferingState state = new BufferingState(ll-_lStartBuffering, percent, _currentSpeed);
			synchronized (_mBufferingPercent) {
				_mBufferingPercent.add(state);
			}
		}
		
		if(percent >= 99 && _bIsBuffering)
			endBuffering();
	}
	
	//-------------------------------------------------------------------
	// 有视频跳转了，监测器需要设置标记
	public void onSeek(int pos) {
		// check seeking buffering states
		_mBufferingAfterSeek = 1;
		_mPlayingAfterSeek = 0;
	}
	//-------------------------------------------------------------------
	
	public void setPaused(boolean paused){
		// The timer task returns early on each tick while this is true, so no score changes or
		// events happen.
		_isPaused = paused;
	}
}
