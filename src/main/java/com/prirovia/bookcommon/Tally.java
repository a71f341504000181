/*
 * add makes a category's set on first use; count gives 0 for a category never added.
 */
package com.prirovia.bookcommon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the reader has found in the pictures: the labels found, by category. A label found again
 * counts once.
 */
final class Tally {
    private final Map<String, Set<String>> found = new HashMap<>();

    final void add(String category, String label) {
        found.computeIfAbsent(category, key -> new HashSet<>()).add(label);
    }

    final int count(String category) {
        Set<String> labels = found.get(category);
        return labels == null ? 0 : labels.size();
    }

    final int total() {
        int total = 0;
        for (Set<String> labels : found.values()) {
            // total sums over all categories, so one label found under two categories counts
            // twice: add(a, x) and add(b, x) give total 2.
            total += labels.size();
        }
        return total;
    }
}
