/*
 * Wraps one MediaPlayer loaded from a raw resource, with the name, state code and volume fields
 * that SoundManager and FadeTask use. A channel set to state 7, by completion, the position
 * watcher, a fade to zero or stopAll, is stopped and released by the next releaseStopped call,
 * which removes it from both shared lists. stopAll blocks its caller for a few hundred
 * milliseconds while it fades everything out itself.
 */
package com.prirovia.bookcommon;

import android.media.MediaPlayer;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Timer;

final class SoundChannel implements MediaPlayer.OnCompletionListener {
    long duration = 0;
    boolean finished = false;
    MediaPlayer player;
    int state;
    String name;
    PositionWatcher watcher;
    float volume;
    float volumeStep;
    float targetVolume;

    SoundChannel() {
    }

    public static void stopAll() {
        int i;
        int i2;
        // Setting stopping makes a running FadeTask cancel itself; the loop waits up to 5 × 30 ms
        // for it to clear the flag.
        SoundManager.stopping = true;
        SoundManager.cancelFadeTimer();
        for (int tries = 0; SoundManager.stopping && tries < 5; tries++) {
            SystemClock.sleep(30);
        }
        SoundManager.fadingSounds.clear();
        SoundManager.stopping = false;
        SoundGroup.cancelAll(SoundManager.groups);
        // Fade every channel out in five steps before marking it stopped
        ArrayList steps = new ArrayList();
        // Example: volume 0.5 gives a step of 0.1, so the five passes bring it to about zero in
        // roughly 150 ms.
        for (i = 0; i < SoundManager.sounds.size(); i++) {
            steps.add(Float.valueOf(((SoundChannel) SoundManager.sounds.get(i)).volume / 5.0f));
        }
        for (i = 0; i < 5; i++) {
            for (i2 = 0; i2 < SoundManager.sounds.size(); i2++) {
                float volume = ((SoundChannel) SoundManager.sounds.get(i2)).volume - ((Float) steps.get(i2)).floatValue();
                if (((SoundChannel) SoundManager.sounds.get(i2)).player != null) {
                    ((SoundChannel) SoundManager.sounds.get(i2)).player.setVolume(volume, volume);
                }
                ((SoundChannel) SoundManager.sounds.get(i2)).volume = volume;
            }
            SystemClock.sleep(30);
        }
        for (i = 0; i < SoundManager.sounds.size(); i++) {
            ((SoundChannel) SoundManager.sounds.get(i)).state = 7;
        }
        releaseStopped();
    }

    public static void releaseStopped() {
        int i;
        // Waits up to 50 ms for a FadeTask tick to finish before touching the lists.
        for (int tries = 0; SoundManager.fadeRunning && tries < 5; tries++) {
            SystemClock.sleep(10);
        }
        // releasing blocks a second entry and makes FadeTask skip its tick in the meantime.
        if (!SoundManager.releasing) {
            SoundManager.releasing = true;
            // Channels in state 7 are stopped and released
            for (i = SoundManager.sounds.size() - 1; i >= 0; i--) {
                SoundChannel soundChannel = (SoundChannel) SoundManager.sounds.get(i);
                if (!(soundChannel == null || soundChannel.state != 7)) {
                    SoundManager.sounds.remove(soundChannel);
                    SoundManager.fadingSounds.remove(soundChannel);
                    if (soundChannel.player != null) {
                        soundChannel.player.stop();
                        soundChannel.player.release();
                    }
                    soundChannel.player = null;
                    if (AppState.platformCode.equals("03") && soundChannel.watcher != null) {
                        soundChannel.watcher.cancel();
                        soundChannel.watcher = null;
                    }
                    if (AppState.platformCode.equals("03")) {
                        System.gc();
                    }
                }
            }
            // With nothing left to fade, the fade timer is no longer needed.
            if (SoundManager.fadingSounds.size() == 0) {
                SoundManager.cancelFadeTimer();
            }
            SoundManager.releasing = false;
        }
    }

    public final boolean load(String filename, int state, boolean looping) {
        releaseStopped();
        name = filename;
        this.state = state;
        if (AppState.musicDuration < 0.0f && player != null) {
            AppState.musicDuration = player.getDuration();
        }
        // Example: "drip-01.ogg" becomes resource name "a_drip_01"; an identifier of 0 means no
        // such resource exists.
        filename = "a_" + filename.split("\\.")[0].replaceAll("[-]", "_");
        int identifier = AppState.context.getResources().getIdentifier(filename, "raw", AppState.packageName);
        if (identifier == 0) {
            return false;
        }
        // MediaPlayer.create returns null when it cannot prepare the resource.
        player = MediaPlayer.create(AppState.context, identifier);
        if (player == null) {
            return false;
        }
        player.setOnCompletionListener(this);
        // Files loaded as looping get no watcher.
        if (AppState.platformCode.equals("03") && !looping) {
            Timer timer = new Timer();
            watcher = new PositionWatcher(this);
            watcher.player = player;
            watcher.channel = this;
            watcher.duration = player.getDuration();
            timer.schedule(watcher, 0, 10);
        }
        return true;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        // Marks the channel for the next releaseStopped.
        this.finished = true;
        this.state = 7;
    }
}
