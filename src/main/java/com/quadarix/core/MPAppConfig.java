package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds app configuration for a Solution
 */
public class MPAppConfig {

    public static final String APP_SETTING_DEFAULT_VENUE = "defaultVenue";
    public static final String APP_SETTING_POSITIONING_DISABLED = "positioningDisabled";
    public static final String APP_SETTING_COUNTRY_CODE = "phoneCountryCode";
    public static final String APP_SETTING_HIDE_FAB_BUTTON = "hideFabMenu";
    public static final String APP_SETTING_TITLE = "title";
    public static final String APP_SETTING_FEED_BACK_URL = "feedbackUrl";

    public static final String MENU_INFO_MAIN_MENU = "mainmenu";
    public static final String MENU_INFO_FAB_MENU = "fabmenu";

    public static final String APP_SETTING_HIDE_TRAVEL_MODE_SELECTOR = "hideTravelModeSelector";


    /**
     * These fields are filled by Gson and stay null when the matching JSON member is absent.
     */
    @SerializedName("appSettings")
    private HashMap<String, String> appSettings;

    @SerializedName("menuInfo")
    private HashMap<String, ArrayList<MPMenuInfo>> menuInfo;

    @SerializedName("translations")
    private HashMap<String, String> translations;

    @SerializedName("venueImages")
    private HashMap<String, String> venueImages;

    @SerializedName("logConfig")
    private LogConfig logConfig;

    /**
     * Get a map with additional configuration values. Keys available are
     * <ul>
     * <li>{@link #APP_SETTING_DEFAULT_VENUE}</li>
     * <li>{@link #APP_SETTING_POSITIONING_DISABLED}</li>
     * <li>{@link #APP_SETTING_COUNTRY_CODE}</li>
     * <li>{@link #APP_SETTING_HIDE_FAB_BUTTON}</li>
     * <li>{@link #APP_SETTING_TITLE}</li>
     * <li>{@link #APP_SETTING_FEED_BACK_URL}</li>
     * </ul>
     *
     * @return a map of additional configuration values for the solution, or null if none available
     */
    public HashMap<String, String> getAppSettings() {
        return appSettings;
    }

    /**
     * Get a menu structure from the configuration.
     *
     * @param key menu id: {@link #MENU_INFO_FAB_MENU} {@link #MENU_INFO_MAIN_MENU}
     * @return an articulated menu
     */
    public ArrayList<MPMenuInfo> getMenuInfo(String key) {
        if (key != null && menuInfo != null) {
            // menuInfo stays null when the configuration had no menuInfo, in which case this
            // returns null; an unknown key returns null.
            return menuInfo.get(key);
        }
        return null;
    }

    /**
     * Get localized strings
     *
     * @return a map matching string IDs with translations
     */
    public HashMap<String, String> getTranslations() {
        return translations;
    }

    /**
     * Images used for the solution. These images may be used by the integrator in e.g.
     * menu items, help dialogs, loading screens etc.
     *
     * @return a map with URLs of the images
     */
    public HashMap<String, String> getVenueImages() {
        return venueImages;
    }

    LogConfig getLogConfig() {
        return logConfig;
    }

}
