/*
 * Stores one song's id, artist, album, title, album id, file path and duration, set once by the
 * constructor and read through getters, with nothing validated or converted.
 */
package com.fenletia.data;

// Data provider class for Storing Music Details
public class MusicDataProvider {
    String songId;
    String artist;
    String album;
    String title;
    /**
     * albumId is an int while songId is a String, so the two ids do not share a type.
     */
    int albumId;
    String songPath;
    /**
     * Kept as a long exactly as passed in; its unit is whatever the caller supplied.
     */
    long duration;

    public MusicDataProvider(String songId, String artist, String album, String title, int albumId, String songPath, long duration) {
        this.songId = songId;
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.albumId = albumId;
        this.songPath = songPath;
        this.duration = duration;
    }
    public long getDuration() {
        return duration;
    }

    public String getSongId() {
        return songId;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    public int getAlbumId() {
        return albumId;
    }

    public String getSongPath() {
        return songPath;
    }
}
