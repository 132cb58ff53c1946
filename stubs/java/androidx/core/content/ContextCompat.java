// Stand-in for the androidx.core class androidx.core.content.ContextCompat.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    protected ContextCompat() {
    }

    /** The colour, resolved against the context's theme. */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    /** The drawable, resolved against the context's theme. */
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
