/*
 * Runs on the shared fade timer, one tick every AppState.tickSeconds, and moves each channel in
 * SoundManager.fadingSounds one volumeStep toward its targetVolume. A channel leaves the list on
 * reaching its target. One that ends at zero, or has finished playing, is marked state 7 and freed
 * through SoundChannel.releaseStopped after the loop. The task cancels itself and the timer once
 * nothing is left to fade or stopAll has set stopping.
 */
package com.prirovia.bookcommon;

import java.util.TimerTask;

final class FadeTask extends TimerTask {
    @Override
    public final void run() {
        // A tick is skipped while releaseStopped is removing channels, since both change the same
        // lists.
        if (!SoundManager.releasing) {
            int releaseNeeded = 0;
            // fadeRunning lets releaseStopped wait briefly for this loop to end.
            SoundManager.fadeRunning = true;
            // Walks backward so removing the current channel does not shift the ones still to
            // visit.
            int idx = SoundManager.fadingSounds.size() - 1;
            while (idx >= 0) {
                SoundChannel channel = (SoundChannel) SoundManager.fadingSounds.get(idx);
                if (channel != null) {
                    int fadeDone;
                    int release;
                    float volume = channel.volume + channel.volumeStep;
                    if (!channel.finished) {
                        if (channel.volumeStep < 0.0f) {
                            // Example: volume 0.25, step -0.1 and target 0 give 0.15, then 0.05,
                            // then -0.05, which is clamped to 0 and marks the channel for release.
                            if (volume > channel.targetVolume) {
                                fadeDone = 0;
                                release = 0;
                            } else {
                                volume = channel.targetVolume;
                                if (volume == 0.0f) {
                                    release = 1;
                                    fadeDone = 1;
                                } else {
                                    release = 0;
                                    fadeDone = 1;
                                }
                            }
                        } else if (volume < channel.targetVolume) {
                            fadeDone = 0;
                            release = 0;
                        } else {
                            volume = channel.targetVolume;
                            release = 0;
                            fadeDone = 1;
                        }
                        channel.volume = volume;
                        if (channel.player != null) {
                            channel.player.setVolume(volume, volume);
                        }
                    } else {
                        // A finished channel is silenced and released at once, whatever its
                        // target.
                        channel.volume = 0.0f;
                        if (channel.player != null) {
                            channel.player.setVolume(0.0f, 0.0f);
                        }
                        release = 1;
                        fadeDone = 1;
                    }
                    if (fadeDone != 0) {
                        SoundManager.fadingSounds.remove(channel);
                    }
                    if (release != 0) {
                        channel.state = 7;
                        releaseNeeded = 1;
                    }
                }
                idx--;
            }
            // Cleared before releaseStopped, which would otherwise wait on it.
            SoundManager.fadeRunning = false;
            if (releaseNeeded != 0) {
                SoundChannel.releaseStopped();
            }
            // Clearing stopping is what ends stopAll's wait.
            if (SoundManager.fadingSounds.size() == 0 || SoundManager.stopping) {
                cancel();
                SoundManager.cancelFadeTimer();
                SoundManager.stopping = false;
            }
        }
    }

}
