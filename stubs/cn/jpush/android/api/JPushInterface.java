// Stand-in for the JPush push service's Android API (its SDK is not served): the called members only.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    // broadcast when the player opens one of the game's notifications
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    /**
     * Only logs here; JPush's init starts its push service.
     */
    public static void init(Context context) {
        Log.i("JPush", "init " + context.getPackageName());
    }
}
