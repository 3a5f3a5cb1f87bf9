/*
 * Holds one snapshot of a stream's source status, listener counts, bitrate and song title in final
 * fields. A single shared instance, zero everywhere with an empty title, stands for no
 * information.
 */
package com.jalrora.nurseryrhymes;

/**
 * A live stream's status as its SHOUTcast v1 status page (7.html) reports it.
 */
final class StreamInfo {

    /**
     * empty() always returns this same object, so a caller can test for "no info" with == instead
     * of comparing fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream's source is connected. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * The arguments follow the order of the values on the status page.
     */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Mapping null to "" here is what lets getSongTitle never return null. The parameters are
        // not in field order, so a call must pass current listeners first and status second.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Never null; "" when the stream names no song.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * The one "no info" value. Callers compare it by identity.
     */
    static StreamInfo empty() {
        return EMPTY;
    }
}
