/*
 * A title bar with left and right buttons plus either a title or two to three tabs. setTabs fills
 * the tab buttons from string resource ids and wraps the caller's listener so the clicked tab
 * becomes the only selected one. setTitle shows the title and hides all tabs. _tabs holds the
 * visible tabs in order and is shared by the selection methods, so setTabs must run before a
 * selection can take effect.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.molivideo.android.R;

import java.util.ArrayList;

public class TopBarView extends LinearLayout {
	/**
	 * Visible tab buttons in the order of the ids given to setTabs; null until setTabs first
	 * accepts ids.
	 */
	private ArrayList<Button> _tabs = null;

	public TopBarView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.topbar, this, true);
	}

	public TopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.topbar, this, true);
	}

	public void setTabs(int[] ids, OnClickListener listener) {

		// Only two or three ids are accepted; any other count returns early and leaves the
		// previous tabs untouched.
		if (ids.length <= 1 || ids.length > 3)
			return;

		if (_tabs == null) {
			_tabs = new ArrayList<Button>();
		}
		_tabs.clear();

		Button btnTab1 = (Button) findViewById(R.id.btn_tab1);
		Button btnTab2 = (Button) findViewById(R.id.btn_tab2);
		Button btnTab3 = (Button) findViewById(R.id.btn_tab3);
		btnTab1.setVisibility(View.VISIBLE);
		btnTab1.setText(ids[0]);
		_tabs.add(btnTab1);
		// With two ids, the middle button is hidden and the second id goes to the third button:
		// {a, b} gives tab1 = a and tab3 = b, with _tabs holding two buttons.
		if (ids.length == 3) {
			btnTab2.setVisibility(View.VISIBLE);
			btnTab2.setText(ids[1]);
			_tabs.add(btnTab2);
		} else {
			btnTab2.setVisibility(View.GONE);
			btnTab2.setText("");
		}
		btnTab3.setVisibility(View.VISIBLE);
		btnTab3.setText(ids[ids.length - 1]);
		_tabs.add(btnTab3);

		OnClickListener onClickLisntener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selection is updated before the caller's listener runs, so the listener already
				// sees the new selected state.
				setSelectedButton((Button) v);
				if (listener != null)
					listener.onClick(v);
			}

		};
		for (Button btn : _tabs) {
			btn.setOnClickListener(onClickLisntener);
		}
	}

	public void setTitle(String title) {
		TextView textView = (TextView) findViewById(R.id.top_title);
		textView.setVisibility(View.VISIBLE);
		textView.setText(title);

		Button btnTab1 = (Button) findViewById(R.id.btn_tab1);
		Button btnTab2 = (Button) findViewById(R.id.btn_tab2);
		Button btnTab3 = (Button) findViewById(R.id.btn_tab3);
		btnTab1.setVisibility(View.GONE);
		btnTab2.setVisibility(View.GONE);
		btnTab3.setVisibility(View.GONE);
	}

	public void setLeftButton(int resId, int imgSrcId, OnClickListener listener) {
		Button btn = (Button) findViewById(R.id.btn_left);
		btn.setVisibility(View.VISIBLE);
		
		btn.setOnClickListener(listener);
		// A non-positive image id replaces any background with plain white.
		if (imgSrcId > 0) {
			btn.setBackgroundResource(imgSrcId);
		} else {
			btn.setBackgroundDrawable(null);
			btn.setBackgroundColor(Color.WHITE);
		}

		// A non-positive string id clears the text.
		if (resId > 0) {
			btn.setText(resId);
		} else
			btn.setText("");
	}
	
	public void setLeftButtonHidden(boolean hidden){
		findViewById(R.id.btn_left).setVisibility(hidden?View.GONE: View.VISIBLE);
	}
	
	public void setRightButtonHidden(boolean hidden){
		findViewById(R.id.btn_right).setVisibility(hidden? View.GONE:View.VISIBLE);
	}
	
	public void setLeftButtonText(String text){
		Button btn = (Button) findViewById(R.id.btn_left);
		btn.setText(text);
	}
	
	public void setLeftButtonEnabled(boolean enable){
		Button btn = (Button) findViewById(R.id.btn_left);
		btn.setEnabled(enable);
	}
	
	public void setRightButtonEnabled(boolean enabled){
		Button btn = (Button) findViewById(R.id.btn_right);
		btn.setEnabled(enabled);
	}

	public void setRightButton(int resId, int imgSrcId, OnClickListener listener) {
		Button btn = (Button) findViewById(R.id.btn_right);
		btn.setVisibility(View.VISIBLE);
		
		btn.setOnClickListener(listener);
		if (resId > 0) {
			btn.setText(resId);
		} else
			btn.setText("");

		if (imgSrcId > 0)
			btn.setBackgroundResource(imgSrcId);
		else {
			btn.setBackgroundDrawable(null);
			btn.setBackgroundColor(Color.WHITE);
		}
	}

	public Button getRightButton() {
		return (Button) findViewById(R.id.btn_right);
	}

	public void setSelectedIndex(int index) {
		// An index past the last tab is ignored; for example, with two tabs, index 2 changes
		// nothing.
		if (_tabs != null && index <= _tabs.size() - 1) {
			for (Button button : _tabs) {
				button.setSelected(false);
			}
			_tabs.get(index).setSelected(true);
		}
	}

	/**
	 * Does nothing until setTabs has created _tabs, then marks only the given button as selected.
	 */
	private void setSelectedButton(Button btn) {
		if (_tabs != null) {
			for (Button button : _tabs) {
				button.setSelected(false);
			}
			btn.setSelected(true);
		}
	}
}
