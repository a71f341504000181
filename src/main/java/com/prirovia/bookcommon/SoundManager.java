/*
 * Static sound mixer built on MediaPlayer channels. sounds holds every live SoundChannel,
 * fadingSounds holds the ones a shared Timer running FadeTask is moving toward a target volume,
 * and groups holds the random-play groups, whose own timers run RandomPlayTask. Channels carry
 * state codes: 4 for one-off sounds, 2 for channels that fadeOutMusic fades and resumeAll
 * restarts, 6 once fadeOutMusic has faded them, 7 for removal by SoundChannel.releaseStopped, and
 * groupId * 100 + 1 for group channels. Most play calls free stopped channels first. The flags
 * releasing, fadeRunning and stopping coordinate the timer thread with callers.
 */
package com.prirovia.bookcommon;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

public final class SoundManager {
    /**
     * Created lazily by getInstance; all fields and methods are static, so the instance carries no
     * state.
     */
    private static SoundManager instance = null;
    static ArrayList sounds = new ArrayList();
    /**
     * Channels in mid-fade; setVolumeFade lists each at most once, so FadeTask's single remove
     * takes it out fully.
     */
    static ArrayList fadingSounds = new ArrayList();
    /**
     * Holds the random groups, repeating and one-shot, so cancelAll reaches their timers.
     */
    static ArrayList groups = new ArrayList();
    /**
     * True from when setVolumeFade creates fadeTimer until cancelFadeTimer cancels it; it stops a
     * second timer from being started while fadingSounds is empty but the first timer still runs.
     */
    public static boolean fadeStarted = false;
    /**
     * Set by releaseStopped while it removes channels.
     */
    public static boolean releasing = false;
    /**
     * Set by FadeTask during its loop.
     */
    public static boolean fadeRunning = false;
    public static boolean soundEnabled = true;
    private static Timer fadeTimer;
    /**
     * Set by SoundChannel.stopAll and cleared by FadeTask when it cancels itself, or by stopAll
     * after its wait.
     */
    public static boolean stopping = false;

    protected SoundManager() {
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Moves a channel's volume to volume over the given seconds. delayMs is the first delay in ms
     * and is used only when this call starts the shared timer. Example: volume 1.0 to 0 over 0.5 s
     * with tickSeconds 0.05 gives a step of -0.1 per tick, so the fade takes 10 ticks.
     */
    public static void setVolumeFade(SoundChannel soundChannel, float volume, float seconds, int delayMs) {
        if (soundChannel != null) {
            // A finished channel faded to zero is restarted silently and its fade cut to 0.01 s,
            // which becomes an immediate change when a tick is longer than that.
            if (soundChannel.finished && volume == 0.0f) {
                soundChannel.volume = 0.0f;
                if (soundChannel.player != null) {
                    try {
                        soundChannel.player.setVolume(0.0f, 0.0f);
                        soundChannel.player.start();
                        seconds = 0.01f;
                    } catch (IllegalStateException e) {
                        // A player that cannot start is only marked for release and is never added
                        // to the fade list.
                        soundChannel.state = 7;
                        return;
                    }
                } else {
                    seconds = 0.01f;
                }
            }
            // Start the shared timer only when nothing is fading and no timer is running. The
            // check comes before the add so the first channel starts it. The period is one tick in
            // ms, e.g. tickSeconds 0.05 gives 50 ms, and the first tick comes one tick after delayMs,
            // so that it finds the channels of this call added and their steps set.
            if (fadingSounds.size() == 0 && !fadeStarted) {
                fadeStarted = true;
                fadeTimer = new Timer();
                FadeTask fadeTask = new FadeTask();
                fadeTimer.schedule(fadeTask, delayMs + (int) (AppState.tickSeconds * 1000.0f), (int) (AppState.tickSeconds * 1000.0f));
            }
            // Listed at most once, so FadeTask's single remove takes it out.
            if (fadingSounds.indexOf(soundChannel) == -1) {
                fadingSounds.add(soundChannel);
            }
            // A second call for a channel already fading just replaces its target and step.
            soundChannel.targetVolume = volume;
            // volume now holds the distance still to travel.
            volume = soundChannel.targetVolume - soundChannel.volume;
            // Fades shorter than one tick are applied at once
            if (seconds < AppState.tickSeconds) {
                // The full distance becomes the step, so the next tick overshoots, clamps to the
                // target and removes the channel, marking it for release when the target is 0.
                soundChannel.volumeStep = volume;
                soundChannel.volume = soundChannel.targetVolume;
                if (soundChannel.player != null) {
                    soundChannel.player.setVolume(soundChannel.volume, soundChannel.volume);
                }
            } else {
                // Per-tick step is distance * tickSeconds / seconds.
                soundChannel.volumeStep = (soundChannel.targetVolume - soundChannel.volume) * AppState.tickSeconds;
                // Example: a distance of -0.6 over 2 s with tickSeconds 0.05 gives -0.015 per
                // tick.
                soundChannel.volumeStep /= seconds;
            }
        }
    }

    /**
     * Starts the file at once as a state 4 channel and returns its length in ms, or 0 when the
     * resource is missing or cannot be created.
     */
    public static float playSound(String name, float volume) {
        SoundChannel.releaseStopped();
        SoundChannel soundChannel = createChannel(name, volume, 4);
        float duration = 0.0f;
        if (soundChannel != null && soundChannel.player != null) {
            soundChannel.player.start();
            soundChannel.duration = soundChannel.player.getDuration();
            duration = soundChannel.player.getDuration();
        }
        return duration;
    }

    /**
     * Fades out every channel in state 2, then loads without starting, keeping the caller's
     * state. Returns the length in ms, or 0.
     */
    public static float loadSound(String name, float volume, int state) {
        float duration;
        // Runs before createChannel, so a new channel loaded with state 2 is not caught by this
        // fade.
        fadeOutMusic();
        SoundChannel soundChannel = createChannel(name, volume, state);
        if (soundChannel == null || soundChannel.player == null) {
            duration = 0.0f;
        } else {
            soundChannel.duration = soundChannel.player.getDuration();
            duration = soundChannel.player.getDuration();
        }
        return duration;
    }

    /**
     * Loads without looping, so on platform "03" a position watcher is attached; the channel joins
     * sounds only if loading succeeded, and null is returned otherwise.
     */
    private static SoundChannel createChannel(String name, float volume, int state) {
        SoundChannel soundChannel = new SoundChannel();
        if (soundChannel.load(name, state, false)) {
            sounds.add(soundChannel);
            soundChannel.volume = volume;
            soundChannel.state = state;
            if (soundChannel.player != null) {
                soundChannel.player.setVolume(volume, volume);
            }
        } else {
            soundChannel = null;
        }
        return soundChannel;
    }

    public static void playBackground(String filename) {
        // An empty description leaves whatever is playing untouched, with no fade-out.
        if (!filename.equals("")) {
            playGroup(filename, AppState.musicGroup);
        }
    }

    /**
     * Applies a group description. It starts or re-fades each listed file in group groupId. It fades
     * out channels of this group, one-off sounds (state 4), and for the music group any group
     * channel, unless listed again.
     */
    public static void playGroup(String description, int groupId) {
        // Example: group 3 gives state 301; every group code ends in 01, which the state % 100 ==
        // 1 test below relies on.
        int stateCode = (groupId * 100) + 1;
        SoundChannel.releaseStopped();
        // Collected before the entries are read; an entry that reuses a channel takes it back out.
        ArrayList fadeOuts = new ArrayList();
        for (int i3 = 0; i3 < sounds.size(); i3++) {
            SoundChannel soundChannel = (SoundChannel) sounds.get(i3);
            if (soundChannel.state == stateCode || soundChannel.state == 4 || (groupId == AppState.musicGroup && soundChannel.state % 100 == 1)) {
                fadeOuts.add(soundChannel);
            }
        }
        if (groupId == AppState.musicGroup) {
            // The music group replaces all random groups.
            SoundGroup.cancelAll(groups);
        }
        // When muted nothing starts or fades, though a music-group call has still cancelled the
        // random groups.
        if (!AppState.muted) {
            // Entries are separated by '/', their fields by '|': volume, fade time, mode, delay, file
            String[] entries = description.split("/");
            for (int i4 = 0; i4 < entries.length; i4++) {
                String[] fields = entries[i4].split("\\|");
                // Entries with fewer than five fields are skipped; a non-numeric field throws
                // NumberFormatException out of this method.
                if (fields.length >= 5) {
                    // Volume is in percent and both times are in tenths of a second:
                    // "80|15|0|0|rain.ogg" means volume 0.8, a 1.5 s fade-in, looping mode 0 and
                    // no delay.
                    float volume = Float.parseFloat(fields[0]) / 100.0f;
                    float fadeTime = Float.parseFloat(fields[1]) / 10.0f;
                    int mode = Integer.parseInt(fields[2]);
                    float delay = Float.parseFloat(fields[3]) / 10.0f;
                    String file = fields[4];
                    // Entries with no file or zero volume start nothing; they only lift a
                    // still-negative musicDuration to 0.
                    if (file.length() > 0 && volume > 0.0f) {
                        if (mode >= 254) {
                            // Modes 254 and up play files picked at random from a comma-separated list
                            boolean oneShot = mode == 254;
                            // Mode 254 plays once; any higher mode keeps rescheduling itself.
                            SoundGroup group = new SoundGroup();
                            float fixedDelay = 0.0f;
                            // An optional "N!" prefix fixes the first delay at N ms, and an empty
                            // N means 0. fixedDelay stores it as -1-N so that any negative
                            // fixedDelay means fixed. Example "1500!a,b" gives fixedDelay = -1501
                            // and a first delay of 1500 ms.
                            String[] parts = file.split("!");
                            if (parts.length == 2) {
                                if (parts[0].length() == 0) {
                                    parts[0] = "0.0";
                                }
                                fixedDelay = -1.0f - Float.valueOf(parts[0]).floatValue();
                                file = parts[1];
                            }
                            group.files = file.split(",");
                            group.volume = volume;
                            // Here the fade and delay fields are reused as the delay range in
                            // seconds, so "60|20|255|50|a,b" waits 2 to 5 s between plays.
                            group.minDelay = fadeTime;
                            group.maxDelay = delay;
                            group.index = -1;
                            float firstDelay;
                            if (fixedDelay < 0.0f) {
                                firstDelay = -fixedDelay - 1.0f;
                            } else {
                                Random random = new Random();
                                random.setSeed(System.currentTimeMillis());
                                // Without a prefix, the first delay is drawn from the same range,
                                // in ms.
                                firstDelay = fixedDelay + (1000.0f * ((random.nextFloat() * (group.maxDelay - group.minDelay)) + group.minDelay));
                            }
                            RandomPlayTask randomPlayTask = new RandomPlayTask(group);
                            randomPlayTask.maxDelay = group.maxDelay;
                            randomPlayTask.minDelay = group.minDelay;
                            randomPlayTask.oneShot = oneShot;
                            randomPlayTask.volume = volume;
                            group.timer = new Timer();
                            randomPlayTask.timer = group.timer;
                            group.timer.schedule(randomPlayTask, (int) firstDelay, 1000000);
                            groups.add(group);
                        } else {
                            SoundChannel channel = null;
                            // Mode 1 always loads a new channel; other modes reuse a live channel
                            // of the same name.
                            if (mode != 1) {
                                channel = findChannel(file);
                            }
                            int startFade;
                            if (channel == null) {
                                SoundChannel soundChannel2 = new SoundChannel();
                                // Only mode 0 loops, and looping channels get no position watcher.
                                boolean looping = mode == 0;
                                if (!soundChannel2.load(file, stateCode, looping)) {
                                    continue;
                                }
                                sounds.add(soundChannel2);
                                // With a fade time the channel starts silent and is raised by the
                                // fade below.
                                if (fadeTime > 0.0f) {
                                    soundChannel2.volume = 0.0f;
                                    soundChannel2.player.setVolume(0.0f, 0.0f);
                                } else {
                                    soundChannel2.volume = volume;
                                    soundChannel2.player.setVolume(volume, volume);
                                }
                                if (mode == 0) {
                                    soundChannel2.player.setLooping(true);
                                } else {
                                    soundChannel2.player.setLooping(false);
                                }
                                // A delayed channel is not started here; it is handed to a
                                // DelayedFadeTask scheduled after delayMs, with a period of one
                                // tick.
                                if (delay > 0.0f) {
                                    soundChannel2.targetVolume = volume;
                                    delay *= 1000.0f;
                                    int delayMs = (int) delay;
                                    if (delayMs > 0) {
                                        new Timer().schedule(new DelayedFadeTask(soundChannel2, soundChannel2, fadeTime, delayMs), delayMs, (int) (1000.0f * AppState.tickSeconds));
                                    } else {
                                        // Reached only when the delay in ms truncates to 0, such
                                        // as a delay under 1 ms.
                                        setVolumeFade(soundChannel2, soundChannel2.targetVolume, fadeTime, delayMs);
                                    }
                                    // Keeps the fade at the end of the entry from being applied a
                                    // second time.
                                    startFade = 0;
                                } else {
                                    // Without a delay the player starts now; the fade below then
                                    // raises it from 0, or, with no fade time, applies the volume
                                    // at once.
                                    if (soundChannel2.player != null) {
                                        soundChannel2.player.start();
                                    }
                                    startFade = 1;
                                }
                                channel = soundChannel2;
                            } else {
                                // A reused channel with no fade time still glides, over
                                // defaultFadeTime.
                                if (fadeTime == 0.0f) {
                                    fadeTime = AppState.defaultFadeTime;
                                }
                                // Keep an already playing channel from being faded out below
                                int j = 0;
                                while (j < fadeOuts.size()) {
                                    if (fadeOuts.get(j) == channel) {
                                        // Setting the slot to null is what drops the channel from
                                        // the fade-outs; setVolumeFade ignores the null later.
                                        fadeOuts.set(j, null);
                                        fadeOuts.remove(channel);
                                        j--;
                                    }
                                    j++;
                                }
                                startFade = 1;
                            }
                            if (startFade != 0) {
                                setVolumeFade(channel, volume, fadeTime, 0);
                            }
                        }
                    } else if (AppState.musicDuration < 0.0f) {
                        AppState.musicDuration = 0.0f;
                    }
                }
            }
            // What remains fades to 0 over fadeOutTime, after which FadeTask marks each one for
            // release.
            for (int i4 = 0; i4 < fadeOuts.size(); i4++) {
                setVolumeFade((SoundChannel) fadeOuts.get(i4), 0.0f, AppState.fadeOutTime, 0);
                fadeOuts.set(i4, null);
            }
            fadeOuts.clear();
        }
    }

    /**
     * Returns -1 without playing when an unfinished channel has exactly this name, case included;
     * otherwise plays it as a state 4 channel and returns its length in ms, or 0 on failure.
     */
    public static float playIfIdle(String name, float volume) {
        SoundChannel.releaseStopped();
        float duration;
        for (int idx = 0; idx < sounds.size(); idx++) {
            SoundChannel channel = (SoundChannel) sounds.get(idx);
            if (channel != null && !channel.finished && channel.name.equals(name)) {
                return -1.0f;
            }
        }
        SoundChannel channel = createChannel(name, volume, 4);
        if (channel != null && channel.player != null) {
            channel.player.start();
            channel.duration = channel.player.getDuration();
            duration = channel.player.getDuration();
        } else {
            duration = 0.0f;
        }
        return duration;
    }

    /**
     * Does nothing when no timer was started; otherwise resets fadeStarted so the next
     * setVolumeFade builds a new Timer, since a cancelled Timer accepts no more tasks.
     */
    public static void cancelFadeTimer() {
        if (fadeTimer != null && fadeStarted) {
            fadeTimer.cancel();
            fadeStarted = false;
        }
    }

    /**
     * True when no channel matches, which includes one that fadeOutMusic has moved to state 6;
     * otherwise the channel's finished flag.
     */
    public static boolean isSoundDone(String filename) {
        SoundChannel channel = findChannel(filename);
        if (channel == null) {
            return true;
        }
        return channel.finished;
    }

    /**
     * Returns a raw resource's length in ms, trying the bare name and then the "a_" name, through
     * a temporary player that is released; it returns 0 if neither exists. Unlike
     * SoundChannel.load, hyphens are kept.
     */
    public static float getResourceDuration(String filename) {
        filename = filename.split("\\.")[0];
        // A raw resource name becomes an R field, so one named after a Java keyword carries a
        // trailing underscore.
        if (filename.equals("catch") || filename.equals("throw") || filename.equals("try") || filename.equals("while") || filename.equals("for") || filename.equals("return") || filename.equals("if") || filename.equals("else") || filename.equals("continue")) {
            filename = filename + "_";
        }
        int identifier = AppState.context.getResources().getIdentifier(filename, "raw", AppState.packageName);
        if (identifier == 0 && (identifier = AppState.context.getResources().getIdentifier("a_" + filename, "raw", AppState.packageName)) == 0) {
            return 0.0f;
        }
        MediaPlayer player = MediaPlayer.create(AppState.context, identifier);
        if (player == null) {
            return 0.0f;
        }
        float duration = player.getDuration();
        player.release();
        return duration;
    }

    /**
     * Restarts channels in state 2 or in AppState.resumeState.
     */
    public static void resumeAll() {
        for (int i = 0; i < sounds.size(); i++) {
            SoundChannel soundChannel = (SoundChannel) sounds.get(i);
            if (soundChannel.state == 2 || (soundChannel.state == AppState.resumeState && soundChannel.player != null)) {
                soundChannel.player.start();
            }
        }
    }

    /**
     * Length in ms of the first channel in state 2 or resumeState that has a player, or -1 if
     * there is none.
     */
    public static int getPlayingDuration() {
        for (int i = 0; i < sounds.size(); i++) {
            SoundChannel soundChannel = (SoundChannel) sounds.get(i);
            if ((soundChannel.state == 2 || soundChannel.state == AppState.resumeState) && soundChannel.player != null) {
                soundChannel.duration = soundChannel.player.getDuration();
                return soundChannel.player.getDuration();
            }
        }
        return -1;
    }

    /**
     * First case-insensitive name match, skipping state 6 so a faded-out channel is never reused.
     */
    private static SoundChannel findChannel(String filename) {
        for (int idx = 0; idx < sounds.size(); idx++) {
            SoundChannel channel = (SoundChannel) sounds.get(idx);
            if (channel.state != 6 && filename.compareToIgnoreCase(channel.name) == 0) {
                return channel;
            }
        }
        return null;
    }

    public static void fadeOutAll() {
        fadeOutMusic();
    }

    /**
     * Only state 2 channels that have not finished count.
     */
    public static boolean isPlaying() {
        for (int i = 0; i < sounds.size(); i++) {
            if (((SoundChannel) sounds.get(i)).state == 2 && ((SoundChannel) sounds.get(i)).player != null && !((SoundChannel) sounds.get(i)).finished) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each state 2 channel fades over 0.6 s and turns state 6 at once, so lookups ignore it while
     * it is still audible; FadeTask marks it 7 at zero.
     */
    private static void fadeOutMusic() {
        for (int i = 0; i < sounds.size(); i++) {
            SoundChannel soundChannel = (SoundChannel) sounds.get(i);
            if (soundChannel.state == 2) {
                setVolumeFade(soundChannel, 0.0f, 0.6f, 0);
                soundChannel.state = 6;
            }
        }
    }
}
