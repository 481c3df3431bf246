// Stand-in for the Unity engine's player view (Unity is not rebuilt here): it shows as an empty view,
// keeps the activity that Unity's scripts call, and logs what Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public void pause() {
        Log.i("Unity", "player paused");
    }

    public void resume() {
        Log.i("Unity", "player resumed");
    }

    /**
     * Only logs here as "object.method(message)"; Unity instead delivers the message to that
     * method on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
