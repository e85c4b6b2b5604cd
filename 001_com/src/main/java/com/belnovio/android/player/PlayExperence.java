/*
 * Keeps a playback-experience score for the current session and a short history of earlier ones.
 * The player reports events through the setters and add methods, and calcScore turns them into
 * points for load time, buffering and play length. getCurrentScore returns that live value, 0 or
 * 10 for failed loads, or a value that recovers over time after endPlaying. startLoading begins
 * each session: it pushes the previous score into the history and resets the per-session state.
 */
package com.belnovio.android.player;

import java.util.ArrayList;

public class PlayExperence 
{
	private ArrayList<Long> _mBufferingTimeList = new ArrayList<Long>();
	private ArrayList<Long> _mBufferingDurationList = new ArrayList<Long>();
	/**
	 * History of session scores, trimmed to the last 10; the constructor's 1000 is the first value
	 * pushed.
	 */
	private ArrayList<Long> _mSavedExperenceScore = new ArrayList<Long>();
	private ArrayList<Long> _mSeekingPosList = new ArrayList<Long>();
	public static final long BASE_EXPERENCE_SCORE = 1000;
	private long _mSeekStartTime = 0;
	private long _mLastScore = 1000;
	private boolean _mIsLoading = false;
	private long _loadingStart = 0;
	public int _mIsSwitchSource;
	public int _mSwitchReason;
	public int _mIsReconnect;
	private boolean _mEndPlaying = false;
	private long _last_end_playing = 0;
	/**
	 * Seconds a low-scored session waits before its score starts recovering; starts at 240 and
	 * endPlaying adjusts it.
	 */
	private int _interval = (8 * 30);
	
	public PlayExperence()
	{
		_mLastScore = 1000;
		_loadingStart = 0;
		_mIsSwitchSource = 0;
		_mSwitchReason = -1;
		_mIsReconnect = 0;
		_mIsLoading = false;
		_mBufferingTimeList.clear();
		_mBufferingDurationList.clear();
		_mSeekingPosList.clear();
	}
	
	private int _error = 0;
	private long _mPlayingDuration = 0;
	private long _mPausingDuration = 0;
	private long _mLoadingDuration = 0;
	private long calcScore()
	{
		long score = 0;
		// A do-while(false) block, so each break leaves with the score reached so far.
		do
		{
			// An error with no source switch scores 0, loading or not.
			if(_error > 0 && _mIsSwitchSource == 0)
			{
				break;
			}
			// Still loading: 0 on error, 10 after a switch with reason 0, otherwise 0.
			if(_mIsLoading)
			{
				if( _error > 0)
				{
					break;
				}
				else if(_mIsSwitchSource > 0 && _mSwitchReason == 0)
				{
					score = 10;
					break;
				}
			}
			else
			{
				long max_value = 200;
				long loadingScore = 0;
				
				// Load time points out of 200: none gives 200, up to 3 s 160, up to 6 s 100, up to
				// 8 s 60, up to 10 s 40, longer 20; a negative duration gives 0.
				if(_mLoadingDuration > 0)
				{
					if(_mLoadingDuration > 3000)
					{
						if(_mLoadingDuration > 10 * 1000)
						{
							loadingScore = max_value / 10;
						}
						else if(_mLoadingDuration > 8 * 1000)
						{
							loadingScore = max_value / 5;
						}
						else if(_mLoadingDuration > 6 * 1000)
						{
							loadingScore = max_value * 3 / 10;
						}
						else if(_mLoadingDuration > 3 * 1000)
						{
							loadingScore = max_value / 2;
						}						
					}
					else
					{
						loadingScore = max_value * 4 / 5;
					}
				}
				else if(_mLoadingDuration == 0)
				{
					loadingScore = max_value;
				}
				
				double f_duration = _mPlayingDuration;
				f_duration /= 1000;
				
				
				int size = _mBufferingTimeList.size();
				long bufferingDurations = 0;
				// Points for the number of buffering events: 400 for at most one, then 360, 300,
				// 200 and 100 past 1, 4, 8 and 12 events; a quarter of it is added below.
				long bufferingScore_times = max_value * 2;
				if(size > 12)
				{
					bufferingScore_times = max_value / 2;
				}
				else if(size > 8)
				{
					bufferingScore_times = max_value;
				}
				else if(size > 4)
				{
					bufferingScore_times  = max_value * 3 / 2;
				}
				else if(size > 1)
				{
					bufferingScore_times = max_value * 9 / 5 ;
				}
				
				long bufferingScore_freq = max_value * 9 / 10;
				int j = 1;
				long current_duration = 0;
				long first_time, current_time;
				for(int i = 0; i < size; i++)
				{
					current_duration = _mBufferingDurationList.get(i);
					// Checks events 4, 8, 12 and so on; each one that comes less than 120 s after
					// the event four places earlier costs 10 of the 180 frequency points.
					if(i >= 4 * j)
					{
						first_time = _mBufferingTimeList.get(i - 4);
						current_time = _mBufferingTimeList.get(i);
						if(current_time - first_time < 120 * 1000)
						{	
							bufferingScore_freq -= 10;
						}
						j++;
					}
					bufferingDurations += current_duration;
				}
				if(bufferingScore_freq < 0)
				{
					bufferingScore_freq = 0;
				}
				double f_bufferingDurations = bufferingDurations;
				f_bufferingDurations /= 1000;
				double f_buffering_ratio = (f_duration - f_bufferingDurations) / f_duration;
				if(f_buffering_ratio < 0)
				{
					f_buffering_ratio = 0;
				}
				
				long bufferingScore = (long)( 100 * f_buffering_ratio) + bufferingScore_freq + (long)(bufferingScore_times * 0.25);
				
				max_value = 360;
				long playingScore;
				// Play length points out of 360: 10 up to a minute, then 20, 30, 50, 100, 200, 300
				// and 360 past 1 min, 10 min, 20 min, 30 min, 1 h, 2 h and 3 h.
				if(f_duration > 3 * 60 * 60)
				{
					playingScore = max_value * 1 / 1;
				}
				else if(f_duration > 2 * 60 * 60)
				{
					playingScore = max_value * 5 / 6;
				}
				else if(f_duration > 1 * 60 * 60)
				{
					playingScore = max_value * 5 / 9;
				}
				else if(f_duration > 0.5 * 60 * 60)
				{
					playingScore = max_value * 5 / 18;
				}
				else if(f_duration > 20 * 60 )
				{
					playingScore = max_value * 5 / 36;
				}
				else if(f_duration > 10 * 60)
				{
					playingScore = max_value * 5 / 60;
				}
				else if(f_duration > 60)
				{
					playingScore = max_value * 5 / 90;
				}
				else
				{
					playingScore = max_value * 5 / 180;
				}
				
				// Example: a 2 s load gives 160; three buffering events totalling 6 s over 600 s
				// of play give 99 + 180 + 90 = 369; 600 s is not over 10 min, so play gives 20;
				// the total is 549.
				score = loadingScore + bufferingScore + playingScore; 
			}
		} while(false);
		
		return score;
	}
	
	public long getCurrentScore()
	{
		long score = _mLastScore;
		if(!_mEndPlaying)
		{
			boolean can_get_last_score = false;
			if(_loadingStart > 0)
			{
				if(_mIsLoading)
				{
					if(_error > 0)				
					{
						score = 0;
						_mLastScore = score;
						can_get_last_score = true;
					}
					else if(_mIsSwitchSource > 0 && _mSwitchReason == 0)
					{
						score = 10;
						_mLastScore = score;
						can_get_last_score = true;
					}
				}
				else
				{
					long now = System.currentTimeMillis();
					// Wall time since startLoading minus the pause total, overwriting any value
					// from setPlayingDuration; under 10 s no live score is computed.
					_mPlayingDuration = now - _loadingStart - _mPausingDuration;
					if(_mPlayingDuration > 10*1000)
					{
						score = calcScore();
						_mLastScore = score;
						can_get_last_score = true;
					}
					
				}
			}
			// Without a live result the newest history entry is returned, or _mLastScore if the
			// history is empty.
			if(!can_get_last_score)
			{
				if(_mSavedExperenceScore.size() > 0)
				{
					int size = _mSavedExperenceScore.size();
					score = _mSavedExperenceScore.get(size - 1);
				}
			}
		}
		else
		{
			long now = System.currentTimeMillis();
			double interval = (now - _last_end_playing) / 1000.0; 
			score = _mLastScore;
			// After the end the score regains about 1.67 points per second, capped at 1000; a
			// score of 10 or less starts only after _interval seconds. With _interval 240, a score
			// of 10 read 300 s after the end gives 110.
			double ratio  = 0.5 * 20 /6;
			if(score <= 10)
			{
				if(interval > _interval)
				{
					score += (interval - _interval) * ratio;
				}
			}
			else
			{
				score += interval * ratio;
			}
			if (score > 1000)
				score = 1000;
		}
		return score;
	}
	
	public int getScoreCount()
	{
		return _mSavedExperenceScore.size();
	}
	
	public long getScoreByIndex(int i)
	{
		return _mSavedExperenceScore.get(i);
	}
	
	public int getSwitchReason()
	{
		return _mSwitchReason;
	}
	
	public void saveExperenceScore()
	{
		_mSavedExperenceScore.add(_mLastScore);
		if(_mSavedExperenceScore.size() > 10)
		{
			int size = _mSavedExperenceScore.size();
			for(int i = 0; i < size - 10; i++)
			{
				_mSavedExperenceScore.remove(i);
			}
		}
	}
	
	public void resetExperence()
	{
		_mEndPlaying = false;
		_error = 0;
		_mPlayingDuration = 0;
		_mPausingDuration = 0;
		_mLoadingDuration = 0;
		_mLastScore = 0;
		_mIsSwitchSource = 0;
		_mSwitchReason = -1;
		_mIsReconnect = 0;
		_mIsLoading = false;
		_last_end_playing = 0;
		_mBufferingTimeList.clear();
		_mBufferingDurationList.clear();
		_mSeekingPosList.clear();
	}
	
	public void startLoading()
	{
		// The previous session's score is pushed before the reset zeroes it.
		saveExperenceScore();
		resetExperence();
		_mEndPlaying = false;
		_mIsLoading = true;
		_loadingStart = System.currentTimeMillis();
	}
	
	public void endLoading(long duration)
	{
		_mLoadingDuration = duration;
		_mIsLoading = false;
	}
	
	public void setSwitch(int reason)
	{
		_mIsSwitchSource++;
		_mSwitchReason = reason;
	}

	public void setReconnect()
	{
		_mIsReconnect++;
	}
	
	public int getReconnectTimes()
	{
		return _mIsReconnect;
	}
	
	public void addBuffering(long timeStart, long duration)
	{
		boolean i_add_buffering = true;
		if(_mSeekStartTime > 0)
		{
			long now = System.currentTimeMillis();
			if( now - _mSeekStartTime <= 60 * 1000)
			{
				i_add_buffering = false;
			}
			else
			{
				// Once 60 s have passed since the seek, its time is cleared, so later buffering
				// counts again.
				_mSeekStartTime = 0;
			}
		}
		if(i_add_buffering)
		{
			_mBufferingTimeList.add(timeStart);
			_mBufferingDurationList.add(duration);
		}
	}
	
	public void addSeek(int pos)
	{
		_mSeekingPosList.add((long)pos);
		_mSeekStartTime = System.currentTimeMillis();
	}
	
	public void setPauseDuration(long timeStart)
	{
		_mPausingDuration = timeStart;
	}
	
	public void setPlayingDuration(long timeStart, long pause_time)
	{
		_mPlayingDuration = timeStart;
		_mPausingDuration = pause_time;
	}
	
	public void setError(int err)
	{
		_error = err;
	}
	
	public void endPlaying()
	{
		_mLastScore = calcScore();
		_last_end_playing = System.currentTimeMillis();
		_mEndPlaying = true;
		// A low score lengthens the wait before the next recovery by 60 s; a higher one shortens
		// it by 60 s, never below 240.
		if(_mLastScore <= 10)
		{
		 	_interval += 60;
		}
		else
		{
			if(_interval > (4 * 60))
			{
				_interval -= 60;
			}
		}
	}
}
