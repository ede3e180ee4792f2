package box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the TV streaming box, on loopback only: the parts of its external control protocol
 * (HTTP, port 8060) that the app uses, and its SSDP answer to a search for "roku:ecp". The
 * installed channels come from channels.txt beside this file. It prints one line for each request
 * it handles and for each file it fetches.
 *
 * Start, from the project folder: java stubs/box/RokuBox.java [http port, 8060] [discovery address,
 * 127.0.0.2] [channels file, stubs/box/channels.txt]
 */
public class RokuBox {

	public static final String SERIAL = "STANDIN0001";

	/** Every line printed, for a test that runs the box in its own process. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> channels = new LinkedHashMap<>();
	private final HttpServer http;
	private final DatagramSocket ssdp;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8060, args.length > 1 ? args[1] : "127.0.0.2",
				new File(args.length > 2 ? args[2] : "stubs/box/channels.txt"));
	}

	public static RokuBox start(int port, String discoveryAddress, File channelsFile) throws IOException {
		return new RokuBox(port, discoveryAddress, channelsFile);
	}

	private RokuBox(int port, String discoveryAddress, File channelsFile) throws IOException {
		for (String line : Files.readAllLines(channelsFile.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f.length == 2 && !line.startsWith("#")) channels.put(f[0], f[1]);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		ssdp = new DatagramSocket(null);
		ssdp.setReuseAddress(true);
		// Binds a plain socket to one address and joins no multicast group, so only searches sent
		// straight to that address are answered; the real box answers searches sent to the SSDP
		// multicast group on port 1900.
		ssdp.bind(new InetSocketAddress(discoveryAddress, 1900));
		Thread t = new Thread(() -> answerSearches(port));
		t.setDaemon(true);
		t.start();
		print("box listening on 127.0.0.1:" + port + ", discovery on " + discoveryAddress + ":1900, " + channels.size() + " channels");
	}

	public void stop() {
		http.stop(0);
		ssdp.close();
	}

	private void print(String s) {
		log.add(s);
		System.out.println(s);
	}

	private void answerSearches(int port) {
		byte[] buf = new byte[4096];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ssdp.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				if (msg.startsWith("M-SEARCH") && msg.toLowerCase().contains("\nst: roku:ecp")) {
					String reply = "HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\nLOCATION: http://127.0.0.1:" + port
							+ "/\r\nUSN: uuid:roku:ecp:" + SERIAL + "\r\n\r\n";
					ssdp.send(new DatagramPacket(reply.getBytes(StandardCharsets.US_ASCII), reply.length(), p.getSocketAddress()));
					print("SSDP search from " + p.getSocketAddress() + " answered");
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String command = path.split("/")[path.startsWith("/") && path.length() > 1 ? 1 : 0];
		String raw = ex.getRequestURI().getRawPath();
		String arg = URLDecoder.decode(raw.substring(raw.lastIndexOf('/') + 1), "UTF-8");	// key, channel id or icon id
		ex.getRequestBody().readAllBytes();
		if (method.equals("GET") && path.equals("/query/apps")) {
			StringBuilder xml = new StringBuilder("<apps>\n");
			for (Map.Entry<String, String> c : channels.entrySet()) {
				xml.append("\t<app id=\"").append(c.getKey()).append("\">").append(escape(c.getValue())).append("</app>\n");
			}
			print("GET /query/apps: " + channels.size() + " channels");
			reply(ex, 200, "text/xml", xml.append("</apps>\n").toString().getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("GET") && path.startsWith("/query/icon/") && channels.containsKey(arg)) {
			print("GET /query/icon/" + arg);
			reply(ex, 200, "image/png", icon(arg));
		} else if (method.equals("POST") && command.equals("launch") && channels.containsKey(arg)) {
			// The launch is only printed; the real box starts the channel.
			print("launch " + arg + ": active app is now " + channels.get(arg));
			reply(ex, 200, "text/plain", new byte[0]);
		} else if (method.equals("POST") && (command.equals("keypress") || command.equals("keydown") || command.equals("keyup"))) {
			print(command + " " + arg);
			reply(ex, 200, "text/plain", new byte[0]);
		} else if (method.equals("POST") && path.equals("/input")) {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			print("input type=" + q.get("type") + " title=" + q.get("title") + " path=" + q.get("path"));
			playlist(q.get("host"), q.get("port"), q.get("path"));
			reply(ex, 200, "text/plain", new byte[0]);
		} else {
			print(method + " " + path + ": not found");
			reply(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** What the box does with /input: it fetches the playlist from the phone, then each file it names. */
	private void playlist(String host, String port, String path) {
		try {
			byte[] xml = fetch(new URI("http", null, host, Integer.parseInt(port), path, null, null).toString());
			if (xml == null) return;
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
			for (String tag : new String[] { "location", "image" }) {
				NodeList nodes = doc.getElementsByTagName(tag);
				for (int i = 0; i < nodes.getLength(); i++) {
					String url = nodes.item(i).getTextContent().trim();
					if (url.startsWith("http")) fetch(url);
				}
			}
		} catch (Exception e) {
			print("playlist problem: " + e);
		}
	}

	private byte[] fetch(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			int status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			byte[] body = in == null ? new byte[0] : in.readAllBytes();
			print("fetched " + url + " -> " + status + ", " + body.length + " bytes");
			return status == 200 ? body : null;
		} catch (IOException e) {
			print("fetched " + url + " -> " + e);
			return null;
		}
	}

	/** A solid tile, its colour taken from the channel id. */
	private static byte[] icon(String id) throws IOException {
		BufferedImage img = new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(id.hashCode() & 0xFFFFFF);
		for (int x = 0; x < 96; x++) {
			for (int y = 0; y < 72; y++) img.setRGB(x, y, color.getRGB());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return q;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
