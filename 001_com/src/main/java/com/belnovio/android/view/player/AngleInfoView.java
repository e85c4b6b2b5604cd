/*
 * An overlay that shows an image and a title, then hides itself one second after being shown
 * unless auto-dismiss is turned off. The child views and the hide runnable are set up in
 * onFinishInflate. show, resetDismiss and dismiss share that runnable to start, restart or cancel
 * the countdown. Detaching cancels any pending hide and clears the references, so later calls to
 * the setters do nothing.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.molivideo.android.R;

public class AngleInfoView extends RelativeLayout {
	private ImageView mAngleInfoImgImg = null;
	private TextView mAngleInfoTitle = null;
	/**
	 * Created only outside edit mode and cleared on detach; while it is null, resetDismiss
	 * schedules nothing and show cannot cancel a hide.
	 */
	private Runnable _dismissRunnable = null;
	public AngleInfoView(Context context)
	{
		super(context);
	}
	public AngleInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public AngleInfoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle); 
	}
	@Override
	protected void onFinishInflate() {
		// In the layout editor the child lookups and the runnable are skipped, which is why every
		// setter below checks for null.
		if(!this.isInEditMode())
		{
			this.mAngleInfoImgImg = (ImageView) this.findViewById(R.id.AngleinfoImg);
			this.mAngleInfoTitle = (TextView) this.findViewById(R.id.AngleinfoTitle);
			this._dismissRunnable = new Runnable() {
				public void run() {
					dismiss();
				}
			};
		}
		super.onFinishInflate();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	@Override
	protected void onDetachedFromWindow() {
		// Once these are null, setTitle, setImgRes, showTitle and showImg silently do nothing.
		mAngleInfoImgImg = null;
		mAngleInfoTitle = null;
		if(this._dismissRunnable != null)
		{
			this.removeCallbacks(this._dismissRunnable);
			this._dismissRunnable = null;
		}
		this.removeAllViews();
		super.onDetachedFromWindow();
	}
	public void resetDismiss()
	{
		if(this._dismissRunnable !=  null)
		{
			// Removing before posting restarts the countdown, so each call pushes the hide back to
			// one second from now instead of queuing a second run.
			this.removeCallbacks(this._dismissRunnable);
			this.postDelayed(this._dismissRunnable, 1000);
		}
	}
	public boolean isShowing()
	{
		return this.getVisibility() == VISIBLE;
	}
	public void show()
	{
		show(true);
	}
	public void show(boolean autoDismiss)
	{
		if(!isShowing())
		{
			this.setVisibility(VISIBLE);
		}
		// With autoDismiss false, any pending hide is cancelled and the view stays visible until
		// dismiss is called.
		if(autoDismiss)
			resetDismiss();
		else if(this._dismissRunnable != null)
			this.removeCallbacks(this._dismissRunnable);
	}
	public void dismiss()
	{
		this.setVisibility(GONE);
		// The title is hidden too, so a later show displays it only if showTitle(true) is called
		// again.
		showTitle(false);
	}
	public void setTitle(int resId)
	{
		if(this.mAngleInfoTitle != null)
			this.mAngleInfoTitle.setText(resId);
	}
	public void setTitle(String value)
	{
		if(this.mAngleInfoTitle != null)
			this.mAngleInfoTitle.setText(value);
	}
	public void setImgRes(int resId)
	{
		if(this.mAngleInfoImgImg != null) this.mAngleInfoImgImg.setImageResource(resId);
	}
	public void showTitle(boolean value)
	{
		if(this.mAngleInfoTitle != null) this.mAngleInfoTitle.setVisibility(value ? VISIBLE : GONE);
	}
	public void showImg(boolean value)
	{
		if(this.mAngleInfoImgImg != null) this.mAngleInfoImgImg.setVisibility(value ? VISIBLE : GONE);
	}
}
