/*
 * Location property key names as public static string constants, mostly the camelCase form of the
 * constant name, such as DISPLAY_RULE for "displayRule". The class is final and holds only static
 * fields.
 */
package com.quadarix.core;

final public class MPLocationPropertyNames {
    public final static String ACTIVE_FROM      = "activeFrom";
    public final static String ACTIVE_TO        = "activeTo";
    public final static String ALIASES          = "aliases";
    public final static String ANCHOR           = "anchor";
    public final static String BOOKABLE         = "bookable";
    public final static String BUILDING         = "building";
    public final static String CATEGORIES       = "categories";
    public final static String CONTACT          = "contact";
    public final static String DESCRIPTION      = "description";
    public final static String DISPLAY_RULE     = "displayRule";
    public final static String EXTERNAL_ID      = "externalId";
    public final static String FIELDS           = "fields";
    public final static String FLOOR            = "floor";
    public final static String FLOOR_NAME       = "floorName";
    /**
     * The value keeps URL in capitals, "imageURL" rather than "imageUrl", unlike the camelCase
     * form of the other names.
     */
    public final static String IMAGE_URL        = "imageURL";
    public final static String LOCATION_TYPE    = "locationType";
    public final static String MAP_ELEMENT      = "mapElement";
    public final static String NAME             = "name";
    public final static String ROOM_ID          = "roomId";
    public final static String STATUS           = "status";
    public final static String TYPE             = "type";
    public final static String VENUE            = "venue";
}
