/*
 * Builds the level list screen: a full-screen BackdropView with a scrolling vertical list layered
 * over it, where each world adds a name, a tagline and Level.PER_WORLD level rows. The list is
 * filled in onResume rather than onCreate, so scores and clear marks saved through Progress while
 * a game was open appear on return. Each row reads Progress.best and Progress.cleared for its
 * world and zero-based level. Tapping a row passes the world to the backdrop and then starts
 * GameActivity with both indices as extras.
 */
package com.renvanor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 启动页：背景为 BackdropView，其上按世界列出名称、标语与各小关按钮（历史最佳与通关标记）。
 * 点击小关进入 GameActivity；从关卡返回时（onResume）刷新成绩。
 */
public class HomeActivity extends Activity {

    private Palette palette;
    private BackdropView backdrop;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared Palette is fetched before any view is built, because the bar colors and every
        // text and panel color below come from it.
        palette = Palette.get(this);
        GameActivity.applyBars(this, palette.bgTop, palette.bgBottom);

        FrameLayout root = new FrameLayout(this);
        backdrop = new BackdropView(this);
        // The backdrop is added first so that the scroll view added after it draws on top of it
        // and receives the touches.
        root.addView(backdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(28), dp(36), dp(28), dp(24));
        // The list wraps its content height inside the scroll view, so it scrolls once the worlds
        // and rows are taller than the screen.
        scroll.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 每次回到前台重建列表，显示刚刚提交的最佳分与通关标记
        list.removeAllViews();
        for (World world : World.all(this)) {
            addWorld(world);
        }
    }

    @Override
    protected void onDestroy() {
        // 此时已没有游戏画面持有缓存的球体贴图
        BallSprites.clearCache();
        super.onDestroy();
    }

    private void addWorld(final World world) {
        TextView name = new TextView(this);
        name.setText(world.name);
        name.setTextSize(26f);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextColor(palette.textMain);
        name.setGravity(Gravity.CENTER);
        list.addView(name);

        TextView tagline = new TextView(this);
        tagline.setText(world.tagline);
        tagline.setTextSize(13f);
        tagline.setTextColor(palette.textSub);
        tagline.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tl.topMargin = dp(6);
        tl.bottomMargin = dp(10);
        list.addView(tagline, tl);

        for (int i = 0; i < Level.PER_WORLD; i++) {
            // A final copy of i is made on each pass because the anonymous click listener can only
            // capture an effectively final local.
            final int levelIndex = i;
            LinearLayout button = new LinearLayout(this);
            button.setOrientation(LinearLayout.HORIZONTAL);
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setPadding(dp(18), 0, dp(18), 0);
            // Each row gets its own background, built from the panel fill at alpha 240, the panel
            // stroke and a 24 dp corner radius, wrapped in a ripple for touch feedback.
            button.setBackground(Ui.ripple(Ui.shape(Ui.alpha(palette.panel, 240), dp(24),
                    Ui.alpha(palette.panelStroke, 255), dp(1.4f)), dp(24), 0x1A000000));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setWorld runs before startActivity, so the backdrop already holds the tapped
                    // world's id when this activity resumes.
                    backdrop.setWorld(world.id);
                    Intent game = new Intent(HomeActivity.this, GameActivity.class);
                    game.putExtra(GameActivity.EXTRA_WORLD, world.id);
                    // The label is one-based but the extra is zero-based: the row titled 第 3 关
                    // sends level index 2.
                    game.putExtra(GameActivity.EXTRA_LEVEL, levelIndex);
                    startActivity(game);
                }
            });

            TextView title = new TextView(this);
            title.setText("第 " + (i + 1) + " 关");
            title.setTextSize(15.5f);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(palette.textMain);
            // A width of 0 with weight 1 gives the title all the space left after the score and
            // the mark, which pushes them to the row's right edge.
            button.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView best = new TextView(this);
            // A level with no stored record reads as 0, so unplayed levels show 最佳 0.
            best.setText("最佳 " + Progress.best(this, world.id, i));
            best.setTextSize(12.5f);
            best.setTextColor(palette.textSub);
            button.addView(best);

            // The mark is added only when the level is cleared, so a row holds either two or three
            // children, and the best score is always at index 1.
            if (Progress.cleared(this, world.id, i)) {
                TextView mark = new TextView(this);
                mark.setText("已通关");
                mark.setTextSize(12.5f);
                mark.setTypeface(Typeface.DEFAULT_BOLD);
                mark.setTextColor(palette.accentDark);
                mark.setPadding(dp(10), 0, 0, 0);
                button.addView(mark);
            }

            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
            bl.topMargin = dp(12);
            list.addView(button, bl);
        }
    }

    /**
     * Delegates to Ui.dpi with this activity as the context; every padding, margin and height in
     * this class goes through it.
     */
    private int dp(float v) {
        return Ui.dpi(this, v);
    }
}
