package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

public class MPSettings3D {

    /**
     * Null means not set, and the OrDefault getters then report 1.0f.
     */
    @SerializedName("extrusionOpacity")
    private Float extrusionOpacity;

    @SerializedName("wallOpacity")
    private Float wallOpacity;

    MPSettings3D() {}

    /**
     * Return the extrusion opacity.
     * @return extrusion opacity. If null default value (1.0f) will be returned.
     * @see MPSolutionConfig#getSettings3D()
     */
    Float getExtrusionOpacityOrDefault(){
     return extrusionOpacity == null ? 1.0f : extrusionOpacity;
    }

    /**
     * Return the wall opacity.
     * @return wall opacity. If null default value (1.0f) will be returned.
     * @see MPSolutionConfig#getSettings3D()
     */
    Float getWallOpacityOrDefault(){
        return wallOpacity == null ? 1.0f : wallOpacity;
    }

    /**
     * Return the extrusion opacity.
     * @return extrusion opacity. If null, please use {@link #getExtrusionOpacityOrDefault()}  to get default value.
     * @see MPSolutionConfig#getSettings3D()
     */
    public Float getExtrusionOpacity() {
        return extrusionOpacity;
    }

    /**
     * Return the wall opacity.
     * @return wall opacity. If null, please use {@link #getWallOpacityOrDefault() } to get default value.
     * @see MPSolutionConfig#getSettings3D()
     */
    public Float getWallOpacity() {
        return wallOpacity;
    }

    /**
     * Sets the opacity of the 3D extrusions.
     * Valid values are in a range from 0.0 to 1.0 both not included.
     * @param extrusionOpacity extrusion opacity.
     */
    public void setExtrusionOpacity(Float extrusionOpacity) throws IllegalArgumentException {

        // Accepts null or a value strictly between 0 and 1: 0.5 passes, while 0 and 1.0 throw.
        // Null clears the setting, which is the only way back to the 1.0f default.
        final boolean isOpacityValid = extrusionOpacity == null || !(extrusionOpacity >= 1f || extrusionOpacity <= 0);

        if(!isOpacityValid){
            throw new IllegalArgumentException();
        }

        this.extrusionOpacity = extrusionOpacity;
    }

    /**
     * Sets the opacity of the walls of the extruded locations.
     * Valid values are in a range from 0.0 to 1.0 both not included.
     * @param wallOpacity wall opacity.
     */
    public void setWallOpacity(Float wallOpacity) throws IllegalArgumentException {

        // Same rule as setExtrusionOpacity.
        final boolean isOpacityValid = wallOpacity == null || !(wallOpacity >= 1f || wallOpacity <= 0);

        if(!isOpacityValid){
            throw new IllegalArgumentException();
        }

        this.wallOpacity = wallOpacity;
    }
}
