// Stand-in for the game's server, which is not here. It prints each request; it answers the
// reminder fetch (form field type=0 or type=1) with offline.json or online.json from the folder
// named at its start (an empty body where there is none), and any other request by echoing its
// form fields as JSON.
// Start: java stubs/gameserver/GameServer.java [folder] [port]   (defaults: stubs/notice 8080)

package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameServer {
	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/notice");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		start(folder, port);
		System.out.println("game server on port " + port + ", notices from " + folder);
	}

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> fields = new LinkedHashMap<>();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + fields);
			byte[] reply;
			String type = fields.get("type");
			if ("0".equals(type) || "1".equals(type)) {
				File file = new File(folder, "0".equals(type) ? "offline.json" : "online.json");
				reply = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
			} else {
				StringBuilder json = new StringBuilder("{");
				for (Map.Entry<String, String> field : fields.entrySet()) {
					json.append(json.length() > 1 ? "," : "").append(quote(field.getKey())).append(':')
							.append(quote(field.getValue()));
				}
				reply = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
	}
}
