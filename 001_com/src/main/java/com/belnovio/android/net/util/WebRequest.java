/*
 * Runs HTTP GET downloads on a named thread pool and reports each outcome to an AsyncRequest
 * callback. Each queue overload builds a Request with the URL, callback, context object, timeouts
 * and this instance's user agent, then hands it to ThreadPool.getInstance(queueName). On a pool
 * thread, Request.run calls download, which opens the connection, sets fixed and custom headers,
 * and reads the whole body. It then decodes the body by Content-Encoding and wraps it in
 * WebResponseData when both time-label and outof-date headers are non-empty. Failures record an
 * error id and message on the Request, which run passes to RequestError.
 */
package com.belnovio.android.net.util;

import com.belnovio.android.util.Utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class WebRequest {
	/**
	 * Error ids handed to RequestError; Request uses -1 for "no error", and run treats any id of
	 * zero or more as a failure.
	 */
	public static final int MALFORMEDURLEXCEPTIONID = 1;
	public static final int CONNECTIOEXCEPTIONID = 2;
	public static final int SOCKETTIMEOUTEXCEPTIONID = 3;
	public static final int SOCKETTIOEXCEPTIONID = 4;
	public static final int EXCEP0TIONID = 5;
	public static final int OUTOFMEMORYEXCEP0TIONID = 6;
	/**
	 * Read once when a request is queued, so a later setUserAgent call only affects requests
	 * queued after it.
	 */
	private String _requestUserAgent = null;
	private String _queueName;

	public WebRequest(String queueName) {
		_queueName = queueName;
	}

	private static void checkParameter() {

	}

	public void setUserAgent(String userAgent) {
		this._requestUserAgent = userAgent;
	}

	/**
	 * Uses a 10000 ms connect timeout and read timeout 0, which download turns into 30000 ms; the
	 * retry count falls back to MAXRETRYTIMES through the five-argument constructor.
	 */
	public void queue(String url, AsyncRequest source, Object context,
			HashMap<String, String> customHeaders) {
		WebRequest.checkParameter();
		WebRequest.Request req = new Request(url, source, context, 10000, 0);
		req.userAgent = _requestUserAgent;
		if (customHeaders != null && customHeaders.size() > 0) {
			// An empty map is not attached, so download skips the header loop; a non-empty map is
			// read later on the pool thread, not at queue time.
			req.customHeaders = customHeaders;
		}
		ThreadPool.getInstance(_queueName).execute(req);
	}

	public void queue(String url, AsyncRequest source, Object context) {
		WebRequest.checkParameter();
		WebRequest.Request req = new Request(url, source, context, 10000, 0);
		req.userAgent = _requestUserAgent;
		ThreadPool.getInstance(_queueName).execute(req);
	}

	/**
	 * retryTimes is the number of extra attempts after the first, so 2 allows up to three tries on
	 * retryable errors.
	 */
	public void queue(String url, AsyncRequest source, Object context,
			int retryTimes) {
		WebRequest.checkParameter();
		WebRequest.Request req = new Request(url, source, context, 10000, 0,
				retryTimes);
		req.userAgent = _requestUserAgent;
		ThreadPool.getInstance(_queueName).execute(req);
	}

	public void queue(String url, AsyncRequest source, Object context,
			int connectTimeout, int readTimeout) {
		WebRequest.checkParameter();
		WebRequest.Request req = new Request(url, source, context,
				connectTimeout, readTimeout);
		req.userAgent = _requestUserAgent;
		ThreadPool.getInstance(_queueName).execute(req);
	}

	/**
	 * Decompresses a zlib stream; if decoding throws or yields no bytes, the input is returned
	 * unchanged, so callers cannot tell a failed inflate from uncompressed data.
	 */
	public byte[] inflaterData(byte[] compressedData) {
		byte[] result = null;
		InflaterInputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = new InflaterInputStream(
					new ByteArrayInputStream(compressedData));
			byte[] buf = new byte[1024];
			int byteread;
			out = new ByteArrayOutputStream();
			while ((byteread = in.read(buf)) != -1) {
				out.write(buf, 0, byteread);
			}
			result = out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (result == null || result.length <= 0) {
			result = compressedData;
		}
		return result;
	}

	/**
	 * Same fallback as inflaterData: corrupt or non-gzip input comes back exactly as passed in.
	 */
	public byte[] unGZIPData(byte[] compressedData) {
		byte[] result = null;
		GZIPInputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = new GZIPInputStream(new ByteArrayInputStream(compressedData));
			byte[] buf = new byte[1024];
			int byteread;
			out = new ByteArrayOutputStream();
			while ((byteread = in.read(buf)) != -1) {
				out.write(buf, 0, byteread);
			}
			result = out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (result == null || result.length <= 0) {
			result = compressedData;
		}
		return result;
	}

	public class Request implements Runnable {
		/**
		 * Reset to -1 at the start of every download, so only the latest attempt's failure is
		 * reported.
		 */
		private int _errorId = -1;
		private String _errorMsg = null;
		/**
		 * Default extra-attempt count: with 1, a retryable error on the first try leads to one
		 * more try, two in all.
		 */
		private static final int MAXRETRYTIMES = 1;
		private String _url;
		private AsyncRequest _source;
		private Object _context;
		private int _retryTimes = 0;
		private int _connectTimeout;
		private int _readTimeout;
		public String userAgent = null;
		public HashMap<String, String> customHeaders = null;

		public Request(String url, AsyncRequest source, Object context,
				int connectTimeout, int readTimeout) {
			this(url, source, context, connectTimeout, readTimeout,
					MAXRETRYTIMES);
		}

		public Request(String url, AsyncRequest source, Object context,
				int connectTimeout, int readTimeout, int retryTimes) {
			this._url = url;
			this._source = source;
			this._context = context;
			this._connectTimeout = connectTimeout;
			this._readTimeout = readTimeout;
			this._retryTimes = retryTimes;
		}

		public int getErrorId() {
			return _errorId;
		}

		public String getErrorMsg() {
			return _errorMsg;
		}

		/**
		 * Returns raw or decoded bytes, a WebResponseData wrapping them, or null; on failure the
		 * error fields are set instead.
		 */
		public Object download() {
			HttpURLConnection urlConnection = null;
			int reqestTimes = 0;
			Object result = null;
			_errorId = -1;
			_errorMsg = null;
			do {

				Utility.LogD("web", "d :" + _url + "time"
						+ System.currentTimeMillis());
				URL urlCon;
				try {
					urlCon = new URL(_url);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
					_errorId = MALFORMEDURLEXCEPTIONID;
					_errorMsg = e1.getMessage();
					// A bad URL is never retried; break leaves the loop with result still null.
					break;
				}
				try {
					urlConnection = (HttpURLConnection) urlCon.openConnection();
				} catch (IOException e1) {
					e1.printStackTrace();
					_errorId = CONNECTIOEXCEPTIONID;
					_errorMsg = e1.getMessage();
					break;
				}
				if (userAgent != null) {
					urlConnection.setRequestProperty("User-Agent", userAgent);
				}
				urlConnection.setRequestProperty("Version", "HTTP/1.1");
				urlConnection.setRequestProperty("Accept", "*/*");
				// Only deflate is advertised, yet gzip bodies are also decoded below if a server
				// sends them.
				urlConnection.setRequestProperty("Accept-Encoding", "deflate");
				urlConnection.setRequestProperty("Accept-Charset",
						"GB2312,utf-8");
				urlConnection.setRequestProperty("Connection", "keep-alive");
				// A non-positive value leaves the connection's default connect timeout in place.
				if (_connectTimeout > 0) {
					urlConnection.setConnectTimeout(_connectTimeout);
				}
				if (_readTimeout > 0) {
					urlConnection.setReadTimeout(_readTimeout);
				} else {
					// Most queue overloads pass 0, so reads normally time out after 30 seconds.
					urlConnection.setReadTimeout(30000);
				}
				// Applied after the fixed headers, so a custom entry with the same name replaces
				// the fixed value.
				if (customHeaders != null && customHeaders.size() > 0) {
					Iterator<Map.Entry<String, String>> iterator = customHeaders
							.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, String> entry = iterator.next();
						urlConnection.setRequestProperty(entry.getKey(),
								entry.getValue());
					}
				}
				try {

					InputStream inputStream = new BufferedInputStream(
							urlConnection.getInputStream());
					int count;
					ByteArrayOutputStream outByte = null;
					String ContentEncoding = urlConnection
							.getContentEncoding();
					Utility.LogD("Debug", "ContentEncoding: "
							+ ContentEncoding + "\tContentType: "
							+ urlConnection.getContentType());
					// getContentLength is -1 when the length is unknown, so only a real length is
					// used to presize the buffer.
					if (urlConnection.getContentLength() > 0) {
						outByte = new ByteArrayOutputStream(
								urlConnection.getContentLength());
					} else {
						outByte = new ByteArrayOutputStream();
					}
					byte[] buff = new byte[1024];
					while ((count = inputStream.read(buff)) > 0) {
						outByte.write(buff, 0, count);
					}
					inputStream.close();
					// With an empty body result stays null, and run then reports RequestComplete
					// with null because no error id was set.
					if (outByte.size() > 0) {
						if (ContentEncoding != null
								&& ContentEncoding.toLowerCase()
										.contains("deflate")) {
							result = inflaterData(outByte.toByteArray());
						} else if (ContentEncoding != null
								&& ContentEncoding.toLowerCase().contains(
										"gzip")) {
							result = unGZIPData(outByte.toByteArray());
						} else {
							result = outByte.toByteArray();
						}
					}
					outByte.close();
					// an empty body is returned as is, without header wrapping
					if (outByte.size() <= 0
							|| Utility.stringIsEmpty(urlConnection
									.getHeaderField("time-label"))
							|| Utility.stringIsEmpty(urlConnection
									.getHeaderField("outof-date"))) {
						// Missing or empty time-label or outof-date header also ends here,
						// returning the plain bytes.
						break;
					}
					// Both headers present: the decoded bytes become _data and the wrapper
					// replaces result.
					WebResponseData responseData = new WebResponseData();
					responseData._timeLabel = urlConnection
							.getHeaderField("time-label");
					responseData._outofDate = Utility
							.parseBoolean(urlConnection
									.getHeaderField("outof-date"));
					responseData._data = result;
					result = responseData;
					break;
				} catch (SocketTimeoutException e1) {
					if (e1 != null) {
						e1.printStackTrace();
						_errorMsg = e1.getMessage();
					}
					_errorId = SOCKETTIMEOUTEXCEPTIONID;
					break;
				} catch (SocketException e1) {
					if (e1 != null) {
						e1.printStackTrace();
					}
					// reqestTimes starts at 0; with _retryTimes 1 the first failure continues (0 <
					// 1), the second records the error (1 < 1 is false).
					if (reqestTimes < _retryTimes) {
						continue;
					}
					_errorId = CONNECTIOEXCEPTIONID;
					if (e1 != null)
						_errorMsg = e1.getMessage();
					break;
				} catch (IOException e1) {
					if (e1 != null) {
						e1.printStackTrace();
					}
					if (reqestTimes < _retryTimes) {
						continue;
					}
					_errorId = SOCKETTIOEXCEPTIONID;
					if (e1 != null)
						_errorMsg = e1.getMessage();
					break;
				} catch (Exception e1) {
					if (e1 != null) {
						e1.printStackTrace();
					}
					if (reqestTimes < _retryTimes) {
						continue;
					}
					_errorId = EXCEP0TIONID;
					if (e1 != null)
						_errorMsg = e1.getMessage();

					break;
				} catch (OutOfMemoryError e) {
					System.gc();
					if (e != null) {
						e.printStackTrace();
					}
					if (reqestTimes < _retryTimes) {
						continue;
					}
					_errorId = OUTOFMEMORYEXCEP0TIONID;
					if (e != null)
						_errorMsg = e.getMessage();

					break;
				} finally {
					// Runs on break and on continue, so each attempt's connection is closed before
					// the next opens.
					urlConnection.disconnect();
				}
			} while (reqestTimes++ <= _retryTimes);
			return result;
		}

		/**
		 * Non-null results go to RequestComplete; null with an error id goes to RequestError; null
		 * without one, from an empty body, goes to RequestComplete with null.
		 */
		public void run() {
			Object obj = download();
			if (_source != null) {
				if (obj != null) {
					_source.RequestComplete(_context, obj);
				} else {
					if (_errorId >= 0) {
						_source.RequestError(_context, _errorId, _errorMsg);
					} else {
						_source.RequestComplete(_context, null);
					}
				}
			}
		}
	}

}
