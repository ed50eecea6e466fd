// Stand-in for the Cocos engine's activity, which a game's activity extends; it runs no engine.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {}
