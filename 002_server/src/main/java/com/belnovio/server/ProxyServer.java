/*
 * Runs a loopback-only server on a free port in a daemon thread. Each accepted connection is
 * handed to a new ProxyHandler thread until stop closes the socket.
 */
package com.belnovio.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class ProxyServer implements Runnable {
	private final ServerSocket serverSocket;

	private ProxyServer() throws IOException {
		// Port 0 lets the system choose a free port, which getPort reads back.
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static ProxyServer start() throws IOException {
		ProxyServer server = new ProxyServer();
		Thread thread = new Thread(server, "ProxyServer");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		try {
			while (true)
				new Thread(new ProxyHandler(serverSocket.accept())).start();
		} catch (IOException e) {
			// closed by stop()
		}
	}
}
