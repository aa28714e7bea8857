/*
 * Callbacks for reacting to a song being played or paused.
 */
package com.privaria.player.notification_controle;

public interface PlayController {
    void onSongPlay();
    void onSongPause();
}
