package com.quadarix.core;

import android.graphics.Bitmap;

/**
 * Immutable result of one image fetch: the bitmap, its HTTP status and an optional caller tag that
 * lets a batch match results back to requests.
 */
public class MPImageBatchItem {
    private final Bitmap bitmap;
    private final int httpStatus;
    private final Object tag;

    public MPImageBatchItem(Bitmap bitmap, int httpStatus) {
        this.bitmap = bitmap;
        this.httpStatus = httpStatus;
        // The two-argument form leaves the tag null, so getTag returns null for items built this
        // way.
        this.tag = null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public Object getTag() {
        return tag;
    }

    public MPImageBatchItem(Bitmap bitmap, int httpStatus, Object tag) {
        this.bitmap = bitmap;
        this.httpStatus = httpStatus;
        this.tag = tag;
    }
}
