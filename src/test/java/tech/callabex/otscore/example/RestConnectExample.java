package tech.callabex.otscore.example;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.callabex.otscore.AndroidHost;
import tech.callabex.otscore.connect.OTSResponseEntity;
import tech.callabex.otscore.connect.RestConnect;

/**
 * Calls a running server (stubs/EchoServer.java) once with each method and prints the replies:
 * mvn -B -q test -Dtest=RestConnectExample -Durl=http://localhost:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class RestConnectExample {

    static class ShopApi extends RestConnect {
        ShopApi(HashMap<String, String> headers) {
            super(headers);
        }

        @Override
        public String userAgentAppName() {
            return "ShopApp";
        }

        @Override
        public String getAppVersion(Context ctx) {
            return "2.0";
        }
    }

    @Test
    public void run() throws Exception {
        // The host's part: the application Context, and OkHttp behind HttpURLConnection as on Android.
        AndroidHost.installUrlHandler();
        Context ctx = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url", "http://localhost:8080");

        // The caller's part.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Shop", "42");
        ShopApi api = new ShopApi(headers);
        File image = File.createTempFile("photo", ".txt");
        image.deleteOnExit();
        Files.write(image.toPath(), "image bytes".getBytes());

        show("GET", api.get(ctx, url + "/items", null, "user", "secret"));
        show("POST", api.post(ctx, url + "/items", new JSONObject().put("name", "tea"), null));
        show("PUT", api.put(ctx, url + "/items/1", new JSONObject().put("name", "green tea"), null));
        show("PATCH", api.patch(ctx, url + "/items/1", new JSONObject().put("price", 3), null));
        show("DELETE", api.delete(ctx, url + "/items/1", null));
        show("POST IMG", api.postImage(ctx, url + "/images", image, null, null, null));
        show("GET", api.get(ctx, url + "/status/500", null));
        System.out.println("errorLog: " + PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(RestConnect.LOG_IDENTIFICATOR, null));
    }

    private static void show(String method, OTSResponseEntity result) {
        System.out.println(method + " " + result.getStatusCode() + " " + result.getBody());
    }
}
