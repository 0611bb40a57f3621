/*
 * Drives the Mid_Server singleton over real HTTP on loopback. It checks where the server binds,
 * how the Action parameter picks a callback and which status codes result. It also checks how
 * HTTPClientUtil reports replies, headers, request bodies and redirects. Because the server is
 * shared, tearDown removes every action the tests register and closes the server after each test.
 */
package com.belravex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.belravex.http.HTTPClientUtil;
import com.belravex.http.HTTPResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidServerTest {
	/**
	 * The page the server sends with 404 and with 403 alike.
	 */
	private static final String BODY_404 = "<h1>Warnning : 404 File Not Found</h1>";
	private final Context context = RuntimeEnvironment.getApplication();
	private final Mid_Server server = Mid_Server.getInstance();

	@After
	public void tearDown() {
		for (String action : new String[] { "ping", "index", "empty" }) {
			server.unRegiestAction(action);
		}
		server.unInit();
	}

	/**
	 * Builds a callback that answers with the body given, or returns null when the body is null.
	 */
	static Mid_Server.HttpRequestCallback answer(final String body) {
		return httpReq -> {
			if (body == null) {
				return null;
			}
			HTTPResponse response = new HTTPResponse();
			response.setContent(body);
			return response;
		};
	}

	/** The status code and the body, as "404 body". */
	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		int code = conn.getResponseCode();
		// HttpURLConnection throws from getInputStream for codes of 400 and up, so the error
		// stream is read instead.
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void servesOnTheNextPortDownAndReopensAfterUnInit() throws Exception {
		// Holding 12580 makes init fall back to 12579, one port lower.
		try (ServerSocket taken = new ServerSocket(12580)) {
			server.init(context);
			assertEquals("http://127.0.0.1:12579/", server.GetMyAddr());
			assertEquals("404 " + BODY_404, get(server.GetMyAddr()));
			server.unInit();
			assertFalse(server.IsOpen());
		}
		server.init(context);
		assertTrue(server.IsOpen());
		assertEquals("http://127.0.0.1:12580/", server.GetMyAddr());
		assertEquals("404 " + BODY_404, get(server.GetMyAddr()));

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// unInit must still close the server when no network is active.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		server.unInit();
		assertFalse(server.IsOpen());
	}

	@Test
	public void routesEachActionToItsCallback() throws Exception {
		server.init(context);
		String base = server.GetMyAddr();
		// Registering returns 0 for a new name, 1 when the name is taken, keeping the first
		// callback, and -1 for an empty name.
		assertEquals(0, server.regiestAction("ping", answer("{\"result\":\"ok\"}")));
		assertEquals(1, server.regiestAction("ping", answer("taken")));
		assertEquals(-1, server.regiestAction("", answer("empty")));
		assertEquals("200 {\"result\":\"ok\"}", get(base + "?Action=ping"));
		// %69 decodes to i, so the action is ping; extra parameters are ignored.
		assertEquals("200 {\"result\":\"ok\"}", get(base + "?Action=p%69ng&x=1"));

		// No query and no index action yields 404; once index is set, the bare root is routed to
		// it.
		assertEquals("404 " + BODY_404, get(base));
		server.regiestAction("index", answer("home"));
		assertEquals("200 home", get(base));
		// Parameters without Action give 400, an unknown action gives 403 with the 404 page, and a
		// callback returning null gives 404.
		assertEquals("400 No Action Received", get(base + "?x=1"));
		assertEquals("403 " + BODY_404, get(base + "?Action=unknown"));
		server.regiestAction("empty", answer(null));
		assertEquals("404 " + BODY_404, get(base + "?Action=empty"));

		server.unRegiestAction("ping");
		assertEquals("403 " + BODY_404, get(base + "?Action=ping"));
	}

	@Test
	public void clientUtilReadsTheServersAnswer() {
		server.init(context);
		server.regiestAction("ping", answer("{\"result\":\"ok\"}"));
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		HTTPClientUtil client = new HTTPClientUtil();
		// doConnection returns -1 both here and for a malformed URL; the outcome is read from the
		// getters.
		assertEquals(-1, client.doConnection(server.GetMyAddr() + "?Action=ping", 2000, "GET",
				headers, null, false));
		assertEquals(200, client.getResponseCode());
		assertEquals("OK", client.getResponseMsg());
		// Content-Length is the UTF-8 size of {"result":"ok"}, which is 15 bytes.
		assertEquals("15", client.getHeaders().get("Content-Length"));

		HTTPClientUtil malformed = new HTTPClientUtil();
		assertEquals(-1, malformed.doConnection("no url", 2000, "GET", null, null, false));
		// A URL that cannot be opened leaves the code at 0 and the message and headers null.
		assertEquals(0, malformed.getResponseCode());
		assertNull(malformed.getResponseMsg());
		assertNull(malformed.getHeaders());
	}

	@Test
	public void clientUtilSendsTheBodyAndFollowsRedirectsOnlyWhenAsked() throws Exception {
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The echo server returns the request body in an Echo header, and /moved redirects to /
		// with a 302.
		echo.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/moved")) {
				exchange.getResponseHeaders().add("Location", "/");
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.getResponseHeaders().add("Echo",
						new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				exchange.sendResponseHeaders(200, -1);
			}
			exchange.close();
		});
		echo.start();
		String base = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
		HTTPClientUtil client = new HTTPClientUtil();
		client.doConnection(base, 2000, "POST", null, "name=tv", false);
		assertEquals("name=tv", client.getHeaders().get("Echo"));
		// With the last argument false, the 302 comes back as it is; with true, the redirect is
		// followed to the 200 page.
		client.doConnection(base + "moved", 2000, "GET", null, null, false);
		assertEquals(302, client.getResponseCode());
		client.doConnection(base + "moved", 2000, "GET", null, null, true);
		assertEquals(200, client.getResponseCode());
		echo.stop(0);
	}
}
