/*
 * Checks NetClient's account requests against the OnlineService process, which is started once for
 * the class. It also checks the error codes the client reports for a closed port, a missing path
 * and a small echo server that returns a chosen body. Each client's listener pushes [reqType,
 * resp] pairs into answers, and expect takes them in arrival order with a 10 s limit. Logout sends
 * no listener event, so it is checked through the service's log lines, which waitForLog polls.
 */
package com.ralvidor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NetClient's requests and its handling of the answers: against the stand-in
 * online service, and against services that can't be reached or answer
 * something else.
 */
public class NetClientTest {

	static OnlineService service;

	/**
	 * JUnit creates a new test instance for each test, so answers left over from one test never
	 * reach the next.
	 */
	final BlockingQueue<int[]> answers = new LinkedBlockingQueue<int[]>();

	@BeforeClass
	public static void startService() throws IOException {
		service = new OnlineService();
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	/**
	 * The listener may be called from another thread, which is why the replies go into a blocking
	 * queue.
	 */
	NetClient client(String url, String user, String pass) {
		NetClient client = new NetClient(url);
		client.setListener(new NetClientListener() {
			public void netClientEvent(byte reqType, int resp, Object info) {
				answers.add(new int[] {reqType, resp});
			}
		});
		client.setUsername(user);
		client.setPassword(pass);
		return client;
	}

	void expect(int reqType, int resp) throws InterruptedException {
		// poll gives null after 10 s, which the assertion reports as no answer.
		int[] answer = answers.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer", answer);
		assertEquals("request type", reqType, answer[0]);
		assertEquals("response", resp, answer[1]);
	}

	void waitForLog(String line) throws InterruptedException {
		// Polls up to 100 times at 100 ms intervals, about 10 s in all, before failing.
		for (int i = 0; i < 100 && !service.log.contains(line); i++) {
			Thread.sleep(100);
		}
		assertTrue(line, service.log.contains(line));
	}

	@Test
	public void createsLogsOutAndLogsInAsTheServiceDecides() throws Exception {
		// The space, & and = in the password must survive form encoding on the way to the service.
		NetClient ann = client(service.url, "ann", "a b&c=d");
		ann.setEmail("ann@example.org");
		ann.request((byte) 1);
		// Creating the account answers 100 and leaves the client logged in.
		expect(1, 100);
		assertTrue(ann.isLoggedIn());
		ann.logout();
		assertFalse(ann.isLoggedIn());
		waitForLog("logout  -> 100");
		ann.logout(); // the session is gone: the service refuses, and the client stays logged out
		waitForLog("logout  -> 104");
		assertFalse(ann.isLoggedIn());
		assertTrue(answers.isEmpty()); // logout is not reported

		NetClient other = client(service.url, "ann", "a+b&c=d"); // "+" is a space unless encoded
		other.request((byte) 1);
		// Creating ann again answers 101, whose text mentions taken. Logging in with the different
		// password answers 102 and leaves this client logged out.
		expect(1, 101);
		other.request((byte) 2);
		expect(2, 102);
		assertFalse(other.isLoggedIn());

		ann.request((byte) 2);
		// The first client, logged out earlier, logs in again with request 2 and gets 100.
		expect(2, 100);
		assertTrue(ann.isLoggedIn());
		assertTrue(NetClient.respToString(101).indexOf("taken") >= 0);
	}

	@Test
	public void reportsAServiceThatCannotBeReachedOrAnswersSomethingElse() throws Exception {
		// Binding port 0 and then closing the socket yields a port with no listener, so the
		// request fails with 200.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		NetClient client = client("http://localhost:" + closed.getLocalPort() + "/", "ann", "x");
		client.request((byte) 2);
		expect(2, 200);
		assertTrue(NetClient.respToString(200).indexOf("reached") >= 0);

		client = client(service.url + "elsewhere/", "ann", "x"); // not found
		client.request((byte) 2);
		expect(2, 201);

		// a service that answers the first part of the path it is asked for
		HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		echo.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The body is the first path segment, so base + "104/" makes the service answer
				// "104".
				byte[] body = exchange.getRequestURI().getPath().split("/")[1].getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		echo.start();
		try {
			String base = "http://localhost:" + echo.getAddress().getPort() + "/";
			client = client(base + "100/", "ann", "x"); // success without a session
			client.request((byte) 2);
			// A 100 that arrives without a session is still reported as 201, and a non-numeric
			// body such as ok gives 201 as well. A body of 104 passes through unchanged.
			expect(2, 201);
			assertFalse(client.isLoggedIn());
			client = client(base + "ok/", "ann", "x");
			client.request((byte) 1);
			expect(1, 201);
			client = client(base + "104/", "ann", "x");
			client.request((byte) 2);
			expect(2, 104);
		} finally {
			// Stopping in finally frees the port even when an expect fails.
			echo.stop(0);
		}
	}
}
