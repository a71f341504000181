/*
 * Runs once on a Timer thread when the delay ends: it starts the starter channel's player, then
 * fades the fader channel, which may be a different channel, to its target volume.
 */
package com.prirovia.bookcommon;

import java.util.TimerTask;

/**
 * Runs once, after the delay of a music entry: starts the channel's player and fades the channel
 * to its targetVolume over fadeSeconds.
 */
final class DelayedFadeTask extends TimerTask {
    final SoundChannel starter;
    final SoundChannel fader;
    final float fadeSeconds;

    DelayedFadeTask(SoundChannel starter, SoundChannel fader, float fadeSeconds, int delayMs) {
        this.starter = starter;
        this.fader = fader;
        this.fadeSeconds = fadeSeconds;
    }

    @Override
    public final void run() {
        // Cancelled first so the task runs at most once, even if it was scheduled to repeat.
        cancel();
        // A channel released during the delay has no player left and is not faded.
        if (starter.player == null) {
            return;
        }
        starter.player.start();
        // The fade goes to the fader's own targetVolume, so that value must be set before the
        // delay ends.
        SoundManager.setVolumeFade(fader, fader.targetVolume, fadeSeconds, 0);
    }
}
