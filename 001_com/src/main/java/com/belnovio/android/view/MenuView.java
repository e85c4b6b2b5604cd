/*
 * A horizontal menu bar that inflates its own layout and sends clicks from three rows of items to
 * the current player activity. Row one holds the main tabs, row two is an extra row that the More
 * item shows and hides, and row three is a download editing row that swaps places with row one.
 * One click listener serves every row item; it is built once against the activity instance found
 * at construction and does nothing if that instance is missing or finishing. Most actions first
 * check storage through Setting.isSDCardOK and show the no-storage message otherwise. A separate
 * listener on the select-all checkbox keeps MainDownloadView's selection in step with the box.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.belnovio.android.activity.FileListActivity;
import com.belnovio.android.activity.FolderListActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.ShareActivity;
import com.belnovio.util.MRUtility;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

public class MenuView extends LinearLayout {

	public MenuView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.menu, this, true);
		attatchEventListener();
	}

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.menu, this, true);
		attatchEventListener();
	}

	/**
	 * Holds whatever was last passed to setSelectedIndex; it is not range-checked or read back
	 * from the views.
	 */
	private int _selectedIndex;

	public void setSelectedIndex(int selectedIndex) {
		_selectedIndex = selectedIndex;
		LinearLayout MenuLayout1 = (LinearLayout) findViewById(R.id.MenuLayout1);
		// Only the child at selectedIndex gets the solid black background and all others get the
		// translucent one. For example, 1 with four children highlights child 1 and dims 0, 2 and
		// 3, while -1 or 4 dims all four.
		for (int i = 0, len = MenuLayout1.getChildCount(); i < len; i++) {
			if (i == selectedIndex) {
				MenuLayout1.getChildAt(i).setBackgroundResource(R.color.color_black);
			} else {
				MenuLayout1.getChildAt(i).setBackgroundResource(R.color.color_black_alpha);
			}
		}
	}

	public int getSelectedIndex() {
		return _selectedIndex;
	}

	public void showMoreMenu() {
		LinearLayout MenuLayout2 = (LinearLayout) findViewById(R.id.MenuLayout2);
		// Any state other than GONE, including INVISIBLE, counts as shown, so the toggle sets GONE
		// in that case.
		if (MenuLayout2.getVisibility() == View.GONE) {
			MenuLayout2.setVisibility(View.VISIBLE);
		} else {
			MenuLayout2.setVisibility(View.GONE);
		}
	}

	public void showDownloadEditMenu() {

		LinearLayout MenuLayout1 = (LinearLayout) findViewById(R.id.MenuLayout1);
		LinearLayout MenuLayout2 = (LinearLayout) findViewById(R.id.MenuLayout2);
		LinearLayout MenuLayout3 = (LinearLayout) findViewById(R.id.MenuLayout3);
		// Row two is set GONE in both branches, so opening or closing the edit row also closes an
		// open More row.
		if (MenuLayout3.getVisibility() == View.GONE) {
			MenuLayout1.setVisibility(View.GONE);
			MenuLayout2.setVisibility(View.GONE);
			MenuLayout3.setVisibility(View.VISIBLE);

		} else {
			MenuLayout1.setVisibility(View.VISIBLE);
			MenuLayout2.setVisibility(View.GONE);
			MenuLayout3.setVisibility(View.GONE);

		}

	}

	private void attatchEventListener() {
		// The instance is read only once, when the view is built; the listeners keep using that
		// reference even if a newer activity instance appears later.
		final MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		OnClickListener toolbarClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click that arrives while the captured activity is missing or finishing is
				// ignored for every item.
				if (instance != null && !instance.isFinishing()) {
					switch (v.getId()) {
					case R.id.MenuVideo:
						instance.initMainView(0, null);

						MRUtility.popToMainActivity();
						break;
					case R.id.MenuDownload:

						// The download tab is opened only when storage is available; the other
						// tabs switch without this check.
						if (Setting.isSDCardOK()) {
							instance.initMainView(1, null);
							MRUtility.popToMainActivity();
						} else {
							instance.showMessage(instance.getString(R.string.nosd_msg), Gravity.BOTTOM, null);
						}
						break;
					case R.id.MenuWebvideo:
						instance.initMainView(2, null);
						MRUtility.popToMainActivity();
						break;
					case R.id.MenuFavorite:
						instance.initMainView(3, null);
						MRUtility.popToMainActivity();
						break;
					case R.id.MenuMore:
						showMoreMenu();
						break;
					case R.id.ToolbarListFile:
						if (!Setting.isSDCardOK()) {
							// Here the no-storage message goes through SendMessage with code 7,
							// unlike the showMessage calls used for the other items.
							instance.SendMessage(7, instance.getString(R.string.nosd_msg), null);
						} else {
							Intent intent = new Intent(instance, FileListActivity.class);
							// Each started activity gets the player's instance key under
							// "InstanceKey".
							intent.putExtra("InstanceKey", instance.getInstanceKey());
							instance.startActivity(intent);
						}
						break;
					case R.id.ToolbarListFolder:
						if (!Setting.isSDCardOK()) {
							instance.SendMessage(7, instance.getString(R.string.nosd_msg), null);
						} else {
							Intent intent = new Intent(instance, FolderListActivity.class);
							intent.putExtra("InstanceKey", instance.getInstanceKey());
							instance.startActivity(intent);
						}
						break;

					case R.id.ToolbarShare:
						// The static flag is set before the activity starts.
						ShareActivity.willStart = true;
						Intent intent = new Intent(instance, ShareActivity.class);
						intent.putExtra("InstanceKey", instance.getInstanceKey());
						instance.startActivity(intent);
						break;
					case R.id.download_edit1:
						if (Setting.isSDCardOK()) {
							// Clicking the row item forwards to the checkbox's performClick, which
							// toggles the box and runs the checkbox listener set at the end of
							// this method.
							CheckBox fullselectcheck = (CheckBox) findViewById(R.id.fullselect_check);
							fullselectcheck.performClick();
						} else {
							instance.showMessage(instance.getString(R.string.nosd_msg), Gravity.BOTTOM, null);
						}
						break;
					case R.id.download_edit2:
						if (!Setting.isSDCardOK()) {
							instance.showMessage(instance.getString(R.string.nosd_msg), Gravity.BOTTOM, null);
						} else {
							MainDownloadView mainDownloadView = MainDownloadView.getInstance();
							// If no MainDownloadView instance exists, the click does nothing.
							if (mainDownloadView != null)
								mainDownloadView.showEditDialog();
						}
						break;
					default:
						break;
					}
				}
			}
		};

		LinearLayout MenuLayout1 = (LinearLayout) findViewById(R.id.MenuLayout1);
		LinearLayout MenuLayout2 = (LinearLayout) findViewById(R.id.MenuLayout2);
		LinearLayout MenuLayout3 = (LinearLayout) findViewById(R.id.MenuLayout3);
		// Every direct child of each row is cast to LinearLayout, so any other child type in the
		// layout would throw ClassCastException here.
		for (int i = 0, len = MenuLayout1.getChildCount(); i < len; i++) {
			((LinearLayout) MenuLayout1.getChildAt(i)).setOnClickListener(toolbarClickListener);
		}
		for (int i = 0, len = MenuLayout2.getChildCount(); i < len; i++) {
			((LinearLayout) MenuLayout2.getChildAt(i)).setOnClickListener(toolbarClickListener);
		}
		for (int i = 0, len = MenuLayout3.getChildCount(); i < len; i++) {
			((LinearLayout) MenuLayout3.getChildAt(i)).setOnClickListener(toolbarClickListener);
		}
		// The checkbox is found inside row three and gets its own listener, not the shared one.
		CheckBox fullselectcheck = (CheckBox) MenuLayout3.findViewById(R.id.fullselect_check);
		fullselectcheck.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CheckBox check = (CheckBox) v;
				if (Setting.isSDCardOK()) {
					MainDownloadView mainDownloadView = MainDownloadView.getInstance();
					if (mainDownloadView != null) {
						boolean isSelect = false;
						// isChecked already reflects the new state after the toggle: checked
						// selects the whole list, and unchecked empties the selection list
						// directly.
						if (check.isChecked()) {
							mainDownloadView.selectFullList();
							isSelect = true;
						} else {
							mainDownloadView.getSelectDownloadList().clear();
							isSelect = false;
						}
						mainDownloadView.showSelectDownload(isSelect);
					}
				} else {
					// With no storage, the toggle is undone so the box never shows as checked.
					check.setChecked(false);
					if (instance != null)
						instance.showMessage(instance.getString(R.string.nosd_msg), Gravity.BOTTOM, null);
				}
			}
		});
	}
}
