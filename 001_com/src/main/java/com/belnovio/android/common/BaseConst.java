package com.belnovio.android.common;

/**
 * Base of the app's constant holders.
 */
public class BaseConst {
}
