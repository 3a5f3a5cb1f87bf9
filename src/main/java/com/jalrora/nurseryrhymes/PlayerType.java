/*
 * Lists the service's player kinds; STREAM alone has ordinal 0.
 */
package com.jalrora.nurseryrhymes;

/**
 * How the audio service plays. The ordinal travels as the PLAYER_TYPE extra, so STREAM is 0.
 */
public enum PlayerType {
    STREAM
}
