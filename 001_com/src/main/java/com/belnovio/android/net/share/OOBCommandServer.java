/*
 * Runs as its own thread. run binds a server socket, then accepts connections until clear is
 * called. Each connection gets a receiver thread that cuts the byte stream at each closing brace
 * and passes every piece to UpnpManager. mServerSock is shared across threads: null means not
 * listening, and clear, is_running and the accessors each read it once.
 */
package com.belnovio.android.net.share;

import com.belnovio.android.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The out-of-band command server a renderer connects to: it listens on the first free port from
 * 9000 up on the given address and hands each JSON object a renderer sends ({"id":..,"pos":..,
 * "state":..,"bye":..}) to the UPnP manager.
 */
public class OOBCommandServer extends Thread {
	private final String mIP;
	private volatile ServerSocket mServerSock = null;

	public OOBCommandServer(String ip) {
		super("OOB-CommandServer");
		mIP = ip;
	}

	@Override
	public void run() {
		try {
			InetAddress address = InetAddress.getByName(mIP);
			// If no port up to 65535 binds, mServerSock stays null and run ends at once.
			for (int port = 9000; mServerSock == null && port <= 65535; port++) {
				try {
					mServerSock = new ServerSocket(port, 100, address);
				} catch (IOException e) {
					// port taken, try the next one
				}
			}
			// clear closes the socket, so accept throws and the catch below ends the thread.
			while (mServerSock != null)
				receive(mServerSock.accept());
		} catch (IOException e) {
			Utility.LogD(UpnpManager.kUpnpLogTag, "OOB server ends: " + e);
		}
	}

	private void receive(final Socket connection) {
		new Thread("OOB-receiver") {
			@Override
			public void run() {
				byte[] buffer = new byte[100];
				String pending = "";
				try {
					InputStream in = connection.getInputStream();
					for (int read; (read = in.read(buffer)) > 0;) {
						pending += new String(buffer, 0, read);
						// Each pass hands off the text up to and including the first '}' and keeps
						// the rest. With pending {"a":1}{"b", the first object goes out and {"b"
						// waits for more bytes.
						for (int end; (end = pending.indexOf('}')) != -1; pending = pending.substring(end + 1))
							UpnpManager.getInstance().onHandleOOBCommand(pending.substring(0, end + 1));
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						connection.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	public void clear() {
		ServerSocket sock = mServerSock;
		mServerSock = null;
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean is_running() {
		return mServerSock != null;
	}

	public InetAddress server_ip() {
		ServerSocket sock = mServerSock;
		return sock != null ? sock.getInetAddress() : null;
	}

	public int server_pot() {
		ServerSocket sock = mServerSock;
		return sock != null ? sock.getLocalPort() : -1;
	}

	public interface OOBCommandServerHandler {
		void onHandleOOBCommand(String json);
	}
}
