package com.belnovio.android.net.remote;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.belnovio.android.util.Utility;

/**
 * Box side of the remote control: each KeyEvent message from a controller is played as a key
 * event into the screen in front, on the UI thread.
 */
public class RemoteKeyInjector implements ServerListener {
    @Override
    public RemoteMessage handleMessage(RemoteMessage msg) {
        final RemoteContent content = msg.getContent();
        if (content != null && content.getContentType() == RemoteContent.RemoteContentType.KeyEvent) {
            Utility.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    Context context = Utility.getCurrentContext();
                    if (context instanceof Activity)
                        ((Activity) context).dispatchKeyEvent(new KeyEvent(content.optInt("action"), content.optInt("code")));
                }
            });
        }
        return null;
    }

    @Override
    public void onClientConnected(RemoteClient client) {
    }

    @Override
    public void onClientDisconnected(RemoteClient client) {
    }
}
