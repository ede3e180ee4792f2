/*
 * Answers searches and serves feed files from one local folder on a loopback-only JDK HttpServer.
 * When the query has no term= pair, the pattern does not match, so the whole query string becomes
 * the search term.
 */
package podcasts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the podcast directory's search API and the podcast hosts, on 127.0.0.1. The
 * directory is directory.txt in its folder (a podcast's name, a tab, its feed file); a search for
 * a word answers the podcasts whose name holds it, as {"resultCount", "results": [{"collectionName",
 * "feedUrl"}]}. Any other path serves that file of the folder, feeds with {base} replaced by this
 * server's address. It prints one line for each request.
 *
 * Start, from the project folder: java stubs/podcasts/PodcastDirectory.java [port, 8070] [folder, stubs/podcasts]
 */
public class PodcastDirectory {

	private final HttpServer http;
	private final File folder;
	private final String base;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8070, new File(args.length > 1 ? args[1] : "stubs/podcasts"));
	}

	public static PodcastDirectory start(int port, File folder) throws IOException {
		return new PodcastDirectory(port, folder);
	}

	private PodcastDirectory(int port, File folder) throws IOException {
		this.folder = folder;
		base = "http://127.0.0.1:" + port;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		System.out.println("podcast directory listening on " + base + ", serving " + folder);
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type;
		if (path.equals("/search")) {
			String query = ex.getRequestURI().getRawQuery();
			String term = URLDecoder.decode(query.replaceAll(".*(^|&)term=([^&]*).*", "$2"), "UTF-8").toLowerCase();
			StringBuilder results = new StringBuilder();
			int count = 0;
			for (String line : Files.readAllLines(new File(folder, "directory.txt").toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t");
				if (f.length == 2 && !line.startsWith("#") && f[0].toLowerCase().contains(term)) {
					results.append(count++ > 0 ? "," : "").append("{\"collectionName\":\"").append(json(f[0]))
							.append("\",\"feedUrl\":\"").append(json(base + "/" + f[1])).append("\"}");
				}
			}
			body = ("{\"resultCount\":" + count + ",\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8);
			type = "application/json";
			System.out.println("search '" + term + "': " + count + " found");
		} else {
			File f = new File(folder, path).getCanonicalFile();
			if (!f.isFile() || !f.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
				System.out.println("GET " + path + ": not found");
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			body = Files.readAllBytes(f.toPath());
			type = path.endsWith(".xml") ? "text/xml" : "application/octet-stream";
			if (path.endsWith(".xml")) body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
			System.out.println("GET " + path + ": " + body.length + " bytes");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
