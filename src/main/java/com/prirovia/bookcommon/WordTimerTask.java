/*
 * Counts runs rather than time, so the animation lasts FRAMES runs of its Timer whatever the clock
 * says; it ends by resetting the word and cancelling itself.
 */
package com.prirovia.bookcommon;

import java.util.TimerTask;

/**
 * The tap animation of a word: every period ms it grows the word and lets it shrink back over
 * FRAMES frames, then lifts its highlight and takes back its tap. A null item detaches the task.
 */
final class WordTimerTask extends TimerTask {
    static final int FRAMES = 20;
    WordItem item;
    long period;
    int frame;
    int rate;
    boolean cancelled;

    WordTimerTask(WordItem item) {
        this.item = item;
    }

    @Override
    public final void run() {
        WordItem word = item;
        if (cancelled || word == null) {
            cancel();
            return;
        }
        frame++;
        if (frame >= FRAMES) {
            word.scale.set(1.0f, 1.0f);
            word.highlighted = false;
            word.tapCount = Math.max(0, word.tapCount - 1);
            cancel();
            return;
        }
        // Frame 10 of 20 gives the sine of half pi, which is 1, so grow is 1.3; frame 1 gives
        // about 1.047.
        float grow = 1.0f + 0.3f * (float) Math.sin(Math.PI * frame / FRAMES);
        word.scale.set(grow, grow);
    }
}
