/*
 * Each connection is served once. serve reads the request line, the headers and a body of
 * content-length bytes, splits the query string into parms, and passes all of it to
 * ShareHttpResponse. It then writes one HTTP/1.0 reply and closes the socket. stop closes the
 * listening socket, which makes accept throw, ends the accept thread and sets isStoped.
 */
package com.belnovio.share;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Properties;

/**
 * The share service's embedded HTTP server. It listens from construction on, one thread per
 * request, and hands every request to ShareHttpResponse.handleResponse; a null answer is sent as
 * an empty "200 OK". Header names are written in lower case, as the share client reads them.
 */
public class NanoHTTPD {
	/**
	 * Set by the accept thread once accept fails; the field is public, and volatile makes the
	 * change visible to other threads.
	 */
	public volatile boolean isStoped;
	private ServerSocket _serverSocket;

	public NanoHTTPD(int port) throws IOException {
		_serverSocket = new ServerSocket(port);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = _serverSocket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}).start();
					}
				} catch (IOException e) {
				}
				isStoped = true;
			}
		});
		// A daemon thread does not keep the process alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		try {
			_serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = readLine(in).split(" ");
			Properties header = new Properties();
			String line;
			// readLine returns an empty string both for the blank line that ends the headers and
			// at end of stream, so either one stops this loop; a line with no colon, or one
			// starting with a colon, is skipped.
			while ((line = readLine(in)).length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0)
					header.setProperty(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}
			// A missing header means no body. A non-numeric value throws NumberFormatException,
			// which the catch below logs before the socket closes.
			byte[] data = readBody(in, Integer.parseInt(header.getProperty("content-length", "0")));
			String uri = request[1];
			Properties parms = new Properties();
			int query = uri.indexOf('?');
			if (query >= 0) {
				for (String pair : uri.substring(query + 1).split("&")) {
					int eq = pair.indexOf('=');
					// Only pairs with a non-empty name and an = are kept: "a&b=1" yields just b.
					if (eq > 0)
						parms.setProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
				uri = uri.substring(0, query);
			}
			Response response = ShareHttpResponse.handleResponse(socket.getInetAddress(), uri, header, parms, data);
			if (response == null)
				response = new Response("200 OK", "text/plain", "");
			byte[] body = response.txt.getBytes("UTF-8");
			Properties out = new Properties();
			out.setProperty("content-type", response.mimeType);
			for (String name : response.header.stringPropertyNames())
				out.setProperty(name.toLowerCase(Locale.US), response.header.getProperty(name));
			// Set after the handler's headers, so the length always matches the UTF-8 body
			// actually written.
			out.setProperty("content-length", Integer.toString(body.length));
			StringBuilder head = new StringBuilder("HTTP/1.0 " + response.status + "\r\n");
			// Properties gives no fixed order, so the header lines may come out in any order.
			for (String name : out.stringPropertyNames())
				head.append(name).append(": ").append(out.getProperty(name)).append("\r\n");
			OutputStream os = socket.getOutputStream();
			os.write(head.append("\r\n").toString().getBytes("UTF-8"));
			os.write(body);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static byte[] readBody(InputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid content-length");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (body.size() < length) {
			// Each read asks for at most what is still missing: a length of 20000 reads up to
			// 8192, then 8192, then 3616 bytes.
			int n = in.read(buf, 0, Math.min(buf.length, length - body.size()));
			if (n == -1)
				throw new EOFException();
			body.write(buf, 0, n);
		}
		return body.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			// Each byte becomes one char and CR is dropped, so both CRLF and a bare LF end a line.
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	public static class Response {
		public String status;
		public String mimeType;
		public String txt;
		public Properties header = new Properties();

		public Response(String status, String mimeType, String txt) {
			this.status = status;
			this.mimeType = mimeType;
			this.txt = txt;
		}

		public void addHeader(String name, String value) {
			header.setProperty(name, value);
		}
	}
}
