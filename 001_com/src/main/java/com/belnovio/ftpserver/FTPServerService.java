/*
 * onCreate binds port 2101 and starts one accept thread, and every accepted control connection
 * then runs session on a thread of its own until QUIT or the client hangs up. Within a session,
 * PASV opens a single-use data socket that the next STOR or APPE accepts, copies into a file and
 * closes. onDestroy closes the listening socket, which makes accept throw and ends the loop.
 * isRunning reports whether that thread is still alive.
 */
package com.belnovio.ftpserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnovio.android.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * FTP server the share receiver runs on port 2101: anonymous login, passive mode, STOR and APPE
 * (resume) into Defaults.chrootDir. A name ending in "?MoliVideoDownLoadFile" is a segment of a
 * downloaded video and goes to the "temp" folder there.
 */
public class FTPServerService extends Service implements Runnable {
	public static final int PORT = 2101;
	private static final String SEGMENT_SUFFIX = "?MoliVideoDownLoadFile";
	/**
	 * Static, so isRunning can answer without a service instance.
	 */
	private static Thread _serverThread;
	private ServerSocket _listenSocket;

	public static boolean isRunning() {
		return _serverThread != null && _serverThread.isAlive();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			_listenSocket = new ServerSocket(PORT);
		} catch (IOException e) {
			e.printStackTrace();
			// With no bound port there is nothing to serve, so no thread starts.
			stopSelf();
			return;
		}
		_serverThread = new Thread(this, "FTPServer");
		_serverThread.start();
	}

	@Override
	public void onDestroy() {
		try {
			if (_listenSocket != null)
				_listenSocket.close();
		} catch (IOException e) {
		}
		super.onDestroy();
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = _listenSocket.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						session(socket);
					}
				}).start();
			}
		} catch (IOException e) {
		}
	}

	private static void session(Socket socket) {
		ServerSocket passive = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			reply(out, "220 Ready");
			String line;
			while ((line = in.readLine()) != null) {
				int space = line.indexOf(' ');
				// The command word is upper-cased and the rest of the line is kept as the
				// argument, so "stor a.mp4" acts like "STOR a.mp4".
				String cmd = (space < 0 ? line : line.substring(0, space)).toUpperCase();
				String arg = space < 0 ? "" : line.substring(space + 1);
				if (cmd.equals("USER"))
					reply(out, "331 Password required");
				else if (cmd.equals("PASS"))
					reply(out, "230 Logged in");
				else if (cmd.equals("SYST"))
					reply(out, "215 UNIX Type: L8");
				else if (cmd.equals("TYPE") || cmd.equals("NOOP"))
					reply(out, "200 OK");
				else if (cmd.equals("PASV")) {
					if (passive != null)
						passive.close();
					// Port 0 takes any free port, with a backlog of 1. The socket is bound to the
					// address this control connection came in on, which is the address the reply
					// advertises.
					passive = new ServerSocket(0, 1, socket.getLocalAddress());
					int port = passive.getLocalPort();
					// The port is sent as two bytes: port 50000 gives 195,80, since 195 × 256 + 80
					// = 50000.
					reply(out, "227 Entering Passive Mode (" + socket.getLocalAddress().getHostAddress().replace('.', ',') + "," + (port >> 8) + "," + (port & 0xff) + ")");
				} else if ((cmd.equals("STOR") || cmd.equals("APPE")) && passive != null) {
					reply(out, "150 Opening data connection");
					Socket data = passive.accept();
					try {
						passive.close();
						passive = null;
						// The append flag is true only for APPE, so STOR overwrites the file and
						// APPE continues at its end.
						OutputStream file = new FileOutputStream(targetFile(arg), cmd.equals("APPE"));
						try {
							Utility.copyStream(data.getInputStream(), file);
						} finally {
							file.close();
						}
					} finally {
						data.close();
					}
					reply(out, "226 Transfer complete");
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 Bye");
					break;
				} else
					reply(out, "502 Not implemented");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (passive != null)
					passive.close();
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static File targetFile(String name) {
		File folder = new File(Defaults.chrootDir);
		if (name.endsWith(SEGMENT_SUFFIX)) {
			folder = new File(folder, "temp");
			name = name.substring(0, name.length() - SEGMENT_SUFFIX.length());
		}
		folder.mkdirs();
		// getName keeps only the last path component of the name, so a name like "a/b.mp4" is
		// stored as b.mp4 directly in the chosen folder.
		return new File(folder, new File(name).getName());
	}

	private static void reply(Writer out, String text) throws IOException {
		out.write(text + "\r\n");
		out.flush();
	}
}
