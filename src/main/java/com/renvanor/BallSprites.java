/*
 * Serves square ball sprites decoded from eight tier drawables and keeps them in a static map
 * keyed by world id, tier and size; the image itself depends only on tier. Tier colors are sampled
 * from a sprite's center pixel and memoized in a static array, with a fixed gray-blue used when
 * the sprite fails to load. clearCache recycles every cached bitmap and resets the colors, so
 * sprites returned earlier must not be drawn after it.
 */
package com.renvanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

final class BallSprites {
    private static final int MAX_TIER = 7;
    // Fraction of the sprite occupied by the ball body.
    static final float BODY = 0.84f;
    private static final int[] RES_IDS = new int[] {
        R.drawable.ball_planet_0, R.drawable.ball_planet_1,
        R.drawable.ball_planet_2, R.drawable.ball_planet_3,
        R.drawable.ball_planet_4, R.drawable.ball_planet_5,
        R.drawable.ball_planet_6, R.drawable.ball_planet_7
    };
    /**
     * A plain HashMap, so it must only be touched from one thread.
     */
    private static final HashMap<String, Bitmap> CACHE = new HashMap<>();
    private static final int[] COLORS = new int[MAX_TIER + 1];

    private BallSprites() {}

    /**
     * The argument is a body diameter: 101 gives round(101 / 0.84) + 2 = 122, clamped to 24..1024.
     */
    static int spriteSizeFor(int circleDiameter) {
        return Math.max(24, Math.min(1024, Math.round(circleDiameter / BODY) + 2));
    }

    static Bitmap sprite(Context context, World world, int tier, int spritePx) {
        int safeTier = Math.max(0, Math.min(MAX_TIER, tier));
        int safeSize = spriteSizeFor(spritePx);
        String key = world.id + ":" + safeTier + ":" + safeSize;
        Bitmap hit = CACHE.get(key);
        // A recycled entry counts as a miss and is reloaded and overwritten.
        if (hit != null && !hit.isRecycled()) return hit;
        Bitmap bitmap = load(context, RES_IDS[safeTier], safeSize);
        if (bitmap == null) return null;
        CACHE.put(key, bitmap);
        return bitmap;
    }

    static int ballColor(Context context, World world, int tier) {
        int safeTier = Math.max(0, Math.min(MAX_TIER, tier));
        // Zero marks an unfilled slot, so a center pixel that is fully transparent is resampled on
        // every call. The slot holds per-tier colors, so the first world asked for a tier fixes
        // its color.
        if (COLORS[safeTier] != 0) return COLORS[safeTier];
        // The 96 becomes a 116 px sprite after spriteSizeFor.
        Bitmap bitmap = sprite(context, world, safeTier, 96);
        int color = 0xff9aa7c7;
        if (bitmap != null) color = bitmap.getPixel(bitmap.getWidth()/2, bitmap.getHeight()/2);
        COLORS[safeTier] = color;
        return color;
    }

    static void clearCache() {
        for (Bitmap bitmap : CACHE.values()) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        CACHE.clear();
        for (int i = 0; i < COLORS.length; i++) COLORS[i] = 0;
    }

    private static Bitmap load(Context context, int resId, int px) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId, opts);
        if (src == null) return null;
        if (src.getWidth() == px && src.getHeight() == px) return src;
        Bitmap scaled = Bitmap.createScaledBitmap(src, px, px, true);
        // createScaledBitmap can hand back the source itself, so it is recycled only when a new
        // bitmap was made.
        if (scaled != src) src.recycle();
        return scaled;
    }
}
