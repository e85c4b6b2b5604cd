/*
 * Draws the player's top bar, which holds the title, a decoder badge, a clock and a battery gauge,
 * and passes taps on the play-list and back buttons to a Controller. onFinishInflate finds the
 * child views and tags both buttons with operation ids. onAttachedToWindow draws the bar once,
 * starts a two-second refresh loop and registers the battery and power receivers.
 * onDetachedFromWindow stops the timer, unregisters the receivers and drops the view and
 * controller references. The battery receiver only stores a percentage, which the next refresh
 * turns into the gauge width, while the power receiver shows or hides the charging icon at once.
 */
package com.belnovio.android.view.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.util.Utility;
import com.molivideo.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TopView extends RelativeLayout {
	private TextView _titleTextView;
	private ImageView _decodeImageView;
	private TextView _currentTimeTextView;
	private LinearLayout _powerView;
	private ImageButton _playListImageButton;
	private ImageButton _backImageButton;
	/**
	 * Battery charge in percent. It starts at 100 so the gauge reads full until the first battery
	 * broadcast is stored.
	 */
	private int _currentBattery = 100;
	private Context _context;
	private Timer _timer;
	private Controller _controller;
	public TopView(Context context) {
		super(context);
		_context = context;
	}
	
	public TopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}
	
	public TopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
	}
	
	@Override
  protected void onFinishInflate() {
		// Skipped in the layout editor preview, so only a running app wires up the views and
		// listeners.
		if(!isInEditMode()) {
	    _titleTextView = (TextView)findViewById(R.id.TitleTextView);
	    _decodeImageView = (ImageView)findViewById(R.id.DecodeImageView);
	    _currentTimeTextView = (TextView)findViewById(R.id.CurrentTimeTextView);
	    _powerView = (LinearLayout)findViewById(R.id.Power);
	    _playListImageButton = (ImageButton)findViewById(R.id.PlayListImageButton);
	    _backImageButton = (ImageButton)findViewById(R.id.BackImageButton);
	    // One listener serves both buttons by reading the Integer tag as the operation id. A
	    // missing controller or a tag that is not an Integer makes the tap do nothing.
	    OnClickListener onClickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(_controller != null) {
						Object value = v.getTag();
						if(value != null && value instanceof Integer) {
							_controller.onOperationClickListener((Integer)value, null);
						}
					}
				}
			};
			if(_playListImageButton != null) {
				// operation id for the play list button
				_playListImageButton.setTag(Integer.valueOf(1012));
				_playListImageButton.setOnClickListener(onClickListener);
			}
			if(_backImageButton != null) {
				// operation id for the back button
				_backImageButton.setTag(Integer.valueOf(1014));
				_backImageButton.setOnClickListener(onClickListener);
			}
		}
	  super.onFinishInflate();
  }
	@Override
  protected void onAttachedToWindow() {
		if(!isInEditMode()) {
			updateTopView();
			startRefreshTimer();
			// _context is read again here because detaching sets it to null. The receivers must be
			// registered on the same context that onDetachedFromWindow later unregisters them
			// from.
			_context = getContext();
			_context.registerReceiver(_batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			_context.registerReceiver(_powerConnectionReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
			_context.registerReceiver(_powerConnectionReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED); 
	    // Registering a null receiver returns the current sticky battery intent, so the charging
	    // icon is right before any power event arrives. Status FULL also counts as charging.
	    Intent batteryStatus = getContext().registerReceiver(null, ifilter); 
	    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1); 
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || 
          status == BatteryManager.BATTERY_STATUS_FULL;
	    showBatteryCharegeImageView(isCharging);
		}
	  super.onAttachedToWindow();
  }
	@Override
	protected void onDetachedFromWindow() {
		// Cancelling the timer and nulling _timer also stops a refresh that is already posted,
		// because that runnable compares _timer with its own timer.
		if(_timer != null) {
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, as when the view detaches in edit mode without having registered. The
		// exception is ignored.
		try
    {
    	if (_batteryReceiver != null) {
    		_context.unregisterReceiver(_batteryReceiver);
      }
    }
    catch (IllegalArgumentException e)
    {
    }
    try
    {
    	if (_batteryReceiver != null) {
    		_context.unregisterReceiver(_powerConnectionReceiver);
      }
    }
    catch (IllegalArgumentException e)
    {
    }
    // After detach, the public setters do nothing because of their null checks, until the view is
    // inflated again.
    _titleTextView = null;
    _decodeImageView = null;
    _currentTimeTextView = null;
    _powerView = null;
    _playListImageButton = null;
    _backImageButton = null;
    _context = null;
    _controller = null;
		super.onDetachedFromWindow();
	}
	
	/**
	 * A controller that reports isRender disables the play-list button, and no code in this class
	 * enables it again.
	 */
	public void onAttachedToController(Controller controller) {
		_controller = controller;
		if(_controller != null) {
	    if(_controller.isRender() && _playListImageButton != null) {
	    	_playListImageButton.setEnabled(false);
	    }
		}
	}
	
	/**
	 * The loop uses one-shot schedules instead of a fixed rate. Each tick posts to the UI thread,
	 * redraws and then builds a new Timer, so each refresh runs on the main thread about two
	 * seconds after the one before.
	 */
	private void startRefreshTimer() {
		if(_timer != null) {
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
		final Timer timer = new Timer();
		_timer = timer;
		_timer.schedule((new TimerTask() {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						// A tick from a cancelled or replaced timer stops here, so only the newest
						// loop keeps running.
						if (_timer != timer)
							return;
						updateTopView();
						startRefreshTimer();
					}
				});
			}
		}), 2000);
	}
	
	public void setTitle(String title) {
		if(_titleTextView != null) {
			_titleTextView.setText(title);
		}
	}
	
	/**
	 * Shows the hardware badge when isHW is true and the software badge otherwise.
	 */
	public void setIsHW(boolean isHW) {
		if(_decodeImageView != null) {
			_decodeImageView.setImageResource(isHW ? R.drawable.hw : R.drawable.sw);
		}
	}
	
	/**
	 * Does nothing until both the clock and the gauge views exist, which means after inflation and
	 * before detach.
	 */
	private void updateTopView() {
		if(_currentTimeTextView != null && _powerView != null) {
			Context context = getContext();
			String strTimeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
			
			Date current = new Date();
			
			// A null setting takes the 24-hour branch, just as "24" does. Any other value gives
			// 12-hour time with an AM or PM prefix, and underscores in that prefix become spaces.
			if(strTimeFormat != null && !strTimeFormat.equals("24")) {
				String am = context.getResources().getString(R.string.time_am);
				String pm = context.getResources().getString(R.string.time_pm);
				
				if(am == null)
					am = "A.M.";
				else
				{
					am = am.replace("_", " ");
				}
				if(pm == null)
					pm = "P.M.";
				else
				{
					pm = pm.replace("_", " ");
				}
				
				String currentTime = Utility.getTime_12ToString(current);
				// Calendar.AM_PM is 1 in the afternoon, so the prefix comes from a fresh Calendar
				// reading and not from current.
				if (Calendar.getInstance().get(Calendar.AM_PM) == 1) {
					_currentTimeTextView.setText(pm + currentTime);
				}
				else {
					_currentTimeTextView.setText(am + currentTime);
				}
			}
			else {
				String currentTime = Utility.getTime_24ToString(current);
				_currentTimeTextView.setText(currentTime);
			}
			// The gauge width is the parent width scaled by the percentage. A 200 px parent at 45
			// percent gives 200 * 45 / 100 = 90 px. Before the parent is laid out its width is 0,
			// so the first call can give width 0 until the next tick.
			int currentBatteryNum = _currentBattery;
			View parent = (View) _powerView.getParent();
			ViewGroup.LayoutParams layoutParams = _powerView.getLayoutParams();
			if(layoutParams != null) {
				layoutParams.width = parent.getWidth() * currentBatteryNum / 100;
				_powerView.setLayoutParams(layoutParams);
			}
		}
	}
	
	private BroadcastReceiver _batteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
        int level = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 100);
        // Turns the raw level into a percentage using integer division. For example, level 37 on
        // scale 50 gives 37 * 100 / 50 = 74. The value is only stored and appears on the next
        // refresh.
        _currentBattery = level * 100 / scale;
      }
    }
  };
  
  /**
   * Registered for both connect and disconnect, so plugging in or unplugging changes the charging
   * icon at once without waiting for the timer.
   */
  private BroadcastReceiver _powerConnectionReceiver = new BroadcastReceiver() {
  	@Override

  	public void onReceive(Context context, Intent intent) {
  	      String action = intent.getAction();
  	      Utility.LogD("Debug", "powerConnectionReceiver action=" + action);

  	      if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
  	      	showBatteryCharegeImageView(true);
  	      } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
  	      	showBatteryCharegeImageView(false);
  	      }
  	  	}
  	};
  	
  	/**
  	 * Looks the icon up on every call instead of caching it, and does nothing if the layout has no
  	 * such view.
  	 */
  	private void showBatteryCharegeImageView(boolean isCharging) {
  		ImageView _powerChargedView = (ImageView)findViewById(R.id.PowerChargedView);
  		if(_powerChargedView != null) {
 	    _powerChargedView.setVisibility(isCharging ? View.VISIBLE : View.GONE);
  		}
  	}
  	
  	public void setPlayListSelected(boolean selected) {
  		if(_playListImageButton != null)
  			_playListImageButton.setSelected(selected);
  	}
  	
  	/**
  	 * Locked mode hides both buttons and switches to the translucent black background. Unlocking
  	 * shows the buttons again and restores the panel colour.
  	 */
  	public void setLocked(boolean locked) {
  		if(_backImageButton != null)
  			_backImageButton.setVisibility(locked ? View.GONE : View.VISIBLE);
  		if(_playListImageButton != null)
  			_playListImageButton.setVisibility(locked ? View.GONE : View.VISIBLE);
  		setBackgroundResource(locked ? R.color.color_black_alpha : R.color.player_panel_bg);
  	}
}
