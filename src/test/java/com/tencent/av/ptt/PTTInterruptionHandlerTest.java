/*
 * Checks that PTTInterruptionHandler counts nested interruptions. Only the first pause and the
 * last matching resume reach the native engine. A resume with nothing left to undo changes
 * nothing, so the next pause reaches the engine again.
 */
package com.tencent.av.ptt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PTTInterruptionHandlerTest {
    @Test
    public void nestedPausesReachTheEngineOnceAndExtraResumesClamp() {
        System.loadLibrary("pttengine");
        PTTInterruptionHandler h = PTTInterruptionHandler.getInstance();
        // The counters are read as a baseline because they persist in the loaded library and the
        // singletons.
        int p = PttEngineStats.pauseCount(), r = PttEngineStats.resumeCount();
        int stops = PttManager.getInstance().stopCount;
        h.PTTinterruptPause();
        h.PTTinterruptPause();
        h.PTTinterruptResume();
        assertEquals(p + 1, PttEngineStats.pauseCount());
        assertEquals(r, PttEngineStats.resumeCount());
        h.PTTinterruptResume();
        assertEquals(r + 1, PttEngineStats.resumeCount());
        // Two pauses and two resumes raise stopCount by two, though only one pause reached the
        // engine.
        assertEquals(stops + 2, PttManager.getInstance().stopCount);

        h.PTTinterruptPause();
        h.PTTinterruptResume();
        h.PTTinterruptResume();
        h.PTTinterruptPause();
        // Counting gives p+1 for the first nest, p+2 at the next pause, and after the unmatched
        // resume is ignored, p+3 at the last pause.
        assertEquals(p + 3, PttEngineStats.pauseCount());
    }
}
