package com.telvinor.utility;

import android.content.Context;

import com.telvinor.exception.HttpUnavailableException;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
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
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpTakeAwayClient implements TakeAwayClient {

	private static final RequestConfig CONFIG = RequestConfig.custom()
			.setConnectTimeout(NetWorkAPIUrl.TIMEOUT)
			.setSocketTimeout(NetWorkAPIUrl.TIMEOUT).build();

	// plain http only: the builder's default https factory clashes with the old
	// org.apache.http.conn.ssl classes that android.jar carries
	private static final Registry<ConnectionSocketFactory> REGISTRY = RegistryBuilder.<ConnectionSocketFactory> create()
			.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();

	public String get(String url, Context context) throws IOException {
		return execute(new HttpGet(url));
	}

	public String post(String url, Context context,
			List<BasicNameValuePair> params, Header... headers)
			throws IOException {
		HttpPost post = new HttpPost(url);
		post.setHeaders(headers);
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
			return new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
		} finally {
			client.close();
		}
	}
}
