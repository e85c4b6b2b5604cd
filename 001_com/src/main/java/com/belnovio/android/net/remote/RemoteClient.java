/*
 * Holds a peer's socket channel with its model, host and session id. destroy closes the channel
 * and clears every field. Equality goes by host.
 */
package com.belnovio.android.net.remote;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class RemoteClient {
    public SocketChannel   socketChanel = null;
    public String          model;
    public String          host;
    public String          sessionId;
    public RemoteClient(SocketChannel socketChanel, String model, String host, String sessionId) {
        this.socketChanel = socketChanel;
        this.model = model;
        this.host = host;
        this.sessionId = sessionId;
    }

    /**
     * Safe to call twice: the channel is closed only while it is set.
     */
    public void destroy() {
        if(socketChanel != null) {
            try {
                socketChanel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socketChanel = null;
        }
        model = null;
        host = null;
        sessionId = null;
    }

    @Override
    public boolean equals(Object o) {
        // Two clients with the same non-null host are equal whatever their channels. Otherwise
        // equality falls back to identity.
        if (o != null && o instanceof RemoteClient && host != null && host.equals(((RemoteClient) o).host)) {
            return true;
        }
        return super.equals(o);
    }
}
