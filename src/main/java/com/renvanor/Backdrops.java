/*
 * Decodes a named drawable into a bitmap of exactly the requested size, center-cropped. It first
 * probes the image bounds, then decodes at a power-of-two subsample that still covers the target.
 * Finally it scales and centers the result onto a new ARGB bitmap and recycles the intermediate.
 * Null comes back for a nonpositive size, an unknown name, an undecodable resource or an
 * out-of-memory error on the output bitmap.
 */
package com.renvanor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

final class Backdrops {
    static final String SPLASH = "bg_splash";
    static final String HOME = "bg_home";
    static final String GAME = "bg_game";

    private Backdrops() {}

    static Bitmap load(Context context, String name, int width, int height) {
        if (width <= 0 || height <= 0) return null;
        Resources res = context.getResources();
        // Looked up by name at runtime; getIdentifier returns 0 when no drawable has that name.
        int id = res.getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the dimensions, without allocating pixels, unscaled like the decode below.
        bounds.inJustDecodeBounds = true;
        bounds.inScaled = false;
        BitmapFactory.decodeResource(res, id, bounds);
        int sw = bounds.outWidth;
        int sh = bounds.outHeight;
        if (sw <= 0 || sh <= 0) return null;
        // Largest power-of-two subsample that still covers the target size.
        int sample = 1;
        while ((sw / (sample * 2)) >= width && (sh / (sample * 2)) >= height) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // For example, a 4320×7680 source for a 1080×1920 target stops at 4, since halving again
        // to 540 would fall below the width.
        opts.inSampleSize = sample;
        opts.inScaled = false;
        Bitmap source = BitmapFactory.decodeResource(res, id, opts);
        if (source == null) return null;
        Bitmap out;
        try { out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); }
        catch (OutOfMemoryError ex) { source.recycle(); return null; }
        Canvas canvas = new Canvas(out);
        // Center-crop the source into the output.
        float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - source.getWidth()*scale) * 0.5f, (height - source.getHeight()*scale) * 0.5f);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        source.recycle();
        return out;
    }
}
