/*
 * Looks up optional drawables by resource name through one lazily created instance tied to the
 * application context. Each accessor maps to a fixed theme_ name and returns null when the app has
 * no drawable of that name. fresh gives a caller a separately mutable copy of a loaded drawable,
 * so that bounds or state set on one view do not change another.
 */
package com.renvanor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * 主题贴图：按名称查找应用自带的 chip / ring / panel / button / buttonAlt / banner 贴图，
 * 缺少时返回 null，由调用方退回自绘形状。
 */
final class ThemeArt {
    private static ThemeArt shared;

    private final Context context;

    private ThemeArt(Context context) {
        this.context = context;
    }

    static ThemeArt get(Context c) {
        if (shared == null) {
            shared = new ThemeArt(c.getApplicationContext());
        }
        return shared;
    }

    Drawable chip() { return load("theme_chip"); }
    Drawable ring() { return load("theme_ring"); }
    Drawable panel() { return load("theme_panel"); }
    Drawable button() { return load("theme_button"); }
    Drawable buttonAlt() { return load("theme_button_alt"); }
    Drawable banner() { return load("theme_banner"); }

    /** 复制一份可独立修改的贴图，避免多个 View 共享同一 Drawable 的状态与边界。 */
    static Drawable fresh(Drawable art) {
        if (art == null) return null;
        Drawable.ConstantState state = art.getConstantState();
        // When the drawable has no constant state to clone from, the original itself is mutated
        // and returned.
        return (state != null ? state.newDrawable() : art).mutate();
    }

    private Drawable load(String name) {
        Resources res = context.getResources();
        // 与 Backdrops 相同：按名称查找，不存在时为 0
        int id = res.getIdentifier(name, "drawable", context.getPackageName());
        // Every accessor call performs a new lookup and load, because nothing is cached here.
        return id == 0 ? null : context.getDrawable(id);
    }
}
