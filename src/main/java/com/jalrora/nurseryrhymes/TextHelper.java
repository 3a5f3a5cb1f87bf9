/*
 * Gives the app title's string id and turns a string id into text through a Context. Both methods
 * are static, and the private constructor stops instances.
 */
package com.jalrora.nurseryrhymes;

import android.content.Context;

/**
 * The app's default share text: its title.
 */
public final class TextHelper {

    private TextHelper() {
    }

    /**
     * The string id of the app's title.
     */
    public static int getDefaultTextId(Context context) {
        return R.string.app_name;
    }

    public static String getDefaultText(Context context, int id) {
        return context.getString(id);
    }
}
