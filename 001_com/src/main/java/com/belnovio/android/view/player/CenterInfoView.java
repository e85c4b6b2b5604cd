/*
 * Shows a centered notice made of a title, an image and a button, with visibility used for show
 * and dismiss. Tapping the image sends operation 1000 to the attached Controller unless it reports
 * being locked. Every setter null-checks its child, so after detach they do nothing.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.molivideo.android.R;

public class CenterInfoView extends LinearLayout{
	
	public CenterInfoView(Context context) {
		super(context);
	}

	public CenterInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private Button mBtn = null;
	private TextView mTitle = null;
	private ImageView mImg = null;
	/**
	 * Set by onAttachedToController and not cleared on detach.
	 */
	private Controller mController = null;
	
	@Override
	protected void onFinishInflate() {
		if(!isInEditMode()){
			mBtn = (Button)this.findViewById(R.id.CenterInfoBtn);
			mTitle = (TextView)this.findViewById(R.id.CenterInfoTitle);
			mImg = (ImageView)this.findViewById(R.id.CenterInfoImg);
			
			
			// Before onAttachedToController is called, taps are ignored.
			mImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mController != null && !mController.isLocked()){
						mController.onOperationClickListener(1000, null);
					}
					
				}
			});
			
		}
		super.onFinishInflate();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Child references are dropped and all children removed, so later setter calls become
		// no-ops.
		mBtn = null;
		mTitle = null;
		mImg = null;
		this.removeAllViews();
		super.onDetachedFromWindow();
	}
	
	public void onAttachedToController(Controller controller) {
		mController = controller;
	}
	
	public boolean isShowing(){
		return this.getVisibility() == VISIBLE;
	}
	
	public void show(){
		this.setVisibility(VISIBLE);
	}
	
	public void dismiss(){
		this.setVisibility(GONE);
	}
	
	public void setTitle(int resId){
		if(mTitle != null){
			mTitle.setText(resId);
		}
	}
	
	public void setTitle(String t){
		if(mTitle != null){
			mTitle.setText(t);
		}
	}
	
	public void setImgRes(int resId){
		if(mImg != null){
			mImg.setImageResource(resId);
		}
	}
	
	public void setBtnTitle(int resId){
		if(mBtn != null){
			mBtn.setText(resId);
		}
	}
	
	public void setBtnTitle(String t){
		if(mBtn != null){
			mBtn.setText(t);
		}
	}
	
	public void showTitle(boolean show){
		if(mTitle != null){
			mTitle.setVisibility(show ? VISIBLE : GONE);
		}
	}
	
	public void showImg(boolean show){
		if(mImg != null){
			mImg.setVisibility(show ? VISIBLE : GONE);
		}
	}
	
	public void showBtn(boolean show){
		if(mBtn != null){
			mBtn.setVisibility(show ? VISIBLE : GONE);
		}
	}
}
