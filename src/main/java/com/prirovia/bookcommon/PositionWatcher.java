/*
 * On platform code "03", polls a non-looping channel's player every 10 ms and, once playback
 * passes its length minus 100 ms (4900 for a 5000 ms file), pauses it and marks the channel
 * finished and state 7.
 */
package com.prirovia.bookcommon;

import android.media.MediaPlayer;

import java.util.TimerTask;

final class PositionWatcher extends TimerTask {
    final SoundChannel owner;
    MediaPlayer player;
    int duration;
    SoundChannel channel;

    PositionWatcher(SoundChannel soundChannel) {
        owner = soundChannel;
    }

    @Override
    public final void run() {
        try {
            if (player == null) {
                cancel();
            } else if (player.getCurrentPosition() > this.duration - 100) {
                // Stop shortly before the end and mark the channel finished
                player.pause();
                player = null;
                channel.finished = true;
                channel.state = 7;
                cancel();
            }
        } catch (IllegalStateException e) {
        }
    }
}
