/*
 * Base class for UI plugins driven by a host activity: every hook does nothing or returns a fixed
 * default, so a subclass overrides only the lifecycle, key, focus and data callbacks it needs. The
 * context is held from onActivityCreate until onActivityDestory clears it.
 */
package com.belnovio.android.plugin;

import android.content.Context;
import android.view.KeyEvent;

public class BaseUIPlugin {

	protected Context mContext = null;
	public void onActivityCreate(Context context)
	{
		mContext = context;
	}
	public void onActivityStart()
	{
		
	}
	public void onActivityPause()
	{
		
	}
	public void onActivityResume()
	{
		
	}
	public void onActivityStop()
	{
		
	}
	public void onActivityRestart()
	{
		
	}
	public void onActivityDestory()
	{
		mContext = null;
	}
	
	public void init()
	{
		
	}
	public void destory()
	{
		
	}
	
	public boolean handleKeyEvent(KeyEvent event)
	{
		return false;
	}
	
	public boolean onBackPressed()
	{
		return false;
	}
	
	public boolean onMenuPressed()
	{
		return false;
	}
	
	public boolean canFocused()
	{
		return false;
	}
	public void focused()
	{
		
	}
	public void lostFocused()
	{
		
	}

	/**
	 * Defaults to letting the activity finish; the other boolean hooks default to false, meaning
	 * the event is not handled.
	 */
	public boolean canActivityFinish() {
		return true;
	}
	public boolean willActivityFinish()
	{
		return false;
	}

	public boolean isWorking() 
	{
		return false;
	}
	
	public Object getData(int type, Object param)
	{
		return null;
	}
}
