/*
 * Box-side callbacks for incoming messages and for controllers connecting and disconnecting.
 */
package com.belnovio.android.net.remote;

public interface ServerListener {
    RemoteMessage handleMessage(RemoteMessage msg);
    void onClientConnected(RemoteClient client);
    void onClientDisconnected(RemoteClient client);
}
