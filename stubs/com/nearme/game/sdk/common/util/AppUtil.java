// Stand-in for the OPPO game center SDK (sign-in and billing service): ends the game.
package com.nearme.game.sdk.common.util;

import android.app.Activity;

public class AppUtil {
    public static void exitGameProcess(Activity activity) {
        // Only finishes the activity here; the SDK's exitGameProcess ends the whole app process.
        activity.finish();
    }
}
