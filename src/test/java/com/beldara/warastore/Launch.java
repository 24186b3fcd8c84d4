/*
 * Runs GameActivity up from its launcher intent with every log line echoed to standard output,
 * then calls two of its static entry points, so the start can be watched by hand rather than
 * checked.
 */
package com.beldara.warastore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start (README): GameActivity from the manifest's launcher intent, taken through
 * create, start and resume, with the app's log on the console. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // Echoes everything the app logs, under any tag, to the console.
        ShadowLog.stream = System.out;
        GameActivity activity = GameRun.launch();
        GameActivity.GetVersion();
        GameActivity.getPushToken();
        System.out.println("GameActivity started: " + activity + ", resumed " + !activity.isFinishing());
    }
}
