/*
 * Stores per-level results in the private preferences file progress, keyed by world and level,
 * such as best_0_1 and cleared_0_1 for world 0, level 1. best and cleared default to 0 and false.
 */
package com.renvanor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 关卡进度：按世界与关卡保存历史最高分与是否已通关。
 */
final class Progress {
    private static final String PREFS = "progress";

    private Progress() {}

    static void submit(Context c, int worldId, int levelIndex, boolean cleared, int score) {
        SharedPreferences prefs = prefs(c);
        SharedPreferences.Editor editor = prefs.edit();
        String key = worldId + "_" + levelIndex;
        // The score is written only when it is strictly higher than the stored best, so a lower
        // score never replaces it and a score of 0 or less is never stored.
        if (score > prefs.getInt("best_" + key, 0)) editor.putInt("best_" + key, score);
        // A clear is only ever set, and a failed attempt never resets it.
        if (cleared) editor.putBoolean("cleared_" + key, true);
        editor.apply();
    }

    static int best(Context c, int worldId, int levelIndex) {
        return prefs(c).getInt("best_" + worldId + "_" + levelIndex, 0);
    }

    static boolean cleared(Context c, int worldId, int levelIndex) {
        return prefs(c).getBoolean("cleared_" + worldId + "_" + levelIndex, false);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
