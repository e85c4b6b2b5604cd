package com.jalronor.android.creater;

/**
 * Creates parts of the UI for an app context.
 */
public interface BaseCreater {
}
