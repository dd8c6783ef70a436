package tech.callabex.otscore.utils;

import android.content.Context;
import android.os.Build;

/**
 * Header values that RestConnect sends with every request.
 */
public class Config {

    /**
     * The library sends and reads JSON.
     */
    public static String getHeaderAccept() {
        return "application/json";
    }

    public static String getHeaderUserAgent(Context ctx, String appVersion, String appName) {
        return appName + "/" + appVersion + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
