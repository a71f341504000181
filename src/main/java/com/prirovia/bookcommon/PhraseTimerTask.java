/*
 * Run on its Timer's thread, it sizes the word by elapsed wall-clock time rather than by runs
 * counted, so a late run still shows the right size, and it cancels itself once done.
 */
package com.prirovia.bookcommon;

import java.util.TimerTask;

/**
 * The narration highlight of a word: the word grows and returns over duration ms from startTime,
 * then shows in the page colour again. A null item detaches the task.
 */
final class PhraseTimerTask extends TimerTask {
    WordItem item;
    int period;
    int frame;
    int rate;
    long startTime;
    long duration;
    boolean cancelled;

    PhraseTimerTask(WordItem item) {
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
        // Example: duration 500 and 250 ms elapsed give done 0.5, and the sine of half pi is 1, so
        // grow is 1.2; max(1, duration) keeps a zero duration from dividing by zero.
        float done = (float) (System.currentTimeMillis() - startTime) / Math.max(1L, duration);
        if (done >= 1.0f) {
            word.scale.set(1.0f, 1.0f);
            word.highlighted = false;
            cancel();
            return;
        }
        float grow = 1.0f + 0.2f * (float) Math.sin(Math.PI * done);
        word.scale.set(grow, grow);
    }
}
