package tech.callabex.otscore.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Writes to the app's default SharedPreferences, so that an app reads an entry such as
 * "errorLog" without knowing a file name.
 */
public class PrefRW {

    public static void write(Context ctx, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).apply();
    }
}
