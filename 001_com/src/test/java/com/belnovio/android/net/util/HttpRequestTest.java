/*
 * Checks that HttpRequest.downloadFile completes when the server sends its body chunked with no
 * Content-Length: a local HttpServer on a free port serves 5000 zero bytes, and the download
 * callbacks feed a queue that the test waits on.
 */
package com.belnovio.android.net.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A server that sends its 5000 bytes chunked, without a Content-Length. */
	@Test
	public void aDownloadWithoutContentLengthCompletes() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A response length of 0 makes the JDK server use chunked encoding.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(new byte[5000]);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.apk";
		File file = new File(tmp.getRoot(), "live.apk");
		// Receives either the size or the exception, so a failure makes the assert below show the
		// error instead of waiting.
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		HttpRequest.downloadFile(url, file.getPath(), false, new HttpRequest.OnDownloadProgress() {
			public void onProgressChanged(int totalPercent, float currentSpeed) {
			}

			public void onCompleted(long fileSize) {
				done.add(fileSize);
			}

			public void onError(Exception error) {
				done.add(error);
			}
		});
		// poll gives null after 10 s if neither callback ran.
		assertEquals(5000L, done.poll(10, TimeUnit.SECONDS));
		assertEquals(5000L, file.length());
		server.stop(0);
	}
}
