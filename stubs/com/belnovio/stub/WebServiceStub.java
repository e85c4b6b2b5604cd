/*
 * Stand-in for the product's own web service, which this project cannot have: the
 * http://<ServerDomain>/moli20/... catalogue API (settings, lists with paging, search, intro,
 * episode lists, posters, recommendations, favourites), the update and library checks, the stats
 * log, the image hosts and the two live-room hosts. Every answer is computed from catalogue.json
 * and the request, in the shapes the app's parsers read. Requests are routed by path whatever the
 * host, so the constant hosts reach it through http.proxyHost/http.proxyPort (useAsHttpProxy); https
 * ones through https.proxyHost/https.proxyPort, whose CONNECT tunnel leads to a TLS copy of this
 * server with a certificate made at start (keytool) that useAsHttpProxy has the JVM trust.
 * Episode pages are HTML holding a media URL: an HLS playlist of small TS segments made here.
 * Images are PNGs drawn here. Start by hand: java ... com.belnovio.stub.WebServiceStub
 */
package com.belnovio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStub implements HttpHandler {
	private static final int SEGMENT_SECONDS = 10;
	private static final Pattern PAGE = Pattern.compile("/page/(\\d+)/(\\d+)/(\\d+)/(\\d+)\\.html");
	private static final Pattern MEDIA = Pattern.compile("/media/(\\d+)/(\\d+)/(\\d+)/(\\d+)(?:\\.m3u8|/(\\d+)\\.ts)");
	private static final Pattern KK = Pattern.compile("start-(\\d+)_offset-(\\d+)");
	private static final Pattern IMAGE = Pattern.compile("\\.(png|jpe?g|gif)$|/getsearchengineicon$");
	private final JSONObject mData;
	private HttpServer mServer;
	private ExecutorService mExecutor;
	private int mPort;
	private HttpsServer mTlsServer;
	private ServerSocket mTunnel;
	private SSLContext mTls;
	/** Every request seen, as "METHOD http://host/path?query". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Reads the catalogue: system property webservice.catalogue (a path), else the classpath, else stubs/ under the working directory. */
	public WebServiceStub() throws IOException, JSONException {
		String path = System.getProperty("webservice.catalogue");
		InputStream in = WebServiceStub.class.getResourceAsStream("catalogue.json");
		byte[] data;
		if (path == null && in != null) {
			try (InputStream s = in) { data = s.readAllBytes(); }
		} else {
			data = Files.readAllBytes(Paths.get(path != null ? path : "stubs/com/belnovio/stub/catalogue.json"));
		}
		mData = new JSONObject(new String(data, StandardCharsets.UTF_8));
	}

	/** The data every answer is computed from; a change shows in the next answer. */
	public JSONObject catalogue() {
		return mData;
	}

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.start();
		mPort = mServer.getAddress().getPort();
		startTls();
	}

	/** The TLS copy of this server, reached through a CONNECT tunnel on its own port. */
	private void startTls() throws IOException {
		try {
			File store = File.createTempFile("webservice", ".p12");
			store.delete();
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=stub", "-validity", "30",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
			keytool.waitFor();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(store.toPath())) { keys.load(in, "changeit".toCharArray()); }
			store.delete();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "changeit".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keys);
			mTls = SSLContext.getInstance("TLS");
			mTls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (Exception e) {
			throw new IOException(e);
		}
		mTlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mTlsServer.setHttpsConfigurator(new HttpsConfigurator(mTls));
		mTlsServer.createContext("/", this);
		mTlsServer.setExecutor(mExecutor);
		mTlsServer.start();
		mTunnel = new ServerSocket(0, 50, mServer.getAddress().getAddress());
		mExecutor.execute(() -> {
			while (!mTunnel.isClosed()) {
				try {
					Socket client = mTunnel.accept();
					mExecutor.execute(() -> tunnel(client));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** Answers a CONNECT request, then relays bytes both ways to the TLS server. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket tls = new Socket("127.0.0.1", mTlsServer.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			for (int b, seen = 0; seen < 4 && (b = in.read()) >= 0; )
				seen = b == "\r\n\r\n".charAt(seen) ? seen + 1 : b == '\r' ? 1 : 0;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			mExecutor.execute(() -> relay(tls, c));
			relay(c, tls);
		} catch (IOException e) {
			// the client or the TLS server went away
		}
	}

	private static void relay(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	public void stop() {
		if (mServer != null)
			mServer.stop(0);
		if (mTlsServer != null)
			mTlsServer.stop(0);
		try {
			if (mTunnel != null)
				mTunnel.close();
		} catch (IOException e) {
			// already closed
		}
		if (mExecutor != null)
			mExecutor.shutdownNow();
		mServer = null;
	}

	public int port() {
		return mPort;
	}

	/** The value for the app's Config key ServerDomain. */
	public String domain() {
		return "127.0.0.1:" + mPort;
	}

	public String baseUrl() {
		return "http://" + domain();
	}

	/** Sends http and https requests for every other host (the app's constant hosts) to this server. */
	public void useAsHttpProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mPort));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(mTls.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
	}

	public static void main(String[] args) throws Exception {
		WebServiceStub stub = new WebServiceStub();
		stub.start();
		System.out.println("Web service stand-in on port " + stub.port() + " (Config ServerDomain=" + stub.domain() + ")");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		// Through a proxy the request line carries an absolute URI; getRawPath takes its path.
		String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : domain());
		requests.add(ex.getRequestMethod() + " " + base + path + (query == null ? "" : "?" + query));
		ex.getRequestBody().readAllBytes();
		int code = 200;
		Object out;
		try {
			out = answer(path, query(query), base);
			if (out == null) {
				code = 404;
				out = "not found";
			}
		} catch (Exception e) {
			code = 500;
			out = String.valueOf(e);
		}
		// Images go out as octet-stream: on this host the JDK's URLConnection.getContent turns image/*
		// into an image object, where Android hands back the stream the app's code reads.
		String type = out instanceof JSONObject ? "application/json; charset=utf-8"
				: out instanceof byte[] ? (path.endsWith(".ts") ? "video/mp2t" : "application/octet-stream")
				: path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
				: path.startsWith("/page/") && code == 200 ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
		byte[] body = out instanceof byte[] ? (byte[])out : out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private Object answer(String path, Map<String, String> q, String base) throws JSONException, IOException {
		Matcher m;
		if (path.endsWith("/setting-iphone"))
			return settings();
		if (path.endsWith("/videolist"))
			return page(sorted(filtered(q), q.get("sort")), q, base);
		if (path.endsWith("/search"))
			return page(search(q.get("kw")), q, base);
		if (path.endsWith("/postdata"))
			return page(byIds(q), q, base);
		if (path.endsWith("/videointro"))
			return intro(q);
		if (path.endsWith("/videonav"))
			return nav(num(q.get("vid")), num(q.get("cid")), num(q.get("siteid")), base);
		if (path.endsWith("/poster"))
			return posters(base);
		if (path.endsWith("/recommend"))
			return recommend(num(q.get("tsize")), base);
		if (path.endsWith("/libupgrade"))
			return mData.optJSONObject("libs");
		if (path.endsWith("/update"))
			return mData.optJSONObject("app");
		if (path.endsWith("/recommend_mp.json"))
			return mData.optJSONArray("apps");
		if (path.endsWith("/log.aspx"))
			return "ok";
		if (path.endsWith("/star_json"))
			return live(false, (num(q.get("page")) - 1) * num(q.get("size")), num(q.get("size")), base);
		if ((m = KK.matcher(path)).find())
			return live(true, num(m.group(1)), num(m.group(2)), base);
		if ((m = PAGE.matcher(path)).matches())
			return episodePage(num(m.group(1)), num(m.group(2)), num(m.group(3)), num(m.group(4)), base);
		if ((m = MEDIA.matcher(path)).matches())
			return media(num(m.group(1)), num(m.group(2)), num(m.group(3)), num(m.group(4)), m.group(5), base);
		if (IMAGE.matcher(path).find())
			return png(path + q);
		return null;
	}

	private JSONObject settings() throws JSONException {
		JSONArray setting = new JSONArray(), filter = new JSONArray(), cats = mData.getJSONArray("categories");
		JSONArray defs = mData.getJSONArray("filters");
		JSONObject values = mData.getJSONObject("setting"), total = new JSONObject();
		for (Iterator<String> it = values.keys(); it.hasNext(); ) {
			String key = it.next();
			setting.put(new JSONObject().put("key", key).put("value", values.getString(key)));
		}
		// Setting.sync asks again only 60 s after setting_rt.
		setting.put(new JSONObject().put("key", "setting_version").put("value", String.valueOf(mData.getInt("version"))));
		setting.put(new JSONObject().put("key", "setting_rt").put("value", String.valueOf(System.currentTimeMillis() / 1000)));
		for (int i = 0; i < cats.length(); i++) {
			int id = cats.getJSONObject(i).getInt("value");
			List<JSONObject> in = filtered(Collections.singletonMap("source", String.valueOf(id)));
			total.put(cats.getJSONObject(i).getString("name"), String.valueOf(in.size()));
			// Each filter offers "All" and the values this category's videos have.
			JSONArray types = new JSONArray();
			for (int j = 0; j < defs.length(); j++) {
				String pn = defs.getJSONObject(j).getString("pn");
				Set<String> found = new LinkedHashSet<String>();
				for (JSONObject v : in)
					found.addAll(values(v, pn));
				JSONArray items = new JSONArray().put(new JSONObject().put("name", "All").put("pn", pn).put("pk", ""));
				for (String value : found)
					items.put(new JSONObject().put("name", value).put("pn", pn).put("pk", value));
				types.put(new JSONObject().put("type", defs.getJSONObject(j).getString("type")).put("item", items));
			}
			filter.put(new JSONObject().put("channel", id).put("filter", types));
		}
		return new JSONObject().put("setting", setting).put("sort", mData.getJSONArray("sorts")).put("filter", filter)
				.put("site", mData.getJSONArray("sites")).put("category", cats).put("totalVideo", total);
	}

	private List<JSONObject> videos() throws JSONException {
		JSONArray all = mData.getJSONArray("videos");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++)
			list.add(all.getJSONObject(i));
		return list;
	}

	private JSONObject video(int id) throws JSONException {
		for (JSONObject v : videos())
			if (v.optInt("id") == id)
				return v;
		return null;
	}

	/** A field's values as strings: an array's items, or the one value. */
	private static List<String> values(JSONObject v, String field) {
		List<String> out = new ArrayList<String>();
		JSONArray array = v.optJSONArray(field);
		for (int i = 0; array != null && i < array.length(); i++)
			out.add(array.optString(i));
		if (array == null && v.has(field))
			out.add(v.optString(field));
		return out;
	}

	/** The videos of category "source" (all for 0) matching every filter parameter the request names. */
	private List<JSONObject> filtered(Map<String, String> q) throws JSONException {
		JSONArray defs = mData.getJSONArray("filters");
		int source = num(q.get("source"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject v : videos()) {
			boolean keep = source <= 0 || v.optInt("category") == source;
			for (int i = 0; keep && i < defs.length(); i++) {
				String want = q.get(defs.getJSONObject(i).getString("pn"));
				keep = want == null || want.isEmpty() || values(v, defs.getJSONObject(i).getString("pn")).contains(want);
			}
			if (keep)
				list.add(v);
		}
		return list;
	}

	/** A sort key names a numeric field; higher values come first. */
	private static List<JSONObject> sorted(List<JSONObject> list, final String key) {
		if (key != null && !key.isEmpty())
			list.sort(Comparator.comparingDouble((JSONObject v) -> -v.optDouble(key, 0)));
		return list;
	}

	private List<JSONObject> search(String kw) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		String word = kw == null ? "" : kw.trim().toLowerCase();
		for (JSONObject v : videos())
			if (!word.isEmpty() && (v.optString("title") + " " + v.optString("intro")).toLowerCase().contains(word))
				list.add(v);
		return list;
	}

	/** vids=1,2 (method=videos), or bare ids after method=mycare_video10, which answers only the updated ("new") ones. */
	private List<JSONObject> byIds(Map<String, String> q) throws JSONException {
		String ids = q.containsKey("vids") ? q.get("vids") : "";
		for (String key : q.keySet())
			if (key.matches("[0-9,]+"))
				ids += "," + key;
		boolean updatedOnly = "mycare_video10".equals(q.get("method"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String id : ids.split(",")) {
			JSONObject v = video(num(id));
			if (v != null && (!updatedOnly || v.optBoolean("new")))
				list.add(v);
		}
		return list;
	}

	/** One cell as WebVideo.parseObject reads it. */
	private static JSONObject cell(JSONObject v, String base) throws JSONException {
		JSONArray c = v.getJSONArray("collections");
		return new JSONObject().put("id", v.getInt("id")).put("title", v.getString("title")).put("intro", v.optString("intro"))
				.put("new", v.optBoolean("new")).put("isFinish", v.optBoolean("isFinish"))
				.put("maxEpisode", c.getJSONObject(c.length() - 1).getInt("episodes")).put("label", v.optString("label"))
				.put("imageUrl", base + "/moli20/images/" + v.getInt("id") + ".png");
	}

	/** Pages are 1-based; with no size the whole list is one page. */
	private static JSONObject page(List<JSONObject> all, Map<String, String> q, String base) throws JSONException {
		int size = q.containsKey("size") ? num(q.get("size")) : all.size(), page = Math.max(1, num(q.get("page")));
		JSONArray videos = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++)
			videos.put(cell(all.get(i), base));
		return new JSONObject().put("total", all.size()).put("page", page).put("size", size)
				.put("video_list", new JSONObject().put("videos", videos));
	}

	private JSONObject posters(String base) throws JSONException {
		JSONArray videos = new JSONArray();
		for (JSONObject v : videos())
			if (v.optBoolean("poster"))
				videos.put(cell(v, base));
		return new JSONObject().put("videos", videos);
	}

	/** One section per category holding videos: its tsize most played. */
	private JSONObject recommend(int perType, String base) throws JSONException {
		JSONArray time = new JSONArray(), cats = mData.getJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			int id = cats.getJSONObject(i).getInt("value");
			List<JSONObject> in = sorted(filtered(Collections.singletonMap("source", String.valueOf(id))), "plays");
			JSONArray videos = new JSONArray();
			for (int j = 0; j < in.size() && (perType <= 0 || j < perType); j++)
				videos.put(cell(in.get(j), base));
			if (videos.length() > 0)
				time.put(new JSONObject().put("type", id).put("videos", videos));
		}
		return new JSONObject().put("Time", time);
	}

	private JSONObject intro(Map<String, String> q) throws JSONException {
		Matcher m = Pattern.compile("/page/(\\d+)/").matcher(q.containsKey("vurl") ? q.get("vurl") : "");
		JSONObject v = video(m.find() ? num(m.group(1)) : num(q.get("vid")));
		if (v == null)
			return null;
		JSONArray children = new JSONArray(), c = v.getJSONArray("collections");
		for (int i = 0; i < c.length(); i++) {
			JSONObject col = c.getJSONObject(i);
			children.put(new JSONObject().put("collectionId", col.getInt("id")).put("title", col.getString("title")).put("num", i + 1)
					.put("episodeCount", col.getInt("episodes")).put("sites", col.getJSONArray("sites")));
		}
		return new JSONObject().put("id", v.getInt("id")).put("pubTime", v.optInt("pubTime")).put("channel", v.optInt("category"))
				.put("title", v.getString("title")).put("intro", v.optString("intro")).put("area", new JSONArray(values(v, "area")))
				.put("type", new JSONArray(values(v, "genre"))).put("children", children);
	}

	/** The collection cid of video vid when site siteId carries it. */
	private JSONObject collection(int vid, int cid, int siteId) throws JSONException {
		JSONObject v = video(vid);
		JSONArray c = v == null ? new JSONArray() : v.getJSONArray("collections");
		for (int i = 0; i < c.length(); i++)
			if (c.getJSONObject(i).getInt("id") == cid && values(c.getJSONObject(i), "sites").contains(String.valueOf(siteId)))
				return c.getJSONObject(i);
		return null;
	}

	/** Episode numbers run from "first" (a single episode has number 0, none shown). */
	private static int first(JSONObject col) throws JSONException {
		return col.optInt("first", col.getInt("episodes") == 1 ? 0 : 1);
	}

	private JSONObject nav(int vid, int cid, int siteId, String base) throws JSONException {
		JSONObject col = collection(vid, cid, siteId);
		if (col == null)
			return null;
		String title = video(vid).getString("title");
		JSONArray list = new JSONArray();
		for (int i = 0; i < col.getInt("episodes"); i++) {
			int ep = first(col) + i;
			list.put(new JSONObject().put("id", cid * 1000 + i + 1).put("episode", ep).put("title", title)
					.put("pageUrl", base + "/page/" + vid + "/" + cid + "/" + siteId + "/" + ep + ".html")
					.put("pageTitle", ep > 0 ? title + " " + ep : title));
		}
		return new JSONObject().put("videoId", vid).put("list", list);
	}

	/** Seconds of video for an existing episode, else -1. */
	private int duration(int vid, int cid, int siteId, int ep) throws JSONException {
		JSONObject col = collection(vid, cid, siteId);
		return col == null || ep < first(col) || ep >= first(col) + col.getInt("episodes") ? -1 : video(vid).optInt("duration", 60);
	}

	private String episodePage(int vid, int cid, int siteId, int ep, String base) throws JSONException {
		if (duration(vid, cid, siteId, ep) < 0)
			return null;
		String title = video(vid).getString("title") + (ep > 0 ? " " + ep : "");
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>\n<video id=\"player\" src=\""
				+ base + "/media/" + vid + "/" + cid + "/" + siteId + "/" + ep + ".m3u8\" controls></video>\n</body></html>\n";
	}

	/** The episode's playlist (segment null) or one of its TS segments of MPEG-TS null packets. */
	private Object media(int vid, int cid, int siteId, int ep, String segment, String base) throws JSONException {
		int seconds = duration(vid, cid, siteId, ep), count = (seconds + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS;
		if (seconds < 0 || (segment != null && num(segment) >= count))
			return null;
		if (segment != null) {
			byte[] ts = new byte[188 * 8];
			for (int p = 0; p < ts.length; p += 188) {
				Arrays.fill(ts, p, p + 188, (byte)0xFF);
				ts[p] = 0x47;
				ts[p + 1] = 0x1F;
				ts[p + 3] = 0x10;
			}
			return ts;
		}
		StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
		for (int i = 0; i < count; i++)
			b.append("#EXTINF:").append(Math.min(SEGMENT_SECONDS, seconds - i * SEGMENT_SECONDS)).append(".0,\n")
					.append(base).append("/media/").append(vid).append('/').append(cid).append('/').append(siteId).append('/').append(ep)
					.append('/').append(i).append(".ts\n");
		return b.append("#EXT-X-ENDLIST\n").toString();
	}

	/** Rooms from index "from", at most count: KK's roomList or Meme's data shape. */
	private JSONObject live(boolean kk, int from, int count, String base) throws JSONException {
		JSONArray rooms = mData.getJSONArray("live"), out = new JSONArray();
		for (int i = Math.max(from, 0); i < Math.min(rooms.length(), from + count); i++) {
			JSONObject r = rooms.getJSONObject(i);
			String image = base + "/live/" + r.getInt("id") + ".png";
			out.put(kk ? new JSONObject().put("roomId", r.getInt("id")).put("nickname", r.getString("name"))
					.put("onlineCount", r.getInt("audience")).put("poster_path_272", image)
					: new JSONObject().put("star_id", r.getInt("id")).put("star_name", r.getString("name"))
					.put("audience_num", r.getInt("audience")).put("image_url", image));
		}
		return new JSONObject().put(kk ? "roomList" : "data", out);
	}

	/** A 160x90 PNG in a colour taken from the request. */
	private static byte[] png(String seed) throws IOException {
		BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 90; y++)
			for (int x = 0; x < 160; x++)
				image.setRGB(x, y, (seed.hashCode() & 0xFFFFFF) ^ (y < 10 ? 0xFFFFFF : 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
