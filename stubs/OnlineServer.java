/*
 * Stand-in for the game's online service, which can't be had: the server that
 * com.ralvidor.net.NetClient talks to. It keeps accounts in memory and answers
 * POST /create, /login and /logout (form-encoded user, pass, email or session)
 * with a line: the response code (100 done, 101 username taken, 102 wrong
 * username or password, 103 invalid username or password, 104 not logged in),
 * and after a successful create or login a space and a new session.
 *
 * Run from the project's root (port 0 takes a free one; it prints its address):
 *     java stubs/OnlineServer.java 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OnlineServer {

	static final Map<String, String> passwords = new HashMap<>();
	static final Map<String, String> sessions = new HashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
		server.createContext("/", OnlineServer::handle);
		server.start();
		System.out.println("OnlineServer on http://localhost:" + server.getAddress().getPort() + "/");
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String request = exchange.getRequestURI().getPath().substring(1);
		String answer = "POST".equals(exchange.getRequestMethod()) ? answer(request, form) : null;
		System.out.println(request + " " + form.getOrDefault("user", "") + " -> " + answer);
		byte[] body = (answer == null ? "not found" : answer + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static synchronized String answer(String request, Map<String, String> form) {
		String user = form.getOrDefault("user", "");
		String pass = form.getOrDefault("pass", "");
		switch (request) {
		case "create":
			if (!user.matches("[a-z0-9 ._,@-]+") || pass.isEmpty()) {
				return "103";
			}
			if (passwords.containsKey(user)) {
				return "101";
			}
			passwords.put(user, pass);
			return "100 " + newSession(user);
		case "login":
			return pass.equals(passwords.get(user)) ? "100 " + newSession(user) : "102";
		case "logout":
			return sessions.remove(form.getOrDefault("session", "")) != null ? "100" : "104";
		default:
			return null;
		}
	}

	static String newSession(String user) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, user);
		return session;
	}
}
