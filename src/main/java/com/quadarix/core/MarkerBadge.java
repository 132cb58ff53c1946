/*
 * Immutable description of a badge drawn on a marker: icon and background bitmaps, text styling,
 * placement, pixel size, colour, density scale, padding and margin. MarkerBadgeBuilder gives every
 * value a default, several derived from the shared ScreenInfo density, lets callers override
 * colours, size and position, and passes the result to the constructor.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

class MarkerBadge {

    /**
     * All fields are final, so a badge never changes after build; a different look needs a new
     * badge.
     */
    private final Bitmap icon;
    private final float textSize;
    private final int textColor;
    private final Typeface typeface;
    private final MPBadgePosition position;
    private final float offsetX;
    private final float offsetY;
    private final Bitmap backgroundIcon;
    private final int width;
    private final int height;
    private final int badgeColor;
    private final double scale;
    private final float padding;
    private final float margin;

    MarkerBadge(Bitmap icon, String label, int maxLines, float textSize, float labelFontWeight,
                int textColor, Typeface typeface, MPBadgePosition position, float offsetX,
                float offsetY, Bitmap backgroundIcon, int width, int height, int badgeColor,
                double scale, float padding, float margin) {

        this.icon = icon;
        this.textSize = textSize;
        this.textColor = textColor;
        this.typeface = typeface;
        this.position = position;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.backgroundIcon = backgroundIcon;

        this.width = width;
        this.height = height;
        this.badgeColor = badgeColor;
        this.scale = scale;
        this.padding = padding;
        this.margin = margin;
    }

    public String getLabel() {
        return null;
    }

    public int getTextColor() {
        return textColor;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public Bitmap getBackgroundIcon() {
        return backgroundIcon;
    }

    public int getMaxLines() {
        return -1;
    }

    public float getTextSize() {
        return textSize;
    }

    public float getRotation() {
        return 0f;
    }

    public MPBadgePosition getPosition() {
        return position;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public Bitmap getIcon() {
        return icon;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getBadgeColor() {
        return badgeColor;
    }

    /**
     * Scale of the badge's text size, padding and background icon: the screen density.
     */
    double getScale() {
        return scale;
    }

    float getPadding() {
        return padding;
    }

    float getMargin() {
        return margin;
    }

    /**
     * Only the colours, size and position have setters; icon, text, offset, scale, padding and
     * margin keep the values set in the builder's constructor.
     */
    static class MarkerBadgeBuilder {
        private Bitmap icon;
        private Bitmap backgroundIcon;
        private int width;
        private int height;
        private float textSize;
        private int textColor;
        private Typeface typeface;
        private MPBadgePosition position;
        private float offsetX;
        private float offsetY;
        private int badgeColor;
        private double scale;
        private float padding;
        private float margin;

        MarkerBadgeBuilder(Bitmap icon, Bitmap backgroundIcon){
            // The default size is the default icon size converted from dp to pixels with the
            // current density, e.g. 20 at density 2.75 gives 55, or 20 while the density still has
            // its default of 1.0.
            this.width = ScreenInfo.dpToPx(IconSizes.defaultIconSize.getHeight());
            this.height = ScreenInfo.dpToPx(IconSizes.defaultIconSize.getHeight());
            this.textSize = 4.0f;
            this.textColor = Color.DKGRAY;
            this.typeface = MPLiveBadge.loadDroidSansTypeface();
            this.position = MPBadgePosition.topRight;
            this.offsetX = 10.0f;
            // The vertical offset and the scale both take the density at the moment the builder is
            // created, so a later density change does not reach an existing builder.
            this.offsetY = ScreenInfo.getDensity();
            this.icon = icon;
            this.backgroundIcon = backgroundIcon;
            this.badgeColor = Color.BLACK;
            this.scale = ScreenInfo.getDensity();
            this.padding = 2.0f;
            this.margin = 0.0f;
        }

        MarkerBadgeBuilder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        MarkerBadgeBuilder setBadgeColor(int badgeColor) {
            this.badgeColor = badgeColor;
            return this;
        }

        MarkerBadgeBuilder setWidth(int width) {
            // Zero or negative widths are ignored and the current value stays, e.g. setWidth(0)
            // keeps the density-based default.
            if (width <= 0) {
                return this;
            }

            this.width = width;
            return this;
        }

        MarkerBadgeBuilder setHeight(int height) {

            // Same rule as setWidth, applied to the height.
            if (height <= 0) {
                return this;
            }

            this.height = height;
            return this;
        }


        /**
         * Unlike width and height, a null position is stored unchecked.
         */
        MarkerBadgeBuilder setPosition(MPBadgePosition position) {
            this.position = position;
            return this;
        }

        MarkerBadge build() {

            // The badge gets no label, a maxLines of -1 and a font weight of 0; only values held
            // by the builder reach the instance.
            return new MarkerBadge(this.icon, null, -1, this.textSize, 0,
                    this.textColor, this.typeface, this.position, this.offsetX, this.offsetY, this.backgroundIcon, this.width, this.height,
                    this.badgeColor, this.scale, this.padding, this.margin);
        }
    }
}
