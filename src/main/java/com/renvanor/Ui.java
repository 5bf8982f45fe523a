/*
 * Static helpers that turn dp values into pixels, read color resources, build rectangle, gradient,
 * oval and ripple drawables, and blend or adjust ARGB colors. The ripple builders wrap the shape
 * builders and give each ripple an opaque white mask of the same geometry, which bounds where the
 * ripple is drawn. lighten and darken are mix toward opaque white or opaque black.
 */
package com.renvanor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

final class Ui {
    private Ui() {
    }

    /**
     * Scales by the display density, so 8 dp at density 2.0 gives 16.0 px.
     */
    static float dp(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 and becomes 5.
     */
    static int dpi(Context context, float value) {
        return Math.round(dp(context, value));
    }

    static int color(Context context, int colorRes) {
        return context.getResources().getColor(colorRes);
    }

    static GradientDrawable shape(int fill, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Draws a stroke only when width is positive, rounded but at least 1 px, so a width of 0.3
     * still shows a 1 px border.
     */
    static GradientDrawable shape(int fill, float radius, int stroke, float width) {
        GradientDrawable drawable = shape(fill, radius);
        if (width > 0f) {
            drawable.setStroke(Math.max(1, Math.round(width)), stroke);
        }
        return drawable;
    }

    static GradientDrawable gradient(int start, int end, float radius, boolean vertical) {
        GradientDrawable drawable = new GradientDrawable(
                vertical ? GradientDrawable.Orientation.TOP_BOTTOM : GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{start, end});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    static Drawable ripple(Drawable content, float radius, int rippleColor) {
        // Only the mask's opaque area matters, and it uses the same corner radius that callers
        // should give the content.
        GradientDrawable mask = shape(0xffffffff, radius);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, mask);
    }

    static Drawable circle(int fill, int stroke, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fill);
        if (strokeWidth > 0f) {
            drawable.setStroke(Math.max(1, Math.round(strokeWidth)), stroke);
        }
        return drawable;
    }

    /**
     * The mask is an unstroked oval, so the ripple covers the circle's bounds.
     */
    static Drawable circleRipple(int fill, float strokeWidth, int stroke, int rippleColor) {
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(0xffffffff);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor),
                circle(fill, stroke, strokeWidth), mask);
    }

    /**
     * Clamps ratio to 0..1 and interpolates each ARGB channel linearly; mixing 0xff000000 with
     * 0xffffffff at 0.5 gives 127.5, rounded to 128, so 0xff808080.
     */
    static int mix(int start, int end, float ratio) {
        float t = Math.max(0f, Math.min(1f, ratio));
        int a = Math.round(Color.alpha(start) + (Color.alpha(end) - Color.alpha(start)) * t);
        int r = Math.round(Color.red(start) + (Color.red(end) - Color.red(start)) * t);
        int g = Math.round(Color.green(start) + (Color.green(end) - Color.green(start)) * t);
        int b = Math.round(Color.blue(start) + (Color.blue(end) - Color.blue(start)) * t);
        return Color.argb(a, r, g, b);
    }

    static int lighten(int color, float ratio) {
        return mix(color, 0xffffffff, ratio);
    }

    static int darken(int color, float ratio) {
        return mix(color, 0xff000000, ratio);
    }

    /**
     * Weighted RGB sum scaled to 0..1 that ignores alpha: white gives 1.0 and pure green gives
     * 0.587.
     */
    static float luminance(int color) {
        float red = Color.red(color) * 0.299f;
        float green = Color.green(color) * 0.587f;
        float blue = Color.blue(color) * 0.114f;
        return (red + green + blue) / 255f;
    }

    /**
     * Keeps RGB and replaces the alpha byte; amount is masked to 8 bits, so 256 becomes 0.
     */
    static int alpha(int color, int amount) {
        return (color & 0x00ffffff) | ((amount & 0xff) << 24);
    }
}
