/*
 * Hands the activity to AssetProtection and NativeMedia once the base activity is created,
 * forwards pause, resume and destroy to NativeMedia, and offers permission and activity results to
 * NativeMedia and AvatarPicker first. A result goes on to the engine's activity only when the
 * handler returns false, meaning the request code is not one it owns.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AssetProtection.attach(this);
        NativeMedia.install(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NativeMedia.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeMedia.onResume();
    }

    @Override
    protected void onDestroy() {
        // NativeMedia is torn down before the base class's destroy, the reverse of onCreate, where
        // the base class runs first.
        NativeMedia.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // True means NativeMedia recognised the request code and has already answered the game, so
        // the base class never sees it.
        if (!NativeMedia.onPermissions(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!AvatarPicker.onResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
