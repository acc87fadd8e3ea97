/*
 * Checks under Robolectric that MainActivity, taken through its setup lifecycle on fresh app
 * state, launches MainLoginActivity as its next activity.
 */
package com.bramezo.portal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withNoStoredAccountTheLoginScreenOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is null when nothing was started, so the next line throws and the test still fails.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
