/*
 * Shows a text label over the player that can be placed, selected and dragged. Tapping a label
 * toggles its editing state and clears editing on its siblings. Its edit button finds the
 * enclosing CaptureView and opens the editor with the label's text and Integer tag. While editing,
 * a touch drag that passes a 5-pixel threshold moves the label by changing its layout margins, and
 * the drag swallows the touch so it does not also count as a tap.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.molivideo.android.R;

public class PlayerTextView extends RelativeLayout {
    private boolean _isDraging = false;
    private Point _startPoint;
    private TextView _textView;
    private ImageButton _editButton;
    private boolean _isEditing;

    public PlayerTextView(Context context) {
        super(context);
    }

    public PlayerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        _textView = null;
        _editButton = null;
        super.onDetachedFromWindow();
    }

    protected void onFinishInflate() {
        if (!isInEditMode()) {
            _textView = (TextView) findViewById(R.id.TextView);
            _editButton = (ImageButton) findViewById(R.id.EditImageButton);
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Every child of the parent is cast to PlayerTextView, so this requires the
                    // parent to hold only these labels. Only one label stays in edit mode at a
                    // time.
                    setIsEditing(!_isEditing);
                    if (_isEditing) {
                        ViewGroup parent = (ViewGroup) getParent();
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            PlayerTextView child = (PlayerTextView) parent.getChildAt(i);
                            if (child != PlayerTextView.this) {
                                ((PlayerTextView) child).setIsEditing(false);
                            }
                        }
                    }

                }
            });

            _editButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    View parent =(View)getParent();
                    // Walks up the ancestors until it finds a CaptureView; if there is none, the
                    // tap does nothing.
                    while (parent != null && !(parent instanceof CaptureView)) {
                        parent = (View) parent.getParent();
                    }
                    if (parent != null && parent instanceof CaptureView) {
                        CaptureView captureView = (CaptureView) parent;
                        // The tag must be an Integer here, as set before addToView.
                        captureView.showEditView(_textView.getText().toString(), (Integer)getTag());
                    }
                }
            });
        }
        super.onFinishInflate();
    }

    /**
     * Cascades labels by their Integer tag, moving 20 pixels right and down per index. For
     * example, a 800-high view with tag 3 gives topMargin 200 + 60 = 260 and leftMargin 40 + 60 =
     * 100. An offset past the height minus 100, or past three quarters of the width, falls back to
     * the first slot.
     */
    public void addToView(RelativeLayout view) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int num = 0;
        Object tag = getTag();
        if (tag != null && tag instanceof Integer) {
            num = (Integer) getTag();
        }
        params.topMargin = view.getHeight() / 4 + num * 20;
        if (params.topMargin > view.getHeight() - 100) {
            params.topMargin = view.getHeight() / 4;
        }
        params.leftMargin = (40 + num * 20);
        if (params.leftMargin > view.getWidth() * 3 / 4) {
            params.leftMargin = 40;
        }
        view.addView(this, params);
        view.bringChildToFront(this);

    }

    public void setText(String text) {
        if (_textView != null)
            _textView.setText(text);
    }

    /**
     * Has no effect before inflation or when the state is unchanged. Editing shows the edit button
     * and switches the text background color.
     */
    public void setIsEditing(boolean isEditing) {
        if (_textView != null) {
            if (_isEditing != isEditing) {
                _isEditing = isEditing;
                if (_isEditing) {
                    _textView.setBackgroundColor(getResources().getColor(R.color.player_textedit_bg));
                    _editButton.setVisibility(VISIBLE);
                } else {
                    _textView.setBackgroundColor(getResources().getColor(R.color.player_text_bg));
                    _editButton.setVisibility(INVISIBLE);
                }

            }
        }
    }

    /**
     * Moves the label by the given pixel deltas through its RelativeLayout margins, clamping at
     * zero so it can't leave the top or left edge.
     */
    public void Drag(int x, int y) {
        RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        if (params != null) {
            if (x != 0 || y != 0) {
                params.leftMargin += x;
                if (params.leftMargin < 0)
                    params.leftMargin = 0;
                params.topMargin += y;
                if (params.topMargin < 0)
                    params.topMargin = 0;
                setLayoutParams(params);
            }
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // A drag can only begin on a down event in edit mode; outside edit mode _startPoint stays
        // null and moves are ignored.
        if (action == MotionEvent.ACTION_DOWN && _isEditing) {
            _startPoint = new Point(x, y);
            _isDraging = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (_startPoint != null) {
                // Movement of more than 5 pixels on either axis turns the touch into a drag.
                if (!_isDraging && (Math.abs(x - _startPoint.x) > 5 || Math.abs(y - _startPoint.y) > 5)) {
                    _isDraging = true;
                }
                if (_isDraging) {
                    Drag(x - _startPoint.x, y - _startPoint.y);
                }
            }
        } else {
            // Up and cancel events clear the start point but leave _isDraging set. The up that
            // ends a drag is therefore consumed below, and the click listener does not toggle edit
            // mode.
            _startPoint = null;
        }
        if (_isDraging && _isEditing)
            return true;
        else
            return super.onTouchEvent(event);
    }

}
