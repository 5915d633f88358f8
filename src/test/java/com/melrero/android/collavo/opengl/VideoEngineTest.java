/*
 * Checks the pacing of SpeedControlCallback: preRender takes a frame's presentation time and
 * returns whether to show it, waiting for a frame that is early and refusing one that is late.
 * seekTo(20000) pairs with preRender(20_000_000), a factor of 1000 between the two units.
 */
package com.melrero.android.collavo.opengl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pacing of the filter screen's preview. */
@RunWith(RobolectricTestRunner.class)
public class VideoEngineTest {

    @Test
    public void speedControlShowsFramesOnTimeDropsLateOnesAndStartsOverAfterASeek() throws Exception {
        SpeedControlCallback pacing = new SpeedControlCallback();
        assertTrue("the first frame is shown at once", pacing.preRender(0));
        // The call blocks until the frame is due and then returns true.
        assertTrue("a frame due later is waited for, then shown", pacing.preRender(300_000));
        assertFalse("a frame with the same time is already late", pacing.preRender(300_000));

        // After the sleep the clock is well past 333_333, only 33_333 after the last shown frame,
        // so that frame is late.
        Thread.sleep(100);
        assertFalse("a late frame is dropped", pacing.preRender(333_333));

        pacing.seekTo(20000);
        assertTrue("after a seek, the first frame is shown at once", pacing.preRender(20_000_000));
    }
}
