package tech.callabex.otscore.utils;

import android.util.Log;

/**
 * Debug log of the library, under one tag.
 */
public class P {
    public static final String TAG = "otscore";

    public static void print(String line) {
        Log.d(TAG, line);
    }
}
