/*
 * Pairs a marker bitmap with an alignment, or a label with an anchor point, depending on which
 * constructor is used. When no bitmap is held, getBitmap fetches one by label from the shared
 * BitmapCache and keeps it.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Class to hold icon data, bitmap and anchor point
 */
class MarkerIcon {

    private Bitmap bitmap;
    private PointF anchor;
    private MPAlign align;
    private String label = "";

    public MarkerIcon(Bitmap bitmap, MPAlign align) {
        this.bitmap = bitmap;
        this.align = align;
    }

    MPAlign getAlign() {
        return this.align;
    }

    Bitmap getBitmap() {
        Bitmap res = bitmap;
        if (res == null) {
            res = BitmapCache.getInstance().getOrDefaultBitmap(this.label).first;
        }
        // A non-null result is kept, so the cache is asked again only while it keeps returning
        // null.
        this.bitmap = res;
        return res;
    }

    PointF getAnchor() {
        return anchor;
    }

    boolean hasAlign() {
        return this.align != null;
    }

    boolean hasAnchor() {
        return this.anchor != null;
    }

    void setAnchor(PointF anchor) {
        this.anchor = anchor;
    }

    public MarkerIcon(String label, PointF anchor) {
        this.label = label;
        this.anchor = anchor;
    }
}
