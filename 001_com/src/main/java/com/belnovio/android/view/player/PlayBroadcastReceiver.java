package com.belnovio.android.view.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnovio.android.activity.PlayerActivity;

/**
 * The Play and Next buttons of the background-play notification: Play toggles play/pause and
 * Next plays the next item, through the open player's controller.
 */
public class PlayBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PlayerActivity activity = PlayerActivity.getInstance();
		PlayerController controller = activity == null ? null : activity.getController();
		if (controller == null)
			return;
		if ("com.belnovio.android.action.Play".equals(intent.getAction()))
			controller.onOperationClickListener(controller.isPlaying() ? 1001 : 1000, null);
		else if ("com.belnovio.android.action.Next".equals(intent.getAction()))
			controller.onOperationClickListener(1005, null);
	}
}
