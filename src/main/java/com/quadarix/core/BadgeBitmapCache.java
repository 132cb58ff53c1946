/*
 * Draws a numbered red badge with a white ring and white digits, then composites it onto the
 * upper-right corner of a copy of a source bitmap. createBadge sizes the badge at 70% of the
 * source through scaleSize. It first looks for an earlier badge in a static map keyed by the
 * number and then by badge dimensions. On a miss it draws a new badge and stores it behind a
 * WeakReference, so the garbage collector can reclaim it. The map is static and shared by every
 * caller in the process.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;

class BadgeBitmapCache {

    /**
     * Nested maps go from number to dimension to dimension to a weak badge reference; a reference
     * the collector has cleared counts as a miss.
     */
    private static final HashMap<Integer, SparseArray<SparseArray<WeakReference<Bitmap>>>> bitmapCache = new HashMap<>();
    /**
     * Counts the badges stored since the map was last emptied.
     */
    private static int badgeCount;

    static Bitmap createBadge(Bitmap orig, int digit) {

        // Counts above 99 are shown as 99, so at most two digits are drawn.
        digit = digit > 99 ? 99 : digit;

        MPIconSize badgeSize = scaleSize(orig.getWidth(), orig.getHeight());
        // Single digits start at 15dp text and two digits at 10dp; the loop below may shrink this
        // further.
        int   textSize  = digit <= 9 ? ScreenInfo.dpToPx(15) : ScreenInfo.dpToPx(10);

        Bitmap originalBadge;
        int    width    = badgeSize.getWidth();
        int    height   = badgeSize.getHeight();

        SparseArray<SparseArray<WeakReference<Bitmap>>> array = bitmapCache.get(digit);
        WeakReference<Bitmap> bitmapRef;

        // A missing level at any depth, or a reclaimed bitmap, means the badge must be drawn
        // again.
        if (array == null || array.get(height) == null || array.get(height).get(width) == null || array.get(height).get(width).get() == null) {

            String text       = digit + "";
            Paint  solidPaint = new Paint();
            solidPaint.setColor(Color.RED);
            originalBadge = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(originalBadge);
            int    centerX   = width >> 1;
            // The disc uses half the width as its center coordinates and its radius; e.g. a 70px
            // wide badge gets radius 35 centered at (35, 35).
            canvas.drawCircle(centerX, centerX, centerX, solidPaint);

            Paint outline = new Paint();
            outline.setColor(Color.WHITE);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth(2f);
            canvas.drawCircle(centerX, centerX, centerX - 1, outline);

            TextPaint textpaint = new TextPaint();
            textpaint.setTextSize(textSize);
            textpaint.setColor(Color.WHITE);

            Rect bounds = new Rect();
            textpaint.getTextBounds(text, 0, text.length(), bounds);
            int h = bounds.height();
            int w = bounds.width();

            // Measures the text and decrements the size until the text height is below the radius
            // or the size reaches 1; the paint kept is the last one measured, so the drawn size is
            // one above the final textSize.
            while (h >= centerX && textSize != 1) {
                textpaint = new TextPaint();
                textpaint.setTextSize(textSize);
                textpaint.setColor(Color.WHITE);

                bounds = new Rect();
                textpaint.getTextBounds(text, 0, text.length(), bounds);
                h = bounds.height();
                w = bounds.width();
                textSize--;
            }
            // Subtraction and addition bind tighter than the shift, so x is (width - w) / 2 and
            // the baseline is (height + h) / 2; e.g. width 70 with text 20 wide gives x 25.
            canvas.drawText(text, width - w >> 1, height + h >> 1, textpaint);

            // Once more than 20 badges have been stored, the next new badge empties the whole map
            // first, which bounds its growth.
            if (badgeCount > 20) {
                bitmapCache.clear();
                badgeCount = 0;
            }

            if (bitmapCache.get(digit) == null) {
                SparseArray<SparseArray<WeakReference<Bitmap>>> parent = new SparseArray<>();
                bitmapCache.put(digit, parent);
            }
            SparseArray<SparseArray<WeakReference<Bitmap>>> parent = bitmapCache.get(digit);

            if (parent != null) {
                if (parent.get(width) == null)
                    parent.put(width, new SparseArray<>());
            }
            bitmapRef = new WeakReference<>(originalBadge);

            SparseArray<WeakReference<Bitmap>> child = parent.get(width);
            if (child.get(width) == null) {
                child.put(width, bitmapRef);
                badgeCount++;
            }
        } else {
            bitmapRef = array.get(height).get(width);
        }

        badgeSize = scaleSize(orig.getWidth(), orig.getHeight());

        // The canvas grows by half the badge size: a 100x100 source gives a 70x70 badge and a
        // 135x135 result, with the badge at x 65, y 0, overhanging the right edge by 35.
        int bitmapWidth  = orig.getWidth() + (badgeSize.getWidth() >> 1);
        int bitmapHeight = orig.getHeight() + (badgeSize.getHeight() >> 1);

        Bitmap bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        canvas.drawBitmap(orig, 0, 0, new Paint());

        canvas.drawBitmap(bitmapRef.get(), bmp.getWidth() - badgeSize.getWidth(), 0, new Paint());

        return bmp;
    }

    private static MPIconSize scaleSize(int w, int h) {
        float scale = 0.7f;
        return new MPIconSize((int) (w * scale), (int) (h * scale));
    }

}
