/*
 * Stand-in for the feed host, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers /feeds/<name> with <name>.xml from its folder (the query is ignored) and /thumbs/<file>
 * with that image file, and 404 for anything else. Run alone: java stubs/FeedServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FeedServer {

	public static final int PORT = 8089;

	private FeedServer() {
	}

	/** Serves the files of dir on the port (0 picks a free one) until the server is stopped. */
	public static HttpServer start(int port, File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, dir));
		server.start();
		return server;
	}

	/** Serves this folder's sample feeds on PORT, unless something already answers there. */
	public static void startUnlessRunning() throws IOException {
		try {
			start(PORT, new File("stubs"));
		} catch (BindException e) {
			// the stand-in is already running
		}
	}

	private static void answer(HttpExchange exchange, File dir) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = null;
		String type = null;
		if (path.matches("/feeds/\\w[\\w.-]*")) {
			file = new File(dir, path.substring("/feeds/".length()) + ".xml");
			type = "application/rss+xml";
		} else if (path.matches("/thumbs/\\w[\\w.-]*\\.png")) {
			file = new File(dir, path.substring("/thumbs/".length()));
			type = "image/png";
		}
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "stubs");
		start(PORT, dir);
		System.out.println("Feed stand-in serving " + dir + " on http://127.0.0.1:" + PORT + "/");
	}
}
