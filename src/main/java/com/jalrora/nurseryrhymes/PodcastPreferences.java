/*
 * Answers the player type without reading the context or any stored setting, so every caller gets
 * STREAM.
 */
package com.jalrora.nurseryrhymes;

import android.content.Context;

/**
 * Player settings. This app only streams, so the player type is always STREAM.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {}

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
