/*
 * Draws small status and count badges into new ARGB_8888 bitmaps with an Android Canvas. Most
 * badges are a filled rounded rectangle whose corner radius is half its shorter side, so it reads
 * as a circle or pill, with either a drawable icon or centred text drawn on top. The percentage
 * and numeric badges build their text and pass it to getTextBadge. When the caller passes null,
 * they fall back to a white 10px paint and a black background. getBadgedAvailabilityIcon instead
 * combines a marker bitmap and a green or red badge, placed using MarkerBadge and MPBadgePosition.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.Locale;

public class MPLiveBadge {

    /**
     * Loaded once when the class is initialised and shared by every default text paint below.
     */
    private static final Typeface droidSansTypeface = loadDroidSansTypeface();

    /**
     * Reads the system DroidSans font file; if createFromFile throws a RuntimeException, for
     * example because the file is absent, the platform default typeface is used instead.
     */
    static Typeface loadDroidSansTypeface() {
        try {
            return Typeface.createFromFile("/system/fonts/DroidSans.ttf");
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Fills the whole bitmap green when available and red otherwise, then draws the icon over it
     * at the origin. The radius is half the shorter side, so a 40×24 badge gets radius 12 and
     * fully rounded ends, and a square badge becomes a circle.
     */
    public static Bitmap getAvailabilityBadge(int width, int height, boolean isAvailable){
        Bitmap icon;

        if (isAvailable){
            icon = BitmapUtils.loadDrawableBitmap(R.drawable.misdk_baseline_check_24dp, 0, width, height, true , false);
        } else {
            icon = BitmapUtils.loadDrawableBitmap(R.drawable.misdk_baseline_closed_24, 0, width, height, true , false);
        }

        Bitmap badge = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);

        if (isAvailable){
            p.setColor(Color.parseColor("#2a844e"));
        } else {
            p.setColor(Color.parseColor("#DE1B1B"));
        }

        float radiusPx = (float) Math.min(width,height)/2;

        Canvas canvas = new Canvas(badge);

        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radiusPx, radiusPx, p);
        canvas.drawBitmap(icon, 0, 0, p);

        return badge;
    }

    /**
     * Returns null when there is no marker icon or no map control. The result bitmap is larger
     * than the marker so the badge can overhang the marker's edge.
     */
    public static Bitmap getBadgedAvailabilityIcon(Bitmap markerIcon, int markerWidth, int markerHeight, MPBadgePosition position, boolean isAvailable) {

        if ( markerIcon == null ) return null;
        if ( QuadaRix.getInstance().getMapControl() == null) return null;

        Bitmap icon;

        if (isAvailable){
            icon = BitmapUtils.loadDrawableBitmap(R.drawable.misdk_baseline_check_24dp, 0, 20, 20, true, true);
        } else {
            icon = BitmapUtils.loadDrawableBitmap(R.drawable.misdk_baseline_closed_24, 0, 20, 20, true, true);
        }

        MarkerBadge markerBadge = new MarkerBadge.MarkerBadgeBuilder(markerIcon, icon)
                .setPosition(position)
                .setWidth(markerWidth)
                .setHeight(markerHeight)
                .setBadgeColor(Color.parseColor(isAvailable ? "#2a844e" : "#DE1B1B"))
                .build();

        Bitmap dstBitmap = null;

        float scale  = (float) markerBadge.getScale();
        float bmW    = (float) markerBadge.getWidth();
        float bmH    = (float) markerBadge.getHeight();
        PointF bmPos = markerBadge.getPosition().getPoint();

        // 1. Badge text size & padding
        TextPaint textPaint;
        textPaint = new TextPaint();
        textPaint.setAntiAlias( true );
        textPaint.setTypeface( markerBadge.getTypeface() );
        textPaint.setColor( markerBadge.getTextColor() );
        // Text size and padding are multiplied by the badge scale; the margin below is not.
        textPaint.setTextSize( (float)markerBadge.getTextSize() * scale );

        float pad   = markerBadge.getPadding() * scale;
        float padX2 = pad * 2f;
        float padY2 = pad * 2f;

        int margin = Math.round( markerBadge.getMargin() );

        // 2. Badge bounds
        float bW, bH;
        String label = markerBadge.getLabel();
        if ( label != null ) {
            Rect textBounds = new Rect();
            textPaint.getTextBounds( label, 0, label.length(), textBounds );
            // Width is the label bounds plus padding on both sides; if that is narrower than the
            // height, it is raised to the height so the rounded rectangle is at least a circle.
            bW = (float)textBounds.width() + padX2;
            bH = (float)textBounds.height() + padY2;
            // Force circle
            bW = (bW >= bH) ? bW : bH;
        }
        else {
            Bitmap backgroundIcon = markerBadge.getBackgroundIcon();
            if ( backgroundIcon != null ) {
                Rect backgroundIconBounds = new Rect( 0, 0, markerBadge.getBackgroundIcon().getWidth(), markerBadge.getBackgroundIcon().getHeight() );
                // Without a label, the badge is half the scaled background icon plus one padding:
                // a 20×20 icon at scale 1 with padding 2 gives a 12×12 badge.
                bH = ((float)backgroundIconBounds.height() * scale) / 2f + pad;
                bW = ((float)backgroundIconBounds.width() * scale) / 2f + pad;
            }
            else {
                // Both label and icon are null
                return null;
            }
        }

        // 3. Badge and icon offsets, depending on the badge position relative to the marker.
        int iconO_x, iconO_y;
        int badgeO_x, badgeO_y;
        // If the badge x matches bottomLeft's x, the marker shifts right by bW/2 − x·bmW and the
        // badge sits at the margin. Otherwise the badge centre goes to x·bmW and the marker stays
        // at the margin. With x = 1 (not bottomLeft's x), bmW = 40, bW = 20 and margin 0, the
        // badge starts at 30 and the marker at 0.
        if ( bmPos.x == MPBadgePosition.bottomLeft.getPoint().x ) {
            iconO_x = Math.round( (bW / 2f) - (bmPos.x * bmW) ) + margin;
            badgeO_x = margin;
        }
        else {
            badgeO_x = Math.round( (bmPos.x * bmW) - (bW / 2f) ) + margin;
            iconO_x = margin;
        }
        // Vertical placement has the branches the other way round: matching bottomLeft's y moves
        // the badge to y·bmH − bH/2, and any other y moves the marker down by bH/2 − y·bmH.
        if ( bmPos.y == MPBadgePosition.bottomLeft.getPoint().y ) {
            badgeO_y = Math.round( (bmPos.y * bmH) - (bH / 2f) ) + margin;
            iconO_y = margin;
        }
        else {
            iconO_y = Math.round( (bH / 2f) - (bmPos.y * bmH) ) + margin;
            badgeO_y = margin;
        }

        PointF badgeOffset = new PointF( badgeO_x, badgeO_y );

        // 4. Size of the resulting bitmap
        float maskW = ((bW / 2f) + (bmW * Math.max( bmPos.x, 1f-bmPos.x ))) + (2f * (float)margin);
        float maskH = ((bH / 2f) + (bmH * Math.max( bmPos.y, 1f-bmPos.y ))) + (2f * (float)margin);

        // 5. Badge pixels (badge as background icon, or text)

        dstBitmap = Bitmap.createBitmap(Math.round( maskW ), Math.round( maskH ), Bitmap.Config.ARGB_8888);

        Canvas dstCanvas = new Canvas( dstBitmap );

        // The marker is drawn first, resized to the rounded bmW×bmH, so the badge paints over it.
        Bitmap baseBitmap = Bitmap.createScaledBitmap( markerBadge.getIcon(), Math.round( bmW ), Math.round( bmH ), true);
        Paint p = new Paint();
        dstCanvas.drawBitmap( baseBitmap, iconO_x, iconO_y, p );

        RectF bg = new RectF( badgeOffset.x, badgeOffset.y, badgeOffset.x + bW, badgeOffset.y + bH );
        Paint paint = new Paint();
        paint.setAntiAlias( true );
        paint.setColor( markerBadge.getBadgeColor() );

        if ( label != null ) {
            Typeface typeface = markerBadge.getTypeface();
            // getTextBounds below overwrites this rect with the label's bounds relative to its
            // baseline origin; subtracting their exact centre from the badge centre puts the
            // glyphs in the middle of the badge.
            Rect textBounds = new Rect( Math.round(bg.left), Math.round(bg.top), Math.round(bg.right), Math.round(bg.bottom) );

            float minBgSize = Math.min( bg.height(), bg.width() );
            float radius = minBgSize / 2f;
            dstCanvas.drawRoundRect( bg, radius, radius, paint );
            textPaint.getTextBounds( label, 0, label.length(), textBounds );
            textPaint.setTypeface( typeface );
            dstCanvas.drawText( label, bg.centerX() - textBounds.exactCenterX(), bg.centerY() - textBounds.exactCenterY(), textPaint );
        }
        else {
            Bitmap bgIcon = markerBadge.getBackgroundIcon();
            float minBgSize = Math.min( bg.height(), bg.width() );
            float radius = minBgSize / 2f;
            dstCanvas.drawRoundRect( bg, radius, radius, paint );
            Paint bgPaint = new Paint();
            bgPaint.setAntiAlias( true );
            bgPaint.setColor(Color.WHITE);
            // A null source rect stretches the whole background icon to fill the badge rectangle.
            dstCanvas.drawBitmap( bgIcon, null, bg, bgPaint );
        }

        return dstBitmap;
    }

    public static Bitmap getFractionAsPercentageBadge(double currentValue, double maxValue, int decimals, TextPaint textPaint, Integer backgroundColor) {

        TextPaint paint = null;

        if (paint == null){
            paint = new TextPaint();
            paint.setAntiAlias( true );
            paint.setTypeface( droidSansTypeface );
            paint.setColor( Color.WHITE );
            paint.setTextSize(10f);
        }

        // Example: 1 of 3 with one decimal gives 33.333… and the text "33.3%"; Locale.ROOT keeps a
        // dot as decimal separator whatever the device locale.
        double fraction = (currentValue / maxValue) * 100;

        String percText = String.format(Locale.ROOT, "%." +decimals + "f", fraction) + "%";

        int bg = (backgroundColor != null) ? backgroundColor : Color.BLACK;

        // A zero maxValue gives infinity, or NaN for 0/0; either way the badge shows the infinity
        // sign with a percent sign.
        if (Double.isInfinite(fraction) || Double.isNaN(fraction)){
            percText = "\u221E" + '%';
        }

        return getTextBadge(percText, (textPaint != null) ? textPaint : paint, bg);
    }

    public static Bitmap getNaturalNumericBadge(int number, TextPaint textPaint, Integer backgroundColor){

        TextPaint paint = null;

        if (paint == null){
            paint = new TextPaint();
            paint.setAntiAlias( true );
            paint.setTypeface( droidSansTypeface );
            paint.setColor( Color.WHITE );
            paint.setTextSize(10f);
        }

        String text = Integer.toString(number);

        int bg = (backgroundColor != null) ? backgroundColor : Color.BLACK;

        // Zero and negative numbers get a fixed 30×30 dash badge. Its radius of 30 is more than
        // half the side, and the canvas scales such radii down, so the background is a circle.
        if (number <= 0){
            Bitmap dashIcon = BitmapUtils.loadDrawableBitmap(R.drawable.misdk_baseline_dash_24, 0, 30, 30, true , false);
            Bitmap dashBadge = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);

            Paint p = new Paint();
            p.setAntiAlias(true);
            if (backgroundColor == null){
                p.setColor(Color.BLACK);
            } else {
                p.setColor(backgroundColor);
            }

            Canvas canvas = new Canvas(dashBadge);

            RectF rect = new RectF(0, 0, 30, 30);
            canvas.drawRoundRect(rect, 30, 30, p);
            canvas.drawBitmap(dashIcon, 0, 0, p);

            return dashBadge;

        } else {
            return getTextBadge(text , (textPaint != null) ? textPaint : paint, bg);
        }
    }

    /**
     * Draws the label centred on a pill in the given colour, or black when that is null; a null
     * paint is replaced by white 10px DroidSans.
     */
    public static Bitmap getTextBadge(String label, TextPaint textPaint, Integer backgroundColor) {

        if (textPaint == null){
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(droidSansTypeface);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(10f);
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        if (backgroundColor == null){
            p.setColor(Color.BLACK);
        } else {
            p.setColor(backgroundColor);
        }

        Rect bounds = new Rect();
        textPaint.getTextBounds(label, 0  , label.length(), bounds);
        int textWidth = bounds.width();

        //Creating empty bitmap space
        int padding = textWidth / label.length();
        // Padding on each side is the average glyph width; each side is at least 40px, and the
        // height is otherwise 1.5 × the text height. For "12" measuring 12×8px: padding 6, width
        // max(24, 40) = 40, height max(12, 40) = 40.
        Bitmap badge = Bitmap.createBitmap(Math.max(textWidth + padding * 2,40), Math.max((int) (bounds.height() * 1.5), 40), Bitmap.Config.ARGB_8888);
        //Create canvas
        Canvas canvas = new Canvas(badge);

        //Creating background of a circle.
        float minBgSize = (Math.min(canvas.getWidth(), canvas.getHeight())) / 2.0f;
        canvas.drawRoundRect(new RectF(0, 0 , canvas.getWidth(), canvas.getHeight()), minBgSize, minBgSize, p);

        textPaint.getTextBounds(label, 0, label.length(), bounds);
        int width = bounds.width();

        // Find the height of text without descender
        Rect cor = new Rect();
        textPaint.getTextBounds("|", 0, 1, cor); // this is the cap height
        int h = cor.height();

        // x starts half the text width left of centre. The baseline sits half the cap height below
        // centre, so capitals are centred vertically and descenders hang lower. In the example
        // with cap height 8, x = 20 − 6 = 14 and baseline y = 20 + 4 = 24.
        canvas.drawText(label, (float)Math.floor(canvas.getWidth()/2.0) - (float)Math.floor(width/2.0), (float)Math.floor(canvas.getHeight()/2.0) + (float)Math.floor(h/2.0), textPaint);

        return badge;
    }

}
