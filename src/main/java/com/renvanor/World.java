/*
 * Builds world descriptions from string and color resources on first use and keeps them in a
 * static cache. get maps an id to a world and falls back to PLANET for any id out of range. Only
 * one world is built, so every lookup returns it.
 */
package com.renvanor;

import android.content.Context;

final class World {
    static final int PLANET = 0;

    private static final int[] BALL_IDS = {
            R.string.ball_0, R.string.ball_1, R.string.ball_2, R.string.ball_3,
            R.string.ball_4, R.string.ball_5, R.string.ball_6, R.string.ball_7
    };

    /**
     * Filled by the first all call; later calls reuse it and ignore their context.
     */
    private static World[] cache;

    final int id;
    final String name;
    final String tagline;
    final boolean planetStyle;
    final String[] ballNames;
    final int bgTop;
    final int bgBottom;

    private World(int id, String name, String tagline, boolean planetStyle,
                  String[] ballNames, int bgTop, int bgBottom) {
        this.id = id;
        this.name = name;
        this.tagline = tagline;
        this.planetStyle = planetStyle;
        this.ballNames = ballNames;
        this.bgTop = bgTop;
        this.bgBottom = bgBottom;
    }

    /**
     * Ball names are read in BALL_IDS order, so ballNames has the same length and order.
     */
    private static World[] build(Context c) {
        String[] balls = new String[BALL_IDS.length];
        for (int i = 0; i < BALL_IDS.length; i++) {
            balls[i] = c.getString(BALL_IDS[i]);
        }
        World planet = new World(PLANET, c.getString(R.string.world_name),
                c.getString(R.string.world_tagline), false, balls,
                Ui.color(c, R.color.animal_bg_top),
                Ui.color(c, R.color.animal_bg_bottom));
        return new World[]{planet};
    }

    static World[] all(Context c) {
        if (cache == null) {
            // Builds from the application context, so the cached strings and colors come from the
            // application's resources rather than the caller's.
            cache = build(c.getApplicationContext());
        }
        return cache;
    }

    static World get(Context c, int id) {
        World[] worlds = all(c);
        // With one world, an id of 3 or -1 resolves to index 0.
        if (id < 0 || id >= worlds.length) {
            id = PLANET;
        }
        return worlds[id];
    }
}
