/*
 * Row view that shows a device's name and IP with an icon and a selection indicator.
 * onFinishInflate looks up the child views (skipped in the layout editor), after which initData
 * fills in the texts. Every method checks for missing children. drawableStateChanged passes the
 * row's pressed state to the icon and both texts so they highlight together.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.molivideo.android.R;

public class ConnectionDeviceListItemView extends RelativeLayout {
	private ImageView _deviceIcon;
	private TextView _deviceTitle;
	private TextView _deviceIp;
	private ImageView _itemSelectedIndicator;



	public ConnectionDeviceListItemView(Context context) {
		super(context);
	}

	public ConnectionDeviceListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	private void setChildPressed(boolean pressed)
	{
		if(_deviceIcon != null)
			_deviceIcon.setPressed(pressed);
		if(_deviceTitle != null)
			_deviceTitle.setPressed(pressed);
		if(_deviceIp != null)
			_deviceIp.setPressed(pressed);
	}
	
	@Override
	protected void drawableStateChanged() {
		setChildPressed(isPressed());
		super.drawableStateChanged();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// In the layout editor the fields stay null, which is why every method checks them before
		// use.
		if (isInEditMode()) {
			return;
		}
		this._deviceIcon = (ImageView)findViewById(R.id.device_icon);
		this._deviceTitle = (TextView)findViewById(R.id.device_name);
		this._deviceIp = (TextView)findViewById(R.id.device_ip);
		this._itemSelectedIndicator = (ImageView) findViewById(R.id.device_selected_indicator);
	}
	
	public void initData(String name, String ip)
	{
		if(_deviceTitle != null)
			_deviceTitle.setText(name);
		if(_deviceIp != null)
			_deviceIp.setText(ip);	
	}
	
	public String getDeviceItemName()
	{
		if(_deviceTitle != null)
			return (String)_deviceTitle.getText();
		
		// Returns an empty string when the title view was never found.
		return "";
	}
	
	public void showSelectedIndicator(boolean isShow)
	{
		if(_itemSelectedIndicator != null)
		{
			if(isShow)
			{
				_itemSelectedIndicator.setVisibility(View.VISIBLE);
			}
			else
			{
				// GONE also removes the indicator's space from the row.
				_itemSelectedIndicator.setVisibility(View.GONE);
			}
		}
	}

}
