/*
 * Holds solution-wide map settings as deserialized by Gson, with each field null when it is absent
 * from the JSON. The public getters return the raw values, while the package-level accessors
 * resolve null to a default so rendering code always gets a value.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

public class MPSolutionConfig {

    ////////////
    // Fields //
    ////////////
    @SerializedName("id")private String id;
    @SerializedName("solutionId")private String solutionId;
    @SerializedName("collisionHandling")    private MPCollisionHandling collisionHandling;
    @SerializedName("enableClustering")private Boolean enableClustering;
    @SerializedName("mainDisplayRule")private MPImmutableDisplayRule mainDisplayRule;
    @SerializedName("buildingHighlightDisplayRule")private MPImmutableDisplayRule buildingHighlightDisplayRule;
    @SerializedName("settings3D") private MPSettings3D settings3D;

    ///////////////////////////////
    // Internal methods          //
    ///////////////////////////////
    MPImmutableDisplayRule getBuildingHighlightDisplayRule(){
        return buildingHighlightDisplayRule;
    }

    MPImmutableDisplayRule getMainDisplayRule(){
        return mainDisplayRule;
    }

    /**
     * Falls back to RendererDefaults.collisionHandling when the solution config does not set one.
     */
    MPCollisionHandling getCollisionHandlingOrDefault(){
        return collisionHandling == null ? RendererDefaults.collisionHandling : collisionHandling;
    }

    /**
     * Clustering is off unless it is explicitly enabled.
     */
    Boolean resolveEnableClustering() {
        return enableClustering == null ? Boolean.FALSE : enableClustering;
    }

    //////////////
    // Getters //
    /////////////
    public MPCollisionHandling getCollisionHandling() {
        return collisionHandling;
    }

    public Boolean getEnableClustering() {
        return enableClustering;
    }

    public MPSettings3D getSettings3D() {
        return settings3D;
    }

    public MPSolutionConfig() {
    }

    ///////////
    // Setters //
    /////////////

    public void setCollisionHandling(MPCollisionHandling handling) {
        this.collisionHandling = handling;
    }
    /**
     * Takes a primitive, so after this call getEnableClustering never returns null.
     */
    public void setEnableClustering(boolean enableClustering) {
        this.enableClustering = enableClustering;
    }
}
