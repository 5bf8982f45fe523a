/*
 * Starts the app the way a launcher would: it resolves the package's launch intent, builds the
 * activity that intent names, and then inspects the level list through its views. A level row is
 * found by its title text and taken as the title's parent; the best-score text is child 1 of the
 * row and the clear mark is child 2. The tests check the fresh list and the extras a tapped row
 * sends. They also check that a result recorded by a GameActivity appears after the home screen
 * restarts and resumes.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void startFromTheLauncher() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.renvanor");
        // A null intent would mean no launcher activity is declared for this package.
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<HomeActivity> target = (Class<HomeActivity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(target, launch).setup();
        home = controller.get();
    }

    private static int count(View view, String prefix) {
        // Counts every TextView in the tree whose text starts with prefix; it is used to count
        // level titles and clear marks.
        int hits = view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                hits += count(((ViewGroup) view).getChildAt(i), prefix);
            }
        }
        return hits;
    }

    private static TextView find(View view, String text) {
        return GameActivityTest.find(view, text);
    }

    private ViewGroup levelButton(int number) {
        return (ViewGroup) find(home.getWindow().getDecorView(), "第 " + number + " 关").getParent();
    }

    @Test
    public void launcherIntentOpensTheLevelList() {
        View screen = home.getWindow().getDecorView();
        assertNotNull(find(screen, "动物乐园"));
        assertNotNull(find(screen, "两只相同的小动物相碰就会长大"));
        // Exactly PER_WORLD texts start with 第, and with no stored records every best reads 0 and
        // no row is marked.
        assertEquals(Level.PER_WORLD, count(screen, "第 "));
        assertEquals("最佳 0", ((TextView) levelButton(1).getChildAt(1)).getText().toString());
        assertNull(find(screen, "已通关"));
    }

    @Test
    public void tappingALevelStartsItsGame() {
        levelButton(3).performClick();
        Intent game = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(0, game.getIntExtra(GameActivity.EXTRA_WORLD, -1));
        // The third row sends zero-based level 2 of world 0.
        assertEquals(2, game.getIntExtra(GameActivity.EXTRA_LEVEL, -1));
    }

    @Test
    public void aClearedLevelShowsItsBestAndMarkBackHome() {
        levelButton(2).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // Home is paused and stopped as if the game covered it. The game is then built from the
        // captured intent, reports a clear worth 240 points, and is destroyed.
        controller.pause().stop();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, started).setup();
        game.get().onFinished(true, 240);
        game.pause().stop().destroy();
        // Restarting and resuming runs onResume, which rebuilds the list from the stored progress.
        controller.restart().resume();

        ViewGroup button = levelButton(2);
        assertEquals("最佳 240", ((TextView) button.getChildAt(1)).getText().toString());
        assertEquals("已通关", ((TextView) button.getChildAt(2)).getText().toString());
        // Only the row that was played gains a mark.
        assertEquals(1, count(home.getWindow().getDecorView(), "已通关"));
    }
}
