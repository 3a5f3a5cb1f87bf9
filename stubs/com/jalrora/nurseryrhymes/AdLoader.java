package com.jalrora.nurseryrhymes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the ad container empty, so the screens
 * run without one.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Would show a content ad in container (which may be null); the stand-in shows none.
     */
    public static void loadContentAd(Context context, LinearLayout container) {
    }

    /**
     * Would drop the loaded ad so the next load fetches a new one; the stand-in holds none.
     */
    public static void reset() {
    }
}
