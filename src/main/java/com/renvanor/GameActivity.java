/*
 * Runs one level of play: it reads the world and level index from the launching Intent, then
 * stacks a 52dp header, a GameView that takes the remaining height, and an overlay FrameLayout
 * drawn above both for the pause and result cards. GameView reports the end of play through
 * onFinished, which records progress and sets resultShown. While resultShown is set, the pause
 * panel is blocked and Back finishes the activity. While any card is open, onResume leaves the
 * game paused. The overlay's child count is the shared record of whether a card is open.
 * showOverlay replaces its contents and closeOverlay empties it, and each button that closes a card
 * resumes or restarts the GameView itself.
 */
package com.renvanor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 游戏界面：顶栏、GameView，以及在 Activity 内叠加的暂停 / 结果卡片。
 *  - 顶部：左返回图标、中间关卡与世界名称、右上暂停（两个按钮都会打开暂停面板）
 *  - 中间：GameView 占满剩余空间
 *  - 结果与暂停：在 Activity 内叠加一层居中卡片，不新建页面
 */
public class GameActivity extends Activity implements GameView.Listener {

    /**
     * Both extras default to 0 when absent, so a launch without them opens the first level of
     * world 0.
     */
    static final String EXTRA_WORLD = "extra_world";
    static final String EXTRA_LEVEL = "extra_level";

    private GameView gameView;
    private FrameLayout root;
    private FrameLayout overlay;
    private Palette palette;
    private World world;
    private Level level;
    private int worldId;
    private int levelIndex;
    /**
     * True from onFinished until the "再玩一次" button resets it. While it is true, onResume does not
     * resume the game and showPausePanel returns at once.
     */
    private boolean resultShown;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worldId = getIntent().getIntExtra(EXTRA_WORLD, 0);
        levelIndex = getIntent().getIntExtra(EXTRA_LEVEL, 0);
        world = World.get(this, worldId);
        // Level.of clamps the index into 0..PER_WORLD-1, but the levelIndex field keeps the raw
        // extra, and that raw value is what the titles, Progress calls and the next-level Intent
        // use.
        level = Level.of(worldId, levelIndex);
        palette = Palette.get(this);
        // applyBars takes world.bgTop and world.bgBottom, so it must run after world is loaded.
        applyBars(this, world.bgTop, world.bgBottom);

        root = new FrameLayout(this);
        root.setBackgroundColor(world.bgTop);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(buildHeader(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        gameView = new GameView(this);
        gameView.bind(world, level);
        gameView.setListener(this);
        // A height of 0 with weight 1 gives GameView all vertical space left below the fixed 52dp
        // header.
        col.addView(gameView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The overlay is added after the column so it draws on top of the game. It stays
        // non-clickable while empty so touches reach GameView.
        overlay = new FrameLayout(this);
        overlay.setClickable(false);
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a result or pause card is up the game stays paused when the activity returns to
        // the foreground, so play does not continue behind the card.
        if (!resultShown && overlay.getChildCount() == 0) {
            gameView.resume();
        }
    }

    @Override
    protected void onPause() {
        // The game is paused every time the activity leaves the foreground, whether or not a card
        // is showing.
        gameView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** 返回键：结果已显示时关闭页面；有浮层时关闭浮层并继续；否则打开暂停面板。 */
    @Override
    public void onBackPressed() {
        if (resultShown) {
            finish();
            return;
        }
        // The result case has already returned, so any child here is the pause panel, and Back
        // acts like its "继续闯关" button.
        if (overlay.getChildCount() > 0) {
            closeOverlay();
            gameView.resume();
            return;
        }
        showPausePanel();
    }

    // -------------------------- GameView.Listener --------------------------

    @Override
    public void onFinished(boolean cleared, int score) {
        // Progress is submitted before showResult, which later reads Progress.best for the same
        // world and level to fill the "历史最佳" chip.
        Progress.submit(this, worldId, levelIndex, cleared, score);
        // The flag is set before the card is built, so Back, onResume and the header buttons
        // already see the finished state while the card animates in.
        resultShown = true;
        showResult(cleared, score);
    }

    // --------------------------------- 顶栏 --------------------------------

    /** 状态栏与导航栏配色，HomeActivity 也用它。 */
    static void applyBars(Activity activity, int top, int bottom) {
        activity.getWindow().setStatusBarColor(top);
        activity.getWindow().setNavigationBarColor(bottom);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older versions get the bar
        // colors without any icon contrast change.
        if (Build.VERSION.SDK_INT >= 23) {
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            // Above a luminance of 0.6 the status bar background counts as light and dark status
            // icons are requested. Otherwise the flag is cleared, in case an earlier window state
            // had set it.
            if (Ui.luminance(top) > 0.6f) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    private View buildHeader() {
        FrameLayout header = new FrameLayout(this);
        header.setBackgroundColor(world.bgTop); // 与游戏场同底
        header.setPadding(dp(10), dp(8), dp(10), dp(4));

        // 左：返回图标（圆形按钮），点击打开暂停面板
        FrameLayout back = circleButton();
        ImageView backIcon = new ImageView(this);
        backIcon.setImageResource(R.drawable.ic_back);
        backIcon.setColorFilter(palette.textMain);
        backIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        back.addView(backIcon, new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPausePanel();
            }
        });
        header.addView(back, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.START | Gravity.CENTER_VERTICAL));

        // 中：关卡 + 世界名称（卡片样式的徽章）
        TextView title = new TextView(this);
        // The level number is shown 1-based: levelIndex 0 reads "第 1 关".
        title.setText("第 " + (levelIndex + 1) + " 关 · " + world.name);
        title.setTextSize(13.5f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(palette.textMain);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setPadding(dp(14), dp(7), dp(14), dp(7));
        // When ThemeArt supplies chip art, frame() uses it. Otherwise the badge gets a drawn
        // rounded shape with a nearly opaque panel fill (alpha 232) and a 1.2dp stroke.
        title.setBackground(frame(ThemeArt.get(this).chip(),
                Ui.shape(Ui.alpha(palette.panel, 232), dp(18), Ui.alpha(palette.panelStroke, 255), dp(1.2f))));
        header.addView(title, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // 右：暂停（自绘图标，与返回按钮同一底座）
        FrameLayout pause = circleButton();
        pause.addView(new PauseIcon(this), new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPausePanel();
            }
        });
        header.addView(pause, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.END | Gravity.CENTER_VERTICAL));

        return header;
    }

    /** 圆形顶栏按钮底座：贴图钮/实色钮 + 点击涟漪，图标由调用方居中放入。 */
    private FrameLayout circleButton() {
        FrameLayout button = new FrameLayout(this);
        Drawable art = frame(ThemeArt.get(this).ring(), null);
        // The ripple wraps the themed ring art when there is one. Otherwise it uses a drawn circle
        // with panel fill and stroke. Both use the same faint dark ripple color.
        button.setBackground(art != null ? Ui.ripple(art, dp(20), 0x22000000)
                : Ui.circleRipple(Ui.alpha(palette.panel, 238), dp(1.2f),
                Ui.alpha(palette.panelStroke, 255), 0x22000000));
        return button;
    }

    // ---------------------------------- 暂停 ---------------------------------

    private void showPausePanel() {
        if (resultShown) {
            return;
        }
        // Both header buttons and Back can reach this method, so this guard keeps a second tap
        // from stacking another panel.
        if (overlay.getChildCount() > 0) {
            return; // 已有面板在展示，防止重复叠加
        }
        // The game is paused before the card is built, so nothing advances behind the panel.
        gameView.pause();
        FrameLayout scrim = buildScrim();
        LinearLayout card = buildCard();

        addTitle(card, "暂停中", palette.textMain);

        TextView info = new TextView(this);
        info.setText("第 " + (levelIndex + 1) + " 关 · " + world.name);
        info.setTextSize(12.5f);
        info.setTextColor(palette.textSub);
        info.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        il.topMargin = dp(6);
        card.addView(info, il);

        addButton(card, "继续闯关", true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlay();
                gameView.resume();
            }
        });
        addButton(card, "重新开始", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlay();
                // resultShown is already false on this path, because the pause panel never opens
                // after a result. Only the overlay needs clearing before the restart.
                gameView.restart();
            }
        });
        addTextButton(card, "返回关卡", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showOverlay(scrim, card);
    }

    // ---------------------------------- 奖励 ---------------------------------

    private void showResult(boolean cleared, int score) {
        gameView.pause();
        FrameLayout scrim = buildScrim();
        LinearLayout card = buildCard();

        // 顶部：本关目标档的宝石，失败时半透明
        int tier = Math.max(0, Math.min(Level.MAX_TIER, level.targetTier));
        ImageView prize = new ImageView(this);
        prize.setImageBitmap(BallSprites.sprite(this, world, tier, dp(88)));
        prize.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // On failure the prize sprite is shown at 45% opacity to mark a target that was not
        // reached.
        prize.setAlpha(cleared ? 1f : 0.45f);
        card.addView(prize, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(104)));

        addTitle(card, cleared ? "闯关成功" : "挑战失败", cleared ? palette.accentDark : palette.danger);

        TextView desc = new TextView(this);
        if (cleared) {
            // finale is true only on the last level: with PER_WORLD 5, that is levelIndex 4 or
            // higher. It then names the MAX_TIER ball rather than the level's own tier, and the
            // two match for the last level, whose target is 7.
            boolean finale = levelIndex >= Level.PER_WORLD - 1;
            desc.setText(finale
                    ? "全部关卡通关，合成出了 " + world.ballNames[Level.MAX_TIER]
                    : "合成出了 " + world.ballNames[tier] + "，下一关等你挑战");
        } else {
            desc.setText("没能在投放结束前合成 " + world.ballNames[tier] + "，再试一次吧");
        }
        desc.setTextSize(12.5f);
        desc.setTextColor(palette.textSub);
        desc.setGravity(Gravity.CENTER);
        desc.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dl.topMargin = dp(8);
        card.addView(desc, dl);

        // 战绩：本关得分 / 历史最佳
        LinearLayout stats = new LinearLayout(this);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        stats.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sl.topMargin = dp(14);
        card.addView(stats, sl);
        // This chip takes the width-0, weight-1 params set inside buildScoreChip. The second chip
        // gets the same sizing through bl plus an 8dp left margin, so the two share the row
        // equally.
        stats.addView(buildScoreChip("本关得分", score, palette.chip, palette.chipText));
        int best = Progress.best(this, worldId, levelIndex);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        bl.leftMargin = dp(8);
        stats.addView(buildScoreChip("历史最佳", best, Ui.alpha(palette.panel, 255), palette.textMain), bl);

        // hasNext requires a clear and a level before the last. When it is true, "下一关" is the
        // primary button and "再玩一次" is secondary. Otherwise the retry button becomes primary.
        boolean hasNext = cleared && levelIndex < Level.PER_WORLD - 1;
        if (hasNext) {
            addButton(card, "下一关", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new GameActivity is started for levelIndex + 1 and this one finishes, so
                    // Back from the next level skips the finished one.
                    Intent next = new Intent(GameActivity.this, GameActivity.class);
                    next.putExtra(EXTRA_WORLD, worldId);
                    next.putExtra(EXTRA_LEVEL, levelIndex + 1);
                    startActivity(next);
                    finish();
                }
            });
        }
        addButton(card, "再玩一次", !hasNext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resultShown is cleared before the restart, so Back, onResume and the pause
                // buttons behave as during play again.
                resultShown = false;
                closeOverlay();
                gameView.restart();
            }
        });
        addTextButton(card, "返回关卡", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showOverlay(scrim, card);
    }

    /**
     * Builds a vertical chip with a small label over a bold single-line number. It sets its own
     * weighted layout params so callers can add it directly to a horizontal row.
     */
    private View buildScoreChip(String label, int value, int bg, int fg) {
        LinearLayout chip = new LinearLayout(this);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(10), dp(8), dp(10), dp(8));
        chip.setBackground(frame(ThemeArt.get(this).chip(),
                Ui.shape(bg, dp(14), Ui.alpha(palette.panelStroke, 255), dp(1.1f))));
        chip.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView l = new TextView(this);
        l.setText(label);
        l.setTextSize(10.5f);
        l.setTextColor(Ui.alpha(fg, 200));
        l.setGravity(Gravity.CENTER);
        chip.addView(l);

        TextView v = new TextView(this);
        v.setText(String.valueOf(value));
        v.setTextSize(18f);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setTextColor(fg);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        chip.addView(v);
        return chip;
    }

    // ------------------------------- 浮层 UI --------------------------------

    private FrameLayout buildScrim() {
        FrameLayout scrim = new FrameLayout(this);
        scrim.setBackgroundColor(0x77000000);
        scrim.setClickable(true); // 吞掉下层点击，点面板外不误触
        // The empty listener makes taps on the scrim land on the scrim itself, so they neither
        // close the card nor reach the game below.
        scrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击遮罩不做任何事
            }
        });
        return scrim;
    }

    private LinearLayout buildCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(20), dp(20), dp(14));
        card.setBackground(frame(ThemeArt.get(this).panel(),
                Ui.shape(palette.onPrimary, dp(26), Ui.alpha(palette.panelStroke, 255), dp(1.4f))));
        card.setElevation(dp(10));
        // The card is a fixed 300dp wide and centred in the overlay, and its height wraps whatever
        // rows the caller adds.
        card.setLayoutParams(new FrameLayout.LayoutParams(
                dp(300), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return card;
    }

    private void addTitle(LinearLayout card, String text, int color) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(22f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        card.addView(t, lp);
    }

    private void addButton(LinearLayout card, String text, boolean primary, View.OnClickListener click) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(15.5f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(primary ? palette.onPrimary : palette.textMain);
        ThemeArt art = ThemeArt.get(this);
        // Primary buttons use themed button art or a primary gradient, with a light ripple.
        // Secondary buttons use the alternate art or an outlined panel shape, with a dark ripple.
        // All corners are 24dp.
        b.setBackground(primary
                ? Ui.ripple(frame(art.button(),
                        Ui.gradient(palette.primary, palette.primaryDark, dp(24), true)),
                        dp(24), 0x33FFFFFF)
                : Ui.ripple(frame(art.buttonAlt(),
                        Ui.shape(Ui.alpha(palette.panel, 255), dp(24),
                                Ui.alpha(palette.panelStroke, 255), dp(1.4f))),
                        dp(24), 0x1A000000));
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        lp.topMargin = dp(12);
        card.addView(b, lp);
    }

    private void addTextButton(LinearLayout card, String text, View.OnClickListener click) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(12.5f);
        b.setTextColor(palette.textSub);
        b.setGravity(Gravity.CENTER);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        lp.topMargin = dp(4);
        card.addView(b, lp);
    }

    private void showOverlay(FrameLayout scrim, View card) {
        // The overlay is cleared first, so it never holds more than one scrim and card pair even
        // if it is called while a card is showing.
        overlay.removeAllViews();
        // The overlay becomes clickable while a card is up, so it takes touches instead of the
        // GameView beneath.
        overlay.setClickable(true);
        overlay.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.addView(card);
        // 入场：遮罩渐现 + 卡片缩放
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(180).start();
        card.setScaleX(0.92f);
        card.setScaleY(0.92f);
        card.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    private void closeOverlay() {
        // closeOverlay does not touch the game. Each caller resumes or restarts GameView after
        // closing.
        overlay.removeAllViews();
        overlay.setClickable(false);
    }

    /**
     * Themed art, when present, goes through ThemeArt.fresh before use. A null art returns the
     * fallback, which may itself be null, as in circleButton.
     */
    private Drawable frame(Drawable art, Drawable fallback) {
        return art != null ? ThemeArt.fresh(art) : fallback;
    }

    /** 自绘“暂停”双竖条图标（主题色），供顶栏按钮使用。 */
    private final class PauseIcon extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        PauseIcon(Context c) {
            super(c);
            p.setColor(palette.textMain);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // Each bar is 26% of the width. The left bar spans 0.18 to 0.44 and the right bar
            // spans 0.56 to 0.82, leaving equal 18% side margins and a 12% gap between them. The
            // corner radius is 45% of the bar width.
            float barW = w * 0.26f;
            float radius = barW * 0.45f;
            canvas.drawRoundRect(w * 0.18f, h * 0.12f, w * 0.18f + barW, h * 0.88f, radius, radius, p);
            canvas.drawRoundRect(w * 0.56f, h * 0.12f, w * 0.56f + barW, h * 0.88f, radius, radius, p);
        }
    }

    /**
     * Converts dp to pixels through Ui.dpi, and every size in this class goes through it.
     */
    private int dp(float v) {
        return Ui.dpi(this, v);
    }
}
