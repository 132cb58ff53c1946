/*
 * Turns drawable resources or Drawable objects into ARGB_8888 bitmaps, optionally tinted and
 * fitted to a requested size, and rescales existing bitmaps. loadDrawableBitmap resolves a
 * resource id through the application context and hands the drawable to drawableToBitmap, while
 * scaleBitmap works on its own. When aspect fitting is on, both drawableToBitmap and scaleBitmap
 * shorten one requested side so the result keeps the source's proportions.
 */
package com.quadarix.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Bitmap utilities
 */

final class BitmapUtils
{
    //Convert a drawableID into a Bitmap with an optional color and optional size scaling.
    static Bitmap loadDrawableBitmap(int drawableId, int color, int optionalWidth, int optionalHeight, boolean autoScaleUp, boolean disableBitmapFiltering) {
        Context c = QuadaRix.getApplicationContext();
        // Without an application context there are no resources to read, so the caller gets null.
        if (c == null) {
            return null;
        }

        final Context context = c;
        final Resources r = context.getResources();

        // mutate() gives this drawable its own state, so the tint applied later does not change
        // other drawables loaded from the same resource.
        final Drawable drawable = ResourcesCompat.getDrawable(r, drawableId, context.getTheme()).mutate();

        return drawableToBitmap(drawable, color, optionalWidth, optionalHeight, disableBitmapFiltering);
    }

    //Convert a Drawable into a Bitmap with an optional color and optional size scaling.
    static Bitmap drawableToBitmap(Drawable drawable, int color, int width, int height, boolean getAspectScaledBitmap) {
        Bitmap b = null;
        final Drawable drawable1 = drawable;
        if (drawable1 != null) {
            Drawable drawable2 = drawable1;
            // A color of 0 means no tint is applied.
            if (color != 0) {
                DrawableCompat.setTint(drawable1, color);
            }

            if (getAspectScaledBitmap) {

                int oiw = drawable2.getIntrinsicWidth();
                int oih = drawable2.getIntrinsicHeight();

                int diffw = (width - oiw) >> 1;
                int diffh = (height - oih) >> 1;

                // Half the growth per side is compared; the side that grows less keeps its
                // requested length and the other is derived from the intrinsic ratio. Example:
                // intrinsic 100x50 and requested 80x80 give diffw -10 and diffh 15, so height
                // becomes 80 * 0.5 = 40 and the bitmap is 80x40.
                if (diffw < diffh) {
                    float ratio = (float) oih / ((float) oiw * 1.0f);
                    height = (int) ((float) width * ratio);
                } else {
                    float ratio = (float) oiw / ((float) oih * 1.0f);
                    width = (int) ((float) height * ratio);
                }
            }


            // Bitmap.createBitmap throws if either size is zero or negative, so the final width
            // and height must be positive.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // The bounds span the whole canvas, so the drawable is stretched to fill the bitmap.
            drawable2.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable2.draw(canvas);
            b = bmp;
        }

        return b;
    }


    //Scale a bitmap to targetWidth & targetHeight, and optionally obey the aspect ratio of the original bitmap
    static Bitmap scaleBitmap(Bitmap bitmap, int originalWidth, int originalHeight, int targetWidth, int targetHeight, boolean addPixels) {
        int deltaW = (targetWidth - originalWidth);
        int deltaH = (targetHeight - originalHeight);

        final int threshhold = 2;

        // Changes of at most 2 pixels on both axes are ignored and the input bitmap is returned
        // unchanged, e.g. 100x100 to 102x101.
        boolean doScaling = (deltaW > threshhold || deltaW < -threshhold) || (deltaH > threshhold || deltaH < -threshhold);

        if (doScaling && (targetWidth != originalWidth || targetHeight != originalHeight)) {
            // With addPixels the aspect ratio is kept as in drawableToBitmap: original 200x100 to
            // target 100x100 gives xd -50 and yd 0, so the height becomes 100 * 0.5 = 50. Equal
            // half-deltas leave the target as given.
            if (addPixels) {
                int xd = (deltaW >> 1);
                int yd = (deltaH >> 1);
                if (xd != yd) {
                    if (xd < yd) {
                        float f = (float)originalHeight / ((float)originalWidth*1.0f);
                        targetHeight = (int)( (float)targetWidth * f );
                    } else {
                        float f = (float)originalWidth / ((float)originalHeight*1.0f);
                        targetWidth = (int)( (float)targetHeight * f );
                    }
                }
            }

            // The filter flag is true, so the resized bitmap is produced with bilinear filtering.
            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        }

        return bitmap;
    }

}
