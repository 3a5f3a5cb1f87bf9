/*
 * Resolves theme attributes through a Context. Each lookup opens a one-entry TypedArray for the
 * attribute, reads a color or resource id with a default, and recycles the array before returning.
 * getThemeContext layers another theme over a context so that lookups made through the wrapper see
 * it.
 */
package com.jalrora.nurseryrhymes;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from a Context's theme.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The color the theme gives attr, 0 when unset.
     */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The resource id the theme gives attr, 0 when unset.
     */
    public static int getThemeResource(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int resId = array.getResourceId(0, 0);
        // The id is read before recycle because a recycled TypedArray returns to the framework
        // pool and must not be used again.
        array.recycle();
        return resId;
    }

    /**
     * context with themeRes applied over its theme.
     */
    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text color.
     */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text color, or fallback when unset.
     */
    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    // A color state list gives its default color.
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // Index 0 is the only entry because the attribute array has one element. getColor returns
        // fallback when the theme leaves the attribute unset.
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
