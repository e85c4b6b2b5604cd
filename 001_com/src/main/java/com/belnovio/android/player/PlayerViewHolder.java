package com.belnovio.android.player;

/**
 * The view a VrSystemPlayer may be given to show in; the player keeps its own texture surface.
 */
public class PlayerViewHolder {
}
