/*
 * One random-play group: its files, delay range in seconds, volume, last played index and timer;
 * cancelAll cancels each timer and empties the list.
 */
package com.prirovia.bookcommon;

import java.util.List;
import java.util.Timer;

final class SoundGroup {
    float maxDelay;
    float minDelay;
    String[] files;
    float volume;
    int index;
    Timer timer;

    public static void cancelAll(List list) {
        for (int i = 0; i < list.size(); i++) {
            ((SoundGroup) list.get(i)).timer.cancel();
        }
        list.clear();
    }
}
