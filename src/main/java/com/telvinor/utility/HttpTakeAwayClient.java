/*
 * Sends the app's GET and form POST requests with Apache HttpClient and returns the response body
 * as a string. Both public methods build a request and hand it to execute. execute creates a fresh
 * client with its own single-connection manager for every call and closes it afterwards, so no
 * connection carries over between requests. Any status other than 200 becomes
 * HttpUnavailableException.
 */
package com.telvinor.utility;

import android.content.Context;

import com.telvinor.exception.HttpUnavailableException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpTakeAwayClient implements TakeAwayClient {

	/**
	 * Both the connect timeout and the read timeout use NetWorkAPIUrl.TIMEOUT, in milliseconds as
	 * RequestConfig expects.
	 */
	private static final RequestConfig CONFIG = RequestConfig.custom()
			.setConnectTimeout(NetWorkAPIUrl.TIMEOUT)
			.setSocketTimeout(NetWorkAPIUrl.TIMEOUT).build();

	// https over the platform's TLS sockets, which check the certificate, with the host name checked
	// against it: the library's own https factory clashes with the old org.apache.http.conn.ssl
	// classes that android.jar carries
	private static final LayeredConnectionSocketFactory HTTPS = new LayeredConnectionSocketFactory() {
		public Socket createSocket(HttpContext context) {
			// An unconnected plain socket; TLS is added only after connectSocket has connected it.
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			PlainConnectionSocketFactory.getSocketFactory().connectSocket(connectTimeout, socket, host, remoteAddress,
					localAddress, context);
			// The host name is passed on rather than the resolved address, so the certificate is
			// checked against the name the request asked for.
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose is true, so closing the TLS socket also closes the plain socket under it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			// Without this, the TLS socket would check the certificate chain but not whether it
			// was issued for this host.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			// Handshaking here makes certificate and host-name failures throw while connecting
			// rather than on the first read or write.
			ssl.startHandshake();
			return ssl;
		}
	};

	/**
	 * Only http and https URLs can be executed, because no other scheme has a factory registered.
	 */
	private static final Registry<ConnectionSocketFactory> REGISTRY = RegistryBuilder.<ConnectionSocketFactory> create()
			.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", HTTPS).build();

	public String get(String url, Context context) throws IOException {
		return execute(new HttpGet(url));
	}

	public String post(String url, Context context,
			List<BasicNameValuePair> params, Header... headers)
			throws IOException {
		HttpPost post = new HttpPost(url);
		// With no headers passed, the varargs array is empty and the request gets no extra
		// headers.
		post.setHeaders(headers);
		// Parameters are form-encoded in UTF-8.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(post);
	}

	private String execute(HttpUriRequest request) throws IOException {
		CloseableHttpClient client = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(REGISTRY))
				.setDefaultRequestConfig(CONFIG).build();
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new HttpUnavailableException();
			}
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
		} finally {
			// Closing the client also shuts down its connection manager, so the socket is released
			// even when execute threw.
			client.close();
		}
	}
}
