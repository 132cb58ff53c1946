package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Validator that checks the API key
 */
public class MPApiKeyValidator {

    public final static Pattern REGEXP_PATTERN_SOLUTION_ALIAS_VALIDITY = Pattern.compile("[0-9a-zA-Z]+");

    /**
     * Used to verify if an api key is valid.<br/>
     * Any secure token used must be formatted as an api key.<br/>
     *
     * @param apikey   api key or secure auth token to check against self.
     * @param listener triggered when result is ready
     */
    public static void checkAPIKeyValidity(String apikey, OnResultReadyListener listener) {
        // The calling thread is captured before the asynchronous request so the result goes back
        // to the same kind of thread.
        final boolean postToUIThread = TaskExecutor.isUiThread();
        if (!validateAPIKeyStringFormat(apikey)){
            notifyResult(postToUIThread, new MIError(100, "Invalid API key formatting"), listener);
        } else {
            // The key is sent as the solution id path segment, so a key that fails the
            // alphanumeric check never reaches the network.
            MPUriTemplate mpUriTemplate = new MPUriTemplate(BuildConfig.apiURL + "/{solutionId}/api/validateapikey");
            HashMap<String,String> params = new HashMap<>(1);
            params.put("solutionId",apikey);
            String url = mpUriTemplate.generate(params);
            UrlClient.loadJson(new ApiRequest.RequestBuilder(url).build(), (tag, headers, statusCode, response) -> {
                if(statusCode != 200){
                    // 401 means the key was rejected; other non-200 statuses are reported as
                    // server or network errors.
                    if(statusCode == 401){
                        notifyResult(postToUIThread, new MIError(100, "Invalid API key"), listener);
                    }else {
                        int network = IndexHelper.toZeroBased(HttpStatusMapper.categorize(statusCode));
                        // The category index is zero-based after conversion, and 4 selects the
                        // server error result.
                        if (network == 4) {
                            notifyResult(postToUIThread, new MIError(8001, "Server error"), listener);
                        } else {
                            notifyResult(postToUIThread, new MIError(10, "Unknown network error"), listener);
                        }
                    }
                }else {
                    notifyResult(postToUIThread, null, listener);
                }
            });
        }
    }

    /**
     * Delegates to checkAPIKeyValidity.
     *
     * @param token auth token to check against self.
     * @param listener triggered when result is ready
     */
    public static void checkAuthToken(String token, OnResultReadyListener listener){
        checkAPIKeyValidity(token,listener);
    }

    /**
     * Checks that an api key conforms with an alpha numeric type of char sequence
     * @param key any key.
     * @return true if the key is in fact a valid "api" key type.
     */
    public static boolean validateAPIKeyStringFormat(String key) {
        // matches() requires the whole string to be alphanumeric, so an empty key is rejected; a
        // null key throws.
        return REGEXP_PATTERN_SOLUTION_ALIAS_VALIDITY.matcher(key).matches();
    }

    private static void notifyResult(boolean onUI, MIError e, OnResultReadyListener listener) {
        if (onUI) {
            TaskExecutor.postUi(() -> listener.onResultReady(e));
        } else {
            TaskExecutor.postMain(() -> listener.onResultReady(e));
        }
    }
}
