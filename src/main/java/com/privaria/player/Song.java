package com.privaria.player;

/**
 * One audio row of the media library: display name, file path, artist, album and the date it was
 * added, already formatted as yyyy/MM/dd.
 */
public class Song {

    private final String name, path, artist, album, date_created;

    public Song(String name, String path, String artist, String album, String date_created) {
        this.name = name;
        this.path = path;
        this.artist = artist;
        this.album = album;
        this.date_created = date_created;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getDate_created() {
        return date_created;
    }
}
