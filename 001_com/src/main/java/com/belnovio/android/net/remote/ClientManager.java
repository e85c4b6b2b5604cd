/*
 * Finds remote servers on the local network and keeps one TCP connection to one of them. start
 * runs only on WiFi or Ethernet: it opens a UDP listener on port 21567 and multicasts a Search
 * message. SayHello replies become RemoteServer objects handed to the listener's onFindServer.
 * connect opens a socket channel, sends SayHello, and starts a thread that reads newline-framed
 * messages through RemoteReader, passes each to the listener and sends back any reply. The
 * background threads share the connection fields and mIsRunning with callers, and stop or
 * disconnect end their loops by closing sockets or clearing those fields.
 */
package com.belnovio.android.net.remote;

import android.os.Build;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.net.remote.RemoteContent.RemoteContentType;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.net.util.Reachability.NetworkStatus;
import com.belnovio.android.util.Utility;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class ClientManager {
    private static final String LOGTAG = "ClientManager";

    /**
     * One shared instance, created eagerly when the class loads.
     */
    public static ClientManager Instance = new ClientManager();

    /**
     * Both background loops check this flag, so clearing it in stop lets them exit at their next
     * check.
     */
    private boolean mIsRunning = false;
    private SocketChannel mSocketChannel = null;
    private Selector mSelector = null;
    private DatagramSocket mDatagramSocket = null;
    /**
     * Cleared by each scan and by stop; a scan seeds it with the connected server, if there is
     * one.
     */
    private ArrayList<RemoteServer> mServerList = new ArrayList<RemoteServer>();
    private RemoteServer mCurrentServer = null;
    private ClientListener mListener;

    /**
     * Sends another search without start's network check. Replies are only seen while the UDP
     * listener thread from start is running.
     */
    public synchronized void Scan() {
        startMulticast();
    }

    public synchronized void start(ClientListener listener) {
        // A second start while running is ignored and keeps the first listener.
        if (mIsRunning) return;
        // On any other network status nothing starts and mIsRunning stays false, so isRunning
        // reports false.
        if (Reachability.getNetworkStatus() == NetworkStatus.WiFi || Reachability.getNetworkStatus() == NetworkStatus.Ethernet) {
            mIsRunning = true;
            mListener = listener;
            startDatagramSocketListener();
            startMulticast();
        }
    }

    public synchronized void stop() {
        if (mIsRunning) {
            if (mDatagramSocket != null) {
                mDatagramSocket.close();
                mDatagramSocket = null;
            }
            // mListener is cleared after disconnect, so background threads that finish later find
            // no listener to notify.
            disconnect();
            mServerList.clear();
            mListener = null;
            mIsRunning = false;
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Each message goes out as its JSON text plus '\n', the line framing RemoteReader splits on.
     * Returns false when there is no connection.
     */
    public boolean sendMessage(RemoteMessage message) {
        if (mSocketChannel == null || message == null) return false;
        try {
            Utility.LogD(LOGTAG, "send: " + message.toString());
            ByteBuffer writeBytes = ByteBuffer
                    .wrap((message.toString() + "\n").getBytes());
            // A non-blocking channel may accept only part of the buffer, so the write repeats
            // until it is drained.
            while (writeBytes.hasRemaining())
                mSocketChannel.write(writeBytes);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike the RemoteMessage overload, no '\n' is appended; the caller supplies any line
     * framing.
     */
    public boolean sendMessage(String message) {
        if (mSocketChannel == null || message == null) return false;
        try {
            Utility.LogD(LOGTAG, "send: " + message);
            ByteBuffer writeBytes = ByteBuffer
                    .wrap((message).getBytes());
            int length = 0;
            while (writeBytes.hasRemaining())
                length += mSocketChannel.write(writeBytes);
            Utility.LogD("LOGTAG", "length = " + length);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public RemoteServer getCurrentServer() {
        return mCurrentServer;
    }

    public synchronized boolean connect(RemoteServer remoteserver) {
        boolean ret = false;
        // Only one connection at a time: returns false while a server is set, so disconnect must
        // come first.
        if (mCurrentServer != null) return ret;
        try {
            // Opening with an address connects in blocking mode, so this call waits for the
            // connection or fails. Only then is the channel made non-blocking for the selector.
            mSocketChannel = SocketChannel.open(new InetSocketAddress(remoteserver.host, remoteserver.port));
            mSocketChannel.configureBlocking(false);
            mSelector = Selector.open();
            // The 1024-byte buffer attached to the key is reused by RemoteReader on every read.
            mSocketChannel.register(mSelector, SelectionKey.OP_READ, ByteBuffer.allocate(1024));
            mCurrentServer = remoteserver;
            // The first message is SayHello with this device's IP and model, tagged with the
            // server's sessionId from discovery.
            RemoteContent content = new RemoteContent(RemoteContentType.SayHello);
            content.put("host", Utility.getCurrentIp().getHostAddress());
            content.put("model", Build.MODEL);
            RemoteMessage message = new RemoteMessage("", remoteserver.sessionId, content);
            sendMessage(message);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Ends when stop clears mIsRunning or the channel is nulled. Closing the
                        // selector in disconnect wakes a blocked select, and the next select
                        // throws, which leaves the loop through the catch.
                        while (mIsRunning && mSocketChannel != null) {
                            if (mSelector.select() > 0) {
                                Set<SelectionKey> selectKeys = mSelector.selectedKeys();
                                Iterator<SelectionKey> keyIterator = selectKeys
                                        .iterator();
                                while (keyIterator.hasNext()) {
                                    SelectionKey current_key = keyIterator.next();
                                    if (current_key.isReadable()) {
                                        SocketChannel clientChannel = (SocketChannel) current_key
                                                .channel();
                                        ByteBuffer bytebuffer = (ByteBuffer) current_key.attachment();
                                        if (bytebuffer == null) bytebuffer = ByteBuffer.allocate(1024);
                                        // RemoteReader returns null at end of stream. Each parsed
                                        // message goes to the listener, and a non-null reply is
                                        // written back on the same channel.
                                        ArrayList<RemoteMessage> msgList = RemoteReader.read(clientChannel, bytebuffer);
                                        if (msgList != null) {
                                            for (RemoteMessage msg : msgList) {
                                                Utility.LogD(LOGTAG, "received: " + msg.toString());
                                                if (mListener != null) {
                                                    RemoteMessage responseMsg = mListener.handleMessage(msg);
                                                    if (responseMsg != null) {
                                                        sendMessage(responseMsg);
                                                    }
                                                }
                                            }
                                            current_key
                                                    .interestOps(SelectionKey.OP_READ);
                                        } else {
                                            // The peer closed the connection: tear down and notify
                                            // once. The channel is set to null, so the finally
                                            // block does not notify a second time.
                                            mSocketChannel.close();
                                            mSocketChannel = null;
                                            mCurrentServer = null;
                                            if (mListener != null) mListener.onDisconnected();
                                        }
                                    }
                                    // Handled keys must be removed from the selected set, or the
                                    // selector would report them again.
                                    keyIterator.remove();
                                }
                            }
                        }
                    } catch (Exception ex) {
                    } finally {
                        // Cleans up whatever is still open when the loop ends. onDisconnected
                        // fires here only if the channel was still set.
                        if (mSelector != null) {
                            try {
                                mSelector.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            mSelector = null;
                        }
                        if (mSocketChannel != null) {
                            try {
                                mSocketChannel.close();
                            } catch (Exception e) {
                            }
                            mSocketChannel = null;
                            if (mListener != null) mListener.onDisconnected();
                        }
                        mCurrentServer = null;
                    }
                }
            }, "SocketChannelThread").start();
            // True means connected and the reader thread started; it does not wait for any answer
            // to SayHello.
            ret = true;
        } catch (Exception e) {
            // Any failure during setup closes the partly opened selector and channel, clears the
            // server and returns false.
            e.printStackTrace();
            if (mSelector != null) {
                try {
                    mSelector.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                mSelector = null;
            }
            if (mSocketChannel != null) {
                try {
                    mSocketChannel.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                mSocketChannel = null;
            }
            mCurrentServer = null;
        }
        return ret;
    }

    /**
     * Closes the selector and the channel. It calls no listener callback itself; the reader thread
     * then exits as described above.
     */
    public synchronized void disconnect() {
        if (mSelector != null) {
            try {
                mSelector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSelector = null;
        }
        if (mSocketChannel != null) {
            try {
                mSocketChannel.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            mSocketChannel = null;
        }
        mCurrentServer = null;
    }

    private void startMulticast() {
        // Starts each scan from an empty list.
        mServerList.clear();
        if (mCurrentServer != null) mServerList.add(mCurrentServer);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The Search message carries this device's IP and model under a fresh random
                    // session id. It is sent once from a throwaway thread, and errors are only
                    // printed.
                    String currentIP = Utility.getCurrentIp().getHostAddress();
                    RemoteContent content = new RemoteContent(RemoteContentType.Search);
                    content.put("ip", currentIP);
                    content.put("model", Build.MODEL);
                    RemoteMessage msg = new RemoteMessage("", UUID.randomUUID().toString(), content);
                    byte[] data = msg.toString().getBytes();
                    MulticastSocket socket = null;
                    try {
                        socket = new MulticastSocket();
                        // The search group; the RemoteSearchAddress setting can point it elsewhere.
                        InetAddress group = InetAddress.getByName(BaseSetting.getConfig("RemoteSearchAddress", "224.0.0.1"));
                        // Sent to port 21568. Replies are expected on port 21567, where
                        // startDatagramSocketListener receives them.
                        DatagramPacket packet = new DatagramPacket(data,
                                data.length, group, 21568);
                        socket.send(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, "MulticastThread").start();
    }

    private void startDatagramSocketListener() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Datagrams longer than 256 bytes are cut short on receive. The truncated JSON
                // then fails to parse and is skipped by the inner catch.
                byte[] data = new byte[256];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                try {
                    mDatagramSocket = new DatagramSocket(21567);
                    // With the 5 s timeout, receive throws periodically and the loop rechecks
                    // mIsRunning. After stop closes and nulls the socket, receive fails and the
                    // null check breaks the loop.
                    mDatagramSocket.setSoTimeout(5000);
                    while (true) {
                        if (!mIsRunning || mDatagramSocket == null) break;
                        try {
                            mDatagramSocket.receive(packet);
                            String msgString = new String(packet.getData(), 0, packet.getLength());
                            Utility.LogD(LOGTAG, "received: " + msgString);
                            RemoteMessage msg = new RemoteMessage(msgString);
                            RemoteContent content = msg.getContent();
                            // Only SayHello packets become servers; the server's port is read from
                            // the content's "port" field.
                            if (content != null && content.getContentType() == RemoteContentType.SayHello) {
                                final String host = content.getString("host");
                                final String model = content.getString("model");
                                final int port = Utility.parseInt(content.get("port"));
                                final RemoteServer server = new RemoteServer(host, port, model, msg.getSessionId());
                                // Called on this thread for every reply, with no filtering of
                                // duplicates.
                                if (mListener != null) mListener.onFindServer(server);
                            }
                        } catch (Exception ex) {
                            if (ex != null) ex.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mDatagramSocket != null) {
                        try {
                            mDatagramSocket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mDatagramSocket = null;
                    }
                }
            }
        }, "DatagramSocketThead").start();
    }
}
