/*
 * Stand-in for zxing's camera scanner fragment: this host has no camera, so it is a plain
 * fragment that shows nothing and handles no keys.
 */
package com.google.zxing.client.android;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

public class CaptureFragment extends Fragment {
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
