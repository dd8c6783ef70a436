package tech.callabex.otscore.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpStatus;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tech.callabex.otscore.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class RestConnectTest {

    static class App extends RestConnect {
        App(HashMap<String, String> headers) {
            super(headers);
        }

        @Override
        public String userAgentAppName() {
            return "TestApp";
        }

        @Override
        public String getAppVersion(Context ctx) {
            return "1.2";
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final App app = new App(new HashMap<>());
    private MockWebServer server;

    @BeforeClass
    public static void host() {
        AndroidHost.installUrlHandler();
    }

    @Before
    public void start() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private void reply(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    @Test
    public void getReturnsReplyAndSendsHeaders() throws Exception {
        app.headers.put("X-Token", "t1");
        reply(200, "{\"ok\":true}");

        OTSResponseEntity result = app.get(ctx, url("/items"), null);

        assertEquals(HttpStatus.OK, result.getStatusCode());
        assertEquals("{\"ok\":true}", result.getBody());
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/items", request.getPath());
        assertEquals("application/json", request.getHeader("Accept"));
        assertEquals("TestApp/1.2 (Android 15)", request.getHeader("User-Agent"));
        assertEquals("t1", request.getHeader("X-Token"));
        assertNull(request.getHeader("Authorization"));
    }

    @Test
    public void getWithCredentialsSendsBasicAuth() throws Exception {
        reply(200, "{}");

        OTSResponseEntity result = app.get(ctx, url("/"), null, "a", "b");

        assertEquals("{}", result.getBody());
        assertEquals("Basic YTpi", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void jsonMethodsSendTheirBodies() throws Exception {
        for (int i = 0; i < 4; i++) {
            reply(200, "done" + i);
        }

        assertEquals("done0", app.post(ctx, url("/p"), new JSONObject().put("a", 1), null, "a", "b").getBody());
        assertEquals("done1", app.post(ctx, url("/p"), null, null).getBody());
        assertEquals("done2", app.put(ctx, url("/p"), new JSONObject().put("b", 2), null).getBody());
        assertEquals("done3", app.delete(ctx, url("/p/1"), null, "a", "b").getBody());

        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertTrue(post.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"a\":1}", post.getBody().readUtf8());
        assertEquals("Basic YTpi", post.getHeader("Authorization"));
        assertEquals("{}", server.takeRequest().getBody().readUtf8());
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT", put.getMethod());
        assertEquals("{\"b\":2}", put.getBody().readUtf8());
        RecordedRequest delete = server.takeRequest();
        assertEquals("DELETE", delete.getMethod());
        assertEquals("Basic YTpi", delete.getHeader("Authorization"));
    }

    @Test
    public void patchSendsItsBody() throws Exception {
        reply(200, "patched");

        OTSResponseEntity result = app.patch(ctx, url("/p/1"), new JSONObject().put("c", 3), null);

        assertEquals("patched", result.getBody());
        RecordedRequest request = server.takeRequest();
        assertEquals("PATCH", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"c\":3}", request.getBody().readUtf8());
    }

    @Test
    public void postImageSendsMultipartPart() throws Exception {
        File image = File.createTempFile("photo", ".png");
        image.deleteOnExit();
        Files.write(image.toPath(), "PNGDATA".getBytes());
        reply(200, "stored");

        OTSResponseEntity result = app.postImage(ctx, url("/upload"), image, null, null, null);

        assertEquals("stored", result.getBody());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"image\"; filename=\"" + image.getName() + "\""));
        assertTrue(body.contains("PNGDATA"));
    }

    @Test
    public void failuresComeBackAsTheCodeSays() throws Exception {
        reply(404, "missing");
        OTSResponseEntity notFound = app.get(ctx, url("/none"), null);
        assertEquals(HttpStatus.NOT_FOUND, notFound.getStatusCode());
        assertEquals("missing", notFound.getBody());

        server.enqueue(new MockResponse().setResponseCode(204));
        OTSResponseEntity deleted = app.delete(ctx, url("/p/1"), null);
        assertEquals(HttpStatus.NO_CONTENT, deleted.getStatusCode());
        assertNull(deleted.getBody());

        String closed = url("/");
        server.shutdown();
        OTSResponseEntity refused = app.get(ctx, closed, null);
        assertNull(refused.getResponseEntity());
        assertTrue(refused.getThrowable() instanceof ConnectException);
    }

    @Test
    public void serverErrorsAreLogged() throws Exception {
        reply(500, "{\"serviceId\":\"S7\"}");
        OTSResponseEntity result = app.post(ctx, url("/fail"), null, null);
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, result.getStatusCode());
        assertEquals("S7", errorLog());

        server.enqueue(new MockResponse().setResponseCode(500));
        String failing = url("/fail/empty");
        assertNull(app.get(ctx, failing, null).getBody());
        assertEquals(failing, errorLog());
    }

    private String errorLog() {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(RestConnect.LOG_IDENTIFICATOR, null);
    }

    @Test
    public void failedPingStopsTheRequest() throws Exception {
        OTSResponseEntity offline = new OTSResponseEntity();
        RestConnect blocked = new App(null) {
            @Override
            protected OTSResponseEntity ping(Context ctx) {
                return offline;
            }

            @Override
            protected boolean pingSuccess(OTSResponseEntity responseEntityOTS) {
                return false;
            }
        };

        assertSame(offline, blocked.get(ctx, url("/"), null));
        assertSame(offline, blocked.post(ctx, url("/"), null, null));
        assertEquals(0, server.getRequestCount());
    }
}
