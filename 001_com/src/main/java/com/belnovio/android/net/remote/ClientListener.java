/*
 * Callbacks of a remote-control client: incoming messages, servers found, and disconnection.
 */
package com.belnovio.android.net.remote;

public interface ClientListener {
    RemoteMessage handleMessage(RemoteMessage msg);
    void onFindServer(RemoteServer server);
    void onDisconnected();
}
