/*
 * Checks the song list against the three test songs and inspects the intent that a tap starts.
 * songList installs the test music folder as the media library and builds MainActivity through to
 * resume. PlaySongTest reuses both songList and path.
 */
package com.privaria.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.privaria.player.stubs.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final File MUSIC = new File("src/test/music");

    /** The song list over the test songs, as Start opens it. */
    static ListView songList() throws Exception {
        MediaLibrary.install(MUSIC);
        // setup runs create, start and resume, so onCreate's query has already filled the list
        // when the view is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.main_songsListView);
    }

    static String path(String name) {
        return new File(MUSIC, name).getAbsolutePath();
    }

    @Test
    public void listsSongsAndOpensTheTappedOne() throws Exception {
        ListView list = songList();
        assertEquals(3, list.getCount());
        assertEquals("Aurora.mp3", list.getItemAtPosition(0));
        assertEquals("Cascade.mp3", list.getItemAtPosition(2));

        list.performItemClick(null, 1, 0);

        Intent intent = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
        assertEquals(PlaySong.class.getName(), intent.getComponent().getClassName());
        // Position 1 is Breeze.mp3 because MediaLibrary lists files sorted by name, and it stores
        // absolute paths.
        assertEquals(path("Breeze.mp3"), intent.getStringExtra("path"));
        assertEquals(new ArrayList<>(Arrays.asList(path("Aurora.mp3"), path("Breeze.mp3"), path("Cascade.mp3"))),
                intent.getStringArrayListExtra("paths_arr"));
    }
}
