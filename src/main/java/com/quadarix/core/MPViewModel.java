/*
 * Abstract base for map features that Gson maps from JSON with id, source, type, geometry and
 * properties keys. Label color, halo, text size and typeface come from static fields shared by
 * every instance, so changing them affects all models at once. Icon and 3D model data are read
 * through propertyData.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public abstract class MPViewModel {
    /**
     * Static defaults read by every instance's label getters and copied by MPViewPropertyData's
     * location constructor.
     */
    protected static Typeface sTypeface = Typeface.DEFAULT;
    protected static String sLabelColor = "#000000";
    protected static boolean sShowHalo = true;
    protected static int sLabelTextSize = 12;

    @SerializedName("id")
    protected String mId;

    @SerializedName("source")
    protected String mSource;

    @SerializedName("type")
    protected String type = "Feature";

    /**
     * The anchor point is read from the JSON key geometry, while the full shape comes from
     * typeGeometry.
     */
    @SerializedName("geometry")
    protected MPPoint mAnchor;

    @SerializedName("typeGeometry")
    protected MPGeometry geometry;

    @SerializedName("properties")
    protected MPViewPropertyData propertyData;

    protected Bitmap mImage;
    protected MPFetch<Bitmap> mModel2DImage;
    protected boolean mIsSelected;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality needs the same runtime class and compares only mId, which matches hashCode.
        if (o == null || getClass() != o.getClass()) return false;
        MPViewModel that = (MPViewModel) o;
        return mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

    public MPPoint getAnchor() {
        return mAnchor;
    }

    public MPGeometry getGeometry() {
        return geometry;
    }

    public String getIconId() {
        // These property getters dereference propertyData directly, so it must be set before they
        // are called.
        return propertyData.iconId;
    }

    public String getId() {
        return mId;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public String getLabelColor() {
        // Returns the shared static color, not the labelColor held in propertyData.
        return sLabelColor;
    }

    public int getLabelTextSize() {
        return sLabelTextSize;
    }

    public Typeface getLabelTypeface() {
        return sTypeface;
    }

    public Bitmap getModel2DImage() {
        // Null when no fetch has been attached; otherwise the result of its get().
        return mModel2DImage != null ? mModel2DImage.get() : null;
    }

    public String getModel3DId() {
        return propertyData.model3DId;
    }

    public String getModel3DUri() {
        return propertyData.model3DUri;
    }

    public MPViewPropertyData getPropertyData() {
        return propertyData;
    }

    public String getSource() {
        return mSource;
    }

    public String getType() {
        return type;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public boolean isShowLabelHalo() {
        return sShowHalo;
    }
}
