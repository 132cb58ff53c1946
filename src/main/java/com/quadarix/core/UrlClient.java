/*
 * Sends HTTP requests through a shared, lazily built OkHttp client and returns results as streams,
 * JSON text, bytes or timings. loadStream and loadJson check the URL and method code, then
 * schedule enqueueRequest on TaskExecutor. enqueueRequest turns both failure and success into one
 * StreamCallback call. The JSON path continues into handleResponse, which may copy the body to a
 * cache file before reading it as text. The gateway set by resolveSolution is applied to each
 * request built from an ApiRequest here, and setOptions discards the client so the next call
 * rebuilds it with the new timeouts.
 */
package com.quadarix.core;

import android.os.Build;
import android.webkit.URLUtil;

import com.google.json.JsonSanitizer;
import com.quadarix.core.errors.MIError;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/***
 * Handles HTTP requests through OkHttp.
 */
final class UrlClient {

    public static final int NO_ERROR = 0;
    /**
     * Built on first use by getHttpClient and cleared by setOptions.
     */
    private static OkHttpClient client;
    /**
     * Passed to ApiRequest.toRequest when a request is built; replaced when a solution resolves.
     */
    private static GatewayConfig gateway;
    private static MPNetworkOptions options;
    /**
     * Guards cache file copies in handleResponse and every readText call, so the two never
     * interleave.
     */
    private static final Object lock = new Object();


    private UrlClient() {

    }

    static void setOptions(MPNetworkOptions options) {
        UrlClient.options = options;
        // Clearing the client makes getHttpClient rebuild it with these timeouts on its next call.
        client = null;
    }

    static MPNetworkOptions getOptions() {
        return options;
    }

    /***
     *
     * @param request api request to send
     * @param listener {@link StreamCallback} listener for the streamed response
     */
    private static void enqueueRequest(ApiRequest request, final StreamCallback listener) {

        // The gateway is read when the request is built, so a gateway set later does not affect
        // this request.
        Request oRequest = request.toRequest(gateway);
        try {
            getHttpClient().newCall(oRequest).enqueue(new Callback() {

                // Every failure reaches the listener with a null stream and null Last-Modified: an
                // unknown host gives 404, an exception message of exactly "timeout" gives 408, and
                // anything else gives 400.
                @Override
                public void onFailure(Call call, IOException e) {
                    int status = 400;
                    String message;
                    // The class is compared exactly, so a subclass of UnknownHostException falls
                    // through to the message check.
                    if (e.getClass() == UnknownHostException.class) {
                        message = Strings.newStringBuilder("UnknownHostException for ").append(request.getUrl()).toString();
                        status = 404;
                    } else {
                        // A null exception message is switched on as the text "null" and falls
                        // through to the default case.
                        switch (String.valueOf(e.getMessage())) {
                            case "timeout": {
                                message = Strings.newStringBuilder("Connection timed out : ").append(request.getUrl()).toString();
                                status = 408;
                                break;
                            }
                            default:
                                message = Strings.newStringBuilder("Unknown error: ").append(e.getMessage()).toString();
                                break;
                        }
                    }
                    MPDebugLog.LogE("w4", message);
                    if (listener != null) {
                        listener.onResponse(request, null, status, null);
                    }
                }

                // Only 2xx codes hand over a body stream; other codes give the listener a null
                // stream and null Last-Modified along with the real status.
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream stream = null;
                    String lastModified = null;
                    int statusCode = response.code();
                    if (HttpStatusMapper.categorize(statusCode) == 2) {
                        String contentEncoding = response.header("Content-Encoding");
                        ResponseBody body = response.body();
                        if (body != null) {
                            stream = new BufferedInputStream(body.source().inputStream());
                        }

                        // The body is decompressed here only when Content-Encoding mentions gzip,
                        // so listeners always read plain bytes.
                        if (contentEncoding != null && contentEncoding.toLowerCase(Locale.ROOT).contains("gzip")) {
                            stream = new GZIPInputStream(stream);
                        }
                        // Last-Modified is passed on only when HttpDateFormat can parse it, so
                        // listeners see either a parsable date string or null.
                        lastModified = response.header("Last-Modified");
                        Date date = HttpDateFormat.parseDate(lastModified);
                        if (date == null) {
                            lastModified = null;
                        }
                        MPDebugLog.LogI("w4", Strings.newStringBuilder("Response from: ").append(request.getUrl()).append(" ResponseCode : ").append(statusCode).toString());
                    }
                    // The listener runs on the OkHttp callback thread and must finish reading the
                    // stream before it returns, because the body is closed right after.
                    if (listener != null) {
                        listener.onResponse(request, stream, statusCode, lastModified);
                    }
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            });
        } catch (Exception e) {
            // Errors while starting the call, such as failing to build the client, are reported as
            // status 503 with a null stream.
            MPDebugLog.LogE("w4", e.getMessage());
            if (listener != null) {
                listener.onResponse(request, null, 503, null);
            }
        }
    }

    /**
     * Invalid URLs and method codes other than 1, 2 or 3 are dropped without calling the listener.
     * Codes 1 and 3 go through dispatchStream and code 2 through enqueueStream; both run
     * enqueueRequest on TaskExecutor.
     */
    static void loadStream(ApiRequest request, final StreamCallback listener) {
        if (URLUtil.isValidUrl(request.getUrl())) {

            if (request.getMethod() == 1 || request.getMethod() == 3) {
                dispatchStream(request, listener);
            } else if (request.getMethod() == 2) {
                enqueueStream(request, listener);
            }
        }
    }

    private static void enqueueStream(final ApiRequest request, final StreamCallback listener) {
        TaskExecutor.execute(
                () -> enqueueRequest(request, listener)
        );
    }


    /**
     * Gets an instance of {@link OkHttpClient}
     *
     * @return http client
     */

    static OkHttpClient getHttpClient() {
        OkHttpClient.Builder okHttpClient;

        if (null == client) {
            // API level 21 and below get a builder with an explicitly installed default trust
            // manager; newer levels use the OkHttp defaults.
            if (Build.VERSION.SDK_INT <= 21) {
                okHttpClient = createTrustAllBuilder();
            } else {
                okHttpClient = new OkHttpClient.Builder();
            }

            // Option timeouts are taken as milliseconds; without options both timeouts are 60
            // seconds.
            if (options != null) {
                okHttpClient.connectTimeout(options.getConnectionTimeout(), TimeUnit.MILLISECONDS);
                okHttpClient.readTimeout(options.getReadTimeout(), TimeUnit.MILLISECONDS);
            } else {
                okHttpClient.connectTimeout(60, TimeUnit.SECONDS);
                okHttpClient.readTimeout(60, TimeUnit.SECONDS);
            }

            client = okHttpClient.build();
            // Allows at most 50 concurrent calls overall and 10 per host; further enqueued calls
            // wait in the dispatcher queue.
            client.dispatcher().setMaxRequests(50);
            client.dispatcher().setMaxRequestsPerHost(10);
        }
        return client;
    }

    /**
     * Get the current gateway configuration.
     *
     * @return the gateway configuration.
     */
    static GatewayConfig getGateway() {
        return gateway;

    }

    /**
     * Runs the request on a background task and processes the response as JSON.
     *
     * @param request  to send
     * @param listener for the response
     */
    private static void enqueueJson(final ApiRequest request, final JsonResultListener listener) {
        TaskExecutor.execute(
                () -> enqueueJsonRequest(request, listener)
        );
    }


    /**
     * Measures the round trip time of a GET to the url
     * The measurement is spawned in a new thread and executed.
     *
     * @param url    url of the GET to measure time
     * @param listener the callback that will receive the result
     */
    static void measureRoundTripAsync(final String url, final TimingCallback listener) {
        TaskExecutor.execute(
                () -> measureRoundTrip(url, listener)
        );
    }

    /**
     * Routes by URL and method code the same way as loadStream, but responses continue through
     * handleResponse and arrive as text.
     */
    static void loadJson(ApiRequest request, final JsonResultListener listener) {

        if (URLUtil.isValidUrl(request.getUrl())) {
            if (request.getMethod() == 1 || request.getMethod() == 3) {
                dispatchJson(request, listener);
            } else if (request.getMethod() == 2) {
                enqueueJson(request, listener);
            }
        }
    }

    private static void dispatchJson(final ApiRequest request, final JsonResultListener listener) {
        TaskExecutor.execute(
                () -> enqueueJsonRequest(request, listener)
        );
    }

    private static void dispatchStream(ApiRequest request, StreamCallback requestCallback) {
        TaskExecutor.execute(
                () -> enqueueRequest(request, requestCallback)
        );
    }

    /**
     * Runs inside the enqueueRequest callback while the body is still open, so the stream is fully
     * consumed here before that callback closes it.
     */
    private static void handleResponse(ApiRequest request, JsonResultListener listener, ApiRequest originalRequest, InputStream inputStream, int statusCode, String lastModifiedDate) {
        boolean writtenToDisk = false;
        if (HttpStatusMapper.categorize(statusCode) == 2) {
            String result = null;
            // Responses requested with user role ids from the default backend are not cached
            boolean cacheResult = true;
            // Only the default backend is checked; requests to any other base URL stay eligible
            // for caching.
            if (request.getBaseUrl().equals("https://api.quadarix.com")) {
                cacheResult = !request.getUrl().contains("&appUserRoleIds=");
            }
            // Caching needs a cache file and a body stream; without them the text is read straight
            // from the stream.
            if (request.getCacheFile() != null && inputStream != null && cacheResult) {
                File cacheFile = request.getCacheFile();
                if (cacheFile.getParentFile() != null && !cacheFile.getParentFile().exists()) {
                    cacheFile.getParentFile().mkdirs();
                }
                // The copy and the timestamp update happen under the lock, so readText calls
                // cannot run during the write.
                synchronized (lock) {
                    cacheFile = FileStore.copyStream(cacheFile, inputStream);

                    // The file time mirrors the server's Last-Modified; a parsed time of 0 or less
                    // sets 0.
                    if (cacheFile != null && lastModifiedDate != null && cacheFile.exists()) {
                        Date date = HttpDateFormat.parseDate(lastModifiedDate);
                        long last = date != null ? date.getTime() : 0;
                        if (last > 0) {
                            cacheFile.setLastModified(last);
                        } else {
                            cacheFile.setLastModified(0);
                        }
                    }
                }
                // After caching, the status is rewritten to 200 when copyStream returned a file
                // and 404 when it returned null, whatever the original 2xx code was; for example,
                // 204 becomes 200.
                if (cacheFile != null) {
                    statusCode = 200;
                } else {
                    statusCode = 404;
                }
                writtenToDisk = true;
            }
            if (!writtenToDisk) {
                result = readText(inputStream);
            } else {
                // The text is reread from the cache file, since the body has been copied into it.
                try {
                    result = readText(new FileInputStream(request.getCacheFile()));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (listener != null) {
                // The text goes through JsonSanitizer, and the listener runs as a separate
                // TaskExecutor task, not on the network thread.
                String finalResult = JsonSanitizer.sanitize(result);
                int finalResponseCode = statusCode;
                TaskExecutor.execute(
                        () -> listener.onResult(request, finalResult, finalResponseCode, lastModifiedDate)
                );
            }
        } else if (listener != null) {
            // Non-2xx responses deliver a null result with the original status code.
            int finalResponseCode = statusCode;
            TaskExecutor.execute(
                    () -> listener.onResult(request, null, finalResponseCode, lastModifiedDate)
            );
        }

        MPDebugLog.LogI("w4", Strings.newStringBuilder("Response from: ").append(request.getUrl()).append(" ResponseCode : ").append(statusCode).append(" WrittenToDisk: ").append(writtenToDisk).toString());
    }

    /**
     * Used as the BackendSelector callback; the error is ignored and the gateway is assigned the
     * given config again.
     */
    private static void setGateway(GatewayConfig gc, MIError error) {
        MPDebugLog.LogD("w4", "Setting new MPGateway for UrlClient");
        gateway = gc;
    }

    private static void enqueueJsonRequest(ApiRequest request, final JsonResultListener listener) {

        // Bridges the stream callback to handleResponse, passing the captured request along with
        // the one the callback reports.
        enqueueRequest(request, (originalRequest, inputStream, statusCode, lastModified) ->
                handleResponse(request, listener, originalRequest, inputStream, statusCode, lastModified));
    }

    /**
     * Runs a blocking GET on the calling thread and reports the time between sending the request
     * and receiving the response headers, taken from OkHttp's timestamps. For example, sent at
     * 1000 ms and received at 1250 ms reports 250. On IOException the listener is never called.
     */
    private static void measureRoundTrip(final String url, final TimingCallback listener) {
        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.set("Accept-Encoding", "gzip");
        headerBuilder.set("QuadaRix-SDK-Version", "Android/4.2.2");

        // The session token header is added only when a gateway with a token is set.
        if (gateway != null && gateway.getSessionToken() != null) {
            headerBuilder.set("X-Session-Token", gateway.getSessionToken());
        }
        Headers headers = headerBuilder.build();

        Request request = new Request.Builder().url(url).headers(headers).get().build();
        new Request.Builder(request).build();

        try {
            Response response = getHttpClient().newCall(request).execute();
            int roundTripInMillisecond = (int) (response.receivedResponseAtMillis() - response.sentRequestAtMillis());
            response.close();
            listener.onMeasured(roundTripInMillisecond);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a builder whose SSL socket factory comes from an SSLContext set up with the first
     * X509TrustManager of the default TrustManagerFactory. Any setup failure is rethrown as a
     * RuntimeException.
     */
    private static OkHttpClient.Builder createTrustAllBuilder() {
        try {
            // Use the platform's default trust manager to validate certificate chains
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default certificate store.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (trustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }
            // Install the default trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{trustManager}, new java.security.SecureRandom());
            // Create an ssl socket factory with the default trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Reads all lines and joins them without line separators, so "{\n\"a\":1\n}" becomes {"a":1}.
     * Returns null for a null stream or on IOException, and closes the stream only after a
     * successful read.
     */
    private static String readText(InputStream in) {
        synchronized (lock) {
            String result = null;
            if (in != null) {
                try {
                    StringBuilder builder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line);
                    }
                    in.close();
                    result = builder.toString();
                } catch (IOException ignored) {
                }
            }
            return result;
        }
    }

    /**
     * Blocking download on the calling thread. Only status 200 yields bytes; any other code, a
     * missing body or an IOException returns null. size is the read buffer length and must be
     * positive, because BufferedInputStream rejects zero or less with an IllegalArgumentException
     * that is not caught here.
     */
    static byte[] fetchBytes(ApiRequest request, int size) {
        InputStream stream = null;
        try {
            Request oRequest = request.toRequest(gateway);

            Response response = getHttpClient().newCall(oRequest).execute();
            if (response.code() == 200) {
                String contentEncoding = response.header("Content-Encoding");
                ResponseBody body = response.body();
                if (body != null) {
                    stream = new BufferedInputStream(body.source().inputStream());
                }
                if (contentEncoding != null && contentEncoding.toLowerCase(Locale.ROOT).contains("gzip")) {
                    stream = new GZIPInputStream(stream);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream bOutput = null;
        try {
            bOutput = new ByteArrayOutputStream();
            BufferedInputStream bis = new BufferedInputStream(stream, size);
            byte[] buffer = new byte[size];
            int readCount;
            // Copies in chunks of up to size bytes until end of stream.
            while ((readCount = bis.read(buffer)) != -1) {
                bOutput.write(buffer, 0, readCount);
            }
            bOutput.flush();
            bOutput.close();
            bis.close();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return bOutput.toByteArray();
    }

    /**
     * <p>
     * Resolves the GatewayConfig from a solution ID.
     * </p>
     *
     * @param solutionId The QuadaRix solution ID
     * @param listener   Callback to notify the caller that the fetching is completed.
     */
    static void resolveSolution(String solutionId, OnResultReadyListener listener) {
        HashMap<String, String> tokenValues = new HashMap<>(1);
        tokenValues.put("solutionId", solutionId);
        MPUriTemplate template = new MPUriTemplate();
        template.setTemplate("https://api.quadarix.com/{solutionId}/api");
        // The solution id fills the {solutionId} slot, between the host and the /api path.
        String uri = template.generate(tokenValues);

        ApiRequest request = new ApiRequest.RequestBuilder(uri)
                .setTag(uri)
                .build();
        loadJson(request, (aRequest, result, responseCode, lastModified) -> onGatewayResolved(listener, aRequest, result, responseCode, lastModified));
    }

    /**
     * Any non-null result reports success with a null error, even when parsing yields no
     * GatewayConfig; only a missing result reports MIError 8001.
     */
    private static void onGatewayResolved(OnResultReadyListener listener, ApiRequest aRequest, String result, int responseCode, String lastModified) {
        if (result != null) {
            final GatewayConfig gatewayConfig = MPJsonParser.parse(result, GatewayConfig.class);
            if (gatewayConfig != null) {
                MPDebugLog.LogD("w4", "Setting new MPGateway for UrlClient");
                // The gateway is set right away, so requests built before BackendSelector's
                // callback already use it.
                gateway = gatewayConfig;
                BackendSelector.sortGatewayUrls(gatewayConfig, (rc) -> setGateway(gatewayConfig, rc));
            } else {
                MPDebugLog.LogW("w4", "Error in gateway resolving");
            }
            listener.onResultReady(null);
        } else {
            listener.onResultReady(new MIError(8001));
        }
    }
}
