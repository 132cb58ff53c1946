/*
 * Describes one HTTP call and turns it into an OkHttp Request. The nested RequestBuilder collects
 * the url, method, body, cache file and auth settings. Its build() fills defaults, adds fixed and
 * conditional headers, and sanitizes JSON bodies before creating the ApiRequest. toRequest is then
 * called with an optional gateway config. It rewrites the host, adds auth and session headers into
 * the same header map, picks the HTTP verb and builds the request.
 */
package com.quadarix.core;

import android.text.TextUtils;

import com.google.json.JsonSanitizer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

class ApiRequest {
    private String url;
    private String tag;
    private File cacheFile = null;
    private String lastModified;
    private int method = 1;
    private String body;
    private int jsonMode;
    /**
     * This is the map the builder filled. toRequest adds Authorization and X-Session-Token entries
     * into this same map.
     */
    private Map<String, String> headers;


    ApiRequest(String url, String tag, File cacheFile, String lastModified, int method, String body, int jsonMode, Map headers) {
        this.url = url;
        this.tag = tag;
        this.cacheFile = cacheFile;
        this.lastModified = lastModified;
        this.method = method;
        this.body = body;
        this.jsonMode = jsonMode;
        this.headers = headers;

    }


    String getBaseUrl() {
        return "https://" + this.url.split("/")[2];
    }

    public File getCacheFile() {
        return cacheFile;
    }

    int getMethod() {
        return method;
    }

    String getUrl() {
        return url;
    }

    /**
     * The body is always sent with an application/json media type. An unset body becomes an empty
     * string so POST and DELETE still have a body object to attach.
     */
    Request toRequest(GatewayConfig gw) {
        String url = this.url;
        final Request.Builder builder = new Request.Builder();

        String body = this.body;
        if (body == null) {
            body = "";
        }

        RequestBodyValidator.getContentType(jsonMode);

        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(body, mediaType);

        // With a gateway, URLs on the default API host are redirected to the gateway's primary URL
        // and get a bearer token when one is set, and the session token header is added for any
        // URL. Without a gateway, only the bearer token is added, and only for the default host.
        if (gw != null) {
            if (this.url.startsWith("https://api.quadarix.com")) {
                String serverBaseUrl = gw.getPrimaryUrl();
                if (QuadaRix.getAuthToken() != null && !QuadaRix.getAuthToken().isEmpty()) {
                    this.headers.put("Authorization", "Bearer " + QuadaRix.getAuthToken());
                }
                url = url.replace("https://api.quadarix.com", serverBaseUrl);
            }

            if (gw.getSessionToken() != null) {
                this.headers.put("X-Session-Token", gw.getSessionToken());
            }
        } else if (this.url.startsWith("https://api.quadarix.com") &&
                QuadaRix.getAuthToken() != null && !QuadaRix.getAuthToken().isEmpty()) {
            this.headers.put("Authorization", "Bearer " + QuadaRix.getAuthToken());
        }
        // The quadarix.apiURL setting, when set, stands for the default API host and the asset host.
        for (String host : new String[] {"https://api.quadarix.com", "https://app.quadarix.com"}) {
            // This runs after the gateway rewrite, so a URL already moved to the gateway host no
            // longer starts with the default API host and is left unchanged here.
            if (url.startsWith(host) && System.getProperty("quadarix.apiURL") != null) {
                url = url.replace(host, System.getProperty("quadarix.apiURL"));
            }
        }
        // Per the case labels, 1 selects POST and 2 selects DELETE. Every other value falls
        // through to GET.
        switch (IndexHelper.toZeroBased(method)) {
            default:
                builder.get();
                break;

            case 1: // POST
                builder.post(requestBody);
                break;

            case 2: // DELETE
                // This checks the field, not the local copy, so a DELETE carries a body only when
                // one was explicitly set, even an empty one.
                if (this.body != null) {
                    builder.delete(requestBody);
                } else {
                    builder.delete();
                }
                break;

        }
        builder.url(url);
        builder.tag(tag);
        // The header map, including any entries added above, becomes the request's header set.
        builder.headers(Headers.of(this.headers));
        return builder.build();

    }

    /**
     * Collects request settings. build() validates them, applies defaults and assembles the header
     * map. Each setter returns the builder for chaining.
     */
    static class RequestBuilder {
        private String tag = "";
        private File cacheFile = null;
        private String lastModified = null;
        private int method;
        private String body = null;
        private int jsonMode;
        private final String url;
        private final Map<String, String> headers = new HashMap<>();
        private MPBookingAuthConfig bookingAuthConfig = null;

        public RequestBuilder(String url) {
            this.url = url;
        }


        /**
         * The cache file's modification date later becomes an If-Modified-Since header in build().
         */
        public RequestBuilder setCacheFile(String fileName, String directory) {
            cacheFile = FileStore.getFile(fileName, directory);
            return this;
        }

        public RequestBuilder setLastModified(String lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public RequestBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * When set, build() adds its access token and, if present, the provider tenant id as
         * headers.
         */
        public RequestBuilder setBookingAuthConfig(MPBookingAuthConfig config) {
            this.bookingAuthConfig = config;
            return this;
        }

        public RequestBuilder setMethod(int method) {
            this.method = method;
            return this;
        }

        public RequestBuilder setBody(String body){
            this.body = body;
            return this;
        }

        public RequestBuilder setJsonMode(int jsonMode){
            this.jsonMode = jsonMode;
            return this;
        }


        /**
         * Throws IllegalStateException for a null or empty url, and IllegalArgumentException when
         * the chosen method requires a body and none was set.
         */
        public ApiRequest build() {
            if (TextUtils.isEmpty(url)) {
                throw new IllegalStateException("A url must be set");
            }

            // Zero means unset and becomes 1, the same default the ApiRequest field carries.
            // jsonMode below follows the same rule.
            if (method == 0) {
                method = 1;
            }

            if (jsonMode == 0) {
                jsonMode = 1;
            }

            if (HttpMethods.requiresBody(method) && this.body == null) {
                throw new IllegalArgumentException("The method: " + HttpMethods.getName(method) + "requires a body, but none was set");
            }

            headers.put("Accept-Encoding", "gzip");
            headers.put("QuadaRix-SDK-Version", "Android/4.2.2");

            // Both dates use the same key, so an explicit lastModified, put afterwards, replaces
            // the date taken from the cache file. An empty formatted date adds nothing.
            if (cacheFile != null) {
                String cachedLastModified = FileStore.formatLastModified(cacheFile);
                if (!cachedLastModified.isEmpty()) {
                    headers.put("If-Modified-Since", cachedLastModified);
                }
            }

            if (lastModified != null) {
                headers.put("If-Modified-Since", lastModified);
            }

            if (bookingAuthConfig != null) {
                headers.put("user-access-token", bookingAuthConfig.getAccessToken());

                if (bookingAuthConfig.getProviderTenantId() != null) {
                    headers.put("provider-tenantid", bookingAuthConfig.getProviderTenantId());
                }
            }

            // Only in JSON mode 1 is the body passed through JsonSanitizer, which rewrites
            // JSON-like text into well-formed JSON before sending.
            if (jsonMode == 1 && body != null) {
                body = JsonSanitizer.sanitize( body );
            }

            return new ApiRequest(url, tag, cacheFile, lastModified, method, body, jsonMode, headers);
        }
    }


}
