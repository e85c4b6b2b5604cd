/*
 * Base layout for the app's screens, sending integer-coded messages to a Handler that subclasses
 * supply. A subclass assigns messageListener in createMessageListener, which init calls before
 * looking up the top bar, so init must run after the children are inflated. After destory, every
 * SendMessage overload does nothing because the handler is null.
 */
package com.belnovio.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.molivideo.android.R;

public class MainView extends LinearLayout {

	public Handler messageListener = null;
	/**
	 * The context must be an Activity or the cast throws; _context stays null unless it is an
	 * MReliPlayerActivity.
	 */
	public MainView(Context context) {
		super(context);
		if(context instanceof MReliPlayerActivity)
			this._context = (MReliPlayerActivity)context;
		this._currentContext = (Activity)context;
	}

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(context instanceof MReliPlayerActivity)
			this._context = (MReliPlayerActivity)context;
		this._currentContext = (Activity)context;
	}
	
	protected MReliPlayerActivity _context;
	protected Activity _currentContext;
	protected TopBarView topBarView = null;
	
	protected void init()
	{
		createMessageListener();
		
		topBarView = (TopBarView)this.findViewById(R.id.TopBarView);
	}
	
	/**
	 * Removes pending callbacks and messages, delayed ones included, and then drops the handler.
	 */
	public void destory()
	{
		if(this.messageListener != null)
			this.messageListener.removeCallbacksAndMessages(null);
		this.messageListener = null;
	}
	protected void createMessageListener()
	{
		
	}
	/**
	 * Subclasses may override this hook; the base returns null, meaning no dialog.
	 */
	public Dialog createDialog(int id)
	{
		return null;
	}
	public void prepareDialog(int id, Dialog dialog)
	{
		
	}
	public void SendMessage(int arg1)
	{
		if(messageListener != null)
		{
			messageListener.sendEmptyMessage(arg1);
		}
	}
	
	public void SendMessage(int arg1, long delayMillis)
	{
		if(messageListener != null)
		{
			messageListener.sendEmptyMessageDelayed(arg1, delayMillis);
		}
	}
	
	/**
	 * Strings are stored in the Bundle under "arg1" and "arg2", and a null key is skipped, so the
	 * receiver sees it as absent.
	 */
	public void SendMessage(int arg1, String key1, String key2)
	{
		if(messageListener != null)
		{
			Message msg = new Message();
			msg.what = arg1;
			Bundle data = new Bundle();
			if(key1 != null)
				data.putString("arg1", key1);
			if(key2 != null)
				data.putString("arg2", key2);
			msg.setData(data);
			messageListener.sendMessage(msg);
		}
	}
	
	public void SendMessage(int arg1, int key1, int key2)
	{
		if(messageListener != null)
		{
			Message msg = new Message();
			msg.what = arg1;
			msg.arg1 = key1;
			msg.arg2 = key2;
			messageListener.sendMessage(msg);
		}
	}
	
	public void SendMessage(int what, Bundle data)
	{
		if(messageListener != null)
		{
			Message msg = new Message();
			msg.what = what;
			msg.setData(data);
			messageListener.sendMessage(msg);
		}
	}
	
	public void SendMessage(Message msg)
	{
		if(messageListener != null)
		{
			messageListener.sendMessage(msg);
		}
	}
}
