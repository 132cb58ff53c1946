// Stand-in for the androidx.core class androidx.core.graphics.drawable.DrawableCompat.
package androidx.core.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {

    private DrawableCompat() {
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
