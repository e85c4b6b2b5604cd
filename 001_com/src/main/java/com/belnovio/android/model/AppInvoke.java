/*
 * Reads the launch extras that describe a calling app and can send the user back to it. The Bundle
 * constructor takes appName, packageName, callBackClass and an optional confirmQuit flag, and
 * fills the fields only when appName is non-empty. It then posts a delayed analytics event naming
 * that app. invokeCallback starts the caller's named activity with a result bundle.
 * getInvokeBundle builds a bundle with the same keys the constructor reads, so both sides must
 * keep these key strings in step.
 */
package com.belnovio.android.model;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;

public class AppInvoke {
    public String appName;
    public String packageName;
    public String callBackClass;
    /**
     * Defaults to true. Only the string "false" (in any case) under "confirmQuit" clears it, which
     * is what getInvokeBundle writes when confirmQuit is false.
     */
    public boolean confirmQuit = true;

    public AppInvoke(Bundle bundle) {
        if (bundle != null) {
            appName = bundle.getString("appName");
            // Without an appName the other fields stay null, so invokeCallback later does nothing
            // and no analytics event is sent.
            if (!Utility.stringIsEmpty(appName)) {
                packageName = bundle.getString("packageName");
                callBackClass = bundle.getString("callBackClass");
                if ("false".equalsIgnoreCase(bundle.getString("confirmQuit"))) {
                    confirmQuit = false;
                }
                // The event runs on the UI thread after 500 ms and uses whatever context Utility
                // reports as current at that moment, not a context passed in here.
                Utility.postInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsHelper.onEvent(Utility.getCurrentContext(), "AppInvoke", appName);
                    }
                }, 500);
            }
        }
    }

    public AppInvoke(Activity activity) {
        // A missing intent or intent without extras gives a null bundle, leaving every field at
        // its default.
        this((activity.getIntent() != null)? activity.getIntent().getExtras():null);
    }

    public void invokeCallback(Context context, Bundle bundle) {
        try {
            if (context != null) {
                if (!Utility.stringIsEmpty(packageName) && !Utility.stringIsEmpty(callBackClass)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    ComponentName cn = new ComponentName(packageName, callBackClass);
                    // An uninstalled target makes getActivityInfo throw, which the catch below
                    // prints. An activity that is not exported returns here without starting
                    // anything.
                    ActivityInfo info = context.getPackageManager().getActivityInfo(cn, 0);
                    if (info == null || !info.exported) {
                        return;
                    }
                    intent.setComponent(cn);
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    context.startActivity(intent);
                }
            }
        } catch (Exception ex) {
            // Failures are only printed; the caller gets no result and no exception.
            ex.printStackTrace();
        }
    }
    /**
     * Passes confirmQuit true, so the bundle carries no "confirmQuit" key.
     */
    public static Bundle getInvokeBundle(String appName, String packageName, String callBackClass) {
        return AppInvoke.getInvokeBundle(appName, packageName, callBackClass, true);
    }
    public static Bundle getInvokeBundle(String appName, String packageName, String callBackClass, boolean confirmQuit) {
        Bundle bundle = new Bundle();
        bundle.putString("appName", appName);
        bundle.putString("packageName", packageName);
        bundle.putString("callBackClass", callBackClass);
        if (!confirmQuit) {
            bundle.putString("confirmQuit", "false");
        }
        return bundle;
    }
}
