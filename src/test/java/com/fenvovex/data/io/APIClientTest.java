/*
 * Tests APIClient on its own, without the gateway. The first test expects initializeHttpClient to
 * refuse two things: a URL whose path ends before an API name, and a method word the client does
 * not know. The second test runs the client against an in-process JDK HttpServer on a free
 * loopback port and records the Cookie header of each request. The server sets two cookies on
 * every answer, so the recorded list shows which cookies the client sends back on the later read
 * and on logout.
 */
package com.fenvovex.data.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvovex.data.util.HandledException;
import com.fenvovex.data.util.Logger;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class APIClientTest {

	@Test
	void refusesUrlWithoutApiNameAndUnknownMethod() throws Exception {
		APIClient noApiName = new APIClient();
		// The path stops at restxml/, leaving no segment to take the API name from.
		noApiName.setUrl("http://127.0.0.1:8080/app/api/restxml/");
		HandledException refused = assertThrows(HandledException.class, () -> noApiName.initializeHttpClient("read"));
		assertTrue(refused.getMessage().startsWith("Could not parse API name"), refused.getMessage());

		APIClient unknownMethod = new APIClient();
		unknownMethod.setUrl("http://127.0.0.1:8080/app/api/restxml/Person/");
		// upsert is not a method word the client accepts, and the message quotes it in brackets.
		refused = assertThrows(HandledException.class, () -> unknownMethod.initializeHttpClient("upsert"));
		assertEquals("Unrecognized method [upsert]", refused.getMessage());
	}

	@Test
	void sendsEveryCookieOnceOnLaterRequestsAndLogout() throws Exception {
		List<String> cookieHeaders = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// String.valueOf turns an absent header list into the text "null", which the first
			// entry must be, since no cookie is known before the first answer.
			cookieHeaders.add(String.valueOf(exchange.getRequestHeaders().get("Cookie")));
			exchange.getResponseHeaders().add("Set-Cookie", "SESSION=s1; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "ROUTE=r1");
			byte[] body = "<PersonResponse successFlag=\"true\"/>".getBytes(StandardCharsets.UTF_8);
			// The exact body length is declared, so the client reads a fixed-length answer.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			APIClient client = new APIClient();
			client.setLogger(new Logger());
			client.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/app/api/restxml/Person/");
			client.initializeHttpClient("read");
			client.sendMessage(null, 0);
			client.sendMessage(null, 0);
			client.logout();
		} finally {
			// Stopped in finally with no delay, so the port is released even when a call throws.
			server.stop(0);
		}
		// Both cookies arrive joined in a single Cookie header value. The same value is expected
		// on the second read and on logout, although the server sets them again on each answer, so
		// no cookie may be added twice.
		String both = "[SESSION=s1; Path=/; ROUTE=r1]";
		assertEquals(List.of("null", both, both), cookieHeaders);
	}
}
