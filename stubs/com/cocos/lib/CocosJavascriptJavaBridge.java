// Stand-in for the Cocos engine's script bridge: it logs each script under the tag CocosJavascriptJavaBridge.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    /**
     * Only logs; the engine's version runs the script in its JavaScript VM.
     */
    public static void evalString(String script) { Log.i("CocosJavascriptJavaBridge", script); }
}
