/*
 * Holds the custom URI scheme that starts every deep link of the app.
 */
package com.obvizo.v2;

public class CommonConstants {

	/**
	 * Scheme of the app's deep links
	 */
	public static final String DEEP_LINKING_CUSTOM_SCHEME = "acutabove://";

}
