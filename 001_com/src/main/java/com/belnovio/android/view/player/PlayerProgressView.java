/*
 * Drives a player panel's seek bar and its position and duration labels. onPlayerReady sets up the
 * bar from the Controller and starts a one-second tick on the UI thread. Each tick reads the
 * player position, passes it through fixDiscontinuePos, which keeps an anchor pair of player and
 * UI positions plus stall counters, and writes the result with setProgress. While the user drags
 * the bar, _isWorking pauses the ticks; the drag end seeks the controller and re-anchors the
 * mapping. Gesture and cache progress arrive as ObserverManager notifications while attached, and
 * onPlayerClose stops the tick and resets the display.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.model.PlayItem;
import com.molivideo.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerProgressView extends RelativeLayout implements MRObserver {
    private Timer _updateTimer;
    private Controller _controller;
    private TextView _positonTextView;
    private TextView _durationTextView;
    private TextView _spliterTextView;
    private SeekBar _seekBar;
    /**
     * True between the start and end of a user drag; updateProgressView does nothing while it is
     * set, so ticks don't fight the user's thumb.
     */
    private boolean _isWorking;
    private final int LIVEMAXDURATION = 86400000;
    private int _lastPos = 0;
    /**
     * Anchor pair: the UI position and the player position recorded at the last detected jump or
     * seek. fixDiscontinuePos returns the anchor UI position plus how far the player has moved
     * since the anchor player position.
     */
    private int _last_discontinue_uipos = 0;
    private int _last_discontinue_pos = 0;
    /**
     * Player position seen on the previous tick, used to detect jumps and stalls.
     */
    private int _last_realpos = 0;
    private int _position_not_changed_times = 0;
    private Context _context;
    /**
     * Count of consecutive ticks where the player moved by less than 1000; _count_back_1000ms
     * counts how many of those moved backwards.
     */
    private int _last_diff_1000ms = 0;
    private int _count_back_1000ms = 0;

    public PlayerProgressView(Context context) {

        super(context);
        _context = context;
    }

    public PlayerProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public PlayerProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        ObserverManager.getInstance().addObserver("notify_player_gesturecontroll_progress_changed", this);
        ObserverManager.getInstance().addObserver("notify_player_cacheprogress_changed", this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling the timer also makes any tick already posted to the UI thread return, because
        // its timer no longer equals _updateTimer.
        ObserverManager.getInstance().removeObserver(this);
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimer.purge();
            _updateTimer = null;
        }
        _seekBar = null;
        _positonTextView = null;
        _durationTextView = null;
        _spliterTextView = null;
        _context = null;
        _controller = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        _seekBar = (SeekBar) findViewById(R.id.PlayseekBar);
        _positonTextView = (TextView) findViewById(R.id.PositionTextView);
        _durationTextView = (TextView) findViewById(R.id.DurationTextView);
        _spliterTextView = (TextView) findViewById(R.id.SpliterTextView);
        super.onFinishInflate();
    }

    public boolean isWorking() {
        return _isWorking;
    }

    public void onAttachedToController(Controller controller) {
        _controller = controller;
    }

    /**
     * Hides the bar, duration and splitter for live items and shows them otherwise; a null item
     * leaves visibility unchanged.
     */
    public void onPlayItemaChanged(PlayItem playItem) {
        if (playItem != null) {
            if (playItem.playItemSubType == PlayItem.PlayItemSubType.Live) {
                _seekBar.setVisibility(INVISIBLE);
                _durationTextView.setVisibility(INVISIBLE);
                if (_spliterTextView != null)
                    _spliterTextView.setVisibility(INVISIBLE);
            } else {
                _seekBar.setVisibility(VISIBLE);
                _durationTextView.setVisibility(VISIBLE);
                if (_spliterTextView != null)
                    _spliterTextView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Requires onFinishInflate and onAttachedToController to have run, otherwise it returns
     * without starting the tick.
     */
    public void onPlayerReady() {
        if (_seekBar == null || _controller == null)
            return;
        PlayItem item = _controller.getCurrentPlayItem();
        if (item != null && item.playItemSubType == PlayItem.PlayItemSubType.Live) {
            _seekBar.setVisibility(INVISIBLE);
            _durationTextView.setVisibility(INVISIBLE);
            if (_spliterTextView != null)
                _spliterTextView.setVisibility(INVISIBLE);
            // Live streams get a fixed maximum because they have no duration. The seek listener is
            // only attached in the non-live branch, so a live bar never seeks.
            _seekBar.setMax(LIVEMAXDURATION);
            _seekBar.setProgress(_controller.getPos());
        } else {
            _seekBar.setVisibility(VISIBLE);
            _durationTextView.setVisibility(VISIBLE);
            if (_spliterTextView != null)
                _spliterTextView.setVisibility(VISIBLE);
            int duration = _controller.getDuration();
            _seekBar.setMax(duration);
            _seekBar.setProgress(item != null ? item.getPostion() : _controller.getPos());
            _seekBar.setOnSeekBarChangeListener(new SeekBarOnClick());
            if (_durationTextView != null)
                _durationTextView.setText(Utility.getTimeString(duration / 1000));
        }

        // Seeds all three anchors with the start position, so the first tick maps the player
        // position 1:1 onto the bar.
        int startPos = item != null ? item.position : _controller.getPos();
        _last_realpos = startPos;
        _last_discontinue_pos = startPos;
        _last_discontinue_uipos = startPos;
        startUpdateTimer();
    }

    public void onPlayerClose() {
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimer.purge();
            _updateTimer = null;
        }
        if (_seekBar != null) {
            _seekBar.setOnSeekBarChangeListener(null);
            _seekBar.setMax(0);
            _seekBar.setProgress(0);
        }
        if (_positonTextView != null)
            _positonTextView.setText("00:00:00");
        if (_durationTextView != null)
            _durationTextView.setText("00:00:00");

        // The anchor fields are not reset here; the next onPlayerReady re-seeds them.
        _position_not_changed_times = 0;
        _last_diff_1000ms = 0;
        _count_back_1000ms = 0;
    }

    public void setProgress(int pos) {
        if (_positonTextView != null)
            _positonTextView.setText(Utility.getTimeString(pos / 1000));
        if (_seekBar != null)
            _seekBar.setProgress(pos);
        ObserverManager.getInstance().notify("notify_player_progress_changed", null, null);
    }

    /**
     * pos is a cache percentage scaled onto the bar's range; for example, max 600000 and pos 25
     * give a secondary progress of 150000.
     */
    public void setSecondaryProgress(int pos) {
        if (_seekBar != null) {
            int cache = _seekBar.getMax() * pos / 100;
            _seekBar.setSecondaryProgress(cache);
        }
    }

    public int getProgress() {
        return _seekBar != null ? _seekBar.getProgress() : 0;
    }

    public int getMax() {
        return _seekBar != null ? _seekBar.getMax() : 0;
    }

    /**
     * Uses a one-shot Timer that reschedules itself after each tick instead of a repeating
     * schedule. The next tick is therefore queued only after the previous update has run on the UI
     * thread.
     */
    private void startUpdateTimer() {
        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimer.purge();
            _updateTimer = null;
        }
        final Timer timer = new Timer();
        _updateTimer = timer;
        _updateTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                PlayerProgressView.this.post(new Runnable() {

                    @Override
                    public void run() {
                        // Drops a stale tick whose timer was replaced or cancelled before the
                        // posted runnable ran.
                        if (_updateTimer != timer)
                            return;
                        updateProgressView();
                        startUpdateTimer();
                    }
                });
            }
        }, 1000);
    }

    /**
     * Writes the corrected position only when there is no current item, when the item is live, or
     * when it is playing and within the duration. Otherwise it rewrites the bar's current
     * progress, which still refreshes the label and sends the progress notification.
     */
    public void updateProgressView() {
        if (_controller == null || _seekBar == null || _positonTextView == null || _isWorking)
            return;
        int dur = _controller.getDuration();
        int pos = _controller.getPos();
        pos = fixDiscontinuePos(pos, dur);
        if (_controller.getCurrentPlayItem() == null
                || _controller.getCurrentPlayItem().playItemSubType == PlayItem.PlayItemSubType.Live
                || (pos <= _controller.getDuration() && _controller.isPlaying())) {
            setProgress(pos);
        } else {
            setProgress(_seekBar.getProgress());
        }
    }

    // Maps the player position onto the UI position, absorbing jumps and
    // nudging the UI forward when the reported position stalls or wobbles.
    private int fixDiscontinuePos(int pos, int dur) {
        // uipos is what the bar currently shows, which can differ from the player position after
        // earlier corrections.
        int uipos = _seekBar.getProgress();

        Utility.LogD("time", "fix pos=" + pos + " uipos=" + uipos);

        // A jump forward of more than 120000 or backward of more than 1000 since the last tick
        // starts a new anchor pair. From then on the UI keeps moving from where it was rather than
        // jumping with the player.
        if (pos > _last_realpos + 120000 || pos + 1000 < _last_realpos) {
            _last_discontinue_pos = pos;
            _last_discontinue_uipos = uipos;

            if (Utility.DEBUG) {
                ObserverManager.getInstance().notify(
                        "notify_playerlog",
                        null,
                        "fixDiscontinuePos: last_discontinue_pos=" + _last_discontinue_pos
                                + " last_discontinue_uipos=" + _last_discontinue_uipos);
            }
        }

        // Example: anchors player 50000 and UI 48000, with the player now at 53000, give diff 3000
        // and a returned position of 51000.
        int diff = pos - _last_discontinue_pos;

        boolean need_auto_fix_position = false;
        // The position changed during normal playback. Moves of less than 1000 are counted as
        // wobble; a larger move clears the wobble counters.
        if (pos != _last_realpos && _controller.isPlaying() && !_controller.isPlayerBuffering()) {
            if (Math.abs(_last_realpos - pos) < 1000) {
                ++_last_diff_1000ms;
                if (pos < _last_realpos)
                    ++_count_back_1000ms;
            } else {
                _last_diff_1000ms = 0;
                _count_back_1000ms = 0;
            }
            // More than 20 small-move ticks, with more than 3 of them backwards, force the UI
            // forward.
            if (_last_diff_1000ms > 20 && _count_back_1000ms > 3)
                need_auto_fix_position = true;
        } else if (pos == _last_realpos && _controller.isPlaying() && !_controller.isPlayerBuffering()
                && _controller.hasBufferingEvent()) {
            ++_position_not_changed_times;
            if (_position_not_changed_times > 20)
                need_auto_fix_position = true;
        } else {
            // Any other case, such as paused or buffering, clears all stall counters.
            _position_not_changed_times = 0;
            _last_diff_1000ms = 0;
            _count_back_1000ms = 0;
        }

        if (need_auto_fix_position) {
            // Chosen so that rpos below works out to uipos + 1000, pushing the bar one second past
            // what it shows now. For example, uipos 40000 gives 41000 whatever the anchors are.
            diff = uipos + 1000 - _last_discontinue_uipos;
            int fixed_error = _last_discontinue_uipos + diff;
            Utility.LogD("fixDiscontinuePos", "Fix position not changed: " + fixed_error);
            if (Utility.DEBUG) {
                ObserverManager.getInstance().notify("notify_playerlog", null,
                        "fixDiscontinuePos: Fix position not changed=" + fixed_error);
            }
        }

        int rpos = _last_discontinue_uipos + diff;

        // Must be stored after the checks above, which compare against the previous tick's value.
        _last_realpos = pos;
        return rpos;
    }

    @Override
    public void notify(String name, Object sender, Object data) {
        if (name.equals("notify_player_gesturecontroll_progress_changed")) {
            setProgress((Integer) data);
        } else if (name.equals("notify_player_cacheprogress_changed")) {
            setSecondaryProgress((Integer) data);
        }
    }

    /**
     * Listener attached only to non-live items by onPlayerReady. It shows the drag position live
     * and seeks the controller when the touch is released.
     */
    class SeekBarOnClick implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            AnalyticsHelper.onEvent(_context, "PlayerControl", "seek");

            int pos = seekBar.getProgress();
            // Re-anchors everything to the chosen position, so later ticks map the player position
            // 1:1 from the seek target and the jump isn't treated as a discontinuity.
            _lastPos = pos;
            _last_realpos = pos;
            _last_discontinue_pos = pos;
            _last_discontinue_uipos = pos;
            if (_controller != null) {
                _controller.onOperationClickListener(1030, false);
                _controller.seek(pos);
            }
            if (_positonTextView != null)
                _positonTextView.setText(Utility.getTimeString(pos / 1000));
            // Clearing the flag only after the seek lets ticks resume with the new anchors already
            // in place.
            _isWorking = false;
            ObserverManager.getInstance().notify("notify_playerpanelview_resetdismiss", null, null);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            _isWorking = true;
            // Records where the drag began so that onProgressChanged can tell whether each move
            // goes backwards.
            _lastPos = seekBar.getProgress();
            ObserverManager.getInstance().notify("notify_playerpanelview_canceldismiss", null, null);
            if (_controller != null) {
                _controller.onOperationClickListener(1030, true);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {
                int pos = 0;
                if (_seekBar != null)
                    pos = _seekBar.getProgress();
                if (_positonTextView != null)
                    _positonTextView.setText(Utility.getTimeString(pos / 1000));
                if (_controller != null) {
                    _controller.onOperationClickListener(1019, Utility.getTimeString(pos / 1000));
                    // Passes the new position and whether it lies before the previous drag
                    // position, then advances _lastPos for the next comparison.
                    _controller.onOperationClickListener(1031, new Object[] { pos,
                            pos < _lastPos });
                    _lastPos = pos;
                }
            } else {
                int pos = 0;
                int dur = 0;
                if (_seekBar != null)
                    pos = _seekBar.getProgress();
                if (_controller != null)
                    dur = _controller.getDuration();
                // A programmatic update that reaches exactly the duration sends the controller a
                // message with arg1 304.
                if (pos == dur) {
                    if (_controller != null) {
                        Message msg = new Message();
                        msg.arg1 = 304;
                        _controller.sendMessage(msg);
                    }
                }
            }
        }
    }

}
