/*
 * Turns the player's raw touch stream into player actions, keeping gesture state in fields between
 * calls, so onTouchEvent must see each event of a gesture in order from ACTION_DOWN. Past the move
 * thresholds, a mostly horizontal drag on the position view or a capture panel seeks. A mostly
 * vertical drag sets brightness on the left half or volume on the right, a drag while zooming
 * pans, and a second finger starts a pinch zoom. Seeking only previews while moving;
 * mSeekToRunnable, posted on the activity's MainHandler a second after release, does the real
 * seek. Short taps go to handleTouchEvent and two quick taps are reported as a double tap.
 */
package com.belnovio.android.view.player;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.molivideo.android.R;

import java.util.Date;

public class PlayerGesture {
	public enum GestureType { None, Volume, Brightness, ProgressBar, Drag, Zoom};
    /**
     * Both splits are at half the screen width: touches left of the middle adjust brightness, from
     * the middle rightwards adjust volume.
     */
    private final float LeftZone=0.5f;
    private final float RightZone=0.5f;
    /**
     * Horizontal pixels added up by applied seek steps since the seek began. The preview and
     * mSeekToRunnable both convert it to milliseconds through Utility.getPxPerSecond.
     */
    private int _totalMovePos=0;
    /**
     * Moves counted since ACTION_DOWN. Nothing is classified or applied before MIN_MOVE_TIMES of
     * them, which filters the small jitter of a tap.
     */
    private int _moveEventCount = 0;

    /**
     * Pixels the finger must leave the start point by, on either axis, before a move counts.
     */
    private final int MIN_MOVE_DISTANCE =10;
    private final int MIN_MOVE_TIMES = 5;
    private final int MIN_MOVE_RELATIVE_VERTICAL = 5;
    private final int MIN_MOVE_RELATIVE_HORIZONTAL=2;
    private final int MOVE_SCALE = 12; //滑动灵敏度系数
    /**
     * Milliseconds after ACTION_DOWN at which mLongPressRunnable runs.
     */
    private final int LONG_PRESS_TIMEOUT = 1000;
    private final int MIN_X_MULTIPLES_Y =5;  // 横向：纵向达到5倍时进度调
    /**
     * A vertical drag must cover more than this many times its horizontal distance to become
     * brightness or volume.
     */
    private final int MIN_Y_MULTIPLES_X =2;

    private MRBaseActivity _parent = null;
    private Controller _controller = null;

    /**
     * Null outside a gesture. During seeking it is reset to the current point after each processed
     * step, so each step measures only the distance since the previous one.
     */
    private Point _startPoint = null;
    /**
     * Throttle mark for seeking. It is set at the first processed seek step and cleared when the
     * seek runs, is cancelled, or a brightness or volume step happens.
     */
    private Date _lastEventTime = null;
    private Point _lastPoint = null;
    private int _lastBrightness;
    private int _startBrightness;
    private int _lastVolume;
    private int _startVolume;
    /**
     * Last previewed position, compared with the next one to tell the controller whether the
     * preview moves backward.
     */
    private int _lastPos;
    /**
     * Playback position in ms at the start of a seek. 0 means unset, so a new drag before the
     * pending seek runs continues from the same base instead of the player's current position.
     */
    private int _startPos;
    private GestureType _getstureType;

    /**
     * Raised on each ACTION_DOWN and lowered each time mLongPressRunnable runs.
     */
    private int mCounter;
    private boolean isReleased;
    /**
     * Set once a seek step is applied, and cleared when the seek runs or is dropped. While it is
     * set, the next drag is taken as seeking without the horizontal check, so the user can keep
     * adjusting before the delayed seek fires.
     */
    private boolean isMoveInProgressRect = false;
    private boolean isMoved;

    private Runnable mLongPressRunnable;
    private Runnable mSeekToRunnable = null;
    
    /**
     * Down and up times of the previous and current tap. A zero in any of them fails the
     * double-tap test in ACTION_UP, so multi-touch and longer moves clear them all to zero.
     */
    private long _lastDownTime = 0;
    private long _lastUpTime = 0;
    private long _curDownTime = 0;
    private long _curUpTime = 0;
    private boolean _isDoubleTap = false;
    /**
     * Finger spans on each axis when the pinch started. Every zoom scale is measured against
     * these, not against the previous move.
     */
    private float _initX = 0;
    private float _initY = 0;


    public PlayerGesture(MRBaseActivity activity, Controller controller){
        super();        
	    this._parent=activity;
	    this._controller = controller;
	    
	    mLongPressRunnable = new Runnable() {
            public void run() {
                // Lowers the press counter and logs the long press.
                mCounter--;
                if (mCounter > 0 || isReleased || isMoved) {
                }
                if (_controller != null) {
                }
                Utility.LogD("event", "long press");
            }
        };
        mSeekToRunnable = new Runnable() {
            public void run() {
                // Runs one second after the last release of a seek. Position is the start position
                // plus the added-up pixels in ms, clamped to 0..duration: with _startPos 60000,
                // _totalMovePos 150 and getPxPerSecond returning 10 it is 60000 + 150 * 1000 / 10
                // = 75000. After notifying observers and seeking, the seek state is reset so the
                // next drag reads a fresh start position. It does nothing when the seek was
                // dropped or the controller released.
                if (_controller != null && isMoveInProgressRect) {
                    _lastEventTime=null;
                    int duration = _controller.getDuration();
                    int pos = _startPos + _totalMovePos * 1000 / (Utility.getPxPerSecond(duration / 1000));
                    if (pos < 0)
                        pos = 0;
                    else if (pos >= duration)
                        pos = duration;
                    ObserverManager.getInstance().notify("notify_player_gesturecontroll_progress_changed", null, pos);
                    _controller.seek(pos);
                    _totalMovePos = 0;
                    _startPos = 0;
                    isMoveInProgressRect = false;
                }
            }
        };
	}

	
    /**
     * These callbacks do nothing and return false; all handling is in onTouchEvent.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onLongPress(MotionEvent e){
    	
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Handles one event and always returns false. The display metrics and both zone rectangles are
     * rebuilt on each call from the activity's window, so the activity must still be set.
     * currentView decides whether a horizontal drag may start seeking.
     */
    public boolean onTouchEvent(View currentView, MotionEvent event) {
        DisplayMetrics dm= new DisplayMetrics();
        this._parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect brightnessRect = new Rect(0, 0, (int)(dm.widthPixels * PlayerGesture.this.LeftZone), dm.heightPixels);
        Rect volumeRect = new Rect((int)(dm.widthPixels * PlayerGesture.this.RightZone), 0, dm.widthPixels, dm.heightPixels);

        int x = (int) event.getX();
        int y = (int) event.getY();
        int evt = event.getAction();
        Utility.LogD("Debug", String.valueOf(evt));
        switch (evt) {
            case MotionEvent.ACTION_DOWN:
                // Starts a gesture. Brightness and volume baselines are zeroed so levels are
                // relative to this drag, and the long-press runnable is posted for
                // LONG_PRESS_TIMEOUT.
                _startPoint = new Point(x, y);
                _lastPoint = new Point(x, y);
                Utility.LogD("Debug", String.format("x=%d, y=%d", x, y));
                _startBrightness = _startVolume = _lastBrightness = _lastVolume = 0;
                _getstureType = GestureType.None;
                _moveEventCount = 0;
                mCounter++;
                isReleased = false;
                isMoved = false;
                _isDoubleTap = false;
                if(this._parent != null && this._parent.MainHandler != null) {
                    this._parent.MainHandler.postDelayed(mLongPressRunnable, LONG_PRESS_TIMEOUT);
                }
                ObserverManager.getInstance().notify("notify_playerpanelview_canceldismiss", null, null);
                // While the controller is zooming, a one-finger drag pans instead of being
                // classified.
                if (_controller != null && _controller.isZooming())
                    _getstureType = GestureType.Drag;
                Utility.LogD("event", "ACTION_DOWN");
                // Shifts the current press time into the previous slot for the double-tap test.
                _lastDownTime = _curDownTime;
                _curDownTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Any extra finger clears the tap timestamps, so a multi-finger touch cannot be
                // taken as a double tap.
                _lastDownTime = 0;
                _lastUpTime = 0;
                _curDownTime = 0;
                _curUpTime = 0;
                _isDoubleTap = false;
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                _lastDownTime = 0;
                _lastUpTime = 0;
                _curDownTime = 0;
                _curUpTime = 0;
                _isDoubleTap = false;
                // A pinch starts only when exactly two fingers are down. It records the spans that
                // later scales are relative to and sends code 1025.
                if (event.getPointerCount() == 2) {
                    _initX = Math.abs(event.getX(0) - event.getX(1));
                    _initY = Math.abs(event.getY(0) - event.getY(1));
                    _getstureType = GestureType.Zoom;
                    _controller.onOperationClickListener(1025, null);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                // Lifting a finger ends a pinch with code 1026 and sets the type back to None, so
                // later moves of the remaining finger can be classified again.
                _getstureType = GestureType.None;
                _controller.onOperationClickListener(1026, null);
                break;
            case MotionEvent.ACTION_UP:
                isReleased = true;
                _lastPoint = null;
                ObserverManager.getInstance().notify("notify_playerpanelview_resetdismiss", null, null);
                // Stops here when there is no start point, as after a cancel.
                if (_startPoint == null)
                    break;
                _isDoubleTap = false;
                _lastUpTime = _curUpTime;
                _curUpTime = System.currentTimeMillis();
                Utility.LogD("Debug", String.valueOf(_curUpTime - _curDownTime) + ", " + String.valueOf(_curDownTime - _lastUpTime) + ", " + String.valueOf(_lastUpTime - _lastDownTime));
                // A double tap needs the four times in strict order, both presses under 500 ms and
                // the gap under 600 ms. Downs at 1000 and 1500 with ups at 1200 and 1700 give
                // presses of 200 and a gap of 300, so code 1027 is sent. The _lastDownTime > 0
                // term rejects the first tap after a reset.
                if (_curUpTime > _curDownTime && _curDownTime > _lastUpTime && _lastUpTime > _lastDownTime && _lastDownTime > 0 &&
                        (_curUpTime - _curDownTime) < 500 && (_curDownTime - _lastUpTime) < 600 && (_lastUpTime - _lastDownTime) < 500) {
                    _isDoubleTap = true;
                    _controller.onOperationClickListener(1027, null);
                }
                // A release is a tap, forwarded to handleTouchEvent, unless it was a double tap.
                // It is also not a tap if it followed at least MIN_MOVE_TIMES moves that left the
                // start point or extended a seek.
                if(_isDoubleTap || _moveEventCount >= MIN_MOVE_TIMES && (Math.abs(x - _startPoint.x) > MIN_MOVE_DISTANCE || Math.abs(y - _startPoint.y) > MIN_MOVE_DISTANCE ||
                        isMoveInProgressRect)){
                    Utility.LogD("event", "ACTION_UP");
                }
                else {
                    _controller.handleTouchEvent();
                }
                
                // Ending a seek drag sends 1030 with false. If under 200 ms have passed since
                // _lastEventTime, the added-up seek is dropped. Otherwise the seek is scheduled
                // one second later, replacing any pending one, so another drag in that second can
                // extend it.
                if (_getstureType == GestureType.ProgressBar) {
                    _controller.onOperationClickListener(1030,false);
                    if (_lastEventTime != null && (new Date().getTime() - _lastEventTime.getTime() < 200)) {
                        _lastEventTime = new Date();
                        _startPoint = null;
                        _totalMovePos = 0;
                        _lastPos = 0;
                        _startPos = 0;
                        isMoveInProgressRect = false;
                        
                        break;
                    }
                    if (isMoveInProgressRect && this._parent != null && this._parent.MainHandler != null) {
                        this._parent.MainHandler.removeCallbacks(mSeekToRunnable);
                        this._parent.MainHandler.postDelayed(mSeekToRunnable, 1000);
                        _startPoint=null;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled seek drag clears the seek state. A seek already posted then finds
                // isMoveInProgressRect false and does nothing.
                if (_getstureType == GestureType.ProgressBar){
                    this._controller.onOperationClickListener(1030,false);
                    _totalMovePos = 0;
                    _lastPos = 0;
                    _startPos = 0;
                    _lastEventTime = null;
                    isMoveInProgressRect = false;
                }
                isReleased = true;
                _isDoubleTap = false;
                _startPoint=null;
                _lastPoint= null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Every move is counted and keeps the panel from auto-dismissing, even when the
                // controller is locked and nothing else happens.
                _moveEventCount++;
                ObserverManager.getInstance().notify("notify_playerpanelview_canceldismiss",null,null);
                if (_startPoint == null || _controller == null || _controller.isLocked()) {
                    break;
                }
                // From the fifth move on the tap timestamps are cleared, so a drag cannot complete
                // a double tap.
                if (_moveEventCount >= MIN_MOVE_TIMES) {
                    _lastDownTime = 0;
                    _lastUpTime = 0;
                    _curDownTime = 0;
                    _curUpTime = 0;
                    _isDoubleTap = false;
                }
                // Acts only after enough moves and once the finger has left the start point by
                // more than MIN_MOVE_DISTANCE; a pinch passes regardless of distance.
                if(_moveEventCount >= MIN_MOVE_TIMES && (Math.abs(x - _startPoint.x) > MIN_MOVE_DISTANCE || Math.abs(y - _startPoint.y) > MIN_MOVE_DISTANCE || _getstureType == GestureType.Zoom)) {

                    Utility.LogD("event", String.format("ACTION_MOVE(x=%1$s,y=%2$s,sx=%3$s,sy=%4$s,count=%5$s)", x, y, _startPoint.x, _startPoint.y, _moveEventCount));
                    if(Math.abs(_startPoint.x - x) > MIN_MOVE_DISTANCE || Math.abs(_startPoint.y - y) > MIN_MOVE_DISTANCE) //手指移动时也当作没有点手指
                    	isMoved = true;

                    // The type is chosen once per gesture. Seeking needs a pending seek, or a
                    // horizontal distance over five times the vertical one on the position view or
                    // a capture panel, e.g. 60 px across and 10 down (60 > 50). Brightness or
                    // volume needs vertical over twice horizontal, e.g. 40 down and 15 across (40
                    // > 30), plus the zone holding the current point. Anything between stays None
                    // and is tried again on the next move.
                    if (_getstureType == GestureType.None && !_controller.isZooming()) {
                        if(isMoveInProgressRect || (Math.abs(x - _startPoint.x) > Math.abs(y - _startPoint.y) * MIN_X_MULTIPLES_Y
                                && currentView != null && (currentView.getId() == R.id.GestureControllPlayPosView || currentView instanceof CaptureView))) {
                            _getstureType = GestureType.ProgressBar;
                            this._controller.onOperationClickListener(1030, true);
                            // Code 1030 with true marks the seek start; _startPos keeps its value
                            // when a pending seek already set it.
                            _lastPos = _controller.getPos();
                            if (_startPos == 0)
                                _startPos = _lastPos;
                        }
                        else if (Math.abs(y - _startPoint.y) > Math.abs(x - _startPoint.x) * MIN_Y_MULTIPLES_X) {
                            if (brightnessRect.contains(x, y))
                                _getstureType = GestureType.Brightness;
                            else if (volumeRect.contains(x, y))
                                _getstureType = GestureType.Volume;
                        }                    
                        
                    }
                    if (_getstureType == GestureType.Zoom && event.getPointerCount() == 2) {
                        float cx = Math.abs(event.getX(0) - event.getX(1));
                        float cy = Math.abs(event.getY(0) - event.getY(1));
                        float zoomScale;
                        // The ratio follows whichever axis span changed more; for example, a span
                        // going from 200 to 300 px gives 1.5. An axis with a zero initial span is
                        // not used while the other one has a span.
                        if (_initY == 0 || (_initX > 0 && Math.abs(cx - _initX) > Math.abs(cy - _initY)))
                            zoomScale = cx / _initX;
                        else
                            zoomScale = cy / _initY;
                        Utility.LogD("Debug", "zoomScale: " + String.valueOf(zoomScale));
                        // Sends the scale relative to the spans at pinch start with code 1024.
                        _controller.onOperationClickListener(1024, zoomScale);
                    }
                    else if (_getstureType == GestureType.Drag && _lastPoint != null) {
                        // Moves along only one axis are skipped without updating _lastPoint, so
                        // their distance is added to the next delta sent with 1023.
                        if (x - _lastPoint.x == 0 || y - _lastPoint.y == 0)
                            break;
                        Point point = new Point(x - _lastPoint.x, y - _lastPoint.y);
                        _controller.onOperationClickListener(1023, point);
                        _lastPoint.x = x;
                        _lastPoint.y = y;
                    }
                    else if(_getstureType == GestureType.ProgressBar){
                        Utility.LogD("event", "Flying Progress");
                        // Steps within 500 ms of the first seek step are skipped. Because
                        // _startPoint is not reset for them, their distance is counted by the
                        // first step after the pause.
                        if (_lastEventTime!=null && (new Date().getTime() - _lastEventTime.getTime()) < 500)
                            break;
                        // Cancelling the pending seek keeps the real seek from running while the
                        // finger is still moving.
                        if (this._parent != null && this._parent.MainHandler != null) {
                            this._parent.MainHandler.removeCallbacks(mSeekToRunnable);
                        }
                        AnalyticsHelper.onEvent(_parent, "PlayerControl", "flyProgress");
                        
                        int distance = x - _startPoint.x;
                        if(_lastEventTime == null)
                            _lastEventTime = new Date();
                        // Steps of 2 px or less are not applied. Since _startPoint is reset below
                        // in either case, their distance is lost.
                        if (isEffective(distance, 2)) {
                            isMoveInProgressRect = true;
                            _totalMovePos += distance;
                            int duration=_controller.getDuration();
                            int pos = _startPos + _totalMovePos * 1000 / (Utility.getPxPerSecond(duration / 1000));
                            if (pos < 0)
                                pos = 0;
                            else if (pos >= duration)
                                pos = duration;
                            // Percent of the duration for the preview label, 100 when duration is
                            // 0; e.g. 75000 of 300000 ms shows 25%. Code 1019 gets the label, and
                            // 1031 gets the position plus whether it went backward from the
                            // previous preview.
                            int percent = 100;
                            if(duration > 0)
                                percent = pos * 100 / duration;

                            _controller.onOperationClickListener(1019
                                    ,Utility.getTimeString(pos / 1000) + String.format(" (%d%%)", percent));
                            _controller.onOperationClickListener(1031,new Object[]{pos,pos < _lastPos});
                            _lastPos = pos;                        
                        }
                        
                        _startPoint = new Point(x,y);
                    }
                    else if (_getstureType == GestureType.Brightness) {
                        _lastEventTime=null;
                        Utility.LogD("event", "Flying left");
                        AnalyticsHelper.onEvent(_parent,"PlayerControl","flyLeft");
                        // Vertical distance from the gesture start as a percentage of screen
                        // height, positive downwards: 300 px down on a 1080 px screen gives 27.
                        // Only the change from the last applied level is sent, so the controller
                        // receives increments.
                        int curlevel = (y - _startPoint.y) * 100 / dm.heightPixels;                        
                        if(isEffective(curlevel, 5)) {
                            int bright = getEffectiveLevel(curlevel, _startBrightness);
                            this._controller.updateBright(bright - _lastBrightness);
                            _lastBrightness = bright;
                        }
                    }
                    else if (_getstureType == GestureType.Volume) {
                        _lastEventTime=null;
                        Utility.LogD("event", "Flying right");
                        AnalyticsHelper.onEvent(_parent,"PlayerControl","flyRight");
                        // Same mapping as brightness, applied to volume for the right half.
                        int curlevel= (y - _startPoint.y) * 100 / dm.heightPixels;
                        if(isEffective(curlevel, 5)) {
                            int volume = getEffectiveLevel(curlevel, _startVolume);
                            this._controller.updateVolume(volume - _lastVolume);
                            _lastVolume = volume;                        
                        }
                    }
                }
                break;
        }
        return false;
    }
    
    public void cannelThread(){
    	// Removes a pending long-press callback and drops the activity and controller. A seek
    	// still posted then sees no controller and does nothing.
    	if(this._parent != null && this._parent.MainHandler != null) {
            this._parent.MainHandler.removeCallbacks(mLongPressRunnable);
        }
        this.mLongPressRunnable =null;
        this._parent=null;
        this._controller = null;
    }

    /**
     * True when the magnitude exceeds base, so a value equal to base is ignored.
     */
    private boolean isEffective(int curlevel, int base){
        return Math.abs(curlevel) > base ;
    }

    /**
     * Turns a percentage drag into a level: 5 points are a dead zone, then each 12 points is one
     * step. Steps are rounded away from zero, and the sign is inverted so dragging up raises the
     * level. For 27 down: 27 - 5 = 22, ceil(22 / 12) = 2, result startpos - 2. For 27 up: -22,
     * floor(-22 / 12) = -2, result startpos + 2.
     */
    private int getEffectiveLevel(int curlevel, int startpos){
        int effectValue = curlevel > 0 ? curlevel - 5: curlevel + 5;
        return effectValue > 0 ? startpos - (int) Math.ceil(effectValue/12.0) : startpos - (int) Math.floor(effectValue/ 12.0);
    }
}
