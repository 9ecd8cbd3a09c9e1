package com.fenletia.data;

// Data provider class for Storing Ringtone Details
public class RingtoneDataProvider {
    /**
     * Holder for one tone read from the MediaStore; the loaders fill it through the setters.
     */
    String songId;
    /**
     * Fields are package-private, so AlarmDataProvider and NotificationDataProvider in the same
     * package share them as they are.
     */
    String title;
    String artist;
    String album;
    int duration;
    String songPath;

    /**
     * No constructor sets anything: getters return null, or 0 for duration, until their setter
     * runs.
     */
    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getSongPath() {
        return songPath;
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
    }
}
