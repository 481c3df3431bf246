/*
 * Hosts a UnityPlayer view as the activity's whole content and passes the activity's pause and
 * resume events on to it. onCreate must run first, because onPause and onResume use the player
 * that onCreate builds. onNewIntent keeps getIntent() in step with the latest launch intent.
 */
package com.britezo.luckydoll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player is built with this activity and becomes the only view on screen, so nothing
        // else draws on top of Unity.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() answers with the intent that just arrived
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }
}
