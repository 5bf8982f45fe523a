/*
 * Holds the app-wide color set by reading thirteen color resources through Ui.color once and
 * sharing the result as a lazily created single instance. The first get call builds it from the
 * application context. Every later call returns that same instance whatever context it is given,
 * so the colors stay fixed for the life of the process.
 */
package com.renvanor;

import android.content.Context;

/**
 * 全局配色：从颜色资源读取一次后共享，供各界面的文字、面板、徽章与按钮使用。
 */
final class Palette {
    /**
     * Null until the first get call, and never reassigned after that.
     */
    private static Palette shared;

    final int bgTop;
    final int bgBottom;
    final int textMain;
    final int textSub;
    final int panel;
    final int panelStroke;
    final int chip;
    final int chipText;
    final int primary;
    final int primaryDark;
    final int onPrimary;
    final int accentDark;
    final int danger;

    /**
     * Private, so the only instance is the one that get creates.
     */
    private Palette(Context c) {
        bgTop = Ui.color(c, R.color.palette_bg_top);
        bgBottom = Ui.color(c, R.color.palette_bg_bottom);
        textMain = Ui.color(c, R.color.palette_text_main);
        textSub = Ui.color(c, R.color.palette_text_sub);
        panel = Ui.color(c, R.color.palette_panel);
        panelStroke = Ui.color(c, R.color.palette_panel_stroke);
        chip = Ui.color(c, R.color.palette_chip);
        chipText = Ui.color(c, R.color.palette_chip_text);
        primary = Ui.color(c, R.color.palette_primary);
        primaryDark = Ui.color(c, R.color.palette_primary_dark);
        onPrimary = Ui.color(c, R.color.palette_on_primary);
        accentDark = Ui.color(c, R.color.palette_accent_dark);
        danger = Ui.color(c, R.color.palette_danger);
    }

    static Palette get(Context c) {
        if (shared == null) {
            // 与 World 一样只持有 Application Context
            shared = new Palette(c.getApplicationContext());
        }
        return shared;
    }
}
