/*
 * Carries artist, album and year, as final strings, from a metadata lookup to its listener.
 */
package com.jalrora.nurseryrhymes;

/**
 * Tags read from an audio file. Each is null when the file does not have it.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
