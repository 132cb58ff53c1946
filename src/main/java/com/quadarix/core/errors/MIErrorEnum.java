/*
 * Maps numeric error codes to named constants with a default message, and back. Each constant
 * fixes its code and message at declaration; getCode and getMessage read them, and getEnum turns a
 * code back into a constant by scanning every constant in declaration order. Constants are grouped
 * by subsystem, with each group's codes clustered in a range, but declaration order does not
 * follow code order, so ordinal() and code are unrelated and only the code should be stored or
 * compared.
 */
package com.quadarix.core.errors;

/**
 * The SDK's error codes, one per code in MIError, each with its default message.
 */
public enum MIErrorEnum {
    /**
     * Code 0 marks the absence of an error; getEnum(0) returns this constant because it is
     * declared first and no other constant reuses 0.
     */
    NO_ERROR(0, "No error"),
    /**
     * The HTTP group sits in the 8000 range and is declared ahead of lower codes such as 100, so
     * the list is ordered by subsystem, not by number.
     */
    HTTP_UNHANDLED_CODE(8000, "Unhandled HTTP status"),
    HTTP_SERVER_ERROR_CODE(8001, "HTTP server error (5xx)"),
    HTTP_CLIENT_ERROR_CODE(8002, "HTTP client error (4xx)"),
    INVALID_API_KEY(100, "Invalid API key"),
    NO_AUTH_TOKEN(110, "No authentication token"),
    BOOKING_SERVICE_NETWORK_ERROR(7000, "Booking service network error"),
    BOOKING_SERVICE_DATA_ERROR(7001, "Booking service data error"),
    BOOKING_SERVICE_BAD_REQUEST_ERROR(7002, "Booking service bad request error"),
    /**
     * The data loader group spans the 1000 range, but its codes are not contiguous (no constant
     * has 1005 or 1014), so getEnum on such a gap returns UNKNOWN_ERROR.
     */
    DATALOADER_SYNC_MULTI(1000, "Data loader: several sync errors"),
    DATALOADER_SOLUTION_NETWORK_ERROR(1001, "Data loader solution network error"),
    DATALOADER_SOLUTION_OFFLINE_DATA_NOT_FOUND(1002, "Data loader solution offline data not found"),
    /**
     * 1035 is declared between 1002 and 1003; a new data loader code must be checked against every
     * constant in the group, not only its neighbours, to stay unique.
     */
    DATALOADER_SOLUTION_UNKNOWN_ERROR(1035, "Data loader solution unknown error"),
    DATALOADER_APPCONFIG_NETWORK_ERROR(1003, "Data loader app config network error"),
    DATALOADER_APPCONFIG_OFFLINE_DATA_NOT_FOUND(1004, "Data loader app config offline data not found"),
    DATALOADER_APPCONFIG_UNKNOWN_ERROR(1006, "Data loader app config unknown error"),
    DATALOADER_VENUES_NETWORK_ERROR(1007, "Data loader venues network error"),
    DATALOADER_VENUES_OFFLINE_DATA_NOT_FOUND(1008, "Data loader venues offline data not found"),
    DATALOADER_LOCATIONS_NETWORK_ERROR(1013, "Data loader locations network error"),
    DATALOADER_LOCATIONS_OFFLINE_DATA_NOT_FOUND(1015, "Data loader locations offline data not found"),
    DATALOADER_LOCATIONS_OFFLINE_LOCATION_ID_NOT_FOUND(1016, "Data loader locations offline location id not found"),
    DATALOADER_LOCATIONS_ONLINE_QUERY_UNKNOWN_ERROR(1017, "Data loader locations online query unknown error"),
    DATALOADER_LOCATIONS_ILOAD_DATA_NOT_FOUND(1018, "Data loader locations iload data not found"),
    DATALOADER_LOCATIONS_ILOAD_UNKNOWN_ERROR(1019, "Data loader locations iload unknown error"),
    DATALOADER_LOCATIONS_ILOAD_PARSE_ERROR(1020, "Data loader locations iload parse error"),
    DATALOADER_LOCATIONS_ILOAD_LOCATION_LIST_ERROR(1021, "Data loader locations iload location list error"),
    DATALOADER_BUILDINGS_NETWORK_ERROR(1009, "Data loader buildings network error"),
    DATALOADER_BUILDINGS_OFFLINE_DATA_NOT_FOUND(1010, "Data loader buildings offline data not found"),
    DATALOADER_CATEGORIES_NETWORK_ERROR(1011, "Data loader categories network error"),
    DATALOADER_CATEGORIES_OFFLINE_DATA_NOT_FOUND(1012, "Data loader categories offline data not found"),
    DATALOADER_GATEWAY_NETWORK_ERROR(1024, "Data loader gateway network error"),
    /**
     * Code 11 is declared inside the data loader group although it lies outside the 1000 range,
     * near NETWORK_ERROR's 10 at the end of the list.
     */
    DATALOADER_OFFLINE_DATA_NOT_FOUND(11, "Data loader offline data not found"),
    DATALOADER_LOCDISPRULE_ICONLOAD_ERROR(1025, "Data loader location display rule icon load error"),
    DATALOADER_LOCDISPRULE_ICONLOAD_NOURL_ERROR(1026, "Data loader location display rule icon load no URL error"),
    DATALOADER_LOCDISPRULE_ICONLOAD_NULLBMP_ERROR(1027, "Data loader location display rule icon load null bitmap error"),
    DATALOADER_LOCDISPRULE_ICONLOAD_NO_ICON_URL_ERROR(1028, "Data loader location display rule icon load no icon URL error"),
    DATALOADER_LOCDISPRULE_ICONLOAD_SAME_ICON_URL_WARN(1029, "Data loader location display rule icon load same icon URL warn"),
    DATALOADER_LOCDISPRULE_GETICON_NO_ICON_URL_ERROR(1030, "Data loader location display rule get icon no icon URL error"),
    DATALOADER_LOCDISPRULE_ICONLOAD_IMAGE_EXT_NOT_SUPPORTED_ERROR(1034, "Data loader location display rule icon load image extension not supported error"),
    DATALOADER_PUSH_MESSAGES_UNKOWN_ERROR(1031, "Data loader push messages unknown error"),
    DATALOADER_PUSH_MESSAGES_NOT_MODIFIED(1032, "Data loader push messages not modified"),
    DATALOADER_PUSH_MESSAGES_NO_NETWORK_ERROR(1033, "Data loader push messages no network error"),
    DATALOADER_PUSH_MESSAGES_OFFLINE_DATA_NOT_FOUND(1037, "Data loader push messages offline data not found"),
    DATALOADER_PUSH_MESSAGES_NETWORK_ERROR(1036, "Data loader push messages network error"),
    /**
     * The location data sources constants use the 5000 range while still carrying the DATALOADER
     * prefix.
     */
    DATALOADER_LOCATION_DATA_SOURCES_ERROR(5000, "Data loader location data sources error"),
    DATALOADER_LOCATION_DATA_SOURCES_INVALID_SOURCE_ID(5001, "Data loader location data sources invalid source id"),
    DATALOADER_LOCATION_DATA_SOURCES_BFV_DATA_NOT_AVAILABLE(5002, "Data loader location data sources BFV data not available"),
    DATALOADER_USER_ROLES_NETWORK_ERROR(1038, "Data loader user roles network error"),
    DATALOADER_USER_ROLES_OFFLINE_DATA_NOT_FOUND(1039, "Data loader user roles offline data not found"),
    DATALOADER_LOCATIONS_SERVICE_NOT_AVAILABLE_ERROR(1040, "Data loader locations service not available error"),
    DATALOADER_ROUTELAYER_NETWORK_ERROR(1041, "Data loader route layer network error"),
    DATALOADER_ROUTELAYER_OFFLINE_DATA_NOT_FOUND(1042, "Data loader route layer offline data not found"),
    DATALOADER_GEOMETRY_NETWORK_ERROR(1043, "Data loader geometry network error"),
    DATALOADER_GEOMETRY_OFFLINE_DATA_NOT_FOUND(1044, "Data loader geometry offline data not found"),
    DATALOADER_DERIVED_WALL_NETWORK_ERROR(1045, "Data loader derived wall network error"),
    DATALOADER_DERIVED_EXTRUSION_NETWORK_ERROR(1046, "Data loader derived extrusion network error"),
    DATALOADER_GRAPHS_NETWORK_ERROR(1022, "Data loader graphs network error"),
    DATALOADER_GRAPHS_OFFLINE_DATA_NOT_FOUND(1023, "Data loader graphs offline data not found"),
    IMAGEPROVIDER_UNKNOWN_ERROR(4000, "Image provider unknown error"),
    IMAGEPROVIDER_LOADER_NO_RESULT_ERROR(4001, "Image provider loader no result error"),
    IMAGEPROVIDER_MISSING_BITMAP_ERROR(4002, "Image provider missing bitmap error"),
    FLOORTILES_ERROR_1(2001, "Floor tiles error 1"),
    FLOORTILES_ERROR_2(2002, "Floor tiles error 2"),
    FLOORTILES_HTTP_NOT_MODIFIED(2003, "Floor tiles HTTP not modified"),
    FLOORTILES_HTTP_ERROR(2004, "Floor tiles HTTP error"),
    /**
     * The number in a floor tiles name does not match its code: FLOORTILES_ERROR_4 carries 2005,
     * not 2004, which belongs to FLOORTILES_HTTP_ERROR.
     */
    FLOORTILES_ERROR_4(2005, "Floor tiles error 4"),
    FLOORTILES_EXTRACT_CANCELED(2006, "Floor tiles extract canceled"),
    FLOORTILES_EXTRACT_ABORTED(2007, "Floor tiles extract aborted"),
    FLOORTILES_CHECK_FOR_UPDATES_HTTP_STATUS_NOT_MODIFIED(2008, "Floor tiles check for updates HTTP status not modified"),
    FLOORTILES_CHECK_FOR_UPDATES_HTTP_STATUS_ERROR(2009, "Floor tiles check for updates HTTP status error"),
    FLOORTILES_CHECK_FOR_UPDATES_PARSE_ERROR(2010, "Floor tiles check for updates parse error"),
    /**
     * Routing codes 3008 to 3010 are declared before 3001, so the routing group is also out of
     * numeric order.
     */
    ROUTING_ROUTE_RESULT_PARSE_ERROR(3009, "Routing route result parse error"),
    ROUTING_DISTANCE_MATRIX_RESPONSE_PARSE_ERROR(3010, "Routing distance matrix response parse error"),
    ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR(3008, "Routing distance matrix response error"),
    ROUTING_NETWORK_ERROR(3001, "Routing network error"),
    ROUTING_UNKNOWN_ERROR(3002, "Routing unknown error"),
    ROUTING_OFF_NETWORK_AND_NO_OFFLINE_DATA(3003, "Routing off network and no offline data"),
    ROUTING_OFF_NETWORK_CANNOT_CALCULATE_INTERNAL_ROUTE(3004, "Routing off network cannot calculate internal route"),
    ROUTING_OFF_NETWORK_CANNOT_CREATE_INTERNAL_ROUTE(3005, "Routing off network cannot create internal route"),
    ROUTING_ROUTE_NOT_FOUND(3006, "Routing route not found"),
    ROUTING_EITHER_ORIGIN_OR_DESTINATION_IS_NULL(3007, "Routing either origin or destination is null"),
    ROUTING_ENTRY_POINTS_ERROR(3011, "Routing entry points error"),
    ROUTING_TRANSIT_UNAVAILABLE(3012, "Routing transit unavailable"),
    LIVEDATA_CONNECTION_LOST(6000, "Live data connection lost"),
    LIVEDATA_CONNECTION_FAILED(6001, "Live data connection failed"),
    LIVEDATA_SUBSCRIPTION_FAILED(6002, "Live data subscription failed"),
    LIVEDATA_UNSUBSCRIPTION_FAILED(6003, "Live data unsubscription failed"),
    LIVEDATA_NOT_MODIFIED(6004, "Live data not modified"),
    LIVEDATA_STATE_NETWORK_FAILURE(6005, "Live data state network failure"),
    /**
     * getEnum returns UNKNOWN_ERROR both for code 20 and for any code no constant has, so a caller
     * cannot tell the two apart from the result alone.
     */
    UNKNOWN_ERROR(20, "Unknown error"),
    NETWORK_ERROR(10, "Network error"),
    PARSE_ERROR(21, "Parse error"),
    /**
     * The semicolon ends the constant list; new constants go before it, each with a code unused
     * elsewhere so getEnum finds it.
     */
    SDK_NOT_INITIALIZED(22, "SDK not initialized");

    /**
     * Fixed per constant; changing a code changes which constant getEnum returns for stored or
     * received numbers.
     */
    private final int code;
    private final String message;

    MIErrorEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * The default text declared with the constant, e.g. "Routing route not found" for
     * ROUTING_ROUTE_NOT_FOUND.
     */
    public String getMessage() {
        return message;
    }

    /**
     * The entry with the given code; UNKNOWN_ERROR when no entry has it.
     */
    public static MIErrorEnum getEnum(int code) {
        // values() returns a fresh array of all constants in declaration order, so each call costs
        // a copy plus a linear scan; with unique codes the first match is the only match, e.g.
        // getEnum(3006) returns ROUTING_ROUTE_NOT_FOUND.
        for (MIErrorEnum e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        // Reached when no constant's code equals the argument, e.g. getEnum(1005) or a negative
        // code.
        return UNKNOWN_ERROR;
    }
}
