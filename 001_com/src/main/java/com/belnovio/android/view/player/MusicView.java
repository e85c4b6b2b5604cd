package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * What the player shows over the video area while the item is music (playermusicview_layout).
 */
public class MusicView extends RelativeLayout {
	public MusicView(Context context) {
		super(context);
	}

	public MusicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
