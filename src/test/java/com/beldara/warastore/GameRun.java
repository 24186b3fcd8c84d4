/*
 * Starts GameActivity in a fresh Robolectric process and lets tests read back what it did. launch
 * must come first in every test: it clears two static fields of GameActivity, grants the
 * manifest's normal permissions, resolves the launcher intent and drives the activity to resumed.
 * It keeps the controller so tests can take later lifecycle steps. game and logged only read
 * Robolectric's captured log, so they see only what the app wrote under a given tag. until pumps
 * the main looper so that posted work runs before a test checks it.
 */
package com.beldara.warastore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts GameActivity the way the home screen does, and reads what reached the game.
 */
class GameRun {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The last launched activity's controller, null until launch runs; tests use it for later
     * lifecycle steps such as pause.
     */
    static ActivityController<GameActivity> controller;

    // A new process: the game's statics that outlive an activity start empty.
    @SuppressWarnings("unchecked")
    static GameActivity launch() throws Exception {
        GameActivity.mHelper = null;
        GameActivity.base64EncodedPublicKey = null;
        // Installed: the manifest's normal permissions are granted, the runtime ones are asked for.
        shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.VIBRATE, android.Manifest.permission.WAKE_LOCK);
        // The activity class comes from the manifest's launcher entry, so a manifest without one
        // fails here, and one naming another class fails when controller.get() is cast to
        // GameActivity on return.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<GameActivity> activity = (Class<GameActivity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(activity, launch).setup();
        return controller.get();
    }

    // The calls that reached the native game, in order.
    static List<String> game() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            calls.add(item.msg);
        }
        return calls;
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match: text traceLevelUp 7 also matches a logged traceLevelUp 70.
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    // Runs the main looper until done says so, for at most ten seconds.
    static void until(Callable<Boolean> done) throws Exception {
        // On timeout it returns quietly, and the caller's next assertion is what fails.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post their work before the next idle.
            Thread.sleep(20);
        }
        // One last idle runs whatever was posted after done last returned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
