/*
 * Appends a map's entries to a URL as a UTF-8 form-encoded query string. Example: url "a" with {q:
 * "x y"} gives "a?q=x+y". An empty map leaves a bare trailing "?".
 */
package com.telvinor.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtils {

	public static String buildGetParams(String url, Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return url + "?" + URLEncodedUtils.format(pairs, "UTF-8");
	}
}
