/*
 * Debug log of the SDK utilities, written through android.util.Log.
 */
package com.lm.sdk.utils;

import android.util.Log;

public class Logger {

    public static void show(String tag, String message) {
        Log.d(tag, message);
    }
}
