package tech.callabex.otscore;

import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * The host's part that Android does for an app: its HttpURLConnection is OkHttp's, which sends
 * PATCH where the JVM's own refuses it.
 */
public final class AndroidHost {

    public static void installUrlHandler() {
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadySet) {
            // The factory can be set once per JVM; an earlier test class set it.
        }
    }
}
