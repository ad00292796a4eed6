/*
 * Holds the shared string keys used to look up the user's name, number and country code, and the
 * contacts and yos lists.
 */
package com.jalvero;

public final class YoConstants {

	public static final String KEY_USERNAME = "username";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_COUNTRY_CODE = "countryCode";

	public static final String KEY_CONTACTS = "contacts";
	public static final String KEY_OYS = "yos";

}
