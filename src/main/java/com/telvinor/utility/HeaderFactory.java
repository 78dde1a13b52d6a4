/*
 * Builds an Apache HTTP Header "Accept: application/json" asking for JSON responses. It has no
 * parsed elements, so getElements returns null.
 */
package com.telvinor.utility;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;

public class HeaderFactory {

	public static Header getDefaultHeader() {
		return new Header() {

			public String getValue() {
				return "application/json";
			}

			public String getName() {
				return "Accept";
			}

			public HeaderElement[] getElements() throws ParseException {
				return null;
			}
		};
	}
}
