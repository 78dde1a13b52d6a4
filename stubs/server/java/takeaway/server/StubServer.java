/*
 * Replacement, written for this project, of the app's server that can't be had (the API under
 * http://HOST/1.0/ that com.telvinor.api.TakeAway calls). A com.sun.net.httpserver server on
 * 127.0.0.1 that does each endpoint's work on the in-memory data of StubData (seeded from
 * seed.json), serves a placeholder PNG for every picture URL it hands out, and has one call of its
 * own, not used by the app, for the store's side of an order:
 *   POST /stub/order/{suborderId}/status  status=ACCEPT|SENDING|BUSINESS_CONFIRMED|REFUSED|...
 *        [&reason=...]  ->  {"data": "<status now>"}
 * The runs and the tests start it with startShared(), which points the app at it through the
 * system property takeaway.api (read by NetWorkAPIUrl).
 */
package takeaway.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	/** The system property NetWorkAPIUrl reads for its base URL. */
	public static final String API_PROPERTY = "takeaway.api";

	private static StubServer shared;

	private final StubData data = new StubData();
	private HttpServer server;
	private ExecutorService executor;

	private StubServer() {
	}

	/**
	 * Starts the replacement once (per class loader, so once per JVM outside Robolectric's
	 * sandboxes) on a free port of 127.0.0.1, sets takeaway.api to http://127.0.0.1:PORT/1.0/ and
	 * returns it. Its threads are daemons, so it never keeps the JVM alive.
	 */
	public static synchronized StubServer startShared() {
		if (shared == null) {
			StubServer s = new StubServer();
			s.start();
			shared = s;
			System.setProperty(API_PROPERTY, "http://127.0.0.1:" + s.getPort() + "/1.0/");
			System.out.println("[StubServer] listening on " + System.getProperty(API_PROPERTY));
		}
		return shared;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Reloads the seed and drops every order, new customer, verification code and recorded call. */
	public void reset() {
		data.reset();
	}

	/** The code last "sent" to the mobile number and not used yet, or null. */
	public String lastVerificationCode(String mobile) {
		return data.lastVerificationCode(mobile);
	}

	/** Sets a metadata value (e.g. a newer ANDROID_CLIENT_VERSION) until the next reset. */
	public void setMetadata(String name, String value) {
		data.setMetadata(name, value);
	}

	/** The calls the app recorded (client/{token}/call), oldest first, as "token -> store id". */
	public List<String> recordedCalls() {
		return data.recordedCalls();
	}

	/** The store's side: moves a sub-order's status; returns the status it now has, or null. */
	public String setOrderStatus(int suborderId, String status) {
		return data.setOrderStatus(suborderId, status, null);
	}

	/** As setOrderStatus, with the reason the app shows for a REFUSED sub-order. */
	public String setOrderStatus(int suborderId, String status, String rejectReason) {
		return data.setOrderStatus(suborderId, status, rejectReason);
	}

	private void start() {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException("cannot open the replacement server's port", e);
		}
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		// The dispatcher thread takes its daemon state from the thread that starts it.
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				server.start();
			}
		}, "stub-server-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Map<String, String> params = params(exchange);
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
			if (path.startsWith("/stub/image/")) {
				send(exchange, 200, "image/png", placeholderPng(path));
				return;
			}
			JSONObject answer;
			if (path.startsWith("/1.0/")) {
				answer = api(decode(path.substring("/1.0/".length())).split("/"), params, base);
			} else {
				answer = stub(path.split("/"), params);
			}
			if (answer == null) {
				send(exchange, 404, "text/plain; charset=UTF-8", ("not found: " + path).getBytes("UTF-8"));
			} else {
				send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	/** The app's endpoints; p holds the path after /1.0/ split at "/". Null for an unknown one. */
	private JSONObject api(String[] p, Map<String, String> q, String base) throws JSONException {
		String first = p[0];
		if (p.length == 1) {
			if (first.equals("signin")) {
				return data.signin(q.get("email"), q.get("password"));
			} else if (first.equals("signup")) {
				return data.signup(q);
			} else if (first.equals("resetPassword")) {
				return data.resetPassword(q.get("mobileNumber"));
			} else if (first.equals("metadata")) {
				return data.metadata(q.get("name"));
			} else if (first.equals("searchAddressUnits")) {
				return data.searchAddressUnits(q.get("keyword"));
			} else if (first.equals("nearbyAddressUnits")) {
				return data.nearbyAddressUnits(Double.parseDouble(q.get("longitude")),
						Double.parseDouble(q.get("latitude")));
			} else if (first.equals("extractAddressUnit")) {
				return data.extractAddressUnit(q.get("address"));
			} else if (first.equals("stores")) {
				return data.storesById(q.get("storeId"), base);
			} else if (first.equals("store")) {
				return data.store(Integer.parseInt(q.get("storeId")), Integer.parseInt(q.get("addressId")), base);
			} else if (first.equals("products")) {
				return data.productsById(q.get("productId"), base);
			} else if (first.equals("product")) {
				return data.product(Integer.parseInt(q.get("productId")), base);
			} else if (first.equals("storeTimeVerify")) {
				return data.storeTimeVerify(q.get("shoppingCartData"));
			}
		} else if (p.length == 2) {
			String second = p[1];
			if (first.equals("store") && second.equals("search")) {
				return data.searchStores(Integer.parseInt(q.get("addressUnitId")), q.get("keyword"), base);
			} else if (first.equals("tag") && second.equals("all")) {
				return data.tags();
			} else if (first.equals("shoppingCart") && second.equals("possiblePromotion")) {
				return data.possiblePromotion(q.get("shoppingCartData"));
			} else if (first.equals("customer")) {
				return data.customer(Integer.parseInt(second));
			} else if (second.equals("mobileVerificationCode")) {
				return data.mobileVerificationCode(first);
			} else if (second.equals("bindMobileNumber")) {
				return data.bindMobileNumber(Integer.parseInt(first), q);
			}
		} else if (p.length == 3) {
			String third = p[2];
			if (first.equals("store") && third.equals("products")) {
				return data.storeProducts(Integer.parseInt(p[1]), base);
			} else if (first.equals("store") && third.equals("comments")) {
				return data.comments(Integer.parseInt(p[1]), number(q.get("start"), 0), number(q.get("number"), 20));
			} else if (first.equals("client") && third.equals("addresses")) {
				return data.clientAddresses(p[1]);
			} else if (first.equals("client") && third.equals("call")) {
				return data.recordCall(p[1], q.get("storeId"));
			} else if (first.equals("customer")) {
				int id = Integer.parseInt(p[1]);
				if (third.equals("updatePassword")) {
					return data.updatePassword(id, q.get("oldPassword"), q.get("newPassword"));
				} else if (third.equals("update")) {
					return data.updateCustomer(id, q);
				} else if (third.equals("order")) {
					return data.order(id, q.get("shoppingCartData"), q.get("clientToken"));
				} else if (third.equals("todayOrders")) {
					return data.todayOrders(id);
				} else if (third.equals("orders")) {
					return data.historyOrders(id, number(q.get("start"), 0), number(q.get("number"), 20));
				} else if (third.equals("confirmOrder")) {
					return data.confirmOrder(id, Integer.parseInt(q.get("suborderId")));
				} else if (third.equals("storeComment")) {
					return data.storeComment(id, q);
				}
			}
		}
		return null;
	}

	/** The replacement's own call: /stub/order/{suborderId}/status. Null for an unknown one. */
	private JSONObject stub(String[] p, Map<String, String> q) throws JSONException {
		if (p.length == 5 && p[1].equals("stub") && p[2].equals("order") && p[4].equals("status")) {
			String status = setOrderStatus(Integer.parseInt(p[3]), q.get("status"), q.get("reason"));
			if (status != null) {
				return StubData.data(status);
			}
		}
		return null;
	}

	private static int number(String value, int absent) {
		return value == null ? absent : Integer.parseInt(value);
	}

	/** The query's pairs and, for a form POST, the body's (UTF-8). */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		parse(new String(body.toByteArray(), "UTF-8"), params);
		return params;
	}

	private static void parse(String form, Map<String, String> params) throws UnsupportedEncodingException {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				params.put(URLDecoder.decode(pair, "UTF-8"), "");
			} else {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static String decode(String path) throws UnsupportedEncodingException {
		return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---------------------------------------------------------------- placeholder picture

	/** A 64x64 PNG of one colour (taken from the name) with a grey frame. */
	static byte[] placeholderPng(String name) throws IOException {
		int size = 64;
		int hash = name.hashCode();
		int colour = 0x808080 | (hash & 0x7f) << 16 | (hash >> 8 & 0x7f) << 8 | hash >> 16 & 0x7f;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				boolean frame = x < 3 || y < 3 || x >= size - 3 || y >= size - 3;
				image.setRGB(x, y, frame ? 0x909090 : colour);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
