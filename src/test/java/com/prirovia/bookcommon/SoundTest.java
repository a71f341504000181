/*
 * Robolectric tests of SoundManager and SoundChannel. Some start the whole app and drive frames
 * through DevicePlayer, and others play a music description straight to SoundManager with no
 * activity. listen checks SoundManager.sounds after every frame or looper step and keeps each
 * channel seen playing once, so heard counts channels, that is separate plays, not time spent
 * playing. tearDown stops everything either through the activity's onDestroy or through
 * SoundChannel.stopAll, and resets the static muted and readMode for the next test.
 */
package com.prirovia.bookcommon;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sound engine: the book's music descriptions as the title and story pages play them, the
 * other sounds, pause and resume, and the rules of fades and random-play groups.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SoundTest {
    /**
     * Stays null in the rule tests, which build no activity; tearDown uses that to choose how to
     * stop the sounds.
     */
    private ActivityController<MainActivity> controller;
    /** Every channel seen playing by listen, once each. */
    private final List<SoundChannel> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        DevicePlayer.register();
        // muted is static in AppState, so it is reset here and in tearDown to keep one test's
        // value out of the next.
        AppState.muted = false;
        // The rule tests build no MainActivity, whose onCreate would otherwise fill
        // AppState.context and packageName.
        AppState.context = RuntimeEnvironment.getApplication();
        AppState.packageName = AppState.context.getPackageName();
    }

    @After
    public void tearDown() {
        AppState.muted = false;
        // readMode is static in BookPage; one test sets READTOME, so it is set back here.
        BookPage.readMode = ReadMode.READMODE_READMYSELF;
        // Destroying the activity runs onDestroy, which calls SoundChannel.stopAll; without an
        // activity the test calls it directly.
        if (controller != null) {
            controller.pause().stop().destroy();
        } else {
            SoundChannel.stopAll();
        }
    }

    /** Starts the app and draws frames until the title music starts. */
    private MainActivity startTitleMusic() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return waitFor("title_music");
    }

    /** Draws frames until a channel of that name is loaded (at most 3 s). */
    private MainActivity waitFor(String name) throws Exception {
        // Draws one 40 ms frame at a time until the channel exists, giving up after 75 frames; ms
        // counts frames, not real time, so slow frames make the real wait longer.
        for (int ms = 0; channel(name) == null && ms < 3000; ms += DevicePlayer.FRAME_MS) {
            DevicePlayer.frames(controller.get().bookPage, DevicePlayer.FRAME_MS);
        }
        return controller.get();
    }

    /** Runs frames of view (or only time and the main looper) for ms, noting what plays. */
    private void listen(View view, long ms) throws Exception {
        // With view null only the main looper advances, for the rule tests that have no page to
        // draw.
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < ms; ) {
            if (view != null) {
                DevicePlayer.frames(view, DevicePlayer.FRAME_MS);
            } else {
                Thread.sleep(DevicePlayer.FRAME_MS);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DevicePlayer.FRAME_MS));
            }
            // The loop walks an array taken from sounds, not sounds itself; null entries and
            // channels with no player are skipped.
            for (Object o : SoundManager.sounds.toArray()) {
                SoundChannel c = (SoundChannel) o;
                // A channel counts once however long it plays, so two plays of one name count 2
                // only when each had its own channel.
                if (c != null && c.player != null && c.player.isPlaying() && !heard.contains(c)) {
                    heard.add(c);
                }
            }
        }
    }

    private int heard(String name) {
        int n = 0;
        for (SoundChannel c : heard) {
            n += c.name.equals(name) ? 1 : 0;
        }
        return n;
    }

    /** The latest channel of that name, or null. */
    private static SoundChannel channel(String name) {
        // found is overwritten on each match, so the last match in the order of sounds wins.
        SoundChannel found = null;
        for (Object o : SoundManager.sounds.toArray()) {
            if (o != null && ((SoundChannel) o).name.equals(name)) {
                found = (SoundChannel) o;
            }
        }
        return found;
    }

    private static State state(SoundChannel c) {
        // The shadow's state shows whether a player is prepared, started or released, the last
        // being END, which MediaPlayer itself does not report.
        return shadowOf(c.player).getState();
    }

    @Test
    public void titleMusicPlaysItsDescriptionAfterTheStartupFade() throws Exception {
        MainActivity activity = startTitleMusic();
        SoundChannel music = channel("title_music");
        SoundChannel wind = channel("title_wind");
        assertEquals(101, music.state);
        assertTrue(music.player.isLooping() && music.player.isPlaying());
        assertTrue(music.volume < 0.6f && music.targetVolume == 0.6f);
        // The wind waits 2 s for DelayedFadeTask, silent and not started.
        assertEquals(State.PREPARED, state(wind));
        assertEquals(0.0f, wind.volume, 0.0f);
        // The page-flip sound was loaded in state 3 by startBook and started by resumeAll.
        assertEquals(State.STARTED, state(channel("page_flip")));

        listen(activity.bookPage, 1200);
        // After 1.2 s of frames the fade in has reached 0.6 exactly, so a fade ends on its target
        // rather than near it.
        assertEquals(0.6f, music.volume, 0.0f);
        assertEquals(0, heard("bird_one") + heard("bird_two"));
        // Over the two listens, about 2.3 s in all, the birds' group has played exactly once, and
        // the wind's 2 s wait is over.
        listen(activity.bookPage, 1100);
        // The birds' group first plays after its fixed 1500 ms, the chime once within 2 s.
        assertEquals(1, heard("bird_one") + heard("bird_two"));
        assertEquals(1, heard("chime"));
        assertEquals(State.STARTED, state(wind));
        assertTrue(wind.volume > 0.0f);
    }

    @Test
    public void anotherDescriptionFadesOutWhatItNoLongerListsAndKeepsTheRest() throws Exception {
        MainActivity activity = startTitleMusic();
        MediaPlayer title = channel("title_music").player;
        // title_music is not listed by the story page, so it is faded to a target of 0 rather than
        // dropped at once; its channel leaves sounds only when the fade has ended.
        activity.bookPage.showStory(0);
        SoundChannel story = channel("story_music");
        assertEquals(0.4f, story.targetVolume, 0.0f);
        assertEquals(0.0f, channel("title_music").targetVolume, 0.0f);
        assertTrue(SoundManager.groups.isEmpty());

        // Page 1 also lists story_music, so the same channel is kept and not loaded again, as
        // assertSame checks.
        activity.bookPage.showStory(1);
        listen(activity.bookPage, 1500);
        assertSame(story, channel("story_music"));
        assertEquals(0.4f, story.volume, 0.0f);
        // By 1.5 s the title music's fade to silence is over: its player is released, in state
        // END, and its channel is gone from sounds.
        assertNull(channel("title_music"));
        assertEquals(State.END, shadowOf(title).getState());

        // restart goes back to the title page and the roles swap: the story music fades to 0, and
        // a new title_music channel gets the target 0.6.
        activity.bookPage.restart();
        assertEquals(0.0f, story.targetVolume, 0.0f);
        assertEquals(0.6f, channel("title_music").targetVolume, 0.0f);
    }

    @Test
    public void mutedPlaysNoMusic() throws Exception {
        // Set before the activity is built, so it holds from the first description played.
        AppState.muted = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        listen(controller.get().bookPage, 2000);
        assertEquals(0, heard("title_music") + heard("title_wind") + heard("chime"));
        assertTrue(SoundManager.groups.isEmpty());
    }

    @Test
    public void narrationWordAndTriggerSoundsReachTheRawResources() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // READTOME, set before showStory, is what makes page 1 narrate in this test.
        BookPage.readMode = ReadMode.READMODE_READTOME;
        controller.get().bookPage.showStory(0);
        waitFor("page1_narration");
        SoundChannel narration = channel("page1_narration");
        assertEquals(2, narration.state);
        assertEquals(State.STARTED, state(narration));

        // Lengths in ms of the sample book's sounds: (bytes - 44) / 8.
        assertEquals(4500.0f, SoundManager.getResourceDuration("page1_narration.mp3"), 0.0f);
        // playSound and playIfIdle return the sound's length in ms, as getResourceDuration does:
        // 500 ms means a 4,044-byte WAV, since (4,044 - 44) / 8 = 500.
        assertEquals(500.0f, SoundManager.playSound("word_kite", AppState.wordVolume), 0.0f);
        assertEquals(700.0f, SoundManager.playSound("kite_found", AppState.triggerSound), 0.0f);
        assertEquals(1500.0f, SoundManager.playIfIdle("tally_gotthemall", AppState.tallyAllVolume), 0.0f);
        // Called again at once, while the first tally_gotthemall is still playing, playIfIdle
        // returns -1 instead of a length.
        assertEquals(-1.0f, SoundManager.playIfIdle("tally_gotthemall", AppState.tallyAllVolume), 0.0f);
        assertEquals(State.STARTED, state(channel("word_kite")));
        assertEquals(4, channel("kite_found").state);
    }

    @Test
    public void pauseStopsAllSoundAndResumeStartsTheMusicAgain() throws Exception {
        MainActivity activity = startTitleMusic();
        MediaPlayer music = channel("title_music").player;
        // onPause's stopAll releases the player and empties sounds and groups, and the timers
        // waiting to play go with them.
        controller.pause();
        assertEquals(State.END, shadowOf(music).getState());
        assertTrue(SoundManager.sounds.isEmpty() && SoundManager.groups.isEmpty());
        // Nothing of the description starts while paused: not the delayed wind, nor the birds or
        // the chime waiting on their timers.
        Thread.sleep(2200);
        // The sleep lets real time pass without running the main looper, so only timers on their
        // own threads could start anything; 2.2 s is past both the wind's 2 s wait and the birds'
        // 1.5 s wait.
        assertTrue(SoundManager.sounds.isEmpty());

        // resume runs onResume, which finds paused set by onPause and calls startMusic, so a new
        // title_music channel plays.
        controller.resume();
        assertTrue(channel("title_music").player.isPlaying());
        assertFalse(activity.bookPage.pageView.paused);
    }

    // The rules

    @Test
    public void aFadeStepsEachTickToItsTargetAndAFadeToSilenceReleases() throws Exception {
        // Played with no activity; 100 puts the music at full volume, 1.0, at once, with no fade
        // in.
        SoundManager.playBackground("100|0|0|0|title_music");
        SoundChannel music = channel("title_music");
        assertEquals(1.0f, music.volume, 0.0f);
        // 1.0 to 0.5 over 0.5 s: -0.05 a tick of 0.05 s, done after 10 ticks.
        SoundManager.setVolumeFade(music, 0.5f, 0.5f, 0);
        assertEquals(-0.05f, music.volumeStep, 1e-6f);
        // After about 200 ms, some 4 ticks of -0.05, the volume lies in between, near 0.8.
        listen(null, 200);
        assertTrue(music.volume > 0.5f && music.volume < 1.0f);
        // By about 700 ms in all, the 10 ticks are done: the fade stops exactly on 0.5, leaves
        // fadingSounds, and the player keeps playing because its target is not 0.
        listen(null, 500);
        assertEquals(0.5f, music.volume, 0.0f);
        assertFalse(SoundManager.fadingSounds.contains(music));
        assertEquals(State.STARTED, state(music));
        // Shorter than a tick: at once, and released at the first tick of its new timer, each time.
        for (int k = 0; k < 12; k++) {
            SoundManager.playSound("chirp", 1.0f);
            SoundChannel chirp = channel("chirp");
            // The player is taken before the fade so that its END state can still be read once the
            // channel is gone.
            MediaPlayer player = chirp.player;
            SoundManager.setVolumeFade(chirp, 0.0f, 0.01f, 0);
            assertEquals(0.0f, chirp.volume, 0.0f);
            listen(null, 100);
            assertEquals(State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void aGroupWaitsItsFirstDelayAndRepeatsOnlyInMode255() throws Exception {
        // tweet: fixed first delay 300 ms, then 0 to 0.1 s after each play; chirp: once, at once.
        SoundManager.playBackground("100|0|255|1|300!tweet/100|0|254|1|!chirp");
        // At 200 ms the 300 ms first delay has not passed, while chirp has already played.
        listen(null, 200);
        assertEquals(0, heard("tweet"));
        assertEquals(1, heard("chirp"));
        listen(null, 1000);
        // heard counts channels, so 2 means two separate plays of tweet in about 1.2 s; chirp, in
        // mode 254, stays at one play.
        assertEquals(2, heard("tweet"));
        assertEquals(1, heard("chirp"));
        // A new music description ends the groups.
        SoundManager.playBackground("100|0|0|0|story_music");
        assertTrue(SoundManager.groups.isEmpty());
        // 700 ms more brings no third tweet, so the group's timer ended with the group.
        listen(null, 700);
        assertEquals(2, heard("tweet"));
    }

    @Test
    public void aDescriptionFadesOutOneOffsAndRenewsMode1Entries() throws Exception {
        // Two entries at full volume: title_music in mode 0 and title_wind in mode 1.
        SoundManager.playBackground("100|0|0|0|title_music/100|0|1|0|title_wind");
        SoundChannel music = channel("title_music");
        SoundChannel wind = channel("title_wind");
        // word_kite is a one-off sound outside the description; a new description fades it to 0.
        SoundManager.playSound("word_kite", 1.0f);
        SoundChannel word = channel("word_kite");
        // An empty description leaves the music as it is.
        SoundManager.playBackground("");
        assertEquals(1.0f, music.targetVolume, 0.0f);

        // The same names again, with the music at 50: the music channel is kept and only fades
        // toward 0.5, while the mode 1 wind gets a new channel and the old one fades to 0.
        SoundManager.playBackground("50|0|0|0|title_music/100|0|1|0|title_wind");
        assertSame(music, channel("title_music"));
        // A kept entry with no fade time fades over defaultFadeTime (1 s): -0.025 a tick.
        assertEquals(-0.025f, music.volumeStep, 1e-6f);
        assertNotSame(wind, channel("title_wind"));
        assertEquals(0.0f, wind.targetVolume, 0.0f);
        assertEquals(0.0f, word.targetVolume, 0.0f);
    }

    @Test
    public void aMissingResourcePlaysNothingAndTheRestStillPlays() throws Exception {
        // A name with no raw resource gives 0 whether it is played, loaded or asked for its
        // length, and it adds no channel.
        assertEquals(0.0f, SoundManager.playSound("no_such_sound", 1.0f), 0.0f);
        assertEquals(0.0f, SoundManager.loadSound("no_such_sound", 1.0f, 2), 0.0f);
        assertEquals(0.0f, SoundManager.getResourceDuration("no_such_sound"), 0.0f);
        assertTrue(SoundManager.sounds.isEmpty());
        // Of the three entries only story_music has a resource, so after 100 ms sounds holds
        // exactly its one channel, and it plays.
        SoundManager.playBackground("100|0|0|0|no_such_sound/100|0|0|0|story_music/100|0|254|0|!no_such_sound");
        listen(null, 100);
        assertEquals(1, SoundManager.sounds.size());
        assertTrue(channel("story_music").player.isPlaying());
    }
}
