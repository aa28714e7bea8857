/*
 * Drives PlaySong as a user would. Each test taps a row on the real song list, builds PlaySong
 * from the intent that the tap starts, and runs queued main-looper tasks in small batches. It then
 * checks the player, buttons, labels, bottom sheet and notification. open sets the controller and
 * playSong fields, which every other helper reads, so open must run before them. Track lengths
 * come from MediaLibrary, and the cover art is polled because Glide decodes it off the main
 * thread.
 */
package com.privaria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privaria.player.notification_controle.Service;
import com.privaria.player.stubs.MediaLibrary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;

/** PlaySong opened from the song list, as MainActivity opens it, over the test songs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaySongTest {

    /**
     * Empty folder that replaces the library after listing in the test where songs disappear
     * before the tap.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<PlaySong> controller;
    private PlaySong playSong;

    private void open(int position) throws Exception {
        // Listing first installs MediaLibrary over src/test/music, so the tap has songs to open.
        open(MainActivityTest.songList(), position);
    }

    /** Taps the song at position on the song list and opens the PlaySong that the tap starts. */
    private void open(ListView list, int position) {
        list.performItemClick(null, position, 0);
        // Robolectric records a started intent without creating the activity, so the intent is
        // taken here and the activity is built by hand.
        Intent intent = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
        // The seek bar loop reposts itself for ever, so the looper is run a task at a time.
        controller = Robolectric.buildActivity(PlaySong.class, intent).create().start().postCreate(null).resume();
        playSong = controller.get();
        runTasks();
    }

    private void runTasks() {
        // A fixed count of ten stands in for idling. It must cover every task that one step
        // queues, or later assertions read stale views.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private void click(int id) {
        // performClick runs the listener at once, and runTasks then flushes whatever the listener
        // posted.
        playSong.findViewById(id).performClick();
        runTasks();
    }

    private String text(int id) {
        return ((TextView) playSong.findViewById(id)).getText().toString();
    }

    private void assertPlaying(boolean playing) {
        // The play button must be visible exactly when the player is not playing, and the stop
        // button exactly when it is, so a toggle has to flip all three together.
        assertEquals(playing, playSong.mediaPlayer.isPlaying());
        assertEquals(playing ? View.INVISIBLE : View.VISIBLE, playSong.play.getVisibility());
        assertEquals(playing ? View.VISIBLE : View.INVISIBLE, playSong.stop.getVisibility());
    }

    private void assertSong(String name, String artist) {
        assertEquals(name, text(R.id.playSong_titleTxtView));
        assertEquals(artist, text(R.id.playSong_artistTxtView));
        // Comparing DataSource proves the player itself was pointed at this song's file, not just
        // that the labels changed.
        assertEquals(DataSource.toDataSource(MainActivityTest.path(name)), shadowOf(playSong.mediaPlayer).getDataSource());
        assertPlaying(true);
    }

    /** Whether the cover art shows the red test picture, once Glide, which decodes on its own threads, has shown it. */
    private boolean showsRedCover() throws InterruptedException {
        // Polls up to 100 times at 10 ms, about one second in all, running one main task per pass
        // so that Glide's result, delivered to the main thread, can be applied.
        for (int i = 0; i < 100 && playSong.imageView.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        if (playSong.imageView.getDrawable() == null) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) playSong.imageView.getDrawable()).getBitmap();
        int colour = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Red above 150 and green below 100 at the centre pixel identify the red test picture
        // while leaving a margin for scaling.
        return Color.red(colour) > 150 && Color.green(colour) < 100;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) playSong.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must exist, so each later update has to replace the earlier one
        // rather than add another.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void play_showsSongAndPausesAndResumes() throws Exception {
        open(0);
        assertSong("Aurora.mp3", "Ann");
        assertTrue(showsRedCover());

        // The clock is advanced by hand because the shadow player's position and the seek-bar
        // updater both follow the system clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        runTasks();
        SeekBar seekBar = playSong.findViewById(R.id.playSong_seekBar);
        assertEquals(playSong.mediaPlayer.getDuration(), seekBar.getMax());
        assertEquals(1500, seekBar.getProgress());
        // At 1500 ms the progress label is expected as 0:1, so the expected format is
        // minutes:seconds with seconds truncated and unpadded.
        assertEquals("0:1", text(R.id.playSong_txtView_Progress));
        assertEquals("0:2", text(R.id.playSong_txtView_Max));

        click(R.id.playSong_stopButton);
        assertPlaying(false);
        click(R.id.playSong_startButton);
        assertPlaying(true);
    }

    @Test
    public void play_songGoneFromLibraryAfterListing_showsItByFileName() throws Exception {
        ListView list = MainActivityTest.songList();
        // By the tap, the library no longer holds the listed songs.
        MediaLibrary.install(folder.getRoot());
        // Row 1's paths come from the first listing, while the library now has no rows for them.
        // The title is expected to fall back to the file name and the artist to be empty, and next
        // must still step through the passed path list.
        open(list, 1);
        assertSong("Breeze.mp3", "");

        click(R.id.playSong_moveToNext);
        assertSong("Cascade.mp3", "");
    }

    @Test
    public void seekDrag_pausesSeeksAndResumesOnRelease() throws Exception {
        open(0);
        SeekBar seekBar = playSong.findViewById(R.id.playSong_seekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();

        // The listener is called directly, in the order a drag produces: touch start, a user
        // progress change, then touch stop.
        listener.onStartTrackingTouch(seekBar);
        assertPlaying(false);
        listener.onProgressChanged(seekBar, 1200, true);
        runTasks();
        // 1200 here expects a user progress change to seek the player even while it is paused.
        assertEquals(1200, playSong.mediaPlayer.getCurrentPosition());
        listener.onStopTrackingTouch(seekBar);
        assertPlaying(true);
    }

    @Test
    public void nextAndPrevious_wrapAtBothEnds() throws Exception {
        // Position 2 is the last of the three songs, so next must wrap to index 0, and previous
        // must wrap from there back to index 2.
        open(2);
        assertSong("Cascade.mp3", "Cy");

        click(R.id.playSong_moveToNext);
        assertSong("Aurora.mp3", "Ann");
        assertTrue(showsRedCover());

        click(R.id.playSong_moveToPrevious);
        assertSong("Cascade.mp3", "Cy");
        // Cascade has no cover art, so a false result also checks that Aurora's picture was
        // cleared rather than left in place.
        assertFalse(showsRedCover());
    }

    @Test
    public void info_showsSongDetailsInBottomSheet() throws Exception {
        open(0);
        click(R.id.playSong_infoImageButton);

        // The tag must match the one PlaySong shows the sheet with; otherwise findFragmentByTag
        // gives null and requireView on the next line throws.
        SongInfoBottomSheet sheet = (SongInfoBottomSheet) playSong.getSupportFragmentManager().findFragmentByTag("Tag Song Info");
        View view = sheet.requireView();
        File file = new File(MainActivityTest.path("Aurora.mp3"));
        assertEquals("Aurora.mp3", ((TextView) view.findViewById(R.id.songInfoSheet_nameTxtView)).getText());
        // The path row is expected to show the containing folder, not the full file path.
        assertEquals(file.getParent(), ((TextView) view.findViewById(R.id.songInfoSheet_pathTxtView)).getText());
        assertEquals("Ann", ((TextView) view.findViewById(R.id.songInfoSheet_artistTxtView)).getText());
        assertEquals("Dawn", ((TextView) view.findViewById(R.id.songInfoSheet_albumTxtView)).getText());
        // lastModified is cut to whole seconds because MediaLibrary stores DATE_ADDED in seconds,
        // so the expected date is formatted from the same value.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(file.lastModified() / 1000 * 1000),
                ((TextView) view.findViewById(R.id.songInfoSheet_dateTxtView)).getText());

        // Turning the phone recreates the screen, and the sheet with it, from the saved state.
        Bundle state = new Bundle();
        // The state must be saved before destroy so that the bundle holds the fragment manager's
        // state, which lets the new controller recreate the sheet.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(PlaySong.class, playSong.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume();
        playSong = controller.get();
        runTasks();
        sheet = (SongInfoBottomSheet) playSong.getSupportFragmentManager().findFragmentByTag("Tag Song Info");
        assertEquals("Aurora.mp3", ((TextView) sheet.requireView().findViewById(R.id.songInfoSheet_nameTxtView)).getText());
    }

    @Test
    public void back_stopsPlayerAndCloses() throws Exception {
        // A song without cover art, so that no picture decoded on Glide's threads comes back later.
        open(2);
        click(R.id.playSong_backImageButton);

        // IDLE is the shadow player's state after reset, so back must stop and reset the player;
        // release comes only with destroy, as the END check below shows.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(playSong.mediaPlayer).getState());
        assertTrue(playSong.isFinishing());

        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playSong.mediaPlayer).getState());
        // An idle looper after destroy shows nothing is left queued, such as the seek-bar updater
        // reposting itself.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // A control broadcast after destroy must leave the released player in END, so nothing may
        // still react to ACTION_CONTROL.
        playSong.sendBroadcast(new Intent(Service.ACTION_CONTROL).putExtra("action_name", "actionPlay"));
        runTasks();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playSong.mediaPlayer).getState());
    }

    @Test
    public void notification_showsSongOnChannelWithActions() throws Exception {
        open(0);
        Notification notification = notification();

        assertEquals("chanel1", notification.getChannelId());
        assertEquals("Aurora.mp3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(32, notification.getLargeIcon().loadDrawable(playSong).getIntrinsicWidth());
        assertEquals("PlayAction", notification.actions[0].title);
        assertEquals("PauseAction", notification.actions[1].title);
    }

    @Test
    public void notificationActions_pauseAndResumeThePlayer() throws Exception {
        open(0);
        Notification playing = notification();

        // actions[1] is the pause action; send fires its PendingIntent just as a tap on the
        // notification button would.
        playing.actions[1].actionIntent.send();
        runTasks();
        assertPlaying(false);
        Notification paused = notification();
        // A different Notification object shows a new one was posted for the paused state, while
        // the equal media session token shows the session was kept.
        assertNotSame(playing, paused);
        MediaSession.Token session = playing.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        assertEquals(session, paused.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        paused.actions[0].actionIntent.send();
        runTasks();
        assertPlaying(true);
        assertNotSame(paused, notification());
    }
}
