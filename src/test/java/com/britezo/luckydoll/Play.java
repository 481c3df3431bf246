/*
 * Runs one scripted session against MainActivity and prints what each step causes. The activity
 * starts from the optional link, then may receive a second link and an opened-notification
 * broadcast. After that, each entry of the play array calls a public method by name on the
 * activity Unity would call. Toast count, latest dialog and finishing state are read before each
 * call and compared after idling the looper, so only changes that call caused get printed. Every
 * Log line also goes to standard output, so SDK and Unity messages appear in order between the
 * printed steps.
 */
package com.britezo.luckydoll;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity as Android does, then plays the Unity scripts' part. Run it as
 * mvn -q test -Dtest=Play -Dplay='[["Unity2Platform_GetChannel"],["Unity2Platform_Login","oppo"]]'
 * with -Dlink='luckydoll://invite?inviter=42' to start from an invite link, -Drelink=… for one that
 * comes while the game runs, and -Dnotification=true for an opened push notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test
    public void play() throws Exception {
        // Sends every Log call to standard output, including the "Unity" lines that show what the
        // game would receive.
        ShadowLog.stream = System.out;
        String link = System.getProperty("link", "");
        // An empty or unset link means a plain ACTION_MAIN launch.
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Android's part: an invite link while the game runs, and the player opening a notification
        String relink = System.getProperty("relink", "");
        // controller.newIntent goes through onNewIntent, as a link does when it arrives while the
        // game runs.
        if (!relink.isEmpty()) controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(relink)));
        // Boolean.getBoolean is true only when the notification property equals "true", ignoring
        // case.
        if (Boolean.getBoolean("notification")) {
            controller.get().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
            shadowOf(Looper.getMainLooper()).idle();
            // idle() first delivers the broadcast, so the started activity, if any, can be
            // printed.
            System.out.println("< started " + shadowOf(controller.get().getApplication()).getNextStartedActivity());
        }
        // Defaults to an empty array, which plays no calls; each element is itself an array
        // holding a method name and then its arguments.
        JSONArray calls = new JSONArray(System.getProperty("play", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            int toasts = ShadowToast.shownToastCount();
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("> " + call);
            // Calls go to UnityPlayer.currentActivity, the activity given to the most recently
            // built player, as Unity's scripts would.
            Object result = invoke(UnityPlayer.currentActivity, call);
            shadowOf(Looper.getMainLooper()).idle();
            if (result != null) System.out.println("< returned " + result);
            if (ShadowToast.shownToastCount() > toasts) System.out.println("< toast " + ShadowToast.getTextOfLatestToast());
            // Dialogs are compared by identity, so only one shown during this call prints; the
            // cast expects an AlertDialog.
            if (ShadowDialog.getLatestDialog() != dialog) printDialog((AlertDialog) ShadowDialog.getLatestDialog());
            // isFinishing stays true once set, so this line repeats after every later call.
            if (UnityPlayer.currentActivity.isFinishing()) System.out.println("< activity finished");
        }
    }

    /**
     * Takes the first public method, inherited ones included, whose name and argument count match.
     * getMethods lists methods in no fixed order, so overloads of equal length can't be told
     * apart, while the four- and five-argument Alert calls can. For example,
     * ["Unity2Platform_Login","oppo"] calls Unity2Platform_Login("oppo").
     */
    private static Object invoke(Object target, JSONArray call) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(call.getString(0)) || types.length != call.length() - 1) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // int and String parameters take the next JSON value; any other type, such as the
                // Context for getStatusBarHeight, gets the current activity without using a JSON
                // value.
                args[i] = types[i] == int.class ? call.getInt(i + 1)
                        : types[i] == String.class ? call.getString(i + 1) : UnityPlayer.currentActivity;
            }
            return m.invoke(target, args);
        }
        // No match by name and count fails the run with the call's JSON text.
        throw new NoSuchMethodException(call.toString());
    }

    private static void printDialog(AlertDialog dialog) {
        // Reads the message view and both button labels.
        TextView message = dialog.findViewById(android.R.id.message);
        System.out.println("< dialog \"" + message.getText() + "\" buttons: "
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / "
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }
}
