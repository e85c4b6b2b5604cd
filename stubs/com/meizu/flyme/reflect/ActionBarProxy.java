/*
 * Stand-in for the Meizu device helper: this host has no smart bar.
 */
package com.meizu.flyme.reflect;

public class ActionBarProxy {
	public static boolean hasSmartBar() {
		return false;
	}
}
