/*
 * Provides a title bar with left and right buttons that can serve as an ActionBarSherlock custom
 * view through CustomActionBarProvider. createMRTopBar inflates a layout whose root is this class
 * and calls init, which looks up the title and both buttons. The constructors do not call init, so
 * until it runs those fields are null and every method that checks them does nothing. Buttons can
 * be restyled in place with an image or background plus a listener, or replaced by inflating a new
 * layout into the left or right container. AttachCustomViewToActionBar installs the bar and wires
 * the left button to MRSlidingBaseActivity.toggle when hosted there.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.belnovio.android.activity.MRSlidingBaseActivity;
import com.belnovio.android.widget.CustomActionBarProvider;
import com.molivideo.android.R;

public class MRTopBar extends RelativeLayout implements CustomActionBarProvider {
    private Context mContext;

    private TextView _titleView;
    /**
     * Public so callers can reach the button directly. Only init assigns it here.
     */
    public View leftView;
    public View rightView;

    private static final int BTN_LEFT_RES_ID = R.id.LeftView;
    private static final int BTN_RIGHT_RES_ID = R.id.RightView;

    private static final int LEFT_CONTAINER_RES_ID = R.id.actionbar_left_container;
    private static final int RIGHT_CONTAINER_RES_ID = R.id.actionbar_right_container;
    private static final int TITLE_RES_ID = R.id.TitleView;

    /**
     * Side selectors for the private helpers. Any value other than BTN_LEFT is handled as the
     * right side.
     */
    public static final int BTN_LEFT = 0;
    public static final int BTN_RIGHT = 1;

    public MRTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public MRTopBar(Context context) {
        super(context);
        this.mContext = context;
    }

    public static MRTopBar createMRTopBar(Context context, int layoutId) {
        LayoutInflater vi = LayoutInflater.from(context);
        // Inflated with no parent. The caller, or AttachCustomViewToActionBar, adds it to a view
        // tree.
        MRTopBar topbar = (MRTopBar) vi.inflate(layoutId, null);
        topbar.init();
        return topbar;
    }

    public void init() {
        _titleView = (TextView) findViewById(R.id.TitleView);
        rightView = (View) findViewById(BTN_RIGHT_RES_ID);
        leftView = (View) findViewById(BTN_LEFT_RES_ID);
    }

    public void setLeftButtonOnClick(View.OnClickListener l) {
        if (leftView != null) {
            leftView.setOnClickListener(l);
        }
    }

    public void setRightButtonOnClick(View.OnClickListener l) {
        if (rightView != null) {
            rightView.setOnClickListener(l);
        }
    }

    /**
     * Same effect as setTitle.
     */
    public void setTtile(String s) {
        if (_titleView != null)
            _titleView.setText(s);
    }

    public void setTtile(int resid) {
        if (_titleView != null)
            _titleView.setText(resid);
    }

    /**
     * Change behavior for ImageButton or ImageView and TextView
     */

    private void changeImageBtnBehavior(int resId, OnClickListener listener, int btn_mode) {
        int btn_id = btn_mode == BTN_LEFT ? BTN_LEFT_RES_ID : BTN_RIGHT_RES_ID;
        View btn = (View) findViewById(btn_id);
        if (btn != null) {
            // A null listener keeps any existing click listener instead of clearing it.
            if (listener != null)
                btn.setOnClickListener(listener);
            // The button is always made visible, even when only the listener changes.
            btn.setVisibility(View.VISIBLE);

            // ImageButton is checked first although it is also an ImageView, and both branches set
            // the image. Any other view, such as a TextView, gets the resource as its background.
            // A resId of 0 or less leaves the look unchanged.
            if (btn instanceof ImageButton) {
                ImageButton imgbtn = (ImageButton) btn;
                if (resId > 0)
                    imgbtn.setImageResource(resId);
            } else if (btn instanceof ImageView) {
                ImageView imgv = (ImageView) btn;
                if (resId > 0)
                    imgv.setImageResource(resId);
            } else {
                if (resId > 0)
                    btn.setBackgroundResource(resId);
            }
            btn.invalidate();
        }
    }

    /**
     * Change layout of a button
     */
    private void changeBtnLayout(LayoutInflater inflator, int resId, OnClickListener listener, int btn_mode) {
        // Unlike changeImageBtnBehavior, a missing inflater or layout id throws
        // IllegalArgumentException instead of being ignored.
        if (null == inflator || resId <= 0)
            throw new IllegalArgumentException("Invalid argument for setting cutom actionbar");
        int btn_container_id = (btn_mode == BTN_LEFT) ? LEFT_CONTAINER_RES_ID : RIGHT_CONTAINER_RES_ID;

        ViewGroup btn_container = (ViewGroup) findViewById(btn_container_id);
        if (btn_container != null) {
            // Replaces whatever button layout the container held. leftView and rightView still
            // refer to the views init found, not to the one added here.
            if (btn_container.getChildCount() > 0)
                btn_container.removeAllViews();
            // Inflated without attaching so the listener is set on the inflated layout root, which
            // is then added to the container.
            View btn = inflator.inflate(resId, btn_container, false);
            btn_container.addView(btn);
            btn.setOnClickListener(listener);
        }
    }

    @Override
    public void AttachCustomViewToActionBar(com.actionbarsherlock.app.ActionBar actionBar) {
        if (actionBar != null) {
            // setDisplayOptions replaces the whole option set, so only the custom view stays
            // enabled.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Outside MRSlidingBaseActivity, a tap on the left button does nothing.
                    if (mContext instanceof MRSlidingBaseActivity) {
                        MRSlidingBaseActivity parent = (MRSlidingBaseActivity) mContext;
                        parent.toggle();
                    }
                }

            };
            // Image resource 0 keeps the current left icon, so only the listener and visibility
            // change.
            this.changeImageBtnBehavior(0, listener, BTN_LEFT);
            // The bar fills the whole custom view area.
            actionBar.setCustomView(this, new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void setTitle(String title) {
        if (_titleView != null) {
            _titleView.setText(title);
        }
    }

    @Override
    public void changeLeftBtnBehavior(int imageResId, View.OnClickListener listener) {
        this.changeImageBtnBehavior(imageResId, listener, BTN_LEFT);
    }

    @Override
    public void ChangeLeftBtnLayout(LayoutInflater inflator, int layoutResId, View.OnClickListener listener) {
        this.changeBtnLayout(inflator, layoutResId, listener, BTN_LEFT);
    }

    @Override
    public void changeRightBtnBehavior(int imageResId, View.OnClickListener listener) {
        this.changeImageBtnBehavior(imageResId, listener, BTN_RIGHT);
    }

    @Override
    public void changeRightBtnLayout(LayoutInflater inflator, int layoutResId, View.OnClickListener listener) {
        this.changeBtnLayout(inflator, layoutResId, listener, BTN_RIGHT);
    }

    @Override
    public void showRightView(boolean show) {
        if (rightView != null)
            rightView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showLeftView(boolean show) {
        if (leftView != null)
            leftView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTitle(boolean show) {
        if (_titleView != null) {
            _titleView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View getTitleView() {
        return _titleView;
    }

    @Override
    public View getLeftView() {
        return leftView;
    }

    @Override
    public View getRightView() {
        return rightView;
    }

}
