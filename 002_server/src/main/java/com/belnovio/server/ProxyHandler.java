/*
 * Serves one accepted client socket as a small HTTP proxy for HLS playback. run reads the request
 * line plus the Range and Host headers, splits any query into the shared params bundle, and then
 * dispatches on the path. Query paths either build a playlist through PlaylistBuilder or fetch a
 * location response through HttpFetcher; paths without a query are looked up in StreamCache and
 * answered with a built playlist or with relayed upstream bytes, skipping segments that fail.
 * Every response header comes from buildResponseHeader with Connection: Close, and the socket is
 * closed after the single request.
 */
package com.belnovio.server;

import android.os.Bundle;
import android.text.TextUtils;

import com.belnovio.p2pplayer.HttpFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * One instance per accepted connection, run once on its own thread; params is per-instance, so
 * instances must not be reused across requests.
 */
final class ProxyHandler implements Runnable {
	private Socket socket = null;
	/**
	 * The separator ends every header line and, doubled, the header block; the fixed user agent is
	 * sent upstream only when the caller supplies none.
	 */
	private static String lineSeparator = "\r\n", serverName = "JalroNor Media Server", userAgent = "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)";
	/**
	 * Query parameters of the current request, filled by parseQuery and read by the handlers and
	 * by PlaylistBuilder.
	 */
	private Bundle params = new Bundle();

	ProxyHandler(Socket socket) {
		this.socket = socket;
	}

	/**
	 * A fresh formatter per call keeps handler threads from sharing a SimpleDateFormat, which is
	 * not thread-safe; US locale keeps day and month names in English and GMT matches the HTTP
	 * Date format.
	 */
	private static String httpDate() {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return gmtFrmt.format(System.currentTimeMillis());
	}
	
	/**
	 * Passes the shared params along, so parseQuery must already have run for this request.
	 */
	private String convertWithKey(String url, String device_code, String headerContent) {
		return PlaylistBuilder.build(url, device_code, "0", params, headerContent);
	}

	private static HttpURLConnection openConnection2(String url2, HashMap headers) {
		if (url2 != null) {
			HttpURLConnection connection = null;
			try {
				url2 = URLDecoder.decode(url2, "UTF-8");
				if (url2.startsWith("http://")) {
					URL url = new URL(url2);
					connection = (HttpURLConnection)url.openConnection();
					connection.setUseCaches(false);
					connection.setInstanceFollowRedirects(true);
					boolean uaFlag = true;
					if (headers != null && headers != null && headers.size() > 0) {
						if (headers.containsKey("User-Agent"))
							uaFlag = false;
						Set<Map.Entry> entrys = headers.entrySet();
						for(Map.Entry entry: entrys)
							connection.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
					}
					if (uaFlag)
						connection.setRequestProperty("User-Agent", userAgent);
					connection.setRequestProperty("Accept", "*/*");
					return connection;
				}
			} catch (Exception e) {
				return connection;
			}
		}
		return null;
	}
	
	/**
	 * Drops any fragment, splits on '&', and splits each piece at its first '='; pieces without
	 * '=' are ignored, values are not URL-decoded, and a repeated key keeps the last value.
	 * Example: "a=1&b=x=y#f" gives a="1", b="x=y".
	 */
	private void parseQuery(String query) {
		params.clear();
		if (query.contains("#"))
			query = query.split("#", 2)[0];
		if (query.contains("&")) {
			String[] paramArray = query.split("&");
			for (int i = 0; i < paramArray.length; i++ ) {
				if (paramArray[i].indexOf("=") >= 0) {
					String[] arg = paramArray[i].split("=", 2);
					params.putString(arg[0].trim(), arg[1].trim());
				}
			}
		} else if (query.indexOf("=") >= 0) {
			String[] arg = query.split("=", 2);
			params.putString(arg[0].trim(), arg[1].trim());
		}
	}
	
	/**
	 * Always sends status 200 while copying the upstream length, type and Content-Range; an
	 * unknown length (-1) is left out of the header. Each 1 KB chunk is flushed at once so the
	 * player receives data as it arrives.
	 */
	private void streamResponse(HttpURLConnection tempConn) throws IOException {
		byte[] header = buildResponseHeader(200, tempConn.getContentLength(), tempConn.getContentType(), tempConn.getHeaderField("Content-Range"));
		writeToClient(header);
		byte[] b = new byte[1024];
		InputStream _is = tempConn.getInputStream();
		int count;
		while ((count = _is.read(b)) != -1) {
			this.socket.getOutputStream().write(b, 0, count);
			this.socket.getOutputStream().flush();
		}
	}
	
	private void writeToClient(byte[] content) throws IOException {
		this.socket.getOutputStream().write(content);
		this.socket.getOutputStream().flush();
	}
	
	/**
	 * Returns true when nothing was written, which happens with no url parameter, a URL that is
	 * not http or has 16 characters or fewer, or an upstream status other than 200 or 206. It
	 * returns false once a response has been sent. A header parameter longer than 10 characters is
	 * decoded for the upstream request and also carried into rewritten links as "header=...&".
	 */
	private boolean handleHlsRequest(String requestHost, String range) throws IOException {
		String ts = params.getString(""), afterLoad = params.getString("");
		String realUrl = params.getString("url"), customHeader = params.getString("header");
		String headerStr = null, httpUrl = "";
		if (customHeader != null && customHeader.length() > 10) {
			headerStr = ProxyUtils.decodeHeader(customHeader);
			httpUrl = String.format("header=%s&", customHeader);
		}
		if (realUrl != null) {
			realUrl = URLDecoder.decode(realUrl, "UTF-8");
			if (realUrl.startsWith("http://") && realUrl.length() > 16) {
				URL tempUrl = new URL(realUrl);
				HttpURLConnection tempConn = (HttpURLConnection)tempUrl.openConnection();
				tempConn.setUseCaches(false);
				tempConn.setReadTimeout(3000);
				tempConn.setConnectTimeout(3000);
				tempConn.setInstanceFollowRedirects(true);
				boolean uaFlag = true;
				// The decoded header is either one "Name: value" entry or entries separated by
				// '|', each split at its first colon; entries of three characters or fewer are
				// skipped.
				if (headerStr != null) {
					if (headerStr.contains("|")) {
						String[] customHeaderArray = headerStr.split("\\|");
						for (int i = 0; i < customHeaderArray.length; i++) {
							if (customHeaderArray[i].length() > 3 && customHeaderArray[i].contains(":")) {
								String[] headerItem = customHeaderArray[i].split(":", 2);
								tempConn.setRequestProperty(headerItem[0].trim(), headerItem[1].trim());
								if ("user-agent".equals(headerItem[0].trim().toLowerCase()))
									uaFlag = false;
							}
						}
					} else if (headerStr.contains(":")) {
						String[] headerItem = headerStr.split(":", 2);
						tempConn.setRequestProperty(headerItem[0].trim(), headerItem[1].trim());
						if ("user-agent".equals(headerItem[0].trim().toLowerCase()))
							uaFlag = false;
					}
				}
				if (uaFlag)
					tempConn.setRequestProperty("User-Agent", userAgent);
				tempConn.setRequestProperty("Accept", "*/*");
				// Forwarding the client's Range lets the upstream answer 206 for partial requests.
				if (range != null && !"".equals(range))
					tempConn.setRequestProperty("Range", range);
				tempConn.connect();
				int responseCode = tempConn.getResponseCode();
				if (responseCode == 200 || responseCode == 206) {
					// getURL reflects followed redirects, so links resolve against the final host
					// (with its explicit port, if any) and its directory. Example: path
					// "/live/a/index.m3u8" gives realRoot "/live/a/".
					String contentType = tempConn.getContentType(), resultStr = "", urlStr = "", realPath = tempConn.getURL().getPath(), realPort = tempConn.getURL().getPort() != -1 ? ":" + tempConn.getURL().getPort() : "", realHost = tempConn.getURL().getHost() + realPort, realRoot = "";
					if (!TextUtils.isEmpty(realPath))
						realRoot = realPath.substring(0, realPath.lastIndexOf("/") + 1);
					else
						realRoot = "/";
					InputStream _is = tempConn.getInputStream();
					try	{
						if (!TextUtils.isEmpty(contentType))
							contentType = contentType.toLowerCase();
						// Content that is missing a type or is declared as an HLS playlist, among
						// the other listed conditions, is rewritten line by line; everything else
						// is relayed as raw bytes.
						if (TextUtils.isEmpty(contentType) || !"".equals(afterLoad) || realPath.contains("") || contentType.contains("vnd.apple.mpegurl")) {
							// With ts=true each rewritten link is prefixed by this proxy's /play
							// URL, so the player fetches those links back through here.
							if ("true".equals(ts))
								urlStr = String.format("http://%s/play?ts=true&%surl=", requestHost, httpUrl);
							BufferedReader _input = new BufferedReader(new InputStreamReader(_is));
							String readLine = null, tempStr = null;
							while ((readLine = _input.readLine()) != null) {
								if (readLine.startsWith("")) ;
								else if (readLine.startsWith("#")) {
									if (readLine.indexOf("://") == 4)
										tempStr = String.format("", urlStr, ProxyUtils.rewriteSegment(ts, readLine));
									else if (readLine.startsWith("/"))
										tempStr = String.format("%shttp://%s%s", urlStr, realHost, ProxyUtils.rewriteSegment(ts, readLine));
									else if (readLine.length() > 3)
										tempStr = String.format("%shttp://%s%s%s", urlStr, realHost, realRoot, ProxyUtils.rewriteSegment(ts, readLine));
									else
										tempStr = null;
									if (tempStr != null)
										resultStr += tempStr + lineSeparator;
								} else
									resultStr += readLine + lineSeparator;
							}
							// Trimming removes the final CRLF; Content-Length is the UTF-8 byte
							// count of the rewritten text, not the upstream length.
							resultStr = resultStr.trim();
							byte[] responseHeader = buildResponseHeader(responseCode, resultStr.getBytes("UTF-8").length, "application/vnd.apple.mpegurl", null);
							this.writeToClient(responseHeader);
							this.writeToClient(resultStr.getBytes());
							return false;
						} else {
							// Non-playlist bodies pass through unchanged with the upstream status
							// (200 or 206), length, type and Content-Range.
							byte[] b = new byte[2048];
							byte[] header = buildResponseHeader(responseCode, tempConn.getContentLength(), contentType, tempConn.getHeaderField("Content-Range"));
							this.writeToClient(header);
							int count;
							while ((count = _is.read(b)) != -1) {
								this.socket.getOutputStream().write(b, 0, count);
								this.socket.getOutputStream().flush();
							}
							return false;
						}
					} finally {
						if (_is != null)
							_is.close();
						if (tempConn != null)
							tempConn.disconnect();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Convenience form for responses without a byte range.
	 */
	private static byte[] buildResponseHeader(int responseCode, long contentLength, String contentType) {
		return buildResponseHeader(responseCode, contentLength, contentType, null);
	}

	/**
	 * Maps 200, 206, 403, 405 and 502 to their status lines; any other code becomes 404. A
	 * negative length omits Content-Length, and a non-empty range adds Content-Range plus
	 * Accept-Ranges. Example: (206, 500, "video/mp2t", "bytes 0-499/1000") yields a 206 line,
	 * Content-Length 500 and both range headers, ending in a blank line.
	 */
	private static byte[] buildResponseHeader(int responseCode, long contentLength, String contentType, String contentRange) {
		String response = null;
		if (200 == responseCode)
			response = "HTTP/1.1 200 OK" + lineSeparator;
		else if (206 == responseCode)
			response = "HTTP/1.1 206 Partial Content" + lineSeparator;
		else if (403 == responseCode)
			response = "HTTP/1.1 403 Forbidden" + lineSeparator;
		else if (405 == responseCode)
			response = "HTTP/1.1 405 Method Not Allowed" + lineSeparator;
		else if (502 == responseCode)
			response = "HTTP/1.1 502 Bad Gateway" + lineSeparator;
		else
			response = "HTTP/1.1 404 Not Found" + lineSeparator;
		String header = response + "Server: " + serverName + lineSeparator + "Date: " + httpDate() + lineSeparator;
		if (contentType != null)
			header += "Content-type: " + contentType + lineSeparator;
		if (contentLength > -1)
			header += "Content-Length: " + contentLength + lineSeparator;
		if (contentRange != null && !"".equals(contentRange))
			header = header + "Content-Range: " + contentRange + lineSeparator + "Accept-Ranges: bytes" + lineSeparator;
		header = header + "Pragma: no-cache" + lineSeparator + "Cache-Control: no-cache" + lineSeparator + "Connection: Close" + lineSeparator + lineSeparator;
		return header.getBytes();
	}
	
	/**
	 * A missing device code becomes empty, and decode failures are swallowed so a fixed default
	 * header value is used. The Host header value, which run lowercases, is passed as the first
	 * builder argument.
	 */
	private String fetchPlaylist(String requestHost) {
		String device_code = params.getString(""), headerContent = null;
		device_code = device_code == null ? "" : device_code; 
		try {
			headerContent = params.getString("");
			headerContent = ProxyUtils.decodeHeader(headerContent);
		} catch (Exception e) {
		}
		headerContent = headerContent == null ? "112" : headerContent;
		return PlaylistBuilder.build(requestHost, device_code, headerContent, params, "");
	}

	/**
	 * Returns null unless the response mentions "location" and the escaped desc.m3u8 path for the
	 * given key; callers treat null as failure. A match has ":443" and ":8080" removed everywhere
	 * in the text.
	 */
	private static String rewriteLocation(String response, String requestHost) {
		if (!TextUtils.isEmpty(response) && response.contains("location") && response.contains("" + requestHost + "\\/desc.m3u8"))
			return response.replace(":443", "").replace(":8080", "");
		else
			return null;
	}

	/**
	 * Closes both streams and then the socket, swallowing any Throwable; the field is nulled
	 * either way, so a second call does nothing.
	 */
	private boolean closeSocket() {
		try {
			if (this.socket != null) {
				this.socket.getInputStream().close();
				this.socket.getOutputStream().close();
				this.socket.close();
				this.socket = null;
			}
		} catch(Throwable th) {
			this.socket = null;
		}
		return true;
	}
	
	/**
	 * The upstream fetch is tried twice before falling back to the 404 page. For any platform
	 * other than "1011", "appid=1000" in the query is rewritten to "appid=10".
	 */
	private String resolveStream(String queryLine) {
		String tkey = params.getString("stream_id"), headerValue = params.getString("splatid");
		String resultStr = "";
		if (!TextUtils.isEmpty(queryLine) && !TextUtils.isEmpty(tkey) && !TextUtils.isEmpty(headerValue)) {
			String linkPrefix = "1011".equals(headerValue) ? "" : "";
			queryLine = "1011".equals(headerValue) ? queryLine : queryLine.replace("appid=1000", "appid=10");
			String tempLink = String.format("", linkPrefix, queryLine);
			HashMap headerTemp = new HashMap(4);
			headerTemp.put("Accept", "*/*");
			headerTemp.put("User-Agent", "SuperNode Downloader/1.0.10");
			headerTemp.put("Accept-Encoding", "gzip,deflate");
			headerTemp.put("Connection", "close");
			resultStr = rewriteLocation(HttpFetcher.fetch(tempLink, headerTemp, false), tkey);
			if (TextUtils.isEmpty(resultStr)) {
				resultStr = rewriteLocation(HttpFetcher.fetch(tempLink, headerTemp, false), tkey);
				if (TextUtils.isEmpty(resultStr))
					resultStr = "<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center><h1>404 Not Found</h1></center><hr><center>JalroNor Media Server</center></body></html>";
			}
		} else
			resultStr = "<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center><h1>404 Not Found</h1></center><hr><center>JalroNor Media Server</center></body></html>";
		return resultStr;
	}
	
	@Override
	public final void run() {
		// Defaults describe the answer when no handler succeeds: status 404 with the HTML page in
		// toStr. Handlers that write their own response clear writeFlag.
		int responseCode = 404;
		boolean writeFlag = true;
		HttpURLConnection tempConn = null; 
		Bundle requestInfo = new Bundle();
		requestInfo.putString("toStr", "<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center><h1>404 Not Found</h1></center><hr><center>JalroNor Media Server</center></body></html>");
		String contentType = "text/html;charset=utf-8";
		try {
			// Reads header lines up to the blank line or end of stream. Only a GET request line
			// ending in HTTP/1.0 or HTTP/1.1 is kept as Mode, and Range and Host are stored
			// lowercased.
			BufferedReader _input = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			String readLine = _input.readLine();
			while (readLine != null && !TextUtils.isEmpty(readLine)) {
				if (readLine.startsWith("GET ") && (readLine.endsWith(" HTTP/1.1") || readLine.endsWith(" HTTP/1.0")))
					requestInfo.putString("Mode", readLine);
				else if (readLine.toLowerCase().startsWith("range:")) 
					requestInfo.putString("Range", readLine.toLowerCase().substring(6).trim());
				else if (readLine.toLowerCase().startsWith("host:")) 
					requestInfo.putString("Host", readLine.toLowerCase().substring(5).trim());
				readLine = _input.readLine();
			}
			if (!TextUtils.isEmpty(requestInfo.getString("Mode")) || !TextUtils.isEmpty(requestInfo.getString("Host"))) {
				params.clear();
				StringTokenizer st = new StringTokenizer(requestInfo.getString("Mode"));
				String method = st.nextToken(), realMethod = "";
				if (method.startsWith("GET")) {
					String requestUrl = st.nextToken();
					// With a query, /play leaves the default 404 page, and /proxy.m3u8 returns 200
					// only when the built playlist differs from that page.
					if (requestUrl.contains("?")) {
						String[] urlArray = requestUrl.split("\\?", 2);
						realMethod = urlArray[0].trim();
						if (urlArray.length > 1)
							parseQuery(urlArray[1].trim());
						if ("/play".equals(realMethod)) {
							//do nothing here
						}
						else if ("/proxy.m3u8".equals(realMethod)) {
							contentType = "application/vnd.apple.mpegurl";
							String resultStr = fetchPlaylist(requestInfo.getString("Host"));
							responseCode = !"<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center><h1>404 Not Found</h1></center><hr><center>JalroNor Media Server</center></body></html>".equals(resultStr) ? 200 : responseCode;
							requestInfo.putString("toStr", resultStr);
						}
						else if ("".equals(realMethod) && urlArray.length > 1) {
							String resultStr = urlArray[1];
							String headerValue = params.getString("stream_id"), tkey = params.getString("splatid");
							if (!TextUtils.isEmpty(resultStr) && !TextUtils.isEmpty(headerValue) && !TextUtils.isEmpty(tkey)) {
								String linkPrefix = "1011".equals(tkey) ? "" : "";
								resultStr = "1011".equals(tkey) ? resultStr : resultStr.replace("appid=1000", "appid=10");
								String tempLink = String.format("", linkPrefix, resultStr);
								HashMap headerTemp = new HashMap(4);
								headerTemp.put("Accept", "*/*");
								headerTemp.put("User-Agent", "SuperNode Downloader/1.0.10");
								headerTemp.put("Accept-Encoding", "gzip,deflate");
								headerTemp.put("Connection", "close");
								resultStr = rewriteLocation(HttpFetcher.fetch(tempLink, headerTemp, false), headerValue);
								if (TextUtils.isEmpty(resultStr)) {
									resultStr = rewriteLocation(HttpFetcher.fetch(tempLink, headerTemp, false), headerValue);
									if (TextUtils.isEmpty(resultStr))
										resultStr = "<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center><h1>404 Not Found</h1></center><hr><center>JalroNor Media Server</center></body></html>";
								}
							} else
								resultStr = "<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center><h1>404 Not Found</h1></center><hr><center>JalroNor Media Server</center></body></html>";
							responseCode = !"<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center><h1>404 Not Found</h1></center><hr><center>JalroNor Media Server</center></body></html>".equals(resultStr) ? 200 : responseCode;
							requestInfo.putString("toStr", resultStr);
						}
						else {
							responseCode = 404;
						}
					} else {
						// The first path component is the StreamCache key and the remainder
						// selects the resource; a cache miss writes nothing, and the socket is
						// then closed with no response.
						if (ProxyUtils.isStreamPath(requestUrl)) {
							// stream paths answer the client themselves, with the default page only when their stream url can't be opened
							writeFlag = false;
							if (requestUrl.startsWith("/"))
								requestUrl = requestUrl.substring(1, requestUrl.length());
							if (requestUrl.contains("/")) {
								String[] stringArray = requestUrl.split("/", 2);
								com.playlist.CachedPlaylist cacheObj = StreamCache.get(stringArray[0]);
								if (cacheObj != null) {
									if (requestUrl.contains("")) {
										String resultStr = cacheObj.getUrl();
										String requestHost = stringArray[0];
										resultStr = convertWithKey(resultStr, "molivod", requestHost);
										// A result equal to the 404 page is still sent, with
										// status 404; an empty result sends nothing.
										if (!"<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center><h1>404 Not Found</h1></center><hr><center>JalroNor Media Server</center></body></html>".equals(resultStr))
											responseCode = 200;
										if (!TextUtils.isEmpty(resultStr)) {
											byte[] responseHeader = buildResponseHeader(responseCode, resultStr.getBytes().length, "application/vnd.apple.mpegurl", null);
											this.writeToClient(responseHeader);
											this.writeToClient(resultStr.getBytes());
										}
									} else if (requestUrl.contains("")) {
										tempConn = openConnection2(cacheObj.getUrl(), cacheObj.getHeaders());
										// The default page is sent only when no connection could
										// be opened; a non-200 upstream status sends nothing.
										writeFlag = tempConn == null;
										if (!writeFlag)
											tempConn.connect();
										if (!writeFlag && tempConn.getResponseCode() == 200)
											streamResponse(tempConn);
									} else if (requestUrl.contains("")) {
										// map the requested segment number onto the cached segment list
										int i = (int)(cacheObj.skipOffset + (Integer.parseInt(stringArray[1].replace("", "").trim()) - cacheObj.sequenceStart));
										if (i < cacheObj.getSegmentCount()) {
											tempConn = openConnection2(cacheObj.getSegmentUrl(i), cacheObj.getHeaders());
											if (tempConn != null)
												tempConn.connect();
											int resCode = tempConn != null ? tempConn.getResponseCode() : 404;
											if (resCode == 200)
												streamResponse(tempConn);
											else if (resCode >= 400) {
												int j = i + 1;
												for (j = i + 1; j < cacheObj.getSegmentCount(); j++) {
													cacheObj.skipOffset++;
													tempConn = openConnection2(cacheObj.getSegmentUrl(j), cacheObj.getHeaders());
													if (tempConn != null)
														tempConn.connect();
													if (tempConn != null && tempConn.getResponseCode() == 200) {
														streamResponse(tempConn);
														break;
													}
												}
												if (j == cacheObj.getSegmentCount()) {
													byte[] header = buildResponseHeader(200, 0, null, null);
													this.writeToClient(header);
												}
											}
										} else {
											byte[] header = buildResponseHeader(200, 0, null, null);
											this.writeToClient(header);
										}
									}
								}
							}
						}
					}
				}
			}
			// Sends toStr with contentType; Content-Length is its UTF-8 byte count.
			if (writeFlag) {
				byte[] responseHeader = buildResponseHeader(responseCode, requestInfo.getString("toStr").getBytes("UTF-8").length, contentType, null);
				this.writeToClient(responseHeader);
				this.writeToClient(requestInfo.getString("toStr").getBytes());
			}
		} catch(Throwable e) {
			e.printStackTrace();
		} finally {
			if (tempConn != null)
				tempConn.disconnect();
			closeSocket();
		}
	}
}
