package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * The tags read from a track's file; a tag the file does not have is null.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;
    /**
     * Kept as the tag's text, not parsed into a number.
     */
    public final String year;

    public TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
