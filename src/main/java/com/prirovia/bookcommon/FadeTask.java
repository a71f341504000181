package com.prirovia.bookcommon;

import java.util.TimerTask;

/**
 * Runs each tick on the shared fade timer. Moves every fading channel one volumeStep toward its
 * target, clamping at the target.
 */
final class FadeTask extends TimerTask {
    @Override
    public final void run() {
        // Skips the tick while releaseStopped is removing channels. fadeRunning makes
        // releaseStopped wait in turn.
        if (!SoundManager.releasing) {
            int once = 0;
            SoundManager.fadeRunning = true;
            // Runs backwards because channels are removed from fadingSounds inside the loop.
            int idx = SoundManager.fadingSounds.size() - 1;
            while (idx >= 0) {
                SoundChannel channel = (SoundChannel) SoundManager.fadingSounds.get(idx);
                if (channel != null) {
                    int batchFinished;
                    int batchRelease;
                    float volume = channel.volume + channel.volumeStep;
                    if (!channel.finished) {
                        // Falling to a zero target means fade-out, so the channel is marked state
                        // 7. Reaching any other target only ends the fade.
                        if (channel.volumeStep < 0.0f) {
                            if (volume > channel.targetVolume) {
                                batchFinished = 0;
                                batchRelease = 0;
                            } else {
                                volume = channel.targetVolume;
                                if (volume == 0.0f) {
                                    batchRelease = 1;
                                    batchFinished = 1;
                                } else {
                                    batchRelease = 0;
                                    batchFinished = 1;
                                }
                            }
                        } else if (volume < channel.targetVolume) {
                            batchFinished = 0;
                            batchRelease = 0;
                        } else {
                            volume = channel.targetVolume;
                            batchRelease = 0;
                            batchFinished = 1;
                        }
                        channel.volume = volume;
                        if (channel.player != null) {
                            channel.player.setVolume(volume, volume);
                        }
                    } else {
                        // A channel whose sound has finished drops straight to silence and is
                        // marked for release.
                        channel.volume = 0.0f;
                        if (channel.player != null) {
                            channel.player.setVolume(0.0f, 0.0f);
                        }
                        batchRelease = 1;
                        batchFinished = 1;
                    }
                    if (batchFinished != 0) {
                        SoundManager.fadingSounds.remove(channel);
                    }
                    if (batchRelease != 0) {
                        channel.state = 7;
                        once = 1;
                    }
                }
                idx--;
            }
            // Cleared before releaseStopped, which would otherwise wait on it.
            SoundManager.fadeRunning = false;
            if (once != 0) {
                SoundChannel.releaseStopped();
            }
            // When nothing is left, or stopAll is waiting, stop the timer and clear stopping so
            // stopAll can go on.
            if (SoundManager.fadingSounds.size() == 0 || SoundManager.stopping) {
                cancel();
                SoundManager.cancelFadeTimer();
                SoundManager.stopping = false;
            }
        }
    }

}
