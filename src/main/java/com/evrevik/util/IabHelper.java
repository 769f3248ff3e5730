/*
 * Turns an in-app billing response code into a "code:text" string, using a table indexed by the
 * code; for example, 3 gives "3:Billing Unavailable".
 */
package com.evrevik.util;

/**
 * Texts for the in-app billing response codes that IabResult shows.
 */
public class IabHelper {

	private static final String[] RESPONSE_DESCRIPTIONS = {
			"OK",
			"User Canceled",
			null,
			"Billing Unavailable",
			"Item unavailable",
			"Developer Error",
			"Error",
			"Item Already Owned",
			"Item not owned"
	};

	public static String getResponseDesc(int code) {
		// Codes below zero, past the table's end, or on a null slot such as 2 give "code:Unknown",
		// so 2 yields "2:Unknown".
		if (code < 0 || code >= RESPONSE_DESCRIPTIONS.length || RESPONSE_DESCRIPTIONS[code] == null) {
			return String.valueOf(code) + ":Unknown";
		}
		return String.valueOf(code) + ":" + RESPONSE_DESCRIPTIONS[code];
	}
}
