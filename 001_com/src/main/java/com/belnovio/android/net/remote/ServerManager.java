/*
 * Runs a LAN remote-control server: start() binds a non-blocking TCP channel on the current IP at
 * a system-chosen port, served by a selector loop on "ServerThread", and, if that bind produced a
 * host and port, starts "MuticastThread", which answers Search datagrams with a SayHello carrying
 * host, port and device model. A TCP client becomes a RemoteClient in the shared list only after
 * it sends SayHello; other messages go to the listener, and any reply is written back
 * newline-terminated. stop() clears the host, port and listener and closes every socket, and the
 * fields the worker loops test then end them. injectKeyEvent and injectRemoteMessage hand locally
 * built messages to the same listener without touching the network.
 */
package com.belnovio.android.net.remote;

import android.os.Build;

import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.Utility;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

public class ServerManager {
    /**
     * Shared instance created when the class loads.
     */
    public static ServerManager Instance = new ServerManager();
    /**
     * Both worker loops test this flag on each pass, so it must be true before either thread
     * starts.
     */
    private boolean mIsRunning = false;
    private MulticastSocket mMutlticastSocket = null;
    private ServerSocketChannel mServerSocketChannel = null;
    /**
     * Host and port are filled in from the bound server socket and reset to null and 0 on bind
     * failure or stop; the multicast loop runs only while both are set.
     */
    private String mServerHost;
    private int mServerPort;
    private ServerListener mListener = null;
    private Selector mSelector;
    /**
     * Only clients that have sent SayHello are listed; the server thread and stop() both lock on
     * this list before touching it.
     */
    private ArrayList<RemoteClient> mClientList = new ArrayList<RemoteClient>();
    
    /**
     * Does nothing if already running, or unless the network status is WiFi or Ethernet; the
     * listener is stored before the server thread can deliver events to it.
     */
    public synchronized void start(ServerListener l) {
        if (mIsRunning) {
            return;
        }
        if(Reachability.getNetworkStatus() != Reachability.NetworkStatus.WiFi && Reachability.getNetworkStatus() != Reachability.NetworkStatus.Ethernet) {
            return;
        }
        mIsRunning = true;
        mListener = l;
        startServerListener();
        // On bind failure startServerListener resets host and port, so discovery is never
        // advertised without a bound server.
        if(!Utility.stringIsEmpty(mServerHost) && mServerPort > 0) {
            startMulticastListener();
        }
    }
    
    public synchronized void stop() {
        if(mIsRunning) {
            mServerHost = null;
            mServerPort = 0;
            mListener = null;
    
            // Closing the selector wakes a select() blocked on the server thread, and the null
            // field then ends its loop.
            if(mSelector != null) {
                try {
                    mSelector.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mSelector = null;
            }
            if(mServerSocketChannel != null) {
                try {
                    mServerSocketChannel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mServerSocketChannel = null;
            }
            // Closing the socket makes a blocked receive() throw, which the inner catch absorbs;
            // the loop then sees the null field and exits.
            if(mMutlticastSocket != null) {
                mMutlticastSocket.close();
                mMutlticastSocket = null;
            }
            
            // Each client channel is closed in its own try, so one failing close still lets the
            // rest close before the list is cleared.
            synchronized (mClientList) {
                for(RemoteClient c: mClientList) {
                    try {
                        c.socketChanel.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mClientList.clear();
            }
            // Cleared last, and stop() is synchronized like start(), so a restart cannot
            // interleave with teardown.
            mIsRunning = false;
        }
    }
    
    public boolean isRunning() {
        return mIsRunning;
    }
    
    private final static String LOGTAG = "ServerManager";

    // Answers multicast search requests with this server's host, port and device model
    private void startMulticastListener()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again because the thread starts asynchronously and stop() may
                    // already have cleared these fields.
                    if(Utility.stringIsEmpty(mServerHost) || mServerPort <= 0) {
                        return;
                    }
    
                    // Requests are received on port 21568, and replies go to the requester's
                    // address on port 21567.
                    InetAddress multicast_ip = InetAddress.getByName("224.0.0.1");
                    mMutlticastSocket = new MulticastSocket(21568);
                    mMutlticastSocket.joinGroup(multicast_ip);
                    // Datagrams longer than 256 bytes are truncated to the buffer size.
                    byte[] data = new byte[256];
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    // With a 10-second timeout, receive() throws SocketTimeoutException, an
                    // InterruptedIOException, so the loop rechecks its exit conditions at least
                    // that often with no traffic.
                    mMutlticastSocket.setSoTimeout(10*1000);
                    while (mIsRunning 
                            && mMutlticastSocket != null
                            && !Utility.stringIsEmpty(mServerHost) 
                            && mServerPort > 0) {
                        boolean hasMulticast = true;
                        try {
                            try {
                                mMutlticastSocket.receive(packet);
                            }
                            catch(InterruptedIOException e) {
                                hasMulticast = false;
                            }
                            if(hasMulticast) {
                                // Decodes only the received length, using the platform default
                                // charset.
                                String msgString = new String(packet.getData(), 0, packet.getLength());
                                // A datagram that fails to parse throws into the inner catch and
                                // the loop goes on to the next receive.
                                RemoteMessage msg = new RemoteMessage(msgString);
                                Utility.LogD(LOGTAG, String.format("--- received multicast '%s' from: %s:%d", msgString, packet.getAddress().getHostAddress(), packet.getPort()));
                                if(msg.getContentType() == RemoteContent.RemoteContentType.Search) {
                                    RemoteContent helloContent = new RemoteContent(RemoteContent.RemoteContentType.SayHello);
                                    helloContent.put("host", mServerHost);
                                    helloContent.put("port", mServerPort);
                                    helloContent.put("model", Build.MODEL);
                                    
                                    // The reply reuses the request's id and session id so the
                                    // searcher can match it to its request.
                                    RemoteMessage responseMsg = new RemoteMessage(msg.getId(), msg.getSessionId(), helloContent);
                                    byte[] responseData = responseMsg.toString().getBytes();
                                    DatagramPacket sendPacket = new DatagramPacket(responseData, responseData.length, packet.getAddress(), 21567);
                                    // A fresh socket per reply, closed in finally even when the
                                    // send fails.
                                    DatagramSocket s = new DatagramSocket();
                                    try {
                                        s.send(sendPacket);
                                    } finally {
                                        s.close();
                                    }
                                }
                            }
                        }
                        catch(Exception e) {
                        	e.printStackTrace();
                        }
                    }
                }
                catch(Exception e) {
                	e.printStackTrace();
                }
            }
        }, "MuticastThread").start();
    }
    
    /**
     * Binding port 0 lets the system pick a free port, read back into mServerPort, which discovery
     * replies then advertise.
     */
    private void startServerListener() {
        if(mServerSocketChannel == null) {
            try {
                mServerSocketChannel = ServerSocketChannel.open();
                mServerSocketChannel.configureBlocking(false);
                ServerSocket server = mServerSocketChannel.socket();
                
                InetAddress ip = Utility.getCurrentIp();
                InetSocketAddress inetSocket = new InetSocketAddress(ip, 0);
                server.bind(inetSocket);
                mServerHost = ip.getHostAddress();
                mServerPort = server.getLocalPort();
                
                mSelector = Selector.open();
                // One selector serves both accepts and every client's reads on the single server
                // thread.
                mServerSocketChannel.register(mSelector, SelectionKey.OP_ACCEPT);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while(mIsRunning 
                                && mSelector != null
                                && mServerSocketChannel != null)
                        {
                            try {
                                // Blocks until a key is ready or the selector is woken or closed;
                                // zero ready keys just loops back to the checks.
                                int ret = mSelector.select();
                                if (ret > 0) {
                                    Set<SelectionKey> selectKeys = mSelector.selectedKeys();
                                    Iterator<SelectionKey> keyIterator = selectKeys.iterator();
                                    while (keyIterator.hasNext()) {
                                        SelectionKey current_key = keyIterator.next();
                                        if (current_key.isAcceptable()) {
                                            // Accepted channels are switched to non-blocking mode
                                            // so they can be registered with the selector, each
                                            // with its own 1024-byte buffer attached, which is
                                            // passed to RemoteReader.read on each readable event.
                                            SocketChannel clientChannel = mServerSocketChannel.accept();
                                            clientChannel.configureBlocking(false);
                                            clientChannel.register(mSelector, SelectionKey.OP_READ, ByteBuffer.allocate(1024));
                                        }
                                        else if(current_key.isReadable()) {
                                            SocketChannel socketChannel = (SocketChannel)current_key.channel();
                                            ByteBuffer bytebuffer = (ByteBuffer) current_key.attachment();
                                            // A key with no attachment gets a fresh buffer for
                                            // this read only, since it is not attached to the key.
                                            if(bytebuffer == null) {
                                                bytebuffer = ByteBuffer.allocate(1024);
                                            }
                                            ArrayList<RemoteMessage> list;
                                            try {
                                                list = RemoteReader.read(socketChannel, bytebuffer);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                list = null;
                                            }
                                            // A null result, or an exception from the read, is
                                            // treated as disconnection: the channel is closed and
                                            // the matching client, found by channel identity, is
                                            // reported and removed; a connection that never sent
                                            // SayHello is only closed.
                                            if(list == null) {
                                                // the client has gone away
                                                socketChannel.close();
                                                RemoteClient client = null;
                                                synchronized (mClientList) {
                                                    for(RemoteClient c: mClientList) {
                                                        if(c.socketChanel == socketChannel) {
                                                            client = c;
                                                            break;
                                                        }
                                                    }
                                                    if(client != null) {
                                                        if(mListener != null) {
                                                            mListener.onClientDisconnected(client);
                                                        }
                                                        mClientList.remove(client);
                                                    }
                                                }
                                            }
                                            else {
                                                // Messages are handled in arrival order on this
                                                // thread, so a slow listener delays every other
                                                // client.
                                                for(RemoteMessage msg : list) {
                                                    Utility.LogD(LOGTAG, "received: " + msg.toString());
                                                    handleMessage(socketChannel, msg);
                                                }
                                                current_key.interestOps(SelectionKey.OP_READ);
                                            }
                                        }
                                        else if(!current_key.isValid()) {
                                            
                                        }
                                        // The selector never clears its selected-key set itself;
                                        // without this removal the same key would be processed
                                        // again after the next select().
                                        keyIterator.remove();
                                    }
                                    
                                }
                            } catch (Exception e) {
                            	e.printStackTrace();
                            }
                        }
                    }
                }, "ServerThread").start();
            }catch (Exception e) {
                // Partly opened resources are left as they are; only host and port are reset,
                // which keeps start() from advertising this server.
                mServerHost = null;
                mServerPort = 0;
            	e.printStackTrace();
            }
        }
    }

    /**
     * Writes the message as one newline-terminated line and loops, because a non-blocking write
     * may send only part of the buffer; returns false on null input or any exception.
     */
    private boolean sendMessage(SocketChannel socketChannel, RemoteMessage msg) {
        if(socketChannel == null || msg == null) {
            return false;
        }
        try {
            Utility.LogD(LOGTAG, "send: " + msg.toString());
            ByteBuffer writeBytes = ByteBuffer.wrap((msg.toString() + "\n").getBytes());
            while(writeBytes.hasRemaining()) {
                socketChannel.write(writeBytes);
            }
            return true;
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        return false;
    }
    
    /**
     * SayHello registers the sender under the message's session id; any other content goes to the
     * listener, and its reply is framed like sendMessage. Write errors propagate to the server
     * loop's catch.
     */
    private void handleMessage(SocketChannel socketChannel, RemoteMessage msg) throws Exception {
        if(msg == null) {
            return;
        }
        
        RemoteContent content = msg.getContent();
        if(content == null) {
            return;
        }
        
        if(content.getContentType() == RemoteContent.RemoteContentType.SayHello) {
            String host = content.getString("host");
            String model = content.getString("model");
            RemoteClient client = new RemoteClient(socketChannel, model, host, msg.getSessionId());
            synchronized (mClientList) {
                mClientList.add(client);
            }
            if(mListener != null) {
                mListener.onClientConnected(client);
            }
        }
        else {
            if(mListener != null) {
                RemoteMessage responseMsg = mListener.handleMessage(msg);
                if(responseMsg != null) {
                    Utility.LogD(LOGTAG, "send: " + responseMsg.toString());
                    ByteBuffer writeBytes = ByteBuffer.wrap((responseMsg.toString() + "\n").getBytes());
                    while(writeBytes.hasRemaining()) {
                        socketChannel.write(writeBytes);
                    }
                }
            }
        }
    }
    
    /**
     * Runs the listener synchronously on the caller's thread, with no socket involved; returns
     * null when no listener is set, such as before start() or after stop().
     */
    public RemoteMessage injectRemoteMessage(RemoteMessage msg) {
        if(mListener != null) {
            return mListener.handleMessage(msg);
        }
        
        return null;
    }
    
    public RemoteMessage injectKeyEvent(int action, int keycode) {
        // The factory takes keycode first and action second, the reverse of this method's
        // parameter order.
        RemoteContent rtc = RemoteContent.createKeyEventRemoteContent(keycode, action);
        RemoteMessage message = null;
        // Each injected key event gets a new random session id and the fixed message id
        // "injectKeyEvent".
        String sessionId = UUID.randomUUID().toString();
        try {
            RemoteMessage msg = new RemoteMessage("injectKeyEvent", sessionId, rtc);
            message = injectRemoteMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null when message construction throws JSONException or no listener is set.
        return message;
    }
}
