/*
 * Writes errors to the Android log, either under the caller's tag with a throwable or under the
 * fixed tag.
 */
package com.tallavik.android.core;

import android.util.Log;

/** Error logging of the account client. */
public final class Logger
{
    private static final String TAG = "SynapseSDK";

    private Logger() { }

    public static void e(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }

    public static void e(String msg) { Log.e(TAG, msg); }
}
