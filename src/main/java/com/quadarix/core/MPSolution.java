package com.quadarix.core;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

public class MPSolution
{

    ////////////
    // Fields //
    ////////////
    @SerializedName("id")                   private String id;
    @SerializedName("customerId")           private String customerId;
    @SerializedName("name")                 private String name;
    @SerializedName("defaultLanguage")      private String defaultLanguage;
    @SerializedName("availableLanguages")   private List<String> availableLanguages;
    @SerializedName("types")                private List<MPPOIType> types;
    @SerializedName("mapClientUrl")         private String mapClientUrl;
    @SerializedName("locationTemplate")     private String locationTemplate;
    @SerializedName("modules")              private List<String> modules;
    @SerializedName("expirationDate")       private String expirationDate;
    @SerializedName("implementationType")   private String implementationType;
    @SerializedName("whitelabel")           private boolean whitelabel;
    @SerializedName("minimumVersion")       private int minimumVersion;
    @SerializedName("solutionConfig")       private MPSolutionConfig solutionConfig;
    /**
     * Null when the solution has no positioning configs, which the provider config getters turn
     * into a null result.
     */
    @SerializedName("positionProviderConfigs") private PositioningConfig positionProviderConfigs;

    //////////////////////////////////
    // Constructors (package local) //
    //////////////////////////////////
    MPSolution(){
    }
    //////////////////
    // Private APIs //
    //////////////////

    void setId(String id) {
        this.id = id;
    }

    boolean isWhitelabel(){ return whitelabel; };

    ////////////////////
    // Public methods //
    ////////////////////
    /**
     * This is the list of available languages for this solution.
     *
     * @return List of available languages
     */
    public List<String> getAvailableLanguages()
    {
        return this.availableLanguages;
    }

    /**
     * Returns the Cisco DNA Spaces config of this solution, or null if none is set.
     *
     * @return MPCiscoDNAConfig
     */
    public MPCiscoDNAConfig getCiscoDNAConfig() {
        if (positionProviderConfigs != null) {
            return positionProviderConfigs.getCiscoDnaConfig();
        } else {
            return null;
        }
    }

    /**
     * This class contains the configurable settings for this solution.
     *
     * @return MPSolutionConfig
     */
    public MPSolutionConfig getConfig() {
        // Equivalent to returning solutionConfig, which is null when the JSON has no
        // solutionConfig.
        return (this.solutionConfig != null) ? this.solutionConfig : null;
    }

    /**
     * Returns the id of the customer this solution belongs to
     * @return id of customer
     */
    public String getCustomerId() {
        return this.customerId;
    }

    /**
     * This is the default language for this solution.
     *
     * @return Default language ID
     */
    public String getDefaultLanguage()
    {
        return this.defaultLanguage;
    }

    /**
     * A null code gives false. availableLanguages must be present, or contains throws.
     */
    public boolean hasLanguage(String languageCode) {
        if (languageCode == null) {
            return false;
        }
        return this.availableLanguages.contains(languageCode);
    }

    /**
     * This is the ID of this QuadaRix solution
     *
     * @return Solution ID
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Returns the Indoor Atlas config of this solution, or null if none is set.
     *
     * @return MPAlriRexConfig
     */
    public MPAlriRexConfig getAlriRexConfig() {
        if (positionProviderConfigs != null) {
            return positionProviderConfigs.getAlriRexConfig();
        } else {
            return null;
        }
    }

    /**
     * Returns the location template of this solution.
     *
     * @return Location template
     */
    public String getLocationTemplate()
    {
        return this.locationTemplate;
    }

    /**
     * This is the url template for the web-based QuadaRix map client, if any.
     *
     * @return URL for the QuadaRix map client.
     */
    public String getMapClientUrl()
    {
        return this.mapClientUrl;
    }

    /**
     * This is the display name of this QuadaRix solution.
     *
     * @return Name of solution
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Returns the collection of types in this solution.
     *
     * @return a list of POI types.
     */
    public List<MPPOIType> getTypes() {
        return types;
    }

    /**
     *  check if solution is enabled for 2DWall module
     *
     * @return true or false related to the solution module
     * **/
    public boolean is2DWallsEnabled() {

        // Each module check requires the modules list to be present, since a null list throws
        // NullPointerException. Names are matched exactly and case-sensitively.
        return modules.contains("floorplan");
    }

    /**
     *  Checks if a solution has the Z22 module enabled.
     *
     * @return true or false
     */
    public boolean isZoom22Enabled() {

        // Same precondition as is2DWallsEnabled.
        return modules.contains("z22");
    }

    public boolean is3DExtrusionsEnabled(){
        return modules.contains("3dextrusions");
    }

    public boolean is3DWallsEnabled(){
        return modules.contains("3dwalls");
    }

    /**
     * Parses the map client URL, specifying a venue ID and a location ID.
     *
     * @param venueId
     *            The ID of the venue to which the map client URL will refer.
     * @param locationId
     *            The ID of the location (in the venue) to which the map client
     *            URL will refer.
     * @return A URL which references the map client for this solution, into a specific venue, focused on a specific
     *         location, or null if the URL or either ID is missing.
     */
    public String parseMapClientUrl(String venueId, String locationId)
    {
        String url = null;
        // Returns null rather than a partly filled URL when there is no template or either id is
        // null or empty.
        if (this.mapClientUrl != null && !TextUtils.isEmpty(venueId) && !TextUtils.isEmpty(locationId))
        {
            MPUriTemplate templateParser = new MPUriTemplate(this.mapClientUrl);
            HashMap<String, String> vars = new HashMap<>(2);
            // These keys must match the placeholder names in the map client URL template.
            vars.put("venueId", venueId);
            vars.put("locationId", locationId);
            url = templateParser.generate(vars);
        }

        return url;
    }

    @Deprecated(since = "4.1.0")
    MPSolutionInfo toSolutionInfo(){
        // Shares the availableLanguages list rather than copying it.
        return new MPSolutionInfo(this.name, this.defaultLanguage, this.availableLanguages);
    }

}
