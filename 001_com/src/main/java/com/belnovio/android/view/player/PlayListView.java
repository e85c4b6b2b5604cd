/*
 * Shows a play list in a ListView and sends taps to the controller. It listens for
 * notify_player_playlistpos_changed only while attached to a window, so the bus holds no detached
 * view. A notification may arrive on any thread, so notify posts the adapter refresh to the view's
 * own thread.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnovio.android.adapter.PlayListAdapter;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.model.PlayList;

/**
 * The play-list panel: the list's items with the current one marked. A tap plays that item
 * (operation 1012 with its position); the mark follows the item being played.
 */
public class PlayListView extends ListView implements MRObserver {
	private PlayListAdapter _adapter;

	public PlayListView(Context context) {
		super(context);
	}

	public static PlayListView create(Context context, PlayList playList, final Controller controller) {
		PlayListView view = new PlayListView(context);
		view._adapter = new PlayListAdapter(playList);
		view.setAdapter(view._adapter);
		// Brings the current item into view when the list first shows.
		view.setSelection(playList.getCurrentPos());
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The raw position is sent; this view adds no header views, so it matches the
				// adapter's index.
				controller.onOperationClickListener(1012, position);
			}
		});
		return view;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ObserverManager.getInstance().addObserver("notify_player_playlistpos_changed", this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes this view under every name, not only the one it registered.
		ObserverManager.getInstance().removeObserver(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void notify(String name, Object sender, Object data) {
		post(new Runnable() {
			@Override
			public void run() {
				_adapter.notifyDataSetChanged();
			}
		});
	}
}
