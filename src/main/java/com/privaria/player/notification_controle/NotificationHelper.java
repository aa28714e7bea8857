/*
 * Posts one media-style notification showing the track title, artist and artwork with play and
 * pause buttons. createNotification fetches the notification manager, creates a MediaSession once,
 * wraps the play and pause intents in PendingIntents, registers the channel and posts the
 * notification. The session lasts across calls until release frees it.
 */
package com.privaria.player.notification_controle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Build;

import com.privaria.player.R;

public class NotificationHelper {
    // Actions

    Context context;
    private  static final String actionPlay="actionPlay";
    private static  final String actionPause="actionPause";
    public static final String CHANNEL_1_ID = "chanel1";
    /**
     * Assigned on every createNotification call and read by createChannel, so createChannel called
     * on its own before that finds it null.
     */
    NotificationManager notificationManager ;
    MediaSession mediaSession;
    public NotificationHelper(Context context) {
        this.context = context;

    }

    public  void createNotification(String title, String artist, Bitmap largeIcon){
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One session serves every notification this helper posts.
        if (mediaSession == null) {
            mediaSession = new MediaSession(context,"TAG");
        }
        Intent playIntent = new Intent(context,Service.class).setAction(actionPlay);
        // Both intents use request code 0 but stay distinct PendingIntents because their actions
        // differ; FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(context,0,playIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pauseIntent = new Intent(context,Service.class).setAction(actionPause);
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context,0,pauseIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        // The compact-view indices 0 and 1 refer to the actions in the order they are added, so
        // play comes first and pause second.
        Notification.Builder notification  = new Notification.Builder(context, CHANNEL_1_ID)
                .setSmallIcon(R.drawable.vee_notification_icon)
                .setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(largeIcon)
                .addAction(new Notification.Action(R.drawable.ic_play_black_24dp,"PlayAction",playPendingIntent))
                .addAction(new Notification.Action(R.drawable.ic_pause_black_24dp,"PauseAction",pausePendingIntent))
                .setStyle(new Notification.MediaStyle()
                        .setShowActionsInCompactView(0,1)
                        .setMediaSession(mediaSession.getSessionToken()))
                .setPriority(Notification.PRIORITY_LOW);

        // On Oreo and up the channel must exist before notify, or the notification is not shown.
        createChannel();
        // The fixed ID 0 makes each call replace the previous notification instead of adding
        // another.
        notificationManager.notify(0,notification.build());

    }

    // On Android Oreo and up, creates the notification channel
    // (channel ID / channel name / low importance); returns null on older versions
    public NotificationChannel createChannel(){
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationChannel = new NotificationChannel(CHANNEL_1_ID,"main notification",NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return notificationChannel;
    }

    public void release(){
        if (mediaSession != null) {
            mediaSession.release();
        }
    }



}
