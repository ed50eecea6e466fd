// Stand-in for the Cocos engine's CocosHelper: the game thread here is the main looper.
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

public class CocosHelper {
    private static final Handler game = new Handler(Looper.getMainLooper());

    public static void runOnGameThread(Runnable task) { game.post(task); }
}
