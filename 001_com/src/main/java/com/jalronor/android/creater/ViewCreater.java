package com.jalronor.android.creater;

/**
 * A creater of views.
 */
public interface ViewCreater extends BaseCreater {
}
