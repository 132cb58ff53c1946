/*
 * Represents an SDK error as a numeric code, a message, an optional HTTP status and a free tag.
 * Most constructors resolve an integer code through MIErrorEnum.getEnum and take the code and
 * default message from the enum, while others accept a caller's message or status. A list
 * constructor joins the asString text of each non-null error, one per line, into a single message.
 * toString gives the plain Object form unless developer mode is on and the code is non-zero, in
 * which case it builds a readable code-and-message string.
 */
package com.quadarix.core.errors;

import android.text.TextUtils;

import com.quadarix.core.MPDebugLog;
import com.quadarix.core.Strings;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Represents an error in the SDK
 */
public class MIError {

    /**
     * SOURCE retention means the annotation is not kept in class files, so it adds no check at run
     * time; it declares no members.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface MISDKErrorCode {

    }

    /**
     * Code 0 means no error: asString returns an empty string for it and toString keeps the
     * default Object form.
     */
    public static final int NO_ERROR = 0;

    /**
     * The image loader uses this for 2xx codes other than 200, 3xx codes other than 304, and any
     * code outside the four status groups.
     */
    public static final int HTTP_UNHANDLED_CODE     = 8000; // Maybe we need to handle this specific code...
    public static final int HTTP_SERVER_ERROR_CODE  = 8001; // Any 5xx error code
    public static final int HTTP_CLIENT_ERROR_CODE  = 8002; // Any 4xx error code

    /**
     * The image loader gives this code to an HTTP 403 reply.
     */
    public static final int INVALID_API_KEY     = 100;
    public static final int NO_AUTH_TOKEN       = 110;

    public static final int BOOKING_SERVICE_NETWORK_ERROR       = 7000;
    public static final int BOOKING_SERVICE_DATA_ERROR          = 7001;
    public static final int BOOKING_SERVICE_BAD_REQUEST_ERROR   = 7002;


    // -----------------------------------------------------------------------
    //
    // DataLoader Error Codes
    //
    // -----------------------------------------------------------------------

    public static final int DATALOADER_SYNC_MULTI                                   = 1000;

    /**
     * Data loader codes sit mostly in the 1000 range, grouped by data type and often paired as a
     * network error and an offline-data-not-found code; they are declared out of numeric order, so
     * check every existing constant before adding a new value.
     */
    public static final int DATALOADER_SOLUTION_NETWORK_ERROR                       = 1001;
    public static final int DATALOADER_SOLUTION_OFFLINE_DATA_NOT_FOUND              = 1002;
    public static final int DATALOADER_SOLUTION_UNKNOWN_ERROR                       = 1035;

    public static final int DATALOADER_APPCONFIG_NETWORK_ERROR                      = 1003;
    public static final int DATALOADER_APPCONFIG_OFFLINE_DATA_NOT_FOUND             = 1004;
    public static final int DATALOADER_APPCONFIG_UNKNOWN_ERROR                      = 1006;

    public static final int DATALOADER_VENUES_NETWORK_ERROR                         = 1007;
    public static final int DATALOADER_VENUES_OFFLINE_DATA_NOT_FOUND                = 1008;

    public static final int DATALOADER_LOCATIONS_NETWORK_ERROR                      = 1013;
    public static final int DATALOADER_LOCATIONS_OFFLINE_DATA_NOT_FOUND             = 1015;
    public static final int DATALOADER_LOCATIONS_OFFLINE_LOCATION_ID_NOT_FOUND      = 1016;
    public static final int DATALOADER_LOCATIONS_ONLINE_QUERY_UNKNOWN_ERROR         = 1017;
    public static final int DATALOADER_LOCATIONS_ILOAD_DATA_NOT_FOUND               = 1018;
    public static final int DATALOADER_LOCATIONS_ILOAD_UNKNOWN_ERROR                = 1019;
    public static final int DATALOADER_LOCATIONS_ILOAD_PARSE_ERROR                  = 1020;
    public static final int DATALOADER_LOCATIONS_ILOAD_LOCATION_LIST_ERROR          = 1021;


    public static final int DATALOADER_BUILDINGS_NETWORK_ERROR                      = 1009;
    public static final int DATALOADER_BUILDINGS_OFFLINE_DATA_NOT_FOUND             = 1010;

    public static final int DATALOADER_CATEGORIES_NETWORK_ERROR                     = 1011;
    public static final int DATALOADER_CATEGORIES_OFFLINE_DATA_NOT_FOUND            = 1012;

    public static final int DATALOADER_GATEWAY_NETWORK_ERROR                        = 1024;

    /**
     * This one lies outside the 1000 range, next to the general codes 10 and 20 to 22 below.
     */
    public static final int DATALOADER_OFFLINE_DATA_NOT_FOUND                       = 11;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_ERROR                   = 1025;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_NOURL_ERROR             = 1026;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_NULLBMP_ERROR           = 1027;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_NO_ICON_URL_ERROR       = 1028;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_SAME_ICON_URL_WARN      = 1029;
    public static final int DATALOADER_LOCDISPRULE_GETICON_NO_ICON_URL_ERROR        = 1030;
    public static final int DATALOADER_LOCDISPRULE_ICONLOAD_IMAGE_EXT_NOT_SUPPORTED_ERROR        = 1034;

    public static final int DATALOADER_PUSH_MESSAGES_UNKOWN_ERROR                   = 1031;
    public static final int DATALOADER_PUSH_MESSAGES_NOT_MODIFIED                   = 1032;
    public static final int DATALOADER_PUSH_MESSAGES_NO_NETWORK_ERROR               = 1033;
    public static final int DATALOADER_PUSH_MESSAGES_OFFLINE_DATA_NOT_FOUND         = 1037;
    public static final int DATALOADER_PUSH_MESSAGES_NETWORK_ERROR                  = 1036;

    /**
     * Location data source codes use 5000 to 5002.
     */
    public static final int DATALOADER_LOCATION_DATA_SOURCES_ERROR                  = 5000;
    public static final int DATALOADER_LOCATION_DATA_SOURCES_INVALID_SOURCE_ID      = 5001;
    public static final int DATALOADER_LOCATION_DATA_SOURCES_BFV_DATA_NOT_AVAILABLE = 5002;

    public static final int DATALOADER_USER_ROLES_NETWORK_ERROR                     = 1038;
    public static final int DATALOADER_USER_ROLES_OFFLINE_DATA_NOT_FOUND            = 1039;

    public static final int DATALOADER_LOCATIONS_SERVICE_NOT_AVAILABLE_ERROR        = 1040;

    public static final int DATALOADER_ROUTELAYER_NETWORK_ERROR                     = 1041;
    public static final int DATALOADER_ROUTELAYER_OFFLINE_DATA_NOT_FOUND            = 1042;

    public static final int DATALOADER_GEOMETRY_NETWORK_ERROR                       = 1043;
    public static final int DATALOADER_GEOMETRY_OFFLINE_DATA_NOT_FOUND              = 1044;

    public static final int DATALOADER_DERIVED_WALL_NETWORK_ERROR                   = 1045;
    public static final int DATALOADER_DERIVED_EXTRUSION_NETWORK_ERROR              = 1046;

    public static final int DATALOADER_GRAPHS_NETWORK_ERROR                         = 1022;
    public static final int DATALOADER_GRAPHS_OFFLINE_DATA_NOT_FOUND                = 1023;


    // -----------------------------------------------------------------------
    //
    // Image Provider error codes
    //
    // -----------------------------------------------------------------------

    public static final int IMAGEPROVIDER_UNKNOWN_ERROR                             = 4000;
    /**
     * Image provider codes run from 4000 to 4002.
     */
    public static final int IMAGEPROVIDER_LOADER_NO_RESULT_ERROR                    = 4001;
    public static final int IMAGEPROVIDER_MISSING_BITMAP_ERROR                      = 4002;


    // -----------------------------------------------------------------------
    //
    // FloorTileMap error codes
    //
    // -----------------------------------------------------------------------

    public static final int FLOORTILES_ERROR_1                                      = 2001;
    /**
     * Floor tile codes run from 2001 to 2010.
     */
    public static final int FLOORTILES_ERROR_2                                      = 2002;
    public static final int FLOORTILES_HTTP_NOT_MODIFIED                            = 2003;
    public static final int FLOORTILES_HTTP_ERROR                                   = 2004;
    public static final int FLOORTILES_ERROR_4                                      = 2005;
    public static final int FLOORTILES_EXTRACT_CANCELED                             = 2006;
    public static final int FLOORTILES_EXTRACT_ABORTED                              = 2007;
    public static final int FLOORTILES_CHECK_FOR_UPDATES_HTTP_STATUS_NOT_MODIFIED   = 2008;
    public static final int FLOORTILES_CHECK_FOR_UPDATES_HTTP_STATUS_ERROR          = 2009;
    public static final int FLOORTILES_CHECK_FOR_UPDATES_PARSE_ERROR                = 2010;


    // -----------------------------------------------------------------------
    //
    // Routing request error codes
    //
    // -----------------------------------------------------------------------

    public static final int ROUTING_ROUTE_RESULT_PARSE_ERROR                        = 3009;
    /**
     * Routing codes run from 3001 to 3012 but are declared out of numeric order.
     */
    public static final int ROUTING_DISTANCE_MATRIX_RESPONSE_PARSE_ERROR            = 3010;
    public static final int ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR                  = 3008;
    public static final int ROUTING_NETWORK_ERROR                                   = 3001;
    public static final int ROUTING_UNKNOWN_ERROR                                   = 3002;
    public static final int ROUTING_OFF_NETWORK_AND_NO_OFFLINE_DATA                 = 3003;
    public static final int ROUTING_OFF_NETWORK_CANNOT_CALCULATE_INTERNAL_ROUTE     = 3004;
    public static final int ROUTING_OFF_NETWORK_CANNOT_CREATE_INTERNAL_ROUTE        = 3005;
    public static final int ROUTING_ROUTE_NOT_FOUND                                 = 3006;
    public static final int ROUTING_EITHER_ORIGIN_OR_DESTINATION_IS_NULL            = 3007;
    public static final int ROUTING_ENTRY_POINTS_ERROR                              = 3011;
    public static final int ROUTING_TRANSIT_UNAVAILABLE                             = 3012;


    // -----------------------------------------------------------------------
    //
    // LiveData realtime error codes
    //
    // -----------------------------------------------------------------------

    public static final int LIVEDATA_CONNECTION_LOST                             = 6000;
    /**
     * Live data codes run from 6000 to 6005.
     */
    public static final int LIVEDATA_CONNECTION_FAILED                           = 6001;
    public static final int LIVEDATA_SUBSCRIPTION_FAILED                         = 6002;
    public static final int LIVEDATA_UNSUBSCRIPTION_FAILED                       = 6003;
    public static final int LIVEDATA_NOT_MODIFIED                                = 6004;
    public static final int LIVEDATA_STATE_NETWORK_FAILURE                       = 6005;

    // -----------------------------------------------------------------------
    //
    // Other SDK error codes.
    //
    // -----------------------------------------------------------------------
    public static final int UNKNOWN_ERROR                                           = 20;

    /**
     * The general codes are 10, 20, 21 and 22.
     */
    public static final int NETWORK_ERROR                                           = 10;
    public static final int PARSE_ERROR                                             = 21;
    public static final int SDK_NOT_INITIALIZED                                     = 22;



    /**
     * HTTP status attached to the error; 0 means none, and asString and toString append it only
     * when it is non-zero.
     */
    public int status;
    /**
     * SDK error code; the (int, String, int) constructor stores it as given, while the other int
     * constructors store the code of the enum that getEnum returns.
     */
    public int code;
    public String message;
    /**
     * Free slot for callers; no constructor sets it, and the copy constructor does not copy it.
     */
    public Object tag;


    /**
     * Takes both code and message from the enum; status stays 0.
     */
    public MIError(MIErrorEnum error)
    {
        this.status = 0;
        this.code = 0;
        this.message = "";
        this.code = error.getCode();
        this.message = error.getMessage();
    }

    /**
     * Stores the code and message of the MIErrorEnum that getEnum returns for the argument, not
     * the argument itself.
     */
    public MIError(int error)
    {
        this.status = 0;
        this.code = 0;
        this.message = "";
        MIErrorEnum e = MIErrorEnum.getEnum(error);
        this.code = e.getCode();
        this.message = e.getMessage();
    }

    public MIError(MIErrorEnum error, int status)
    {
        this.status = 0;
        this.code = 0;
        this.message = "";
        this.code = error.getCode();
        this.message = error.getMessage();
        this.status = status;
    }

    /**
     * The image loader calls this with a category constant and the raw response code, so new
     * MIError(HTTP_CLIENT_ERROR_CODE, 404) gets the enum's code and message with status 404.
     */
    public MIError(int error, int status)
    {
        this.status = 0;
        this.code = 0;
        this.message = "";
        MIErrorEnum e = MIErrorEnum.getEnum(error);
        this.code = e.getCode();
        this.message = e.getMessage();
        this.status = status;
    }

    /**
     * Keeps the enum's code but replaces its default message with the caller's text.
     */
    public MIError(MIErrorEnum error, String message)
    {
        this.status = 0;
        this.code = 0;
        this.message = "";
        this.code = error.getCode();
        this.message = message;
    }

    /**
     * Works like the (MIErrorEnum, String) form after an enum lookup; status keeps the int field
     * default of 0.
     */
    public MIError(int error, String message)
    {
        this.code = MIErrorEnum.getEnum(error).getCode();
        this.message = message;
    }

    /**
     * Enum code with the caller's own message and HTTP status.
     */
    public MIError(MIErrorEnum error, String message, int status)
    {
        this.status = 0;
        this.code = 0;
        this.message = "";
        this.code = error.getCode();
        this.message = message;
        this.status = status;
    }

    /**
     * The only single-error constructor that skips MIErrorEnum and stores errorCode exactly as
     * given; asString and toString still look the code up when they run.
     */
    public MIError(int errorCode, String message, int status)
    {
        this.status = 0;
        this.code = 0;
        this.message = "";
        this.code = errorCode;
        this.message = message;
        this.status = status;
    }

    /**
     * Create an error from a list of errors. The errors are combined to a one big error message in asString().
     * @param errorCode Must be a valid MIError.MISDKERRORCODE code
     * @param errors
     */
    public MIError(MIErrorEnum errorCode, List<MIError> errors)
    {
        // Delegates to the int version with the enum's code.
        this(errorCode.getCode(), errors);
    }

    /**
     * Create an error from a list of errors. The errors are combined to a one big error message in asString().
     * @param code Must be a valid MIError.MISDKERRORCODE code
     * @param errors
     */
    public MIError(int code, List<MIError> errors)
    {
        this.status = 0;
        this.code = 0;
        this.message = "";
        this.code = code;
        // An empty list gives the fixed message "Empty error list?", and a null list throws
        // NullPointerException at isEmpty; the combined error's own status stays 0.
        if(!errors.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            int errCnt = errors.size();
            for(int i = 0; i < errCnt; i++)
            {
                MIError e = errors.get(i);
                if(e != null)
                {
                    // Each non-null entry adds a newline and then its asString text, so two errors
                    // whose messages equal their enum messages M1 and M2 give "\nM1\nM2". Null
                    // entries are skipped, and an entry with code 0 adds only a newline.
                    sb.append('\n');
                    sb.append(e.asString());
                }
            }
            this.message = sb.toString();
        }
        else
        {
            this.message = "Empty error list?";
        }
    }

    /**
     * Full copy of the content of a MIError object.
     * @param other object to copy content from.
     */
    public MIError(MIError other)
    {
        this.status = 0;
        this.code = 0;
        this.message = "";
        // Copies status, code and message; since String is immutable, later changes to the other
        // error's fields do not affect this one.
        this.status = other.status;
        this.code = other.code;
        this.message = other.message;
    }

    /**
     * Private constructor for an empty error with code NO_ERROR, status 0 and an empty message.
     */
    private MIError()
    {
        this.status = 0;
        this.code = 0;
        this.message = "";
    }

    /**
     * Builds the per-error text used by the list constructor and returns an empty string for code
     * 0. The label after "code=" is the enum's message, not the number.
     */
    private String asString()
    {
        String ret = "";
        if(this.code != NO_ERROR)
        {
            MIErrorEnum e = MIErrorEnum.getEnum(this.code);

            // The stored message is used alone when it matches the enum message ignoring case.
            // Otherwise a non-empty message is appended to the enum message: enum message "Not
            // found", message "timeout" and status 504 give "code=Not found, timeout,
            // (HTTP)status= 504".
            if (!TextUtils.isEmpty(this.message) && this.message.equalsIgnoreCase(e.getMessage()))
                ret = this.message;
            else if (!TextUtils.isEmpty(this.message))
            ret = Strings.newStringBuilder("code=").append(e.getMessage()).append(", ").append(this.message).toString();
            else
                ret = Strings.newStringBuilder("code=").append(e.getMessage()).toString();

            if(this.status != 0)
            {
                ret += ", (HTTP)status= " + this.status;
            }
        }
        return ret;
    }

    @Override
    public String toString()
    {
        String ret = super.toString();

        // Outside developer mode, or for code 0, the result is Object.toString. Otherwise, unlike
        // asString, it includes the enum's numeric code, as in "code=<enum code>: <enum message>,
        // x, (HTTP)status= 404" for message "x" and status 404.
        if(MPDebugLog.isDeveloperMode() && this.code != NO_ERROR)
        {
                MIErrorEnum e = MIErrorEnum.getEnum(this.code);

            if (!TextUtils.isEmpty(this.message) && this.message.equalsIgnoreCase(e.getMessage()))
                ret = this.message;
            else
                ret = Strings.newStringBuilder("code=").append(e.getCode()).append(": ").append(e.getMessage()).append(", ").append(this.message).toString();

            if(this.status != 0)
            {
                ret += ", (HTTP)status= " + this.status;
            }
        }
        return ret;
    }
}
