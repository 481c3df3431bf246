/*
 * Robolectric tests drive MainActivity through its Unity2Platform_* entry points and check what
 * comes out on the other side. Messages to Unity are read back from the "Unity" log tag. WeChat
 * requests are caught by a proxy put into the activity's private api field. GameCenterSDK answers
 * are changed by swapping its private static instance. The static instance outlives a test, so the
 * @Before step puts a plain GameCenterSDK back before each test, and every useSdk call must come
 * before the call it should affect.
 */
package com.britezo.luckydoll;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.jpush.android.api.JPushInterface;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Deliberately left without its closing brace; each test appends a payLimited field and the
     * "}" to finish the JSON.
     */
    private static final String ORDER =
            "{\"orderId\":\"o1\",\"productPrice\":600,\"productDes\":\"60 gems\",\"productName\":\"gems\"";

    /**
     * Every request the activity hands to WeChat's sendReq, in call order; a test that expects no
     * request checks that the size has not grown.
     */
    private final List<BaseReq> sentToWeChat = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        useSdk(new GameCenterSDK());
        launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * setup() takes the activity through create, start and resume, and only then is api replaced.
     * Only calls made after this method returns reach the proxy. A second call builds a new
     * activity and points activity and controller at it.
     */
    private void launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        Field api = MainActivity.class.getDeclaredField("api");
        api.setAccessible(true);
        // A dynamic proxy implements IWXAPI without a WeChat client, recording sendReq arguments
        // and answering every call without side effects.
        api.set(activity, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sentToWeChat.add((BaseReq) args[0]);
                    // A proxy may not return null from a method with a primitive return type, so
                    // boolean methods such as sendReq answer false and every other method answers
                    // null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
    }

    /**
     * instance is a private static field, so the reflective set uses a null target and lasts until
     * something sets it again.
     */
    private static void useSdk(GameCenterSDK sdk) throws Exception {
        Field instance = GameCenterSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, sdk);
    }

    /** An SDK whose real-name check answers with the given age (null: fails with failCode) and whose pay goes through when paid. */
    private void useSdk(Integer age, int failCode, boolean paid) throws Exception {
        useSdk(new GameCenterSDK() {
            @Override
            public void doGetVerifiedInfo(ApiCallback callback) {
                // A known age goes back as its decimal string, for example 17 gives "17"; a null
                // age fails with failCode, which lets a test pick any failure code.
                if (age == null) callback.onFailure("failed", failCode);
                else callback.onSuccess(String.valueOf(age));
            }

            @Override
            public void doPay(Context context, PayInfo payInfo, ApiCallback callback) {
                // With paid false, the default doPay runs, which logs the order and fails with
                // code 2.
                if (paid) callback.onSuccess("ok");
                else super.doPay(context, payInfo, callback);
            }
        });
    }

    /**
     * Idling the main looper first runs anything the activity posted, so messages sent from posted
     * work are in the log before it is read. Only "RecvManager." lines are kept, which drops the
     * player's pause and resume lines. The log is not cleared between calls, so a second message
     * in one test sits at index 1.
     */
    private static List<String> unity() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg != null && item.msg.startsWith("RecvManager.")) received.add(item.msg);
        }
        return received;
    }

    /**
     * Needs an exact match on tag, log level and whole message.
     */
    private static boolean logged(String tag, int type, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == type && msg.equals(item.msg)) return true;
        }
        return false;
    }

    /**
     * The first child of the content frame must be the UnityPlayer, and the player must have
     * recorded this activity as the one Unity calls.
     */
    @Test
    public void startShowsUnityPlayer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void openedNotificationBringsGameToFront() {
        activity.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
        // The broadcast is queued on the main looper; idle() delivers it before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * The inviter value is logged at error level under "Unity", both for the launch intent and for
     * one delivered through onNewIntent.
     */
    @Test
    public void inviteLinkIsLoggedOnStartAndOnNewIntent() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("luckydoll://invite?inviter=42")));
        assertTrue(logged("Unity", Log.ERROR, "42"));

        Intent again = new Intent(Intent.ACTION_VIEW, Uri.parse("luckydoll://invite?inviter=7"));
        controller.newIntent(again);
        assertTrue(logged("Unity", Log.ERROR, "7"));
        // Holds only because onNewIntent calls setIntent; without it, getIntent() would still
        // return the first link.
        assertSame(again, activity.getIntent());
    }

    @Test
    public void wxLoginSendsAuthRequest() {
        long before = System.currentTimeMillis();
        activity.Unity2Platform_Login("wx");
        SendAuth.Req req = (SendAuth.Req) sentToWeChat.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        // Passes only if state parses as a long no smaller than the clock reading taken before the
        // call.
        assertTrue(Long.parseLong(req.state) >= before);

        // Any channel other than "wx" must send nothing to WeChat and nothing to Unity.
        activity.Unity2Platform_Login("qq");
        assertEquals(1, sentToWeChat.size());
        assertEquals(List.of(), unity());
    }

    @Test
    public void oppoLoginSendsAccountInfo() throws Exception {
        activity.Unity2Platform_Login("oppo");
        String message = unity().get(0);
        assertTrue(message.startsWith("RecvManager.Platform2Unity_OnGetAccountInfo("));
        // The argument is cut out between the first '(' and the final ')'; for "M(abc)" that gives
        // "abc". The method-name part contains no '(', so the first one found opens the argument.
        JSONObject info = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        assertEquals(4, info.getInt("loginType"));
        // The openid passed to Unity must be the ssoid that doLogin just made up and logged.
        assertTrue(logged("GameCenterSDK", Log.INFO, "doLogin ssoid=" + info.getString("openid")));
        assertFalse(info.getString("authtoken").isEmpty());
        assertFalse(activity.isFinishing());
    }

    /**
     * Covers both sign-in steps: a failed doLogin, and a login that succeeds but then fails in
     * doGetTokenAndSsoid. Either must finish the activity without telling Unity anything.
     */
    @Test
    public void failedSignInOrTokenFinishesActivity() throws Exception {
        useSdk(new GameCenterSDK() {
            @Override
            public void doLogin(Context context, ApiCallback callback) {
                callback.onFailure("cancelled", 1);
            }
        });
        activity.Unity2Platform_Login("oppo");
        assertTrue(activity.isFinishing());

        // The first activity is already finishing, so a fresh one is launched; the SDK left from
        // the first case is then replaced.
        launch(new Intent(Intent.ACTION_MAIN));
        useSdk(new GameCenterSDK() {
            @Override
            public void doGetTokenAndSsoid(ApiCallback callback) {
                callback.onFailure("expired", 1);
            }
        });
        activity.Unity2Platform_Login("oppo");
        assertTrue(activity.isFinishing());
        assertEquals(List.of(), unity());
    }

    @Test
    public void payUnpaidSendsErrorCodeAndPaidSendsSuccess() throws Exception {
        activity.Unity2Platform_Pay("oppo", ORDER + ",\"payLimited\":false}");
        // The default doPay logs the PayInfo; startsWith leaves the trailing callback field
        // unchecked, and attach must come out as the text "empty".
        assertTrue(ShadowLog.getLogsForTag("GameCenterSDK").get(0).msg.startsWith("doPay order=o1 attach=empty amount=600 name=gems desc=60 gems"));
        // The default SDK fails the payment with code 2, which must reach Unity unchanged as the
        // error code.
        assertEquals(List.of("RecvManager.Platform2Unity_OnGetErrorCode(2)"), unity());

        useSdk(null, 0, true);
        activity.Unity2Platform_Pay("oppo", ORDER + ",\"payLimited\":false}");
        assertEquals("RecvManager.Platform2Unity_OnPaySuccess()", unity().get(1));
    }

    /**
     * Covers three rejected cases: text that is not JSON, an order without productName and
     * productDesc, and an unknown channel. None may reach Unity, and exactly two entries must be
     * logged under "MainActivity" across the three calls.
     */
    @Test
    public void badPayInfoOrChannelSendsNothing() throws Exception {
        useSdk(null, 0, true);
        activity.Unity2Platform_Pay("oppo", "not json");
        activity.Unity2Platform_Pay("oppo", "{\"orderId\":\"o1\",\"productPrice\":600,\"payLimited\":false}");
        activity.Unity2Platform_Pay("other", ORDER + ",\"payLimited\":false}");
        assertEquals(List.of(), unity());
        assertEquals(2, ShadowLog.getLogsForTag("MainActivity").size());
    }

    @Test
    public void limitedPayChecksAgeFirst() throws Exception {
        String limited = ORDER + ",\"payLimited\":true}";
        // Age 17 is refused, and age 18 below goes through, so the limit falls between them.
        useSdk(17, 0, false);
        activity.Unity2Platform_Pay("oppo", limited);
        // A refused age sends error code 0 to Unity and shows the minor toast, and doPay is never
        // reached.
        assertEquals(List.of("RecvManager.Platform2Unity_OnGetErrorCode(0)"), unity());
        assertEquals("已实名但未成年，不能进行充值。", ShadowToast.getTextOfLatestToast());

        useSdk(18, 0, true);
        activity.Unity2Platform_Pay("oppo", limited);
        assertEquals("RecvManager.Platform2Unity_OnPaySuccess()", unity().get(1));
    }

    @Test
    public void limitedPaySendsEveryFailureCodeAndToastsOn1012() throws Exception {
        String limited = ORDER + ",\"payLimited\":true}";
        // The default real-name check fails with 1012; that code goes to Unity and also shows the
        // verification toast.
        activity.Unity2Platform_Pay("oppo", limited);
        assertEquals(List.of("RecvManager.Platform2Unity_OnGetErrorCode(1012)"), unity());
        assertEquals("实名信息认证失败，充值前请先通过实名认证。", ShadowToast.getTextOfLatestToast());

        useSdk(null, 1013, true);
        activity.Unity2Platform_Pay("oppo", limited);
        assertEquals("RecvManager.Platform2Unity_OnGetErrorCode(1013)", unity().get(1));
        // Code 1013 is still passed to Unity, but the toast count stays at 1, so only 1012 shows a
        // toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareImageSendsImageRequest() {
        activity.Unity2Platform_Share("WXImage", "{\"scene\":1,\"imgPath\":\"/sdcard/shot.png\"}");
        SendMessageToWX.Req req = (SendMessageToWX.Req) sentToWeChat.get(0);
        assertEquals(1, req.scene);
        // The transaction starts with "img" for an image share.
        assertTrue(req.transaction.startsWith("img"));
        assertEquals("/sdcard/shot.png", ((WXImageObject) req.message.mediaObject).imagePath);

        // An unknown share type sends nothing, so the list still holds only the image request.
        activity.Unity2Platform_Share("WXVideo", "{\"scene\":1,\"imgPath\":\"/sdcard/shot.png\"}");
        assertEquals(1, sentToWeChat.size());
    }

    @Test
    public void shareWebpageSendsLinkWithSmallThumbnail() {
        activity.Unity2Platform_Share("WXWebpage",
                "{\"scene\":0,\"webpageUrl\":\"https://example.com/i\",\"title\":\"Play\",\"description\":\"Join me\"}");
        SendMessageToWX.Req req = (SendMessageToWX.Req) sentToWeChat.get(0);
        assertEquals(0, req.scene);
        assertEquals("https://example.com/i", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Play", req.message.title);
        assertEquals("Join me", req.message.description);
        // 30 * 1024 + 1023 = 31743 bytes, so any thumbnail whose size in whole kilobytes is 30 or
        // less passes.
        assertTrue(req.message.thumbData.length <= 30 * 1024 + 1023);
    }

    @Test
    public void alertWithTwoButtonsSendsWhichButton() {
        activity.Unity2Platform_Alert("Title", "Sure?", "Yes", "No", "a1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // which carries Android's button constant as a string: BUTTON_NEGATIVE is -2 and
        // BUTTON_POSITIVE is -1. The click must also dismiss the dialog.
        assertEquals(List.of("RecvManager.Platform2Unity_OnAlertResult({\"alertId\":\"a1\",\"which\":\"-2\"})"), unity());
        assertFalse(dialog.isShowing());

        activity.Unity2Platform_Alert("Title", "Sure?", "Yes", "No", "a2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("RecvManager.Platform2Unity_OnAlertResult({\"alertId\":\"a2\",\"which\":\"-1\"})", unity().get(1));
    }

    @Test
    public void alertWithOneButtonSendsPositive() {
        activity.Unity2Platform_Alert("Title", "Done", "OK", "a3");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        // With no negative text given, the negative button exists but is hidden.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("RecvManager.Platform2Unity_OnAlertResult({\"alertId\":\"a3\",\"which\":\"-1\"})"), unity());
    }

    @Test
    public void reportRoleInfoReachesSdk() {
        // Only the server and role are given; the rest of the reported row must come out as level
        // 0, "default" strings and a null newRole.
        activity.Unity2Platform_ReportRoleInfo("s9", "Hero");
        assertTrue(logged("GameCenterSDK", Log.INFO,
                "doReportUserGameInfoData server=s9 role=Hero level=0 vip=default guild=default serverName=default newRole=null"));
    }

    @Test
    public void channelIsReadFromManifest() {
        // The built activity must report "oppo" as its channel.
        assertEquals("oppo", activity.Unity2Platform_GetChannel());
    }

    @Test
    public void statusBarHeightIsPlatformDimension() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Must match the platform's own status_bar_height dimension in pixels.
        assertEquals(activity.getResources().getDimensionPixelSize(id), activity.getStatusBarHeight(activity));
    }

    @Test
    public void quitEndsGameWhenPlayerConfirms() {
        // The default onExit confirms at once and calls exitGame, so there is no dialog to answer
        // before the activity finishes.
        activity.Unity2Platform_Quit();
        assertTrue(activity.isFinishing());
    }
}
