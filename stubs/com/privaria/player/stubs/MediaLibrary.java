/*
 * Stand-in for the phone's media library, which Robolectric lacks: a MediaStore provider that lists
 * the audio files of one folder, and the media player's knowledge of each file's length.
 */
package com.privaria.player.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

public class MediaLibrary extends ContentProvider {

    private static File[] files;

    /** Serves the audio files of folder as MediaStore's external audio rows, sorted by name. */
    public static void install(File folder) throws Exception {
        files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        Arrays.sort(files);
        for (File file : files) {
            int length = (int) (AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(length, 0));
        }
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
    }

    /**
     * This query ignores uri, selection, selectionArgs and sortOrder and lists every file sorted
     * by name, unlike MediaStore, which filters and sorts by them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            try {
                AudioFile audio = AudioFileIO.read(file);
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(AudioColumns.DISPLAY_NAME, file.getName());
                row.add(AudioColumns.DATA, file.getAbsolutePath());
                row.add(AudioColumns.ARTIST, audio.getTag().getFirst(FieldKey.ARTIST));
                row.add(AudioColumns.ALBUM, audio.getTag().getFirst(FieldKey.ALBUM));
                row.add(AudioColumns.DATE_ADDED, file.lastModified() / 1000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Insert stores nothing and gives null, unlike MediaStore, which adds a row and returns its
     * uri.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
