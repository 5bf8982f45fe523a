/*
 * Drives GameActivity under Robolectric with the choreographer paused, so game frames advance only
 * when advance idles the main looper in 16 ms steps. Tests read GameView's private fields by
 * reflection and plant resting balls directly. They then check the header, the pause panel and the
 * result card, found by exact text. The tests cover dropping, merging, the top-tier case, clearing
 * with and without a next level, both ways of losing, pausing by header button, back key and
 * lifecycle, and the records written to Progress.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private GameView game;

    @Before
    public void pauseChoreographer() {
        // Pausing frames and fixing the delay at 16 ms ties animation timing to advance instead of
        // to wall-clock time.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    private void launch(Intent intent) {
        // setup takes the activity through create, start and resume, so the game is already
        // running when the test begins.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        ViewGroup col = (ViewGroup) content().getChildAt(0);
        // This relies on the layout shape: the first child of the content root is a column whose
        // second child is the GameView.
        game = (GameView) col.getChildAt(1);
        // Two frames let layout settle, so the game view has a size before a test reads its width
        // or board.
        advance(32);
    }

    private void launchLevel0() {
        launch(new Intent().putExtra(GameActivity.EXTRA_WORLD, 0).putExtra(GameActivity.EXTRA_LEVEL, 0));
    }

    private ViewGroup content() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private View header(int index) {
        ViewGroup col = (ViewGroup) content().getChildAt(0);
        return ((ViewGroup) col.getChildAt(0)).getChildAt(index);
    }

    private void advance(long millis) {
        // Time advances in whole 16 ms frames, rounded up: advance(1000) runs 63 steps, with t
        // from 0 to 992, which comes to 1008 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static TextView find(View view, String text) {
        // contentEquals compares the full CharSequence, so a match needs the whole text and a
        // prefix is not enough.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView hit = find(group.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private TextView find(String text) {
        return find(content(), text);
    }

    private void click(String text) {
        TextView view = find(text);
        assertNotNull(text, view);
        view.performClick();
        advance(16);
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Every touch is placed at 30% of the view height; only x changes between calls.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, game.getHeight() * 0.3f, 0);
        game.dispatchTouchEvent(event);
        event.recycle();
    }

    private void backKey() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        advance(16);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the named field must be
        // declared there and not inherited.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Puts a resting ball of the given tier into pool slot {@code slot}. */
    private void place(int slot, int tier, float x, float y) throws Exception {
        // balls is a fixed pool, and a slot takes part in the game only once active is set to
        // true.
        Object ball = Array.get(get(game, "balls"), slot);
        float[] radius = get(game, "radius");
        set(ball, "tier", tier);
        set(ball, "r", radius[tier]);
        set(ball, "x", x);
        set(ball, "y", y);
        set(ball, "vx", 0f);
        set(ball, "vy", 0f);
        set(ball, "age", 1f);
        set(ball, "active", true);
    }

    /** Two touching balls of one tier side by side on the floor. */
    private void touching(int tier) throws Exception {
        float[] radius = get(game, "radius");
        android.graphics.RectF board = get(game, "board");
        // Putting the center one radius above the board's bottom rests the ball on the floor.
        float y = board.bottom - radius[tier];
        place(0, tier, board.centerX() - radius[tier], y);
        // Centers two radii apart make the two balls exactly touch at the middle of the board.
        place(1, tier, board.centerX() + radius[tier], y);
    }

    /** Two tier 3 balls: their merge reaches level 0's target tier 4. */
    private void mergeToTarget() throws Exception {
        touching(3);
    }

    private int activeBalls() throws Exception {
        Object[] balls = get(game, "balls");
        int count = 0;
        for (Object ball : balls) if (this.<Boolean>get(ball, "active")) count++;
        return count;
    }

    @Test
    public void dropsTheCurrentBallAtTheFingerWithoutExtras() throws Exception {
        // An intent with no extras still opens world 0, level 0, as the header title and the
        // 32-drop count show.
        launch(new Intent());
        assertNotNull(find("第 1 关 · 动物乐园"));
        assertEquals("剩余 32", get(game, "dropText"));
        int current = get(game, "currentTier");
        int next = get(game, "nextTier");
        float x = game.getWidth() * 0.4f;

        touch(MotionEvent.ACTION_DOWN, x - 30);
        touch(MotionEvent.ACTION_MOVE, x - 10);
        touch(MotionEvent.ACTION_UP, x);

        assertEquals("剩余 31", get(game, "dropText"));
        // After a drop, the previewed next tier becomes the current one, and the ball lands at the
        // x where the finger lifted, not where it went down.
        assertEquals(next, (int) get(game, "currentTier"));
        Object ball = Array.get(get(game, "balls"), 0);
        assertTrue(get(ball, "active"));
        assertEquals(current, (int) get(ball, "tier"));
        assertEquals(x, (float) get(ball, "x"), 0.01f);
    }

    @Test
    public void twoBallsOfOneTierMergeIntoTheNextAndScore() throws Exception {
        launchLevel0();
        touching(2);

        advance(16);

        assertEquals(1, activeBalls());
        assertEquals(3, (int) get(Array.get(get(game, "balls"), 0), "tier"));
        // 10 << 2 is 40, the score expected from a single merge of two tier 2 balls into tier 3.
        assertEquals(10 << 2, (int) get(game, "score"));
        assertEquals("分数 40", get(game, "scoreText"));
    }

    @Test
    public void twoTopTierBallsCancelOutWithoutClearingTheLevel() throws Exception {
        launchLevel0();
        touching(7);

        advance(1000);

        assertEquals(0, activeBalls());
        // Both top-tier balls vanish and 5120 points are scored, yet no success card appears
        // within about a second.
        assertEquals(5120, (int) get(game, "score"));
        assertNull(find("闯关成功"));
    }

    @Test
    public void clearingTheLastLevelOffersNoNextLevel() throws Exception {
        launch(new Intent().putExtra(GameActivity.EXTRA_LEVEL, Level.PER_WORLD - 1));
        // With no world extra, the last level of world 0 is cleared by merging two tier 6 balls,
        // and the card then offers a replay but no next level.
        touching(6);

        advance(1000);

        assertNotNull(find("闯关成功"));
        assertNotNull(find("全部关卡通关，合成出了 大象"));
        assertNull(find("下一关"));
        assertNotNull(find("再玩一次"));
    }

    @Test
    public void reachingTheTargetClearsTheLevelAfterTheDelay() throws Exception {
        launchLevel0();
        mergeToTarget();
        // The clear is delayed: there is no card at 400 ms, but there is one by 1008 ms after the
        // merge frame.
        advance(400);
        assertNull(find("闯关成功"));

        advance(600);

        assertNotNull(find("闯关成功"));
        assertNotNull(find("历史最佳"));
        // Two tier 3 balls score 80, which is saved as the best and shown next to 历史最佳, and the
        // level is marked cleared.
        assertEquals(80, Progress.best(activity, 0, 0));
        assertTrue(Progress.cleared(activity, 0, 0));
        TextView best = find("历史最佳");
        assertEquals("80", ((TextView) ((ViewGroup) best.getParent()).getChildAt(1)).getText().toString());
        click("下一关");
        // 下一关 starts a new GameActivity with the level index plus one and finishes this one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra(GameActivity.EXTRA_WORLD, -1));
        assertEquals(1, next.getIntExtra(GameActivity.EXTRA_LEVEL, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultCardReplaysOrGoesBackToTheLevels() throws Exception {
        launchLevel0();
        mergeToTarget();
        advance(1000);

        click("再玩一次");

        assertNull(find("闯关成功"));
        assertEquals(0, activeBalls());
        assertEquals("剩余 32", get(game, "dropText"));
        assertTrue(get(game, "running"));

        mergeToTarget();
        advance(1000);
        click("返回关卡");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPileOverTheDangerLineLosesTheLevel() throws Exception {
        launchLevel0();
        // The top of a pile is held still just over the line, frame after frame.
        float x = ((android.graphics.RectF) get(game, "board")).centerX();
        float dangerY = get(game, "dangerY");
        // The ball is placed back on the line every frame so physics cannot move it away. The loss
        // must not come within 91 frames, about 1.46 s, and must come by frame 110.
        for (int frame = 0; frame < 110 && find("挑战失败") == null; frame++) {
            place(0, 0, x, dangerY);
            advance(16);
            if (frame == 90) assertNull(find("挑战失败"));
        }

        assertNotNull(find("挑战失败"));
        assertNull(find("下一关"));
        assertNotNull(find("再玩一次"));
        assertFalse(Progress.cleared(activity, 0, 0));
    }

    @Test
    public void usingAllDropsBelowTheTargetLosesTheLevel() throws Exception {
        launchLevel0();
        set(game, "dropsLeft", 1);
        touch(MotionEvent.ACTION_DOWN, game.getWidth() * 0.5f);
        touch(MotionEvent.ACTION_UP, game.getWidth() * 0.5f);
        assertEquals("剩余 0", get(game, "dropText"));

        advance(3000);

        assertNotNull(find("挑战失败"));
        assertNull(find("下一关"));
    }

    @Test
    public void headerButtonsAndBackOpenThePausePanel() throws Exception {
        launchLevel0();
        header(0).performClick();
        assertNotNull(find("暂停中"));
        assertFalse(get(game, "running"));
        click("继续闯关");
        assertNull(find("暂停中"));
        assertTrue(get(game, "running"));

        header(2).performClick();
        header(2).performClick();
        // Opening twice still leaves exactly two children in the content root's second child.
        assertEquals(2, ((ViewGroup) content().getChildAt(1)).getChildCount());
        backKey();
        assertNull(find("暂停中"));
        assertTrue(get(game, "running"));

        // After a drop, the back key opens the pause panel, and 重新开始 resets the drop count to 32.
        touch(MotionEvent.ACTION_DOWN, game.getWidth() * 0.5f);
        touch(MotionEvent.ACTION_UP, game.getWidth() * 0.5f);
        backKey();
        assertNotNull(find("暂停中"));
        click("重新开始");
        assertNull(find("暂停中"));
        assertEquals("剩余 32", get(game, "dropText"));
        assertTrue(get(game, "running"));

        backKey();
        click("返回关卡");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterAResultFinishes() throws Exception {
        launchLevel0();
        mergeToTarget();
        advance(1000);
        backKey();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheForegroundPausesAndComingBackResumes() throws Exception {
        launchLevel0();
        controller.pause();
        assertFalse(get(game, "running"));
        controller.resume();
        assertTrue(get(game, "running"));

        header(0).performClick();
        // A pause and resume cycle does not restart a game the player paused, nor one that is
        // showing a result.
        controller.pause().resume();
        assertFalse(get(game, "running"));
        click("继续闯关");
        assertTrue(get(game, "running"));

        mergeToTarget();
        advance(1000);
        controller.pause().resume();
        assertFalse(get(game, "running"));
        assertNotNull(find("闯关成功"));
    }
}
