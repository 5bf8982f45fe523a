/*
 * Checks the merge rules of Progress.submit against the application's preferences for world 0.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

    @Test
    public void bestKeepsTheHighestScoreAndAClearIsNeverLost() {
        Context c = RuntimeEnvironment.getApplication();
        Progress.submit(c, 0, 1, false, 60);
        assertFalse(Progress.cleared(c, 0, 1));
        Progress.submit(c, 0, 1, true, 200);
        // A later, lower score submitted with cleared set to false keeps the best at 200 and keeps
        // the clear flag.
        Progress.submit(c, 0, 1, false, 90);

        assertEquals(200, Progress.best(c, 0, 1));
        assertTrue(Progress.cleared(c, 0, 1));
        // A level that was never submitted reads the defaults, 0 and false.
        assertEquals(0, Progress.best(c, 0, 2));
        assertFalse(Progress.cleared(c, 0, 2));
    }
}
