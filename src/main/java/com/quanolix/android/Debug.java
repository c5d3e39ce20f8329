/*
 * Debug flag and log tag, with a log method that does nothing.
 */
package com.quanolix.android;

public class Debug {
    public static final boolean DEBUG = false;
    public static String TAG = "mds";

    public static void log(String message) {
    }
}
