package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;

/**
 * Style of the labels MPDirectionsRenderer draws at the end of a route leg: text and background
 * colour, and icons by name ("general" is used when no floor-change icon matches).
 */
public final class MPDirectionsLabel {

    private final int textColor;
    private final int backgroundColor;
    private final HashMap<String, Bitmap> icons;

    private MPDirectionsLabel(Builder builder) {
        this.textColor = builder.textColor;
        this.backgroundColor = builder.backgroundColor;
        // Copied, so further setIcon calls on the same builder do not change a label already
        // built.
        this.icons = new HashMap<>(builder.icons);
    }

    int getTextColor() {
        return textColor;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    boolean hasIcon(String name) {
        // A name mapped to a null bitmap counts as having no icon.
        return icons.get(name) != null;
    }

    Bitmap getIcon(String name) {
        return icons.get(name);
    }

    /**
     * Starts with dark text on a white background and no icons.
     */
    public static final class Builder {
        /**
         * Colours are ARGB ints, as used by android.graphics.Color.
         */
        private int textColor = Color.DKGRAY;
        private int backgroundColor = Color.WHITE;
        private final HashMap<String, Bitmap> icons = new HashMap<>();

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /**
         * @param name "general" for the label of a leg that does not change floor
         */
        public Builder setIcon(String name, Bitmap icon) {
            // A later call with the same name replaces the earlier icon.
            this.icons.put(name, icon);
            return this;
        }

        public MPDirectionsLabel build() {
            return new MPDirectionsLabel(this);
        }
    }
}
