/*
 * Plays one file of a SoundGroup, picked at random and different from the last one when there are
 * several, then, unless oneShot, schedules a fresh copy of itself on the same timer. Each copy
 * runs once and cancels itself, so the long period never fires.
 */
package com.prirovia.bookcommon;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class RandomPlayTask extends TimerTask {
    public boolean oneShot;
    public float volume;
    final SoundGroup group;
    Timer timer;
    float minDelay;
    float maxDelay;

    public RandomPlayTask(SoundGroup soundGroup) {
        this.oneShot = false;
        this.volume = 1.0f;
        this.minDelay = 0.0f;
        this.maxDelay = 0.0f;
        this.group = soundGroup;
    }

    @Override
    public final void run() {
        int count = this.group.files.length;
        int index = 0;
        if (count > 1) {
            // Pick a file other than the one played last
            index = this.group.index;
            while (index == this.group.index) {
                Random random = new Random();
                random.setSeed(System.currentTimeMillis());
                index = random.nextInt(count);
            }
        }
        float delay = 0.0f;
        float dur = SoundManager.playIfIdle(this.group.files[index], this.volume);
        // playIfIdle returns -1 when that file is still playing, and then only the random wait is
        // added.
        if (dur >= 0.0f) {
            delay = dur;
        }
        this.group.index = index;
        if (!this.oneShot) {
            RandomPlayTask task = new RandomPlayTask(this.group);
            task.maxDelay = this.maxDelay;
            task.minDelay = this.minDelay;
            task.oneShot = this.oneShot;
            task.volume = this.volume;
            task.timer = this.timer;
            try {
                Random random = new Random();
                random.setSeed(System.currentTimeMillis());
                // Example: a length of 3000 ms, a range of 2 to 5 s and nextFloat 0.5 give 3000 +
                // 3500 = 6500 ms.
                delay += 1000.0f * (this.minDelay + (random.nextFloat() * (this.maxDelay - this.minDelay)));
                this.timer.schedule(task, (int) delay, 1000000L);
            } catch (Exception e) {
                // Scheduling throws once the timer has been cancelled, for instance by
                // SoundGroup.cancelAll, and that ends the chain.
                cancel();
            }
        }
        cancel();
    }

}
