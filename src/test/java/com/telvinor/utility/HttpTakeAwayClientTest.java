/*
 * Checks HttpTakeAwayClient against a local HTTP server made fresh for each test. /echo answers
 * with the method, the URL-decoded query (GET) or body (other methods) and any Accept header, so a
 * test can compare exactly what the client sent. /down always answers 503. Two more tests cover a
 * port that nothing listens on and a non-200 answer.
 */
package com.telvinor.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telvinor.exception.HttpUnavailableException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTakeAwayClientTest {

	private HttpServer server;
	private String base;
	private Context context = RuntimeEnvironment.getApplication();
	private HttpTakeAwayClient client = new HttpTakeAwayClient();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which base then reads back, so tests never
		// clash over a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers what it received: method, URL-decoded query or form body, Accept header
		server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Decoding the raw text proves the client percent-encoded it as UTF-8: "中关村 大厦"
				// returns with its space and characters intact.
				String raw = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
						: read(exchange.getRequestBody());
				String answer = exchange.getRequestMethod() + " " + URLDecoder.decode(raw, "UTF-8");
				String accept = exchange.getRequestHeaders().getFirst("Accept");
				if (accept != null) {
					answer += " Accept: " + accept;
				}
				byte[] bytes = answer.getBytes("UTF-8");
				// The response length is sent in advance, so the client reads exactly these bytes.
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.createContext("/down", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A length of -1 sends the 503 with no body.
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reads until read returns -1 (or 0), collecting all the bytes before decoding them, so
		// multi-byte characters are never split.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), "UTF-8");
	}

	@Test
	public void getSendsEncodedQueryAndReturnsUtf8Body() throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("keyword", "中关村 大厦");
		String answer = client.get(HttpUtils.buildGetParams(base + "/echo", params), context);
		assertEquals("GET keyword=中关村 大厦", answer);
	}

	@Test
	public void postSendsUtf8FormWithHeaders() throws IOException {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("comment", "很好吃"));
		params.add(new BasicNameValuePair("suborderId", "7"));
		String answer = client.post(base + "/echo", context, params, HeaderFactory.getDefaultHeader());
		// The form keeps the order the pairs were added in, and the Accept header comes from
		// HeaderFactory's default header.
		assertEquals("POST comment=很好吃&suborderId=7 Accept: application/json", answer);
	}

	@Test(expected = IOException.class)
	public void noServerListeningIsIOException() throws IOException {
		// Binding port 0 and closing it gives a port that was free a moment ago. Nothing listens
		// there now, so the connection is refused.
		ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		client.get("http://127.0.0.1:" + port + "/echo", context);
	}

	@Test(expected = HttpUnavailableException.class)
	public void non200IsHttpUnavailable() throws IOException {
		// A 503 from /down must be reported as HttpUnavailableException rather than returned as a
		// body.
		client.get(base + "/down", context);
	}
}
