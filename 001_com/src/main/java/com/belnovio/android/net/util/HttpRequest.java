/*
 * Wraps HttpURLConnection in static helpers for GET and POST requests, JSON and string fetches,
 * raw and multipart uploads, and file downloads with progress. Most request paths open a
 * connection, call setMethod to apply the shared timeouts and headers and pick GET or POST, write
 * any body, then pass the response stream to readInputStream. That method buffers the whole stream
 * and inflates or un-gzips it according to the Content-Encoding header. Synchronous helpers return
 * null or false on failure after printing the stack trace, while the async variants run the same
 * steps on a new thread and report through OnRequestComplete or OnDownloadProgress. Connections
 * are disconnected in finally blocks, so callers never hold one.
 */
package com.belnovio.android.net.util;

import android.content.Context;

import com.belnovio.android.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

public class HttpRequest {
	/**
	 * Fixed decoding charset for httpRequestJSONObject, httpRequestString and syncPost, whatever
	 * charset the response declares.
	 */
	private static final String CHARSETNAME     		= "UTF-8";
	private static final String HTTPMETHOD_GET  		= "GET";
	private static final String HTTPMETHOD_POST 		= "POST";
	
	/**
	 * Reachability test as a plain GET that must answer exactly 200; any other code such as 204,
	 * an empty url or any exception gives false. The body is never read.
	 */
	public static boolean checkHttpConnected(String url) {
		boolean success = false;
		if(Utility.stringIsEmpty(url)) return success;
		HttpURLConnection urlConnection = null;
		try {
			URL httpURL = new URL(url);
			urlConnection = (HttpURLConnection)httpURL.openConnection();
			setMethod(urlConnection, HTTPMETHOD_GET);
			urlConnection.connect();
			if (urlConnection.getResponseCode() == 200)
				success = true;
		}
		catch (Exception ex) {
			success = false;
		}
		finally {
			if (urlConnection != null) {
				try{urlConnection.disconnect();}catch(Exception ex1) {}
			}
		}
		return success;
	}
	
	/**
	 * Passes CONNECTTIMEOUT, the same value setMethod applies anyway.
	 */
	public static JSONObject httpRequestJSONObject(String url) {
		return httpRequestJSONObject(url, CONNECTTIMEOUT);
	}
		
	/**
	 * Returns null when the URL is malformed, the server answers with an error status
	 * (getInputStream throws IOException), the body is not valid JSON, or memory runs out; the
	 * caller cannot tell these cases apart.
	 */
	public static JSONObject httpRequestJSONObject(String url, int connectTimeout) {
		JSONObject jo = null;
		try{
 			Utility.LogD("Debug", "url="+url);
			URL uri = new URL(url);
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection)uri.openConnection();
				setMethod(urlConnection, HTTPMETHOD_GET);
				// Must come after setMethod, because setMethod sets the connect timeout to
				// CONNECTTIMEOUT; swapping the two lines would drop the caller's value.
				urlConnection.setConnectTimeout(connectTimeout);
				InputStream in = urlConnection.getInputStream();
				try{
					byte[] readByte = readInputStream(in, urlConnection.getContentEncoding());
					String jsonString = new String(readByte, CHARSETNAME);
					Utility.LogD("Debug", "json = "+jsonString);
					jo = new JSONObject(jsonString);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			catch(IOException iex) {
				iex.printStackTrace();
			}
			catch(OutOfMemoryError oom) {
				// An oversized body leaves jo null and the error is not passed on; System.gc only
				// requests a collection.
				System.gc();
			}
			finally{
				if(urlConnection != null)
					try{urlConnection.disconnect();}catch(Exception ex) {}
			}
		}catch(MalformedURLException me){
			me.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return jo;
	}

	/**
	 * Same GET-and-decode path as httpRequestJSONObject without the JSON parse or a custom
	 * timeout; returns null on any failure, including an error status.
	 */
	public static String httpRequestString(String url) {
		String content = null;
		HttpURLConnection connection=null;
		try{
			URL uri = new URL(url);
			try {
				connection = (HttpURLConnection)uri.openConnection();
				setMethod(connection, HTTPMETHOD_GET);
				InputStream in = connection.getInputStream();
				try {
					byte[] rv = readInputStream(in, connection.getContentEncoding());
					content = new String(rv, CHARSETNAME);
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			catch(IOException iex) {
				iex.printStackTrace();
			}
			finally{
				if(connection != null)
					try{connection.disconnect();}catch(Exception ex) {}
			}
		}catch(MalformedURLException me){
			me.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return content;
	}

	/**
	 * Performs a GET when data is null or empty and a POST otherwise. Content-Length is set from
	 * data.length, so 512 bytes sends "512".
	 */
	public static String syncPost(String url, byte[] data) {
		String content = null;
		HttpURLConnection connection=null;
		try{
			URL uri = new URL(url);
			try {
				connection = (HttpURLConnection)uri.openConnection();
				// setMethod must run before getOutputStream, since only its POST branch enables
				// doOutput, and HttpURLConnection refuses to open the output stream without it.
				if(data!=null&&data.length>0) {
					setMethod(connection, HTTPMETHOD_POST);
					connection.setRequestProperty("Content-Length", String.valueOf(data.length));
					OutputStream outputWriter = connection.getOutputStream();
					outputWriter.write(data);
					outputWriter.flush();
					outputWriter.close();
				}
				else {
					setMethod(connection, HTTPMETHOD_GET);
				}
				InputStream in = connection.getInputStream();
				try {
					byte[] rv = readInputStream(in, connection.getContentEncoding());
					content = new String(rv, CHARSETNAME);
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			catch(IOException iex) {
				iex.printStackTrace();
			}
			finally{
				if(connection != null)
					try{connection.disconnect();}catch(Exception ex) {}
			}
		}catch(MalformedURLException me){
			me.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return content;
	}

	/**
	 * Fire-and-forget: with no callback, the response is discarded and errors are only printed.
	 */
	public static void asyncGet(String url) {
		asyncRequest(url, null, null);
	}

	public static void asyncPost(String url, byte[] data) {
		asyncRequest(url, data, null);
	}

	/**
	 * Runs the request on a new, unpooled thread and returns at once. Callbacks arrive on that
	 * background thread, so code that touches the UI must post back to it.
	 */
	public static void asyncRequest(final String url, final byte[] data, final OnRequestComplete complete) {
		Utility.LogD("http", "out: "+url);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection=null;
				try{
					URL uri = new URL(url);
					connection = (HttpURLConnection)uri.openConnection();
					
					int httpResponseCode;
					Map<String,List<String>> httpResponseHeaders;
					byte[] httpResponseBody;
										
					if(data!=null&&data.length>0) {
						setMethod(connection, HTTPMETHOD_POST);
						connection.setRequestProperty("Content-Length", String.valueOf(data.length));
						OutputStream outputWriter = connection.getOutputStream();
						outputWriter.write(data);
						outputWriter.flush();
						outputWriter.close();
					}
					else {
						setMethod(connection, HTTPMETHOD_GET);
					}

					// For GET this opens the connection; for POST, getOutputStream has already
					// connected, so this call has no further effect.
					connection.connect();
					InputStream in = null;
					// getInputStream throws IOException for status 400 and above; catching it here
					// lets the status, headers and a null body from readInputStream still reach
					// onComplete instead of onError.
					try {
						in = connection.getInputStream();
					}
					catch(IOException iex1) {
						iex1.printStackTrace();
					}
					httpResponseCode = connection.getResponseCode();
					httpResponseHeaders = connection.getHeaderFields();
					httpResponseBody = readInputStream(in, connection.getContentEncoding());
					if(complete!=null) complete.onComplete(httpResponseCode, httpResponseHeaders, httpResponseBody);
				}catch (Exception error) {
					if(error!=null) error.printStackTrace();
					// Only failures outside the caught getInputStream call reach here, such as a
					// malformed URL, a failed body write or a broken connection while reading the
					// status.
					if(complete!=null) complete.onError(error);
				}
				finally{
					if(connection != null)
						try{connection.disconnect();}catch(Exception ex) {}
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends the raw file bytes as the POST body, with no multipart framing, and returns true only
	 * for status 200. A missing file returns false without any network call; a null file throws
	 * NullPointerException inside the try and also gives false.
	 */
	public static boolean uploadFile(File file, String url) {
		HttpURLConnection connection=null;
		FileInputStream fis = null;
		boolean rv = false;
		try {
			if(file.exists()){
			fis = new FileInputStream(file);
			URL uri = new URL(url);
			connection = (HttpURLConnection)uri.openConnection();
			setMethod(connection, HTTPMETHOD_POST);
			connection.setConnectTimeout(CONNECTTIMEOUT);
			connection.setReadTimeout(READTIMEOUT);
			// Declared from file.length(); a 2048-byte file sends "2048" and is streamed in two
			// 1024-byte chunks by the loop below.
			connection.setRequestProperty("Content-Length", String.valueOf(file.length()));
			OutputStream os = connection.getOutputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			while((len=fis.read(buf))>0){
				os.write(buf, 0, len);
			}
			os.flush();
			os.close();
			connection.connect();
			int responseCode = connection.getResponseCode();
			rv = responseCode == 200;
			}
		} catch (Exception e) {
			if(e!=null)	e.printStackTrace();
		}finally{
			if(connection!=null)try{connection.disconnect();}catch(Exception ex) {}
			if(fis!=null)try{fis.close();}catch(Exception ex) {}
		}
		return rv;
	}
	
	
	/**
	 * Builds a multipart/form-data body by hand: one text part per params entry, then a file part
	 * named "pic" holding the whole image, then the closing boundary. The total Content-Length is
	 * summed from the parts before writing. Runs on a new thread; a null params map throws
	 * NullPointerException inside the try and reaches onError.
	 */
	public static void asyncUploadImgToTencentWeibo(String url2, Map<String, String> params, String imgPath, final OnRequestComplete complete) {
		final String url = url2;
		final Map<String, String> paramMap = params;
		final String img = imgPath;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection=null;
				try{
					URL uri = new URL(url);
					connection = (HttpURLConnection)uri.openConnection();

		        String BOUNDARY = "-------------------------" + Utility.getBoundry(); //数据分隔线， 分隔号可以自定义，只要在整个数据内容中都可以随之文件数据中不会重复即可
	            String RETURN = "\r\n";              //回车
	            String PREFIX = "--";                //前缀

	            setMethod(connection, HTTPMETHOD_POST);
	            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);// 这里设置为二进制类型,可以上传任何格式的文件

	            StringBuilder temp = new StringBuilder();
	            // Each text part is --BOUNDARY, CRLF, a Content-Disposition line naming the key, a
	            // blank line, then the value and CRLF. A null value is appended as the text "null"
	            // by StringBuilder.
	            for (String key : paramMap.keySet()) {
	                temp.append(PREFIX).append(BOUNDARY).append(RETURN);
	                temp.append("Content-Disposition:form-data; name=\"" + key + "\"").append(RETURN);
	                temp.append(RETURN);
	                temp.append(paramMap.get(key));
	                temp.append(RETURN);
	            }
	            byte[] end_data = (RETURN + PREFIX + BOUNDARY + PREFIX + RETURN).getBytes();// 定义最后数据分隔线，即--加上BOUNDARY  再加上--。
	            StringBuilder sb = new StringBuilder();
	            // 下面的形式：name等于server里面request的参数名字，filename是要保存的文件名，是由服务端定义的

	            sb.append(PREFIX);
	            sb.append(BOUNDARY);
	            sb.append(RETURN);
	            File imgFile = new File(img);
	            sb.append("Content-Disposition:form-data; name=\"pic\"; filename=\"").append(imgFile.getName()).append("\"").append(RETURN);
	            // Every file is labelled image/png, whatever its actual format.
	            sb.append("Content-Type:image/png").append(RETURN).append(RETURN);
	            // 这里配置的Content-type很重要的 ，用于服务器端辨别文件的类型的
	            FileInputStream input = new FileInputStream(imgFile);
	            
	            // The image is loaded into memory as one array of file.length() bytes before any
	            // of the body is sent.
	            byte[] file_buff = new byte[(int)imgFile.length()];
	            input.read(file_buff);
	            input.close();
	            
	            // Sum of the four pieces written below: file-part header, text parts, image bytes
	            // and end marker. The headers are measured with getBytes() in the default charset
	            // but written as utf-8, and the two agree where the default is UTF-8, as on
	            // Android.
	            connection.setRequestProperty("Content-Length", String.valueOf(sb.toString().getBytes().length+temp.toString().getBytes().length+imgFile.length()+end_data.length));
	            OutputStream out = new DataOutputStream(connection.getOutputStream());
	            // Text parts go first, so the image is always the last part before the end marker.
	            out.write(temp.toString().getBytes("utf-8"));
	            out.write(sb.toString().getBytes("utf-8"));
	            out.write(file_buff);
	            out.write(end_data);
	            out.flush();
	            out.close();

					int httpResponseCode;
					Map<String,List<String>> httpResponseHeaders;
					byte[] httpResponseBody;

					connection.connect();
					InputStream in = null;
					try {
						in = connection.getInputStream();
					}
					catch(IOException iex1) {
						iex1.printStackTrace();
					}
					// As in asyncRequest, an error status leaves in null here, so onComplete
					// receives the response code and headers with a null body.
					if(complete!=null) {
						httpResponseCode = connection.getResponseCode();
						httpResponseHeaders = connection.getHeaderFields();
						httpResponseBody = readInputStream(in, connection.getContentEncoding());
						complete.onComplete(httpResponseCode, httpResponseHeaders, httpResponseBody);
					}
				}catch (Exception error) {
					if(error!=null) error.printStackTrace();
					if(complete!=null) complete.onError(error);
				}
				finally{
					if(connection != null)
						try{connection.disconnect();}catch(Exception ex) {}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Reads the stream to its end into memory, then decodes by the Content-Encoding value passed
	 * as encode. A null stream returns null, which is how async callers get a null body for error
	 * statuses. The input stream is closed here, so callers must not read it again.
	 */
	public static byte[] readInputStream(InputStream inStream, String encode) throws Exception {
		if(inStream == null) return null;
		ByteArrayOutputStream outStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			//创建一个Buffer字符串
			byte[] buffer = new byte[1024];
			//每次读取的字符串长度，如果为-1，代表全部读取完毕
			int len = 0;
			//使用一个输入流从Buffer中读取数据,
			//inStream.read(buffer)： 相当于 inStream.read(buffer, 0, buffer.length)
			while( (len=inStream.read(buffer)) != -1 ){
				//用输出流往Buffer写入数据，
				outStream.write(buffer, 0, len);
			}
			byte[] bytes;
			// Matched case-insensitively and checked before gzip, so a value such as "gzip,
			// deflate" goes to inflaterData. Both decoders return the raw bytes when decoding
			// fails or yields nothing.
			if(encode != null && encode.toLowerCase().contains("deflate")){
				bytes = inflaterData(outStream.toByteArray());
			}
			else if(encode != null && encode.toLowerCase().contains("gzip")) {
				bytes = unGZIPData(outStream.toByteArray());
			}
			else{
				bytes = outStream.toByteArray();
			}
			return bytes;
		} finally {
			if(outStream!=null)try{outStream.close();}catch(Exception ex){}
			if(inStream!=null)try{inStream.close();}catch(Exception ex){}
		}
	}
		
	/**
	 * Streams a GET response into a file on a new thread and returns that thread; interrupting it
	 * stops the loop at the next 1 KB read. With isFileName true, desFile is a bare name opened by
	 * openFileOutput in the app's private files directory; otherwise it is a path that is
	 * truncated and overwritten. Callbacks run on the download thread.
	 */
	public static Thread downloadFile(String srcUrl, final String desFile, final boolean isFileName, final OnDownloadProgress callBack) {
	final String url = srcUrl;
	final boolean retrievePhisicalFile = isFileName;
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				InputStream in = null;
				HttpURLConnection urlConnection = null;
				FileOutputStream fos = null;
				boolean completed = false;
				long readLength = 0;
				try {
					String tmpFile = desFile;
					URL uri = new URL(url);
					urlConnection = (HttpURLConnection)uri.openConnection();
					setMethod(urlConnection, HTTPMETHOD_GET);
					// A read timeout of 0 waits without limit and replaces READTIMEOUT from
					// setMethod, so a stalled read blocks until the server closes or the
					// connection fails.
					urlConnection.setReadTimeout(0);
					in = null;
					fos = null;
					try {
						in = urlConnection.getInputStream();
						String encoding = urlConnection.getContentEncoding();
						Utility.LogD("Debug", "contentEncoding: "+encoding);
						int currentLength = 0;
						// -1 when the server sends no Content-Length; percent then stays at 0
						// until the end.
						int totalLength = urlConnection.getContentLength();
						byte[] buffer=new byte[1024];   
						if(retrievePhisicalFile) 
							fos = Utility.getContext().openFileOutput(tmpFile,Context.MODE_PRIVATE);   
						else
							fos = new FileOutputStream(tmpFile, false); 
						int percent = 0;
						int blockCount = 0;
						long lastTick = System.currentTimeMillis();
						// Speed in KB/s, starting at 10 until the first measurement; it is
						// recomputed only after more than 50 reads.
						float speedInterval = 10f;
						long downloadSizeLast = 0;
						while(!Thread.currentThread().isInterrupted() && (currentLength = in.read(buffer))>0) {
							fos.write(buffer, 0, currentLength);
							readLength += currentLength;
							
							blockCount++;
							if(blockCount>50) {
								long currentTick = System.currentTimeMillis();
								long timeInterval = currentTick-lastTick;
								if(timeInterval>0) {
									// Bytes since the last measurement over the elapsed
									// milliseconds, scaled to KB per second: 61440 bytes in 1500
									// ms gives 61440*1000/(1500*1024) = 40.
									speedInterval = (readLength-downloadSizeLast)*1000f/(timeInterval*1024);
									downloadSizeLast = readLength;
									blockCount = 0;
									lastTick = currentTick;
								}
							}
							// Whole percent of Content-Length, e.g. 512000 of 2048000 bytes gives
							// 25; readLength is a long, so readLength*100 stays in range for large
							// files. With an unknown length percent keeps its last value.
							int cur_p = totalLength > 0 ? (int)(readLength * 100 / totalLength) : percent;
							// Fires only when the whole-number percent changes, so callers get one
							// call per percentage point rather than one per read.
							if(cur_p!=percent && callBack!=null) {
								percent = cur_p;
								callBack.onProgressChanged(percent, speedInterval);
							}
						}
						// A known Content-Length must match the byte count. An interrupted thread
						// ends here without onError.
						if(totalLength >= 0 && readLength!=totalLength) {
							if(callBack!=null && !Thread.currentThread().isInterrupted()) callBack.onError(new Exception("readLength != totalLength"));
						}
						else {
							// With an unknown length (-1) this branch is taken, and progress jumps
							// once to 100 if any bytes arrived. completed needs percent to reach
							// 100 here or in the loop, so an empty body with no Content-Length
							// still completes with onCompleted(0).
							if(percent!=100&&callBack!=null && !Thread.currentThread().isInterrupted()) {
								percent = 100;
								if(readLength>0) callBack.onProgressChanged(percent, speedInterval);
							}
							if(percent==100) {
								completed = true;
							}
						}
					}catch(IOException ex) {
						ex.printStackTrace();
						if(callBack!=null && !Thread.currentThread().isInterrupted()) callBack.onError(ex);
					}catch (Exception ex){
						if(callBack!=null && !Thread.currentThread().isInterrupted()) callBack.onError(ex);
					}finally{
						if(in!=null)try{in.close();}catch(Exception ex){}
						if(fos!=null)	{try{fos.flush();fos.close();}catch(Exception ex){}}
					}
				}catch (Exception e) {
					if(e!=null) e.printStackTrace();
					if(callBack!=null && !Thread.currentThread().isInterrupted()) callBack.onError(e);
				} 
				finally{
					if(urlConnection != null)
						urlConnection.disconnect();
				}
				// Runs after the file is closed and the connection disconnected, so the whole file
				// is on disk when the callback sees it.
				if(completed && callBack!=null) callBack.onCompleted(readLength);
			}
		});
		thread.start();
		return thread;
	}
	
	/**
	 * Splits on & and then on =, keeping only pairs with exactly one key and one value, with no
	 * URL decoding. "a=1&b&c=x=y&a=&a=2" yields {a=2}: b, c=x=y and a= are dropped, and the later
	 * a replaces the earlier one.
	 */
	public static Map<String, String> parseArguments(String args) {
		Map<String, String> urlParams = new HashMap<String, String>();
		if(Utility.stringIsEmpty(args)) return urlParams;
		String[] ps = args.split("&");
		for(int i=0;i<ps.length;i++) {
			if(ps[i]==null||ps[i].length()==0) continue;
			String[] param = ps[i].split("=");
			if(param.length==2) {
				urlParams.put(param[0], param[1]);
			}
		}
		return urlParams;
	}
	
	/**
	 * Called on the request thread. onComplete also receives error statuses, with a null body;
	 * onError gets only failures that stop the status from being read.
	 */
	public interface OnRequestComplete {
		public void onComplete(int httpResponseCode, Map<String, List<String>> httpResponseHeaders, byte[] httpResponseBody);
		public void onError(Exception error);
	}
	
	/**
	 * At most one of onError and onCompleted fires per download, and none fires after an
	 * interruption; totalSize is the number of bytes written.
	 */
	public static abstract class OnDownloadProgress{
		public abstract void onProgressChanged(int progress, float downloadSpeed);
		public abstract void onError(Exception error);
		public abstract void onCompleted(long totalSize);
	}
	
	/**
	 * Read and connect limits in milliseconds, 30 s and 10 s, applied by setMethod.
	 */
	private static final int READTIMEOUT = 30000;
	private static final int CONNECTTIMEOUT = 10000;
	
	/**
	 * Sets the shared timeouts, headers and request method; for POST it also enables output, which
	 * getOutputStream requires, and disables caches. It must run before the connection connects.
	 * Headers a caller set earlier are replaced when they share a name with one set here, such as
	 * Accept.
	 */
	public static void setMethod(HttpURLConnection connection, String method) throws ProtocolException {
		connection.setConnectTimeout(CONNECTTIMEOUT);
		connection.setReadTimeout(READTIMEOUT);
		connection.setRequestMethod(method);
		if(method.equals(HTTPMETHOD_POST)){ 
			connection.setDoOutput(true); 
			connection.setDoInput(true);  
			connection.setUseCaches(false); 
		} 

		connection.setRequestProperty("Version", "HTTP/1.1");
		connection.setRequestProperty("Accept", "*/*");
			// Only deflate is advertised; readInputStream still un-gzips a response marked gzip.
			connection.setRequestProperty("Accept-Encoding", "deflate");
		connection.setRequestProperty("Accept-Charset", "GB2312,utf-8");
		connection.setRequestProperty("Connection", "keep-alive");
	}
	
	/**
	 * A null data throws NullPointerException at data.length, before any try.
	 */
	public static byte[] inflaterData(byte[] data){
		return inflaterData(data, data.length);
	}
	
	/**
	 * Inflates zlib-wrapped data. On any failure or empty result it returns the input unchanged,
	 * so callers cannot tell undecoded bytes from decoded ones.
	 */
	public static byte[] inflaterData(byte[] data, int length){
		byte[] rv = null; 
		InflaterInputStream ibuffer = null;
		ByteArrayOutputStream output = null;
		try{
			ibuffer = new InflaterInputStream(new ByteArrayInputStream(data,0,length));
			byte[] buffer = new byte[1024];
			output = new ByteArrayOutputStream();
	        int len = 0;
	        while((len=ibuffer.read(buffer))!=-1){
	            output.write(buffer, 0, len);
	        }
	        rv =  output.toByteArray();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			try {
				if(output!=null) output.close();
				if(ibuffer!=null) ibuffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (rv==null||rv.length<=0)?data:rv;
	}

	/**
	 * A null data throws NullPointerException at data.length, before any try.
	 */
	public static byte[] unGZIPData(byte[] data){
		return unGZIPData(data, data.length);
	}

	/**
	 * Same fallback as inflaterData: bytes that are not valid gzip come back unchanged.
	 */
	public static byte[] unGZIPData(byte[] data, int length){
		byte[] rv = null; 
		GZIPInputStream ibuffer = null;
		ByteArrayOutputStream output = null;
		try{
			ibuffer = new GZIPInputStream(new ByteArrayInputStream(data,0,length));
			byte[] buffer = new byte[1024];
			output = new ByteArrayOutputStream();
	        int len = 0;
	        while((len=ibuffer.read(buffer))!=-1){
	            output.write(buffer, 0, len);
	        }
	        rv =  output.toByteArray();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			try {
				if(output!=null) output.close();
				if(ibuffer!=null) ibuffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (rv==null||rv.length<=0)?data:rv;
	}
	
	/**
	 * Plain URLConnection download without setMethod, so only the connect timeout is set and none
	 * of the shared headers. The file is created if needed and overwritten. Returns true when the
	 * byte count matches Content-Length or when no length was sent (-1); only IOException is
	 * caught.
	 */
	public static boolean downloadFile(String urlString, String filename){
		InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean rv = false;
        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(CONNECTTIMEOUT); 
            urlConnection.connect();				
            inputStream = urlConnection.getInputStream();
            int totalSize = urlConnection.getContentLength();
            int downloadedSize = 0;				
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            File file = new File(filename);
            file.createNewFile();					
            outputStream = new FileOutputStream(file);
            while ( (bufferLength = inputStream.read(buffer)) != -1 ) {
                outputStream.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
            }
            if (totalSize < 0 || downloadedSize == totalSize) rv = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {inputStream.close();} catch(Exception e) {}
            }
            if (outputStream != null) {
                try {outputStream.flush(); outputStream.close();} catch (Exception e) {}
            }
        }
        return rv;
	}
	
	/**
	 * Synchronous counterpart of asyncRequestWithHeader that returns only the decoded body, or
	 * null on any exception or error status. Caller headers are set before setMethod, so its fixed
	 * headers replace any with the same name, and, unlike the async version, null or empty values
	 * are not filtered out.
	 */
	public static byte[] downloadSync(String url, HashMap<String, String> headers, byte[] data) {
		final String urlString = url;
		HttpURLConnection connection=null;
		byte[] rv = null;
		try{
			URL uri = new URL(urlString);
			connection = (HttpURLConnection)uri.openConnection();
			if(headers!=null && headers.size()>0) {
				for(Map.Entry<String,String> item : headers.entrySet()) {
					connection.setRequestProperty(item.getKey(), item.getValue());
				}
			}
			
			if(data!=null&&data.length>0) {
				setMethod(connection, HTTPMETHOD_POST);
				connection.setRequestProperty("Content-Length", String.valueOf(data.length));
				OutputStream outputWriter = connection.getOutputStream();
				outputWriter.write(data);
				outputWriter.flush();
				outputWriter.close();
			}
			else {
				setMethod(connection, HTTPMETHOD_GET);
			}

			connection.connect();
			InputStream in = null;
			try {
				in = connection.getInputStream();
			}
			catch(IOException iex1) {
				iex1.printStackTrace();
			}
			// The status is requested but ignored; the body is read next.
			connection.getResponseCode();
			rv = readInputStream(in, connection.getContentEncoding());
		}catch (Exception error) {
			if(error!=null) error.printStackTrace();
		}
		finally{
			if(connection != null)
				try{connection.disconnect();}catch(Exception ex) {}
		}
		return rv;
	}
	
	/**
	 * Fire-and-forget GET with headers; the result is discarded.
	 */
	public static void asyncGetWithHeader(String url, HashMap<String, String> headers) {
		asyncRequestWithHeader(url, null, null, headers);
	}

	/**
	 * Same flow as asyncRequest, but caller headers are set first and entries with a null or empty
	 * key or value are skipped, so {"Cookie": ""} is not sent. setMethod runs after them, so its
	 * Accept, Accept-Encoding, Accept-Charset and Connection values win on a clash.
	 */
	public static void asyncRequestWithHeader(final String url, final byte[] data, final OnRequestComplete complete, final HashMap<String, String> headers) {
		Utility.LogD("http", "out: "+url);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection=null;
				try{
					URL uri = new URL(url);
					connection = (HttpURLConnection)uri.openConnection();
					
					int httpResponseCode;
					Map<String,List<String>> httpResponseHeaders;
					byte[] httpResponseBody;

					if(headers!=null && headers.size()>0) {
						for(Map.Entry<String,String> item : headers.entrySet()) {
							String key = item.getKey();
							String value = item.getValue();
							if(key==null||value==null||key.length()<=0||value.length()<=0) continue;
							connection.setRequestProperty(key, value);
						}
					}
					
					if(data!=null&&data.length>0) {
						setMethod(connection, HTTPMETHOD_POST);
						connection.setRequestProperty("Content-Length", String.valueOf(data.length));
						OutputStream outputWriter = connection.getOutputStream();
						outputWriter.write(data);
						outputWriter.flush();
						outputWriter.close();
					}
					else {
						setMethod(connection, HTTPMETHOD_GET);
					}

					connection.connect();
					InputStream in = null;
					try {
						in = connection.getInputStream();
					}
					catch(IOException iex1) {
						iex1.printStackTrace();
					}
					httpResponseCode = connection.getResponseCode();
					httpResponseHeaders = connection.getHeaderFields();
					httpResponseBody = readInputStream(in, connection.getContentEncoding());
					if(complete!=null) complete.onComplete(httpResponseCode, httpResponseHeaders, httpResponseBody);
				}catch (Exception error) {
					if(error!=null) error.printStackTrace();
					if(complete!=null) complete.onError(error);
				}
				finally{
					if(connection != null)
						try{connection.disconnect();}catch(Exception ex) {}
				}
			}
		});
		thread.start();
	}

}
