/*
 * Stand-in for Google Play services' ConnectionResult. The served play-services-base 17 is built on androidx,
 * whose resources clash with support library 28 in aapt, so the two members SessionActivity uses stand here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
