// Stand-in for the cocos2d-x engine's Java activity: the engine and its GL thread are not here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    // Without the engine's GL thread, work for it is queued on the main looper.
    public void runOnGLThread(Runnable runnable) {
        // cocos2d-x passes the runnable to its GL surface view's queueEvent, but here it runs on
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void showDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(Cocos2dxActivity.this).setTitle(title).setMessage(message)
                        .setPositiveButton("OK", null).show();
            }
        });
    }
}
