/*
 * Stand-in for Twitter's servers (a sign-in and social service that cannot be had here): a plain
 * JDK HTTP server that answers only the calls twitter4j makes for this app - the OAuth request
 * token, the access token (any verifier signs in), the user lookup and the status update. It
 * checks no signature and keeps the posted statuses in memory. It replaces api.twitter.com for
 * TwitterManager (setting twitter_server_url). By hand: java stubs/twitter/twitterstub/TwitterServer.java [port]
 */
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TwitterServer {

	static final String USER = "{\"id\":42,\"id_str\":\"42\",\"name\":\"Riverleaf Reader\",\"screen_name\":\"reader\"}";

	public final List<String> statuses = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public TwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/request_token", ex -> reply(ex, 200,
				"oauth_token=request-1&oauth_token_secret=request-secret&oauth_callback_confirmed=true"));
		server.createContext("/oauth/access_token", ex -> reply(ex, 200,
				"oauth_token=42-access&oauth_token_secret=access-secret&user_id=42&screen_name=reader"));
		// Same user for every lookup, whatever id or name is asked.
		server.createContext("/1.1/users/show.json", ex -> reply(ex, 200, USER));
		server.createContext("/1.1/statuses/update.json", ex -> {
			String status = param(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "status");
			statuses.add(status);
			// Ids are the post count, 1, 2, 3 in order, not Twitter's.
			reply(ex, 200, "{\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size() + "\",\"text\":\""
					+ status.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"user\":" + USER + "}");
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	static String param(String form, String name) {
		for (String pair : form.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
		new TwitterServer(port);
		System.out.println("Twitter stand-in on http://127.0.0.1:" + port + "/");
	}
}
