package com.melrero.android.collavo.opengl;

import android.util.Log;

public class SpeedControlCallback implements MoviePlayer.FrameCallback {
    // Set this to a non-zero value to cause the media to play at a fixed frame rate,
    // instead of trying to match playback speed to presentation timestamps.
    //
    // (The video may have a fixed frame rate even if the timestamps aren't identical
    // from frame to frame -- up to a point, the value in the "stts" box is allowed
    // to vary.  But if you're syncing to an external clock, e.g. for MIDI playback,
    // you want to ignore the video timestamps and sync to the audio.)
    private long mFixedFrameDurationUsec;

    // For the next frame, we want to sleep for the length of the current frame,
    // minus the amount of time it took to decode the previous frame and draw
    // the current frame.
    private long mPrevMonoUsec;
    private long mPrevPresentUsec;

    // for loop.
    private boolean mLoopReset;

    @Override
    public boolean preRender(long presentationTimeUsec) {

        // Returns false only when this frame is already due, within 100 µs, or past due. The first
        // frame after a start or seek returns true.
        boolean stopFrame = true;
        // The sleep time is based on the difference between frames.  We can
        // compute it from the current and previous frame timestamps, or from
        // an externally-supplied "fixed rate".
        if (mPrevMonoUsec == 0) {
            // Latch current values, then return immediately.

            mPrevMonoUsec = System.nanoTime() / 1000;
            mPrevPresentUsec = presentationTimeUsec;
        } else {
            // Compute the desired time delta between the previous frame and this frame.
            if ( mLoopReset) {
                // after a loop, assume the previous frame was one 30fps frame earlier
                mPrevPresentUsec = presentationTimeUsec - 33333;
                // After a loop, the next frame is due 33,333 µs after the last one, whatever its
                // timestamp.
                mLoopReset = false;
            }

            long frameDelta;
            if (mFixedFrameDurationUsec != 0) {
                // Caller requested a fixed frame rate.  Use it.
                frameDelta = mFixedFrameDurationUsec;
            } else {
                // Compute delta from previous frame.
                frameDelta = (presentationTimeUsec - mPrevPresentUsec);
            }
            // A backward timestamp shows the frame immediately.
            if (frameDelta < 0) {
                Log.w("SpeedControl", "Weird, video times went backward");
                frameDelta = 0;
            } else if (frameDelta == 0) {
                // This suggests a possible bug in movie generation.
                Log.i("SpeedControl", "Warning: current frame and previous frame had same timestamp");
            } else if (frameDelta > 10000000) {
                // Inter-frame times could be arbitrarily long.  For this player, we want
                // to cap the sleep time to something reasonable.
                Log.i("SpeedControl", "Inter-frame pause was " + (frameDelta / 1000000) +
                        "sec, capping at 5 sec");
                frameDelta = 5000000;
            }

            long desiredUsec = mPrevMonoUsec + frameDelta;
            long nowUsec = System.nanoTime() / 1000;

            // The 100 µs margin treats a frame that is almost due as late.
            if (nowUsec > desiredUsec - 100) {
                // We're late, or we're about to be.  We need to drop the frame.
                stopFrame = false;
            }

            while (nowUsec < (desiredUsec-100)) {
                // Sleep until it's time to wake up.  To be responsive to "stop" commands
                // we're going to wake up every 500ms rather than sleeping for the full
                // time.  This way we should only be about 500ms late when told to halt,
                // which is good enough.
                //
                // It's possible that the sleep interval could be negative, if the clock
                // jumped backward after we took the time stamp above.
                long sleepTimeUsec = desiredUsec - nowUsec;
                if (sleepTimeUsec > 500000) {
                    sleepTimeUsec = 500000;
                }
                try {
                    // Splits microseconds into milliseconds and nanoseconds. For example, 123,456
                    // µs becomes 123 ms plus 456,000 ns.
                    Thread.sleep(sleepTimeUsec / 1000, (int) (sleepTimeUsec % 1000) * 1000);
                } catch (InterruptedException e) {}
                nowUsec = System.nanoTime() / 1000;
            }

            // Advance times using calculated time values, not the post-sleep monotonic
            // clock time values.
            mPrevMonoUsec += frameDelta;
            mPrevPresentUsec += frameDelta;
        }

        return stopFrame;
    }

    @Override
    public void postRender() {

    }

    @Override
    public void loopReset() {
        mLoopReset = true;

    }

    @Override
    public void seekTo(long msec) {
        mPrevMonoUsec = 0;

    }
}
