/*
 * Contract for GET requests, and POST requests with name-value parameters and optional headers,
 * that return a String and may throw IOException.
 */
package com.telvinor.utility;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicNameValuePair;

public interface TakeAwayClient {
	public String get(String url, Context context) throws IOException;
	
	public String post(String url, Context context,
			List<BasicNameValuePair> params, Header... headers)
			throws IOException;
}
