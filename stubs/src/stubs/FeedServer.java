package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the operator's feed servers, which are outside the project. One small HTTP server
 * on 127.0.0.1 answers every path the app asks for, whatever host the app names, in the XML that
 * its handlers parse, computed from stubs/feeds.xml and the request's parameters. The app reaches
 * it through the JVM's http.proxyHost / http.proxyPort, which start() sets; no URL of the app
 * changes. The app's https URLs (the PIN check) reach a TLS server of the same feeds through a
 * CONNECT tunnel at https.proxyHost / https.proxyPort, with a certificate for the operator's host
 * that keytool makes and this JVM's HTTPS connections trust. Subscribing is billing: paid
 * channels answer unsubscribed until a test calls subscribe(). The carrier subscriber check and
 * the PIN check are sign-in stand-ins that answer from the data file.
 */
public final class FeedServer {
	private static HttpServer server;
	private static HttpsServer tlsServer;
	private static ServerSocket tunnel;
	private static SSLContext tls;
	private static Element feeds;
	private static final Set<String> subscribed = new HashSet<String>();
	private static final Set<String> failingCategories = new HashSet<String>();
	private static final Set<String> emptyFeeds = new HashSet<String>();
	private static boolean subscriberCheckEmpty;
	private static boolean imagesCut;

	private FeedServer() {
	}

	/** Starts the server once, on a free port, and points the JVM's HTTP proxy at it. */
	public static synchronized void start() throws Exception {
		if (server == null) {
			Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/feeds.xml"));
			feeds = data.getDocumentElement();
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", FeedServer::handle);
			server.start();
			startTls();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(tunnel.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** The TLS server, its key and certificate (made once by the JDK's keytool), and the CONNECT tunnel to it. */
	private static void startTls() throws Exception {
		File store = new File("target/feeds-tls.p12");
		if (!store.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "feedstub", "-alias", "feeds",
				"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=mobile.tv-operator.example",
				"-ext", "SAN=dns:mobile.tv-operator.example").inheritIO().start().waitFor() != 0) {
			throw new IOException("keytool could not make " + store);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "feedstub".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "feedstub".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		tlsServer.createContext("/", FeedServer::handle);
		tlsServer.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket client = tunnel.accept();
				daemon(() -> tunnel(client));
			}
		});
	}

	/** Answers a CONNECT request, for whatever host, with a tunnel to the TLS server. */
	private static void tunnel(Socket client) throws IOException {
		try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
			InputStream in = from.getInputStream();
			// the request's head ends with an empty line
			for (int b, last = 0; (b = in.read()) >= 0 && !(b == '\n' && last == '\n');) {
				last = b == '\r' ? last : b;
			}
			from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> to.getInputStream().transferTo(from.getOutputStream()));
			in.transferTo(to.getOutputStream());
		}
	}

	private interface Job {
		void run() throws IOException;
	}

	private static void daemon(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (IOException e) {
				// the peer closed its side
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Back to the data file's state: nothing bought, subscriber check answering, no feed failing. */
	public static synchronized void reset() {
		subscribed.clear();
		failingCategories.clear();
		emptyFeeds.clear();
		subscriberCheckEmpty = false;
		imagesCut = false;
	}

	/** A test's own purchase of a paid channel. */
	public static synchronized void subscribe(int channelId) {
		subscribed.add(Integer.toString(channelId));
	}

	/** Makes the carrier subscriber check answer empty, as for a user of another carrier. */
	public static synchronized void setSubscriberCheckEmpty(boolean empty) {
		subscriberCheckEmpty = empty;
	}

	/** Makes the category list of catId (-1 for the list of all) answer with a server error. */
	public static synchronized void failCategory(int catId) {
		failingCategories.add(Integer.toString(catId));
	}

	/** Makes every image download break off halfway, as a dropped connection does. */
	public static synchronized void cutImages() {
		imagesCut = true;
	}

	/** Makes the feed at the path's last part (getMy3tv, say) answer an empty ROOT. */
	public static synchronized void emptyFeed(String name) {
		emptyFeeds.add(name);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String lang = query.getOrDefault("lang", "zh_TW");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ROOT>");
		if (emptyFeeds.contains(path.substring(path.lastIndexOf('/') + 1))) {
			// nothing inside ROOT
		} else if (path.endsWith("/getCategoryList")) {
			String catId = query.getOrDefault("catId", "-1");
			if (failingCategories.contains(catId)) {
				send(exchange, 500, "text/plain", "busy".getBytes(StandardCharsets.UTF_8));
				return;
			}
			xml.append("<channels>");
			for (Element channel : channels()) {
				if (catId.equals("-1") || catId.equals(channel.getAttribute("category"))) {
					appendCategoryChannel(xml, channel, lang);
				}
			}
			xml.append("</channels>");
		} else if (path.endsWith("/checkpin")) {
			if (!(exchange instanceof HttpsExchange)) {
				// the PIN is taken over TLS only
				send(exchange, 403, "text/plain", new byte[0]);
				return;
			}
			String pin = query.getOrDefault("pin", "");
			xml.append("<checkpin>").append(field("result", pin.equals(feeds.getAttribute("pin")) ? "Y" : "N"))
					.append(field("pin", pin)).append("</checkpin>");
		} else if (path.endsWith("/iphone_chk_msisdn")) {
			String msisdn = subscriberCheckEmpty ? "" : feeds.getAttribute("msisdn");
			send(exchange, 200, "text/plain", msisdn.getBytes(StandardCharsets.US_ASCII));
			return;
		} else if (path.endsWith("/getEPG")) {
			Element channel = channel(query.get("cid"));
			xml.append("<channels>");
			if (channel != null) {
				String weekday = Integer.toString(LocalDate.parse(query.get("date"), DateTimeFormatter.BASIC_ISO_DATE).getDayOfWeek().getValue());
				xml.append("<channel id=\"").append(channel.getAttribute("id")).append("\">");
				NodeList programs = channel.getElementsByTagName("program");
				for (int n = 0; n < programs.getLength(); n++) {
					Element program = (Element) programs.item(n);
					if (!program.hasAttribute("days") || program.getAttribute("days").contains(weekday)) {
						xml.append("<program seq=\"").append(n + 1).append("\">").append(escape(program.getTextContent())).append("</program>");
					}
				}
				xml.append("</channel>");
			}
			xml.append("</channels>");
		} else if (path.endsWith("/getVideoUrl")) {
			Element channel = channel(query.get("cid"));
			xml.append("<channels>");
			if (channel != null && isSubscribed(channel)) {
				xml.append("<channel id=\"").append(channel.getAttribute("id")).append("\">")
						.append(field("url", "rtsp://stream.tv-operator.example/live/" + channel.getAttribute("id") + ".sdp"))
						.append("</channel>");
			}
			xml.append("</channels>");
		} else if (path.endsWith("/isSubscribedChannel")) {
			Element channel = channel(query.get("cid"));
			xml.append("<channels>");
			if (channel != null) {
				xml.append("<channel id=\"").append(channel.getAttribute("id")).append("\">")
						.append(field("issubscribed", isSubscribed(channel) ? "Y" : "N")).append("</channel>");
			}
			xml.append("</channels>");
		} else if (path.endsWith("/getMy3tv")) {
			xml.append("<channels>");
			int seq = 0;
			for (Element channel : channels()) {
				if (isSubscribed(channel)) {
					String id = channel.getAttribute("id");
					xml.append("<channel id=\"").append(id).append("\" seq=\"").append(++seq).append("\">")
							.append(field("name", channel.getAttribute(lang.startsWith("en") ? "en" : "zh")))
							.append(field("icon", "http://mobile.tv-operator.example/images/icon_" + id + ".png"))
							.append(field("rollerText", channel.getAttribute("about")))
							.append(field("hasepg", channel.getAttribute("hasepg")))
							.append(field("tnc", page(channel, "tnc", "/mobiletv/tnc?cid=")))
							.append(field("trailer", page(channel, "trailer", "/trailer/")))
							.append(field("warning", channel.getAttribute("category").equals("5") ? "Y" : "N"))
							.append("</channel>");
				}
			}
			xml.append("</channels>");
		} else if (path.startsWith("/images/")) {
			byte[] image = image(path);
			if (imagesCut) {
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(image, 0, image.length / 2);
				exchange.getResponseBody().flush();
				throw new IOException("connection cut");
			}
			send(exchange, 200, "application/octet-stream", image);
			return;
		} else if (path.endsWith("/subscribe") || path.endsWith("/tnc")) {
			String html = "<html><body><a href=\"threetv://" + query.get("cid") + "\">OK</a></body></html>";
			send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
			return;
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		send(exchange, 200, "text/xml", xml.append("</ROOT>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void appendCategoryChannel(StringBuilder xml, Element channel, String lang) {
		String id = channel.getAttribute("id");
		boolean free = !channel.hasAttribute("price");
		xml.append("<channel id=\"").append(id).append("\">")
				.append(field("seq", id))
				.append(field("category", channel.getAttribute("category")))
				.append(field("name", channel.getAttribute(lang.startsWith("en") ? "en" : "zh")))
				.append(field("image", "http://mobile.tv-operator.example/images/channel_" + id + ".png"))
				.append(field("icon", "http://mobile.tv-operator.example/images/icon_" + id + ".png"))
				.append(field("issubscribed", isSubscribed(channel) ? "Y" : "N"))
				.append(field("cost", free ? "0" : channel.getAttribute("price")))
				.append(field("hasepg", channel.getAttribute("hasepg")))
				.append(field("description", channel.getAttribute("about")))
				.append(field("tnc", page(channel, "tnc", "/mobiletv/tnc?cid=")))
				.append(field("rollertext", channel.getAttribute("about")))
				.append(field("trailer", page(channel, "trailer", "/trailer/")))
				.append(field("subscriptionpage", free ? "null" : "http://mobile.tv-operator.example/mobiletv/subscribe?cid=" + id))
				.append(field("iscomingsoon", channel.getAttribute("comingsoon").equals("Y") ? "Y" : "N"))
				.append("</channel>");
	}

	/** The page's address where the channel's attribute is Y, else the feeds' "null". */
	private static String page(Element channel, String attribute, String path) {
		return channel.getAttribute(attribute).equals("Y") ? "http://mobile.tv-operator.example" + path + channel.getAttribute("id") : "null";
	}

	private static boolean isSubscribed(Element channel) {
		return !channel.hasAttribute("price") || subscribed.contains(channel.getAttribute("id"));
	}

	private static Element[] channels() {
		NodeList list = feeds.getElementsByTagName("channel");
		Element[] result = new Element[list.getLength()];
		for (int n = 0; n < result.length; n++) {
			result[n] = (Element) list.item(n);
		}
		return result;
	}

	private static Element channel(String id) {
		for (Element channel : channels()) {
			if (channel.getAttribute("id").equals(id)) {
				return channel;
			}
		}
		return null;
	}

	/** A small PNG of one colour, taken from the image's name, so each channel's image differs. */
	private static byte[] image(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String field(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
