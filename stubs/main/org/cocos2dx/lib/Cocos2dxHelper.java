// Stand-in for the game engine's Java helper (org.cocos2dx.lib.Cocos2dxHelper), which ships with
// the engine and not with this project: only the members this project calls.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxHelper {
    private static Activity sActivity;

    // The engine's GL thread: one thread that runs its tasks in the order they are posted.
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

    /**
     * Only stores the activity; the engine's init also sets up assets, sound and preferences.
     */
    public static void init(final Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void runOnGLThread(final Runnable r) {
        sGLThread.execute(r);
    }
}
