package com.belnovio.android.net.remote;

/**
 * A box that answered a search: where to connect and the session it named.
 */
public class RemoteServer {
    public String host;
    public int port;
    public String model;
    public String sessionId;
    public RemoteServer(String host, int port, String model, String sessionId) {
        this.host = host;
        this.port = port;
        this.model = model;
        this.sessionId = sessionId;
    }
}
