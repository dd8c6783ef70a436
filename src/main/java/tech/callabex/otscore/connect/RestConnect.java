/*
 * Sends JSON GET, DELETE, POST, PUT and PATCH requests and multipart image uploads through a new
 * Spring RestTemplate for each call, and wraps the outcome in an OTSResponseEntity. Each JSON verb
 * method runs the same sequence. It checks the ping hook through pingSuccess, then builds headers
 * from Config and the shared headers map, adds optional Basic credentials, and runs an exchange
 * with a String response type. For 5xx replies it also stores a serviceId in preferences under
 * LOG_IDENTIFICATOR. Subclasses supply userAgentAppName and getAppVersion and may override ping
 * and pingSuccess. Exceptions thrown by the exchange are captured in the wrapper, not rethrown.
 */
package tech.callabex.otscore.connect;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import tech.callabex.otscore.utils.Config;
import tech.callabex.otscore.utils.P;
import tech.callabex.otscore.utils.PrefRW;

/**
 * Abstract only for the app name and version; the verb methods are concrete and shared by every
 * subclass.
 */
public abstract class RestConnect implements iRestConnect {
    /**
     * Preference key under which writeErrorLog stores the text taken from 5xx replies.
     */
    public static final String LOG_IDENTIFICATOR = "errorLog";

    /**
     * Extra headers copied into every request after Accept, User-Agent and Content-Type;
     * HttpHeaders.set replaces earlier values, so a key with one of those names overrides the
     * built-in value. May be null, which each method checks before iterating.
     */
    protected HashMap<String, String> headers = new HashMap<>();

    /**
     * Keeps the caller's map object itself, so later changes to that map show up in the following
     * requests.
     */
    public RestConnect(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Leaves headers as the empty map created by the field initializer.
     */
    public RestConnect() {

    }

    /**
     * App name passed to Config.getHeaderUserAgent together with getAppVersion to build the
     * User-Agent header.
     */
    public abstract String userAgentAppName();

    /**
     * Redeclared abstract from iRestConnect; each request calls it twice, once for the header and
     * once for the log line.
     */
    @Override
    public abstract String getAppVersion(Context ctx);

    /**
     * Error handler used when a caller passes null. Because hasError reports false for every
     * response, RestTemplate returns 4xx and 5xx replies as ordinary ResponseEntity objects
     * instead of throwing, which is what lets the verb methods inspect the status series
     * afterwards.
     */
    public static class MyResponseErrorHandler implements ResponseErrorHandler {

        @Override
        public boolean hasError(ClientHttpResponse clientHttpResponse) throws IOException, UnknownHostException {
            return false;
        }

        /**
         * RestTemplate only calls this after hasError returns true, so with this handler the
         * exchange never reaches it.
         */
        @Override
        public void handleError(ClientHttpResponse clientHttpResponse) throws IOException {
            P.print("handle error");
        }
    }

    /**
     * The five short overloads send no Basic credentials, passing null for both userName and
     * password.
     */
    public OTSResponseEntity get(Context ctx, String url, ResponseErrorHandler responseErrorHandler) throws Exception {
        return get(ctx, url, responseErrorHandler, null, null);
    }

    public OTSResponseEntity delete(Context ctx, String url, ResponseErrorHandler responseErrorHandler) throws Exception {
        return delete(ctx, url, responseErrorHandler, null, null);
    }

    public OTSResponseEntity post(Context ctx, String url, JSONObject body, ResponseErrorHandler responseErrorHandler) throws Exception {
        return post(ctx, url, body, responseErrorHandler, null, null);
    }

    public OTSResponseEntity put(Context ctx, String url, JSONObject body, ResponseErrorHandler responseErrorHandler) throws Exception {
        return put(ctx, url, body, responseErrorHandler, null, null);
    }

    public OTSResponseEntity patch(Context ctx, String url, JSONObject body, ResponseErrorHandler responseErrorHandler) throws Exception {
        return patch(ctx, url, body, responseErrorHandler, null, null);
    }

    /**
     * Runs one GET and returns its wrapper: either a response with whatever status the server
     * sent, or a null response with the throwable set when the exchange failed. If pingSuccess
     * rejects the ping result, that result is returned as it is and nothing is sent; with the
     * default hooks the request always proceeds.
     */
    public OTSResponseEntity get(Context ctx, String url, ResponseErrorHandler responseErrorHandler, String userName, String password) throws Exception {
        P.print("***********************start***********************************");
        P.print("REST / GET / " + url);
        // The ping result serves only as the gate's input and as the early return value; it is not
        // merged into the wrapper built below.
        OTSResponseEntity responseEntityOTS = ping(ctx);
        if (!pingSuccess(responseEntityOTS)) {
            return responseEntityOTS;
        }

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("Accept", Config.getHeaderAccept());
        requestHeaders.set("User-Agent", Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));

        if (headers != null && headers.size() > 0) {
            Set<String> args = headers.keySet();
            for (String key : args) {
                requestHeaders.set(key, headers.get(key));
                P.print(key + ":" + headers.get(key));
            }
        }

        P.print("Accept:" + Config.getHeaderAccept());
        // The User-Agent is rebuilt just for this log line, calling getAppVersion again.
        P.print("User-Agent:" + Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));

        // Credentials are sent only when both parts are non-null; empty strings still count. For
        // user "a" and password "b", "a:b" encodes to "YTpi", giving "Basic YTpi". getBytes uses
        // the platform default charset, and NO_WRAP keeps Base64 from adding a line break inside
        // the header value.
        if (userName != null && password != null) {
            P.print("userName:" + userName);
            String plainCreds = userName + ":" + password;
            byte[] plainCredsBytes = plainCreds.getBytes();
            byte[] base64CredsBytes = Base64.encode(plainCredsBytes, Base64.NO_WRAP);
            String base64Creds = new String(base64CredsBytes);
            // add appends, so an Authorization entry already set from the headers map stays next
            // to this one.
            requestHeaders.add("Authorization", "Basic " + base64Creds);
        }

        // A GET entity carries headers only, with no body.
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        // A fresh template per call keeps the handler and converter chosen here from affecting any
        // other request.
        RestTemplate restTemplate = new RestTemplate();
        if (responseErrorHandler == null) {
            restTemplate.setErrorHandler(new MyResponseErrorHandler());
        } else {
            restTemplate.setErrorHandler(responseErrorHandler);
        }
        // Appends a String converter fixed to UTF-8 to this template's converter list.
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter(Charset.forName("UTF-8")));

        OTSResponseEntity otsResponseEntity = new OTSResponseEntity();
        ResponseEntity<?> responseEntity = null;
        try {
            // String.class makes every body a String or null, which the cast in the 5xx branch
            // relies on. An unreachable host surfaces as a Spring exception wrapping the
            // IOException, so the stored throwable is then the UnknownHostException itself. A
            // caller-supplied handler that throws for error statuses lands in the same catch.
            responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        } catch (Exception e) {
            e.printStackTrace();
            // The cause is stored, or the exception itself when it has none.
            otsResponseEntity.setThrowable(e.getCause() != null ? e.getCause() : e);
        }

        // Set even when null, so after a failure the wrapper's status and body getters both return
        // null.
        otsResponseEntity.setResponseEntity(responseEntity);
        // request failed, the throwable carries the cause, or the exception when it has none
        if (responseEntity == null) {
            return otsResponseEntity;
        }

        // Only the 5xx series is logged: a 503 is recorded, while a 404 is just returned. The
        // stored text is the body's serviceId, the whole body when it is not JSON or lacks that
        // field, or the URL when the body is null.
        if (responseEntity.getStatusCode().series().equals(HttpStatus.Series.SERVER_ERROR)) {
            String jsonString = (String) responseEntity.getBody();
            if (jsonString == null) {
                jsonString = url;
            }
            writeErrorLog(ctx, getServiceIdFromServerResponse(jsonString));
        }


        P.print("status code:" + responseEntity.getStatusCode());
        // A response with no body, such as an empty 204 reply, is logged and returned like any other.
        if (responseEntity.getBody() != null) {
            P.print("response body:" + responseEntity.getBody());
        } else {
            P.print("response body(json) null");
        }

        P.print("***********************end***********************************");
        return otsResponseEntity;
    }

    /**
     * Same flow as the GET overload with the DELETE method; the entity again carries headers only,
     * and any reply body comes back as a String.
     */
    public OTSResponseEntity delete(Context ctx, String url, ResponseErrorHandler responseErrorHandler, String userName, String password) throws Exception {
        P.print("***********************start***********************************");
        P.print("REST / DELETE / " + url);
        OTSResponseEntity responseEntityOTS = ping(ctx);
        if (!pingSuccess(responseEntityOTS)) {
            return responseEntityOTS;
        }

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("Accept", Config.getHeaderAccept());
        requestHeaders.set("User-Agent", Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));

        if (headers != null && headers.size() > 0) {
            Set<String> args = headers.keySet();
            for (String key : args) {
                requestHeaders.set(key, headers.get(key));
                P.print(key + ":" + headers.get(key));
            }
        }

        P.print("Accept:" + Config.getHeaderAccept());
        P.print("User-Agent:" + Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));

        if (userName != null && password != null) {
            P.print("userName:" + userName);
            String plainCreds = userName + ":" + password;
            byte[] plainCredsBytes = plainCreds.getBytes();
            byte[] base64CredsBytes = Base64.encode(plainCredsBytes, Base64.NO_WRAP);
            String base64Creds = new String(base64CredsBytes);
            requestHeaders.add("Authorization", "Basic " + base64Creds);
        }

        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        RestTemplate restTemplate = new RestTemplate();
        if (responseErrorHandler == null) {
            restTemplate.setErrorHandler(new MyResponseErrorHandler());
        } else {
            restTemplate.setErrorHandler(responseErrorHandler);
        }
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter(Charset.forName("UTF-8")));

        OTSResponseEntity otsResponseEntity = new OTSResponseEntity();
        ResponseEntity<?> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(url, HttpMethod.DELETE, requestEntity, String.class);
        } catch (Exception e) {
            e.printStackTrace();
            otsResponseEntity.setThrowable(e.getCause() != null ? e.getCause() : e);
        }

        otsResponseEntity.setResponseEntity(responseEntity);
        // request failed, the throwable carries the cause, or the exception when it has none
        if (responseEntity == null) {
            return otsResponseEntity;
        }

        if (responseEntity.getStatusCode().series().equals(HttpStatus.Series.SERVER_ERROR)) {
            String jsonString = (String) responseEntity.getBody();
            if (jsonString == null) {
                jsonString = url;
            }
            writeErrorLog(ctx, getServiceIdFromServerResponse(jsonString));
        }


        P.print("status code:" + responseEntity.getStatusCode());
        if (responseEntity.getBody() != null) {
            P.print("response body:" + responseEntity.getBody());
        } else {
            P.print("response body(json) null");
        }

        P.print("***********************end***********************************");
        return otsResponseEntity;
    }

    /**
     * Same flow as GET, but sends body as JSON text with Content-Type application/json. Unlike put
     * and patch, it configures the template before building the headers, and its added String
     * converter uses the default charset rather than UTF-8.
     */
    public OTSResponseEntity post(Context ctx, String url, JSONObject body, ResponseErrorHandler responseErrorHandler, String userName, String password) throws Exception {
        P.print("***********************start***********************************");
        P.print("REST / POST / " + url);
        OTSResponseEntity responseEntityOTS = ping(ctx);
        if (!pingSuccess(responseEntityOTS)) {
            return responseEntityOTS;
        }
        // A null body goes out as "{}" rather than as an empty request.
        if (body == null) {
            body = new JSONObject();
        }

        RestTemplate restTemplate = new RestTemplate();
        if (responseErrorHandler == null) {
            restTemplate.setErrorHandler(new MyResponseErrorHandler());
        } else {
            restTemplate.setErrorHandler(responseErrorHandler);

        }

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Accept", Config.getHeaderAccept());
        httpHeaders.set("User-Agent", Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));
        httpHeaders.set("Content-Type", "application/json");
        if (headers != null && headers.size() > 0) {
            Set<String> args = headers.keySet();
            for (String key : args) {
                httpHeaders.set(key, headers.get(key));
                P.print(key + ":" + headers.get(key));
            }
        }
        P.print("Accept:" + Config.getHeaderAccept());
        P.print("User-Agent:" + Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));
        if (userName != null && password != null) {
            P.print("userName:" + userName);
            String plainCreds = userName + ":" + password;
            byte[] plainCredsBytes = plainCreds.getBytes();
            byte[] base64CredsBytes = Base64.encode(plainCredsBytes, Base64.NO_WRAP);
            String base64Creds = new String(base64CredsBytes);
            httpHeaders.add("Authorization", "Basic " + base64Creds);
        }

        P.print("body:" + body.toString());
        // The JSON is turned into text once here; since the entity holds a String, the String
        // converter writes it with the Content-Type set above.
        HttpEntity<?> httpEntity = new HttpEntity<String>(body.toString(), httpHeaders);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        OTSResponseEntity otsResponseEntity = new OTSResponseEntity();
        ResponseEntity<?> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, String.class);
        } catch (Exception e) {
            e.printStackTrace();
            otsResponseEntity.setThrowable(e.getCause() != null ? e.getCause() : e);
        }

        otsResponseEntity.setResponseEntity(responseEntity);
        // request failed, the throwable carries the cause, or the exception when it has none
        if (responseEntity == null) {
            return otsResponseEntity;
        }

        if (responseEntity.getStatusCode().series().equals(HttpStatus.Series.SERVER_ERROR)) {
            String jsonString = (String) responseEntity.getBody();
            if (jsonString == null) {
                jsonString = url;
            }
            writeErrorLog(ctx, getServiceIdFromServerResponse(jsonString));
        }


        P.print("status code:" + responseEntity.getStatusCode());
        if (responseEntity.getBody() != null) {
            P.print("response body:" + responseEntity.getBody());

        } else {
            P.print("response body(json) null");
        }

        P.print("***********************end***********************************");
        return otsResponseEntity;
    }

    /**
     * Same flow as post with the PUT method, but it builds the headers before the template and
     * appends the UTF-8 String converter as GET does.
     */
    public OTSResponseEntity put(Context ctx, String url, JSONObject body, ResponseErrorHandler responseErrorHandler, String userName, String password) throws Exception {
        P.print("***********************start***********************************");
        P.print("REST / PUT / " + url);
        OTSResponseEntity responseEntityOTS = ping(ctx);
        if (!pingSuccess(responseEntityOTS)) {
            return responseEntityOTS;
        }
        // As in post, a null body is sent as "{}".
        if (body == null) {
            body = new JSONObject();
        }

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("Accept", Config.getHeaderAccept());
        requestHeaders.set("User-Agent", Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));
        requestHeaders.set("Content-Type", "application/json");
        if (headers != null && headers.size() > 0) {
            Set<String> args = headers.keySet();
            for (String key : args) {
                requestHeaders.set(key, headers.get(key));
                P.print(key + ":" + headers.get(key));
            }
        }
        P.print("Accept:" + Config.getHeaderAccept());
        P.print("User-Agent:" + Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));
        if (userName != null && password != null) {
            P.print("userName:" + userName);
            String plainCreds = userName + ":" + password;
            byte[] plainCredsBytes = plainCreds.getBytes();
            byte[] base64CredsBytes = Base64.encode(plainCredsBytes, Base64.NO_WRAP);
            String base64Creds = new String(base64CredsBytes);
            requestHeaders.add("Authorization", "Basic " + base64Creds);
        }

        P.print("body:" + body.toString());
        HttpEntity<?> requestEntity = new HttpEntity<Object>(body.toString(), requestHeaders);
        RestTemplate restTemplate = new RestTemplate();
        if (responseErrorHandler == null) {
            restTemplate.setErrorHandler(new MyResponseErrorHandler());
        } else {
            restTemplate.setErrorHandler(responseErrorHandler);
        }
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter(Charset.forName("UTF-8")));

        OTSResponseEntity otsResponseEntity = new OTSResponseEntity();
        ResponseEntity<?> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(url, HttpMethod.PUT, requestEntity, String.class);
        } catch (Exception e) {
            e.printStackTrace();
            otsResponseEntity.setThrowable(e.getCause() != null ? e.getCause() : e);
        }

        otsResponseEntity.setResponseEntity(responseEntity);
        // request failed, the throwable carries the cause, or the exception when it has none
        if (responseEntity == null) {
            return otsResponseEntity;
        }

        if (responseEntity.getStatusCode().series().equals(HttpStatus.Series.SERVER_ERROR)) {
            String jsonString = (String) responseEntity.getBody();
            if (jsonString == null) {
                jsonString = url;
            }
            writeErrorLog(ctx, getServiceIdFromServerResponse(jsonString));
        }


        P.print("status code:" + responseEntity.getStatusCode());
        if (responseEntity.getBody() != null) {
            P.print("response body:" + responseEntity.getBody());
        } else {
            P.print("response body(json) null");
        }

        P.print("***********************end***********************************");
        return otsResponseEntity;
    }

    /**
     * Identical to put except that it sends HttpMethod.PATCH.
     */
    public OTSResponseEntity patch(Context ctx, String url, JSONObject body, ResponseErrorHandler responseErrorHandler, String userName, String password) throws Exception {
        P.print("***********************start***********************************");
        P.print("REST / PATCH / " + url);
        OTSResponseEntity responseEntityOTS = ping(ctx);
        if (!pingSuccess(responseEntityOTS)) {
            return responseEntityOTS;
        }
        if (body == null) {
            body = new JSONObject();
        }

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("Accept", Config.getHeaderAccept());
        requestHeaders.set("User-Agent", Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));
        requestHeaders.set("Content-Type", "application/json");
        if (headers != null && headers.size() > 0) {
            Set<String> args = headers.keySet();
            for (String key : args) {
                requestHeaders.set(key, headers.get(key));
                P.print(key + ":" + headers.get(key));
            }
        }
        P.print("Accept:" + Config.getHeaderAccept());
        P.print("User-Agent:" + Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));
        if (userName != null && password != null) {
            P.print("userName:" + userName);
            String plainCreds = userName + ":" + password;
            byte[] plainCredsBytes = plainCreds.getBytes();
            byte[] base64CredsBytes = Base64.encode(plainCredsBytes, Base64.NO_WRAP);
            String base64Creds = new String(base64CredsBytes);
            requestHeaders.add("Authorization", "Basic " + base64Creds);
        }

        P.print("body:" + body.toString());
        HttpEntity<?> requestEntity = new HttpEntity<Object>(body.toString(), requestHeaders);
        RestTemplate restTemplate = new RestTemplate();
        if (responseErrorHandler == null) {
            restTemplate.setErrorHandler(new MyResponseErrorHandler());
        } else {
            restTemplate.setErrorHandler(responseErrorHandler);
        }
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter(Charset.forName("UTF-8")));

        OTSResponseEntity otsResponseEntity = new OTSResponseEntity();
        ResponseEntity<?> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(url, HttpMethod.PATCH, requestEntity, String.class);
        } catch (Exception e) {
            e.printStackTrace();
            otsResponseEntity.setThrowable(e.getCause() != null ? e.getCause() : e);
        }

        otsResponseEntity.setResponseEntity(responseEntity);
        // request failed, the throwable carries the cause, or the exception when it has none
        if (responseEntity == null) {
            return otsResponseEntity;
        }

        if (responseEntity.getStatusCode().series().equals(HttpStatus.Series.SERVER_ERROR)) {
            String jsonString = (String) responseEntity.getBody();
            if (jsonString == null) {
                jsonString = url;
            }
            writeErrorLog(ctx, getServiceIdFromServerResponse(jsonString));
        }


        P.print("status code:" + responseEntity.getStatusCode());
        if (responseEntity.getBody() != null) {
            P.print("response body:" + responseEntity.getBody());
        } else {
            P.print("response body(json) null");
        }

        P.print("***********************end***********************************");
        return otsResponseEntity;
    }

    /**
     * Uploads image as the multipart part "image". Unlike the JSON methods it skips the ping check
     * and the 5xx error logging.
     */
    public OTSResponseEntity postImage(Context ctx, String url, File image, ResponseErrorHandler responseErrorHandler, String userName, String password) throws Exception {
        P.print("***********************start***********************************");
        P.print("REST / POST IMG / " + url);

        RestTemplate restTemplate = new RestTemplate();
        if (responseErrorHandler == null) {
            restTemplate.setErrorHandler(new MyResponseErrorHandler());
        } else {
            restTemplate.setErrorHandler(responseErrorHandler);
        }

        // The single part named "image" carries the file; the resource is read when the request is
        // written, so the file must still exist when the exchange runs.
        FileSystemResource resource = new FileSystemResource(image);
        MultiValueMap<String, Object> bodyForPOSTImg = new LinkedMultiValueMap<String, Object>();
        bodyForPOSTImg.add("image", resource);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Accept", Config.getHeaderAccept());
        httpHeaders.set("User-Agent", Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));
        // Content-Type is set here with boundary "--"; a Content-Type entry in the headers map
        // would replace it in the loop below.
        httpHeaders.set("Content-Type", "multipart/form-data; boundary=--");
        if (headers != null && headers.size() > 0) {
            Set<String> args = headers.keySet();
            for (String key : args) {
                httpHeaders.set(key, headers.get(key));
                P.print(key + ":" + headers.get(key));
            }
        }
        P.print("Accept:" + Config.getHeaderAccept());
        P.print("User-Agent:" + Config.getHeaderUserAgent(ctx, getAppVersion(ctx), userAgentAppName()));
        P.print("Content-Type:" + httpHeaders.getContentType());
        if (userName != null && password != null) {
            P.print("userName:" + userName);
            String plainCreds = userName + ":" + password;
            byte[] plainCredsBytes = plainCreds.getBytes();
            byte[] base64CredsBytes = Base64.encode(plainCredsBytes, Base64.NO_WRAP);
            String base64Creds = new String(base64CredsBytes);
            httpHeaders.add("Authorization", "Basic " + base64Creds);
        }

        HttpEntity<?> requestEntityForPOSTImg =
                new HttpEntity<Object>(bodyForPOSTImg, httpHeaders);
        // Appends a byte-array converter; this method adds no String converter of its own.
        restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());

        OTSResponseEntity otsResponseEntity = new OTSResponseEntity();
        ResponseEntity<?> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntityForPOSTImg, String.class);
        } catch (Exception e) {
            e.printStackTrace();
            otsResponseEntity.setThrowable(e.getCause() != null ? e.getCause() : e);
        }

        otsResponseEntity.setResponseEntity(responseEntity);
        // request failed, the throwable carries the cause, or the exception when it has none
        if (responseEntity == null) {
            return otsResponseEntity;
        }

        P.print("status code:" + responseEntity.getStatusCode());
        if (responseEntity.getBody() != null) {
            P.print("response body:" + responseEntity.getBody());
        } else {
            P.print("response body(json) null");
        }

        P.print("***********************end***********************************");
        return otsResponseEntity;
    }

    /**
     * Hook run before each of the five JSON verb requests. The default returns null, which the
     * default pingSuccess accepts, so requests go ahead; when pingSuccess rejects an override's
     * result, that result is returned to the caller as it is.
     */
    protected OTSResponseEntity ping(Context ctx) throws Exception {
        return null;
    }

    /**
     * Gate over ping's result: returning false stops the request, and the caller then receives
     * ping's result, which is null unless ping is overridden.
     */
    protected boolean pingSuccess(OTSResponseEntity responseEntityOTS) {
        return true;
    }

    /**
     * Stores data under LOG_IDENTIFICATOR and swallows any failure, so an error while writing
     * preferences never turns a received response into an exception for the caller.
     */
    private void writeErrorLog(Context ctx, String data) {
        try {
            PrefRW.write(ctx, LOG_IDENTIFICATOR, data);
        } catch (Exception e) {
            P.print("write error log failed.");
            e.printStackTrace();
        }
    }

    /**
     * The "serviceId" field of a JSON body; the text itself when it is not JSON or has no such
     * field.
     */
    private String getServiceIdFromServerResponse(String jsonString) {
        // jsonString is never null here, since callers substitute the URL for a null body.
        // optString falls back to the whole text when serviceId is absent: {"serviceId":"abc"}
        // yields "abc", {"code":500} yields that JSON text itself, and plain text or a URL fails
        // parsing and is returned from the catch.
        try {
            return new JSONObject(jsonString).optString("serviceId", jsonString);
        } catch (JSONException e) {
            return jsonString;
        }
    }

}
