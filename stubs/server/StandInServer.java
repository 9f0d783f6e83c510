package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the servers the app talks to: its backend (server.example/mobile/..., see Backend)
 * and the outside hosts: stock search (quotes.money.163.com), quotes (hq.sinajs.cn), chart images
 * (image.sinajs.cn), the update check (update.example) and the file it offers, served with Range
 * support. Listens on 127.0.0.1:80; stubs/hosts maps the host names there.
 */
public class StandInServer {
	/** Version offered by the update check; null: the reply is "the versoin is new". */
	public static volatile String updateVersion;
	/** Bytes of the offered file; null: generated. */
	public static volatile byte[] updateBytes;
	/** A test's text for the next reply to the backend path that ends with [0] (a malformed reply); null: none. */
	public static volatile String[] replyOnce;
	static final String UPDATE_PATH = "/download/gpzs.apk";
	/** symbol, type (SH/SZ), spell, name, price */
	static final List<String[]> sStocks = loadStocks();
	private static HttpServer sServer;

	public static synchronized void start() {
		if (sServer != null)
			return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			s.createContext("/", StandInServer::serve);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in server");
				t.setDaemon(true);
				return t;
			}));
			// started from a daemon thread, so its dispatcher thread is a daemon too
			Thread d = new Thread(s::start);
			d.setDaemon(true);
			d.start();
			d.join();
			sServer = s;
		} catch (BindException e) {
			// the port is held already, by another instance of this server
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void reset() {
		synchronized (Backend.class) {
			Backend.reset();
		}
		updateVersion = null;
		updateBytes = null;
		replyOnce = null;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	static void serve(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), q);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/"))
				multipart(body, type, q, files);
			else
				form(new String(body, ISO_8859_1), q);
			Object r;
			if (host.equals("quotes.money.163.com") || path.startsWith("/stocksearch/"))
				r = search(q.get("word"), Backend.num(q.get("count"), 1000));
			else if (host.equals("hq.sinajs.cn") || path.startsWith("/list="))
				r = quotes(path.substring(path.indexOf('=') + 1));
			else if (host.equals("image.sinajs.cn") || path.startsWith("/newchart/"))
				r = chart(path);
			else if (path.equals(UPDATE_PATH)) {
				sendFile(ex);
				return;
			} else if (path.equals("/mobile/update/update.php"))
				r = updateVersion == null ? "the versoin is new" : Backend.json(Backend.obj(
						"path", "http://update.example" + UPDATE_PATH, "title", "发现新版本 " + updateVersion,
						"con", "版本 " + updateVersion + "，" + updateFile().length + " 字节"));
			else if (replyOnce != null && path.endsWith(replyOnce[0])) {
				r = replyOnce[1];
				replyOnce = null;
			} else
				synchronized (Backend.class) {
					r = Backend.handle(path.substring(path.startsWith("/mobile/") ? 8 : 1), q, files);
				}
			if (r == null)
				send(ex, 404, "text/plain", new byte[0]);
			else if (r instanceof byte[])
				send(ex, 200, new String((byte[]) r, 0, 3, ISO_8859_1).equals("GIF") ? "image/gif" : "image/jpeg", (byte[]) r);
			else
				send(ex, 200, (((String) r).startsWith("<html>") ? "text/html" : "text/plain") + "; charset=utf-8",
						((String) r).getBytes(UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", "" + b.length);
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
		}
		ex.close();
	}

	static byte[] updateFile() {
		if (updateBytes != null)
			return updateBytes;
		byte[] b = new byte[200000];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 7 + i / 251);
		return b;
	}

	/** The offered file, whole or the part a "Range: bytes=from-[to]" header asks for. */
	static void sendFile(HttpExchange ex) throws IOException {
		byte[] f = updateFile();
		int from = 0, to = f.length - 1, code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (m.find()) {
			from = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty())
				to = Math.min(to, Integer.parseInt(m.group(2)));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + f.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + f.length);
		}
		send(ex, code, "application/vnd.android.package-archive", Arrays.copyOfRange(f, from, to + 1));
	}

	/** Name/value pairs of a query string or urlencoded body (UTF-8); empty pairs are skipped. */
	static void form(String s, Map<String, String> q) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = decode(i < 0 ? pair : pair.substring(0, i));
			if (!k.isEmpty())
				put(q, k, i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	static String decode(String s) {
		s = new String(s.getBytes(ISO_8859_1), UTF_8);
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static void put(Map<String, String> q, String k, String v) {
		q.put(k, v.equals("null") ? "" : v);
	}

	/** Parts of a multipart body: those with a file name go to files (under it), others to q. */
	static void multipart(byte[] b, String type, Map<String, String> q, Map<String, byte[]> files) {
		String bound = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String s = new String(b, ISO_8859_1);
		for (int i = s.indexOf(bound); i >= 0; ) {
			int h = i + bound.length() + 2, e = s.indexOf("\r\n\r\n", h), n = s.indexOf("\r\n" + bound, h);
			if (e < 0 || n < e)
				break;
			String head = new String(s.substring(h, e).getBytes(ISO_8859_1), UTF_8);
			String name = attr(head, "name"), file = attr(head, "filename");
			if (file != null)
				files.put(file.isEmpty() ? name : file, Arrays.copyOfRange(b, e + 4, n));
			else if (name != null)
				put(q, name, new String(b, e + 4, n - e - 4, UTF_8));
			i = n + 2;
		}
	}

	static String attr(String head, String a) {
		Matcher m = Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static List<String[]> loadStocks() {
		List<String[]> l = new ArrayList<>();
		InputStream res = StandInServer.class.getResourceAsStream("stocks.txt");
		try (InputStream in = res != null ? res : Files.newInputStream(Paths.get("stubs/server/stocks.txt"))) {
			for (String line : new BufferedReader(new InputStreamReader(in, UTF_8)).lines().toList())
				if (!line.startsWith("#") && line.split(",").length == 5)
					l.add(line.trim().split(","));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return l;
	}

	static String[] stock(String type, String symbol) {
		for (String[] s : sStocks)
			if (s[1].equalsIgnoreCase(type) && s[0].equals(symbol))
				return s;
		return null;
	}

	/** Stocks whose symbol, spell or name contains the word, as a callback's JSON array. */
	static String search(String word, int count) {
		List<Object> l = new ArrayList<>();
		for (String[] s : sStocks)
			if (word != null && !word.isEmpty() && l.size() < count && (s[0].contains(word)
					|| s[2].toLowerCase().contains(word.toLowerCase()) || s[3].contains(word)))
				l.add(Backend.obj("symbol", s[0], "type", s[1], "spell", s[2], "name", s[3]));
		return "_ntes_stocksearch_callback(" + Backend.json(l) + ")";
	}

	/** One line per asked code (sh600000,sz000001): name, open, price, high, low; empty if unknown. */
	static String quotes(String list) {
		StringBuilder sb = new StringBuilder();
		for (String code : list.split(",")) {
			String[] s = code.length() > 2 ? stock(code.substring(0, 2), code.substring(2)) : null;
			sb.append("var hq_str_").append(code).append("=\"");
			if (s != null)
				sb.append(String.join(",", s[3], s[4], s[4], s[4], s[4]));
			sb.append("\";\n");
		}
		return sb.toString();
	}

	/** A plain chart picture: a line that wanders from the middle, seeded by the path. */
	static byte[] chart(String path) {
		// The picture here is a random walk seeded by the path and follows no price.
		// image.sinajs.cn serves charts of the stock's actual prices.
		BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_BYTE_INDEXED);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 160);
		g.setColor(Color.RED);
		Random r = new Random(path.hashCode());
		for (int x = 0, y = 80, ny; x < 240; x += 4, y = ny) {
			ny = Math.max(10, Math.min(150, y + r.nextInt(13) - 6));
			g.drawLine(x, y, x + 4, ny);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "gif", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
