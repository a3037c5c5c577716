package com.ralvidor.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The client of the game's online service: creates an account, logs in and
 * logs out over HTTP. Each request runs on a thread of its own and reports
 * its response code to the listener; 100 means success.
 * <p>
 * A request is a POST to the service's address followed by the request's name
 * (<code>create</code>, <code>login</code> or <code>logout</code>), with a
 * form-encoded body: <code>user</code>, <code>pass</code> and
 * <code>email</code>, or the <code>session</code> to end. The answer is one
 * line: the response code, then, for a successful create or login, a space
 * and the session. The codes: 100 done, 101 username taken, 102 wrong username
 * or password, 103 username or password refused, 104 not logged in; and the
 * client's own 200 for a service that can't be reached, 201 for any other
 * answer.
 */
public class NetClient {

	/**
	 * The application property that holds the service's address.
	 */
	public static final String URL_PROPERTY = "X-Ralvidor-Online-URL";

	/**
	 * The request type of logout; 1 is create and 2 login.
	 */
	private static final byte LOGOUT = 3;

	/**
	 * The requests' names, by request type.
	 */
	private static final String[] NAMES = {null, "create", "login", "logout"};

	/**
	 * Response codes: the service's (100 to 104), and the client's own for a
	 * service that can't be reached or answers something else.
	 */
	private static final int OK = 100, NO_CONNECTION = 200, BAD_ANSWER = 201;

	private final String url;

	private NetClientListener listener;

	private String username, password, email;

	private String session;

	/**
	 * @param url the service's address, ending with a slash
	 */
	public NetClient(String url) {
		this.url = url;
	}

	/**
	 * @param listener receives the response of each request, or null
	 */
	public void setListener(NetClientListener listener) {
		this.listener = listener;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * @return true from a successful create or login until logout
	 */
	public synchronized boolean isLoggedIn() {
		return session != null;
	}

	/**
	 * Sends a request with the username, password and email set.
	 *
	 * @param reqType 1 to create an account, 2 to log in
	 */
	public void request(byte reqType) {
		send(reqType, "user=" + encode(username) + "&pass=" + encode(password)
				+ "&email=" + encode(email));
	}

	/**
	 * Logs out at once, and tells the service (request type 3). Its answer is
	 * not reported: the client is logged out whatever it is.
	 */
	public void logout() {
		String ended;
		// The session is cleared under the same lock the answer thread uses to set it, so
		// isLoggedIn is false at once, before the service answers.
		synchronized (this) {
			ended = session;
			session = null;
		}
		// With no session this still sends "session=" with an empty value, since encode turns null
		// into "".
		send(LOGOUT, "session=" + encode(ended));
	}

	/**
	 * @return the text for a response code
	 */
	public static String respToString(int resp) {
		switch (resp) {
		case OK:
			return "Done.";
		case 101:
			return "This username is taken.";
		case 102:
			return "Wrong username or password.";
		case 103:
			return "The service refused the username or password.";
		case 104:
			return "Not logged in.";
		case NO_CONNECTION:
			return "The online service can't be reached.";
		default:
			return "The online service answered with an error (" + resp + ").";
		}
	}

	private void send(final byte reqType, final String body) {
		new Thread() {
			public void run() {
				// reqType must be 1, 2 or 3; NAMES has nothing past index 3 and a null name at 0.
				String line = post(NAMES[reqType], body);
				// A logout answer is dropped, so the listener never hears about a logout.
				if (reqType != LOGOUT) {
					answer(reqType, line);
				}
			}
		}.start();
	}

	/**
	 * @return the answer's line, or null if the service can't be reached
	 */
	private String post(String name, String body) {
		HttpConnection c = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			c = (HttpConnection) Connector.open(url + name);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			out = c.openOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				// A non-200 HTTP status gives "", which answer cannot parse, so it is reported as
				// 201, not 200.
				return "";
			}
			StringBuffer line = new StringBuffer();
			in = c.openInputStream();
			// Each byte becomes one char, so only an ASCII answer reads right. A carriage return
			// before the newline stays in the line, so "100\r" fails to parse.
			for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) {
				line.append((char) ch);
			}
			in.close();
			return line.toString();
		} catch (IOException e) {
			// null is what answer turns into 200 (unreachable); every other failure is 201.
			return null;
		} finally {
			// Errors on close are ignored so the value already returned stands.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void answer(byte reqType, String line) {
		int resp = NO_CONNECTION;
		if (line != null) {
			int space = line.indexOf(' ');
			try {
				// "100 ab12" gives 100 with session "ab12"; "101" gives 101; "ok" gives 201.
				resp = Integer.parseInt(space < 0 ? line : line.substring(0, space));
			} catch (NumberFormatException e) {
				resp = BAD_ANSWER;
			}
			if (resp == OK) {
				// A 100 with no session is turned into 201, so isLoggedIn is never true after an
				// answer without a session.
				if (space < 0) {
					resp = BAD_ANSWER;
				} else {
					synchronized (this) {
						session = line.substring(space + 1);
					}
				}
			}
		}
		// The listener is read once, so a setListener(null) from the UI thread cannot null it
		// between the check and the call.
		NetClientListener l = listener;
		if (l != null) {
			// This runs on the request's own thread, not the UI thread; eventData is always null.
			l.netClientEvent(reqType, resp, null);
		}
	}

	/**
	 * @return the text form-encoded: letters, digits and ".-_" as they are,
	 *         other bytes of its UTF-8 form as %XX
	 */
	private static String encode(String s) {
		// A null field is still sent, with an empty value.
		if (s == null) {
			return "";
		}
		StringBuffer out = new StringBuffer();
		try {
			byte[] bytes = s.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				// The mask stops negative bytes from indexing out of the hex table. For example,
				// "é" is C3 A9 in UTF-8 and goes out as "%C3%A9", and a space as "%20".
				int b = bytes[i] & 0xFF;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
						|| b == '.' || b == '-' || b == '_') {
					out.append((char) b);
				} else {
					out.append('%').append("0123456789ABCDEF".charAt(b >> 4))
							.append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		} catch (IOException e) {
		}
		return out.toString();
	}
}
