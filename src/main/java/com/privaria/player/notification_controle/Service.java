package com.privaria.player.notification_controle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's play and pause actions and hands each on to the open PlaySong as
 * an ACTION_CONTROL broadcast whose "action_name" extra is the action received.
 */
public class Service extends BroadcastReceiver {

    public static final String ACTION_CONTROL = "com.privaria.player.ACTION_CONTROL";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent(ACTION_CONTROL).putExtra("action_name", intent.getAction()));
    }
}
