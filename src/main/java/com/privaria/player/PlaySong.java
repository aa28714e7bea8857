/*
 * Plays one audio file chosen by path in a MediaPlayer, shows its title, artist and embedded
 * cover, and steps through a list of paths passed in the same intent. onCreate looks the start
 * path up in MediaStore with getFullSongInfo, finds its position in pathsList with
 * getCurrentSongIndex, and prepares the player asynchronously. The next and previous buttons wrap
 * around the list, and updateInfo keeps currentIndex matched to the shown song. A main-thread
 * runnable reposts itself to copy the player's position to the seek bar and time labels. Play and
 * pause arrive from the buttons or from control broadcasts, and only the broadcast path through
 * onSongPlay and onSongPause rebuilds the notification.
 */
package com.privaria.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.privaria.player.notification_controle.NotificationHelper;
import com.privaria.player.notification_controle.PlayController;
import com.privaria.player.notification_controle.Service;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class PlaySong extends AppCompatActivity implements PlayController {

    /**
     * Intent extra keys: the start song's path and the list of paths the player steps through.
     */
    String PATH_STRING = "path";
    String PATHS_ARRAY_STRING = "paths_arr";

    MediaPlayer mediaPlayer;

    /**
     * Taken from the intent's data URI when there is one, otherwise parsed from the looked-up
     * song's path; it is used only for the first song.
     */
    Uri dataSource = null;

    /**
     * The next and previous buttons and getCurrentSongIndex read this without a null check, so the
     * intent must carry the list.
     */
    ArrayList<String> pathsList;

    TextView titleTextView, artistTextView, progressTextView, maxTextView;
    CircleImageView imageView;
    ImageButton play, stop, moveNext, movePrevious;

    /**
     * Position of the shown song in pathsList; getCurrentSongIndex gives 0 when the path is not in
     * the list.
     */
    private int currentIndex;

    /**
     * The song now shown; the next and previous buttons replace it, and the notification and the
     * info sheet read it.
     */
    private Song song;

    NotificationHelper helper;
    Handler handler;
    private final int DELAY_MILLIS = 0;

    public PlaySong() {
        // The helper gets the activity itself, before onCreate has run.
        helper = new NotificationHelper(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_song);
        // Registered first so that play and pause broadcasts reach broadcastReceiver; onDestroy
        // unregisters it.
        registerReceiver(broadcastReceiver, new IntentFilter(Service.ACTION_CONTROL));
        Intent intent = getIntent();
        final String startPath =  intent.getStringExtra(PATH_STRING);
        // When no MediaStore row has exactly this DATA path, getFullSongInfo gives only the file
        // name and path.
        song = getFullSongInfo(startPath);

        pathsList = intent.getStringArrayListExtra(PATHS_ARRAY_STRING);

        // A data URI on the intent takes priority over the looked-up path as the first source.
        if (intent.getData() == null){
            dataSource = Uri.parse(song.getPath());
        }else{
            dataSource = intent.getData();
        }
        // This needs pathsList, so it runs only after the extra has been read.
        currentIndex = getCurrentSongIndex(startPath);


        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(dataSource.toString());
            // prepareAsync returns at once; the listener below starts playback when preparation
            // finishes.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    // The pause-then-play pair goes through the PlayController methods, so
                    // playback keeps running with the pause button visible, and each call creates
                    // the notification again for the current song.
                    onSongPause();
                    onSongPlay();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        SeekBar seekBar = findViewById(R.id.playSong_seekBar);

        play = findViewById(R.id.playSong_startButton);
        stop = findViewById(R.id.playSong_stopButton);
        // The pause button shows from the start because playback begins on its own once prepared.
        play.setVisibility(View.INVISIBLE);
        stop.setVisibility(View.VISIBLE);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });

        moveNext = findViewById(R.id.playSong_moveToNext);
        movePrevious = findViewById(R.id.playSong_moveToPrevious);

        moveNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Next wraps from the last index to 0; with 3 paths and currentIndex 2, the path
                // at index 0 is loaded.
                if(currentIndex != pathsList.size()-1){
                    song = getFullSongInfo(pathsList.get(currentIndex+1));
                }else{
                    song = getFullSongInfo(pathsList.get(0));
                }
                try {
                    // Stop and reset put the player back in its idle state, where setDataSource is
                    // allowed again.
                    pause();
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(song.getPath());
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                play();
                // This also recomputes currentIndex from the new song's path.
                updateInfo(song);
            }
        });

        movePrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Previous wraps from index 0 to the last path; with 3 paths and currentIndex 0,
                // the path at index 2 is loaded.
                if(currentIndex != 0){
                    song = getFullSongInfo(pathsList.get(currentIndex-1));
                }else{
                    song = getFullSongInfo(pathsList.get(pathsList.size()-1));
                }
                try {
                    pause();
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(song.getPath());
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                play();
                updateInfo(song);
            }
        });

        handler = new Handler();
        // This runs at once on the main thread and then reposts itself with DELAY_MILLIS, which
        // is 0, so the seek bar refreshes on every pass of the message loop.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Duration and position are both in milliseconds, so the bar's range matches the
                // value passed to seekTo below.
                seekBar.setMax(mediaPlayer.getDuration());
                seekBar.setProgress(mediaPlayer.getCurrentPosition());

                // The text views are looked up further down in onCreate, after this runnable's
                // first immediate run, so the first pass skips the labels.
                if(progressTextView != null){
                    updateProgressTextViews(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }

                handler.postDelayed(this, DELAY_MILLIS);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the loop's own setProgress calls arrive with
                // fromUser false and would otherwise seek to the current position on every pass.
                if(fromUser){
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses while the thumb is held and always resumes on release, even if
                // it was paused before.
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                play();
            }
        });
        titleTextView = findViewById(R.id.playSong_titleTxtView);
        artistTextView = findViewById(R.id.playSong_artistTxtView);
        imageView = findViewById(R.id.playSong_songImage);
        progressTextView = findViewById(R.id.playSong_txtView_Progress);
        maxTextView = findViewById(R.id.playSong_txtView_Max);

        // This runs only after the views are found, because updateInfo writes to them.
        updateInfo(song);

        ImageButton back = findViewById(R.id.playSong_backImageButton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageButton details = findViewById(R.id.playSong_infoImageButton);
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sheet shows the folder that holds the file, not the full file path.
                String path = getFormattedPath(song.getPath());

                SongInfoBottomSheet songInfoBottomSheet = new SongInfoBottomSheet(song.getName(),
                        path, song.getArtist(), song.getAlbum(), song.getDate_created());

                songInfoBottomSheet.show(getSupportFragmentManager(), "Tag Song Info");
            }
        });
    }

    /**
     * This refreshes the title, artist and cover art, and keeps currentIndex in step with the
     * song now shown.
     */
    private void updateInfo(Song s){
        titleTextView.setText(s.getName());
        artistTextView.setText(s.getArtist());

        // Glide gets the decoded cover, or null when the file has no embedded picture.
        Glide.with(this).load(getAlbumImage(s.getPath())).centerCrop().into(imageView);

        currentIndex = getCurrentSongIndex(s.getPath());
    }

    /**
     * Formats milliseconds as minutes and seconds with no zero padding; 65000 ms shows as 1:5.
     */
    private void updateProgressTextViews(int currentDuration, int totalDuration)
    {
        // UTC so that the local time zone offset does not shift the minutes
        Calendar maxDuration = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        maxDuration.setTimeInMillis(totalDuration);
        Calendar currDuration = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        currDuration.setTimeInMillis(currentDuration);

        String timePlayed = currDuration.get(Calendar.MINUTE) + ":" + currDuration.get(Calendar.SECOND);
        String totalTime = maxDuration.get(Calendar.MINUTE) + ":" + maxDuration.get(Calendar.SECOND);

        progressTextView.setText(timePlayed);
        maxTextView.setText(totalTime);
    }

    /**
     * Shows only the pause button and starts playback; unlike onSongPlay, it does not touch the
     * notification.
     */
    private void play()
    {
        play.setVisibility(View.INVISIBLE);
        stop.setVisibility(View.VISIBLE);

        mediaPlayer.start();
    }

    /**
     * Shows only the play button and pauses; unlike onSongPause, it does not touch the
     * notification.
     */
    private void pause(){
        play.setVisibility(View.VISIBLE);
        stop.setVisibility(View.INVISIBLE);
        mediaPlayer.pause();
    }

    /**
     * This scans every external audio row and matches on exact DATA equality. When nothing matches,
     * the song has only its file name and path. The date string is built for each row before the
     * comparison.
     */
    private Song getFullSongInfo(String songPath){
        // Stays null when no row matches, so the fallback below can build a Song from the path
        // alone.
        Song song = null;

        String[] PROJECTION = new String[]{
                MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.DATE_ADDED
        };
        Uri uriAudioList = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(uriAudioList, PROJECTION, null,
                null, null, null);

        while(cursor.moveToNext()){
            String songName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
            String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
            String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_ADDED));

            Calendar calendar = Calendar.getInstance();
            // DATE_ADDED holds seconds, so it is scaled to milliseconds; 1000 becomes 1000000.
            calendar.setTimeInMillis(dateAdded * 1000L);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            String date = formatter.format(calendar.getTime());

            if(path.equals(songPath)){
                song = new Song(songName, path, artist, album, date);
                break;
            }
        }

        cursor.close();
        // A null path with no match returns null.
        if (song == null && songPath != null) {
            song = new Song(new File(songPath).getName(), songPath, null, null, null);
        }
        return song;
    }

    /**
     * Compares each entry with songPath by equals; the first match wins, so duplicates resolve to
     * the earliest position, and no match gives 0.
     */
    private int getCurrentSongIndex(String songPath){
        int index = 0;
        int position = 0;
        for(String path : pathsList){
            if(songPath.equals(pathsList.get(position))){
                index = position;
                break;
            }
            position++;
        }
        return index;
    }

    /**
     * Drops the last segment and joins the rest with slashes; /storage/music/a.mp3 splits into "",
     * storage, music and a.mp3 and gives /storage/music, while a path with no slash gives an empty
     * string.
     */
    private String getFormattedPath(String fullPath){
        String[] strings = fullPath.split("/");
        StringBuilder pathBuilder = new StringBuilder();
        for(int i=0;i<strings.length-1;i++){
            pathBuilder.append(strings[i]);
            if(i != strings.length-2){
                pathBuilder.append("/");
            }
        }
        return pathBuilder.toString();
    }

    /**
     * Returns the embedded picture decoded as a Bitmap, or null when the file has none or reading
     * fails.
     */
    private Bitmap getAlbumImage(String path) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            byte[] data = mmr.getEmbeddedPicture();
            mmr.release();
            if(data != null){
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // The player is stopped and reset before leaving; onDestroy releases it later.
        mediaPlayer.stop();
        mediaPlayer.reset();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The seek bar loop, the control receiver, the player and the media session end with the
        // screen.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(broadcastReceiver);
        mediaPlayer.release();
        helper.release();
        super.onDestroy();
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry an action_name extra; values other than actionPlay and
            // actionPause are ignored.
            String action_name = intent.getExtras().getString("action_name");

            if(action_name.equals("actionPlay")){
                onSongPlay();
            }
            if(action_name.equals("actionPause")){
                onSongPause();
            }
        }
    };

    @Override
    public void onSongPlay() {
        play();
        helper.createNotification(song.getName(), song.getArtist(), getAlbumImage(song.getPath()));
    }

    @Override
    public void onSongPause() {
        // The pause counterpart of onSongPlay, with the same notification details.
        pause();
        helper.createNotification(song.getName(), song.getArtist(), getAlbumImage(song.getPath()));
    }
}
