/*
 * Paints a full-screen home backdrop. When the view gets a nonzero size, it builds a diagonal
 * gradient, loads a center-cropped home image at exactly that size, and prepares three ball
 * sprites once. Drawing uses that image alone when it exists. Otherwise it falls back to the
 * gradient, soft circles tinted by the current world's ball colors, nine specks and translucent
 * floating sprites. setWorld only changes which world tints that fallback and then requests a
 * redraw.
 */
package com.renvanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class BackdropView extends View {
    private final Palette palette;
    private final World[] worlds;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();

    private LinearGradient gradient;
    private Bitmap background;
    private Bitmap[] floaters;
    private float[] floatX;
    private float[] floatY;
    private float[] floatSize;
    /**
     * Indexes worlds without a bounds check in onDraw, so it must stay within the array World.all
     * returned.
     */
    private int worldId = 0;

    BackdropView(Context context) {
        super(context);
        palette = Palette.get(context);
        worlds = World.all(context);
        paint.setDither(true);
    }

    void setWorld(int worldId) {
        // Equal ids return early so an unchanged world causes no redraw.
        if (this.worldId == worldId) return;
        this.worldId = worldId;
        invalidate();
    }

    private void buildDecor() {
        // Sprites are built once and survive later size changes, since their pixel size comes from
        // Ui.dp rather than from the view size.
        if (floaters != null) return;
        // All three floaters use the first world, whatever worldId is set.
        int[] world = new int[] {0, 0, 0};
        int[] tier = new int[] {5, 2, 6};
        float[] scale = new float[] {1.05f, .95f, .72f};
        floaters = new Bitmap[3];
        // Positions are fractions of the view size; values outside 0..1 let the balls peek in from the edges.
        floatX = new float[] {-.035f, 1.035f, 1.045f};
        floatY = new float[] {.30f, .66f, .20f};
        floatSize = scale;
        for (int i = 0; i < floaters.length; i++) {
            // For example, if Ui.dp returns 96 for 48, the first floater asks for round(96 × 1.05)
            // = 101 px, which BallSprites pads for the ball body.
            int px = Math.round(Ui.dp(getContext(), 48) * scale[i]);
            floaters[i] = BallSprites.sprite(getContext(), worlds[world[i]], tier[i], px);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            gradient = new LinearGradient(0, 0, w * .35f, h, palette.bgTop, palette.bgBottom, Shader.TileMode.CLAMP);
            // The old image is recycled before the new size is loaded, so two full-screen bitmaps
            // are not held at once. A null result from load makes onDraw take the fallback path.
            if (background != null) { background.recycle(); background = null; }
            background = Backdrops.load(getContext(), Backdrops.HOME, w, h);
            buildDecor();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(); int h = getHeight();
        if (w <= 0 || h <= 0) return;
        if (background != null && !background.isRecycled()) {
            // bitmapPaint is shared with the floaters, which lower its alpha, so it is reset to
            // opaque here.
            bitmapPaint.setAlpha(255);
            canvas.drawBitmap(background, 0, 0, bitmapPaint);
            return;
        }
        // No backdrop image: draw a gradient with decorative circles and floating balls instead.
        if (gradient == null) gradient = new LinearGradient(0, 0, w*.35f, h, palette.bgTop, palette.bgBottom, Shader.TileMode.CLAMP);
        // The shader is cleared right after the fill so the circles below draw in solid colors.
        paint.setAlpha(255); paint.setShader(gradient); canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
        buildDecor();
        float min = Math.min(w, h); World world = worlds[worldId];
        int c1 = BallSprites.ballColor(getContext(), world, 1);
        int c3 = BallSprites.ballColor(getContext(), world, 3);
        paint.setColor(Ui.alpha(0xffffff, 0x56)); canvas.drawCircle(w*.06f, h*.10f, min*.24f, paint);
        canvas.drawCircle(w*.94f, h*.06f, min*.20f, paint);
        paint.setColor(Ui.alpha(c1, 0x1a)); canvas.drawCircle(w*.98f, h*.34f, min*.16f, paint);
        paint.setColor(Ui.alpha(c3, 0x1e)); canvas.drawCircle(w*.02f, h*.62f, min*.19f, paint);
        for (int i = 0; i < 9; i++) {
            // The tier cycles as (i + 2) % 8, giving 2 through 7, then 0, 1, 2.
            paint.setColor(Ui.alpha(BallSprites.ballColor(getContext(), world, (i + 2) % 8), 70));
            // Multiplication binds before %, so i = 5 gives y = .12 + (.865 % .78) = .205 of the
            // height, while x never wraps because 8 × .107 = .856 < .88.
            canvas.drawCircle(w*(.08f + i*.107f % .88f), h*(.12f + i*.173f % .78f), min*.008f, paint);
        }
        if (floaters == null) return;
        for (int i = 0; i < floaters.length; i++) {
            if (floaters[i] == null || floaters[i].isRecycled()) continue;
            // Dividing by BODY undoes the padding added by spriteSizeFor, so the visible ball body
            // stays close to the requested size.
            float s = Ui.dp(getContext(), 48) * floatSize[i] / BallSprites.BODY;
            float cx = w * floatX[i]; float cy = h * floatY[i];
            dst.set(cx - s/2, cy - s/2, cx + s/2, cy + s/2);
            bitmapPaint.setAlpha(190);
            canvas.drawBitmap(floaters[i], null, dst, bitmapPaint);
        }
    }
}
