/*
 * Declares the app-version lookup RestConnect uses for its User-Agent header.
 */
package tech.callabex.otscore.connect;

import android.content.Context;

public interface iRestConnect {

    String getAppVersion(Context ctx);

}
