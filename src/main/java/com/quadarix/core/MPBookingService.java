/*
 * Runs the booking API calls as one shared object: each method fills a URL format string with the
 * API key, adds path and query parts, and sends the request through UrlClient.loadJson with the
 * current auth config. Each response is turned into bookings or locations and handed to the
 * caller's listener together with an MIError, or null when the call succeeded. Location ids from
 * the server are resolved through QuadaRix.getLocationById. The key and auth config are fields
 * read while a request is built, so they must be set before the calls they should affect.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.json.JsonSanitizer;
import com.quadarix.core.errors.MIError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class MPBookingService {

    /**
     * Created on first use by getInstance and then reused for every call.
     */
    private static MPBookingService instance = null;
    private String apiKey;
    private MPBookingAuthConfig authConfig;

    private MPBookingService() {  }

    /**
     * Falls back to the global key only while no key was set through setApiKey; it is read again
     * for each request.
     */
    private String getApiKeyOrDefault() {
        return (apiKey == null) ? QuadaRix.getAPIKey() : apiKey;
    }

    public static MPBookingService getInstance() {
        // The unlocked check skips the lock once the instance exists, and the check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (MPBookingService.class) {
                if (instance == null) {
                    instance = new MPBookingService();
                }
            }
        }
        return instance;
    }

    /**
     * Cancels an existing booking
     * @param booking A valid booking to cancel.
     */
    public void cancelBooking(MPBooking booking, final OnResultAndDataReadyListener<MPBooking> callback) {
        String url = String.format(BuildConfig.bookingApiUrl, getApiKeyOrDefault());
        // The booking id and location id of the given booking are placed into the query string
        // exactly as returned by its getters.
        url = url.concat(String.format("?bookingId=%s", booking.getBookingID()));
        url = url.concat(String.format("&locationId=%s", booking.getLocationID()));
        UrlClient.loadJson(new ApiRequest.RequestBuilder(url).setMethod(3).setBookingAuthConfig(authConfig).build(), (request, jsonString, code, message) -> {
            MPBooking result = null;
            MIError error;
            // Both 200 and 204 count as success and the body is parsed into the result; any other
            // status yields a null booking and error 7000 carrying the status.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
                result = MPJsonParser.parse(jsonString, MPBooking.class);
                error = null;
            } else {
                error = new MIError(7000, code);
            }

            callback.onResult(result, error);
        });
    }

    /**
     * Provides a list of bookable locations based on a specified time span and filter criteria, for instance start time / end time, category and more. <code>query</code>
     * object can not be null, otherwise an Error is reported trough the <code>callback</code>
     * @param query     A valid bookable locations query.
     */
    public void getBookableLocations(MPBookableQuery query, final OnResultAndDataReadyListener<List<MPLocation>> callback) {
        // url stays null unless the query exists and has both start and end times; that null is
        // the only signal for the 7002 branch below. For example, a query with a start time but no
        // end time sends no request and gets a null list with 7002 and 400.
        String url = null;
        String key = getApiKeyOrDefault();
        if (query != null) {
            if (query.getStartTime() != null && query.getEndTime() != null) {
                url = String.format(BuildConfig.bookingApiUrl, key);
                url = url.concat("/available");
                url = url.concat(String.format("?fromUtc=%s", HttpDateFormat.formatDate(query.getStartTime(), "ISO8601")));
                url = url.concat(String.format("&toUtc=%s", HttpDateFormat.formatDate(query.getEndTime(), "ISO8601")));
                // Each optional filter is added only when set; venue and building go in by
                // administrative id, the room by location id.
                if (query.getVenue() != null) {
                    url = url.concat(String.format("&venue=%s", query.getVenue().getAdministrativeId()));
                }
                if (query.getFloorIndex() != null) {
                    url = url.concat(String.format("&floor=%s", query.getFloorIndex()));
                }
                if (query.getBuilding() != null) {
                    url = url.concat(String.format("&building=%s", query.getBuilding().getAdministrativeId()));
                }
                if (query.getLocation() != null) {
                    url = url.concat(String.format("&room=%s", query.getLocation().getLocationId()));
                }
                if (query.getCategory() != null) {
                    url = url.concat(String.format("&category=%s", query.getCategory()));
                }
                if (query.getLocationType() != null) {
                    url = url.concat(String.format("&locationType=%s", query.getLocationType()));
                }
            }
        }
        if (url == null) {
            callback.onResult(null, new MIError(7002, "Invalid query object", HttpURLConnection.HTTP_BAD_REQUEST));
        } else {
            fetchLocations(url, callback);
        }

    }


    /**
     * Provides a list of bookings based on the given query / filters.
     * @param query     A valid bookings query.
     */
    public void getBookingsUsingQuery(MPBookingsQuery query, final OnResultAndDataReadyListener<List<MPBooking>> callback) {
        String url = null;
        String key = getApiKeyOrDefault();
        if (query != null) {
            // A query holding only a time span passes this test, but neither branch below sets
            // url, so it still ends in the 7002 error. When both an owner and a location are set,
            // the owner wins and the location is ignored.
            if ((query.getStartTime() != null && query.getEndTime() != null) || query.getOwnerID() != null || query.getLocation() != null) {
                if (query.getOwnerID() != null) {
                    url = String.format(BuildConfig.bookingApiUrl, key);
                    url = url.concat("/userbookings");
                    url = url.concat(String.format("?fromUtc=%s", HttpDateFormat.formatDate(query.getStartTime(), "ISO8601")));
                    url = url.concat(String.format("&toUtc=%s", HttpDateFormat.formatDate(query.getEndTime(), "ISO8601")));
                    url = url.concat(String.format("&userId=%s", query.getOwnerID()));
                } else if (query.getLocation() != null) {
                    url = String.format(BuildConfig.bookingApiUrl, key);
                    url = url.concat("/locationbookings");
                    url = url.concat(String.format("?fromUtc=%s", HttpDateFormat.formatDate(query.getStartTime(), "ISO8601")));
                    url = url.concat(String.format("&toUtc=%s", HttpDateFormat.formatDate(query.getEndTime(), "ISO8601")));
                    url = url.concat(String.format("&locationId=%s", query.getLocation().getLocationId()));
                }
            }
        }
        if (url == null) {
            callback.onResult(null, new MIError(7002, "Invalid query object", HttpURLConnection.HTTP_BAD_REQUEST));
        } else {
            UrlClient.loadJson(new ApiRequest.RequestBuilder(url).setBookingAuthConfig(authConfig).build(), (request, response, code, message) -> {
                String sanitized = JsonSanitizer.sanitize(response);
                List<MPBooking> resultList = null;
                MIError error = null;

                // Any status of 400 or above gives error 7000 with the sanitized body and a null
                // list. Below 400 the list is created empty, and only a 200 body is parsed, so a
                // 204 gives an empty list and no error.
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    error = new MIError(7000, sanitized, code);
                } else {
                    resultList = new ArrayList<>();

                    if (code == HttpURLConnection.HTTP_OK) {
                        try {
                            List<MPBooking> bookings = MPJsonParser.parse(sanitized, new TypeToken<List<MPBooking>>(){}.getType());
                            for( MPBooking b : bookings) {
                                // The protected Builder wraps the parsed booking without copying
                                // it, so setLocation writes into that booking before build copies
                                // it. If the id is not known locally, setLocation(null) also sets
                                // the booking's location id to null.
                                MPLocation myLocation = QuadaRix.getLocationById(b.getLocationID());
                                MPBooking booking = new MPBooking.Builder(b)
                                        .setLocation(myLocation)
                                        .build();

                                if(booking != null) {
                                    resultList.add(booking);
                                }
                            }
                        } catch (JsonIOException | JsonSyntaxException e) {
                            error = new MIError(7001, e.getMessage(), code);
                        }
                    }
                }
                callback.onResult(resultList, error);
            });
        }
    }

    /**
     * Get a list of locations that are configured for booking.
     */
    public void getLocationsConfiguredForBooking(final OnResultAndDataReadyListener<List<MPLocation>> callback) {
        // Uses the same id-list handling as getBookableLocations through fetchLocations.
        String url = String.format(BuildConfig.bookingApiUrl, getApiKeyOrDefault());
        url = url.concat("/bookable");
        fetchLocations(url, callback);
    }

    /**
     * Makes a booking specified in the <code>booking</code> parameter
     * @param booking A valid MPBooking
     */
    public void performBooking(MPBooking booking, final OnResultAndDataReadyListener<MPBooking> callback) {
        String url = String.format(BuildConfig.bookingApiUrl, getApiKeyOrDefault());
        // If serialization gives null, the method returns before any request and the callback is
        // never called.
        String postData = MPJsonParser.toJson(new BookingPayload(booking), new BookingTypeToken().getType());
        if (postData == null) {
            return;
        }
        UrlClient.loadJson(new ApiRequest.RequestBuilder(url).setBody(postData)
                .setJsonMode(1)
                .setMethod(2)
                .setBookingAuthConfig(authConfig).build(), (request, response, code, message) -> {
            String sanitized = JsonSanitizer.sanitize(response);
            MPBooking result = null;
            MIError error;

            if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
                MPBooking serverBooking;
                try {
                    // The raw response is parsed here, while the error messages carry the
                    // sanitized copy; a JsonParseException reports 7001 and returns at once.
                    serverBooking = MPJsonParser.parse(response, new TypeToken<MPBooking>(){}.getType());
                } catch (JsonParseException e) {
                    callback.onResult(null, new MIError(7001, sanitized, code));
                    return;
                }

                // Only 200, 201 and 206 produce a booking; any other status below 400, such as
                // 204, gives a null booking with a null error.
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED || code == HttpURLConnection.HTTP_PARTIAL) {
                    if (serverBooking != null) {
                        // As with the query results, an unknown location id leaves the returned
                        // booking with no location and a null location id.
                        MPLocation loc = QuadaRix.getLocationById(serverBooking.getLocationID());
                        result = new MPBooking.Builder(serverBooking)
                                .setLocation(loc)
                                .build();

                        if (result != null) {
                            error = null;
                        } else {
                            error = new MIError(7001, response, code);
                        }
                    } else {
                        error = new MIError(7001, sanitized, code);
                    }
                } else {
                    error = null;
                }
            } else {
                // Statuses of 400 and above give error 7000 with the sanitized body.
                error = new MIError(7000, sanitized, code);
            }

            callback.onResult(result, error);
        });
    }

    /**
     * Passing null brings back the fallback to the global key in getApiKeyOrDefault.
     */
    protected void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Read when each request is built, so a change affects only requests started after it.
     */
    public void setAuthConfig(MPBookingAuthConfig authConfig) { this.authConfig = authConfig; }

    /**
     * Expects the body to be a JSON array of location id strings and keeps only ids that resolve
     * locally. For example, ["a","b"] where only "a" is known gives a one-item list.
     */
    private void fetchLocations(String url, final OnResultAndDataReadyListener<List<MPLocation>> callback) {
        UrlClient.loadJson(new ApiRequest.RequestBuilder(url).setBookingAuthConfig(authConfig).build(), (request, response, code, message) -> {
            String sanitized = JsonSanitizer.sanitize(response);
            List<MPLocation> resultList = null;
            MIError error;

            // Any status other than 200, including 204, gives error 7000 and a null list.
            if (code == HttpURLConnection.HTTP_OK) {
                try {
                    List<String> locationIds = MPJsonParser.parse(sanitized, new TypeToken<List<String>>(){}.getType());
                    resultList = new ArrayList<>();
                    for (String id : locationIds) {
                        MPLocation loc = QuadaRix.getLocationById(id);
                        if (loc != null) {
                            resultList.add(loc);
                        }
                    }
                    error = null;
                } catch (JsonIOException | JsonSyntaxException e) {
                    error = new MIError(7001, e.getMessage(), code);
                }
            } else {
                error = new MIError(7000, sanitized, code);
            }

            callback.onResult(resultList, error);
        });
    }
}
