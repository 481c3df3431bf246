/*
 * Answers every broadcast it receives by starting MainActivity, without reading the intent's
 * action or extras.
 */
package com.britezo.luckydoll.nearme.gamecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.britezo.luckydoll.MainActivity;

// 用户点开推送通知时，把游戏带回前台
public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent game = new Intent(context, MainActivity.class);
        // A receiver's context is not an Activity, and Android refuses startActivity from such a
        // context unless FLAG_ACTIVITY_NEW_TASK is set.
        game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(game);
    }
}
