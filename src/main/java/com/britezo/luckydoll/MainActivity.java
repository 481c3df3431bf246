/*
 * Bridges a Unity game to native Android services: Unity calls the public Unity2Platform_*
 * methods, which drive WeChat login and sharing, GameCenterSDK login, payment, role reporting and
 * exit, and native alert dialogs. Results go back to Unity through UnityPlayer.UnitySendMessage to
 * the RecvManager object, as a method name plus a string or JSON payload. onCreate must run first,
 * since it creates the shared IWXAPI instance that the WeChat methods use and registers a JPush
 * receiver that onDestroy unregisters. The start and new-intent callbacks also log any inviter
 * query parameter carried by a VIEW intent.
 */
package com.britezo.luckydoll;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.britezo.luckydoll.nearme.gamecenter.MyReceiver;
import com.britezo.luckydoll.nearme.gamecenter.R;
import com.britezo.luckydoll.utils.Constant;
import com.britezo.luckydoll.utils.DensityUtil;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Created and registered with the WeChat app id in onCreate and null before that, so every
     * WeChat call here depends on onCreate having run.
     */
    private IWXAPI api;
    /**
     * Held so onDestroy can unregister the same instance that onCreate registered.
     */
    private MyReceiver receiver;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Intent currentIntent = getIntent();
        String action = currentIntent.getAction();
        try {
            getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        } catch (Exception e){

        }

        // For a VIEW intent, the inviter query parameter of its data URI is only logged; a URI
        // without that parameter logs the text null.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri content_url = currentIntent.getData();
            if (content_url != null) {
                String inviter = content_url.getQueryParameter("inviter");
                Log.e("Unity", "" + inviter);
            }
        }

    }

    @Override
    protected void onStart(){
        super.onStart();
        Intent currentIntent = getIntent();
        String action = currentIntent.getAction();

        // Runs on every start, so the same inviter is logged again each time the activity comes
        // back to the foreground with this intent.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri content_url = currentIntent.getData();
            if (content_url != null) {
                String inviter = content_url.getQueryParameter("inviter");
                Log.e("Unity", "" + inviter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The third argument asks the SDK to check the app signature; registerApp must follow
        // before the sendReq calls in the login and share methods.
        api = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APPID, true);
        api.registerApp(Constant.WECHAT_APPID);
        JPushInterface.init(this);
        // Listens only for JPush notification-opened broadcasts, which are handled by MyReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(JPushInterface.ACTION_NOTIFICATION_OPENED);
        receiver = new MyReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, pairing with the registration in onCreate; without
        // it the registered receiver would leak with the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public int getStatusBarHeight(Context context){
        int statusBarHeight = 0;
        // Looks the system dimension up by name; getIdentifier returns 0 when it is absent, so the
        // method then returns 0 instead of throwing.
        int resourceId =  context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    // ====================Unity2Platform====================
    public void Unity2Platform_Login(String channel){
        // Any channel other than wx or oppo does nothing, and a null channel throws
        // NullPointerException here.
        if(channel.equals("wx")){
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The state is the current time in milliseconds; the method returns at once, and
            // nothing in this method forwards the WeChat reply to Unity.
            req.state = String.valueOf(System.currentTimeMillis());
            api.sendReq(req);
        }else if(channel.equals("oppo")){
            // Two-step login: doLogin, then on success doGetTokenAndSsoid; a failure at either
            // step finishes the activity.
            GameCenterSDK.getInstance().doLogin(this, new ApiCallback() {
                @Override
                public void onSuccess(String resultMsg) {

                    GameCenterSDK.getInstance().doGetTokenAndSsoid(new ApiCallback() {
                        @Override
                        public void onSuccess(String resultMsg) {
                            try {

                                // Expects JSON with token and ssoid; for token t and ssoid s Unity
                                // receives {"loginType":4,"openid":"s","authtoken":"t"}. A missing
                                // key throws JSONException, which is only printed, so Unity gets
                                // no message.
                                JSONObject data = new JSONObject(resultMsg);
                                String token = data.getString("token");
                                String ssoid = data.getString("ssoid");
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("loginType",4);
                                jsonObject.put("openid", ssoid);
                                jsonObject.put("authtoken", token);

                                UnityPlayer.UnitySendMessage("RecvManager","Platform2Unity_OnGetAccountInfo", jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }

                        }

                        @Override
                        public void onFailure(String resultMsg, int resultCode) {
                            finish();
                        }
                    });
                }

                @Override
                public void onFailure(String resultMsg, int resultCode) {
                   finish();
                }
            });
        }
    }

    /**
     * payInfo is JSON with payLimited, orderId, productPrice, productDes and productName, and only
     * the oppo channel is handled. A bad or incomplete JSON before any SDK call is only logged,
     * and Unity is not told.
     */
    public void Unity2Platform_Pay(String channel, String payInfo){
        if(channel.equals("oppo")){
            try {
                JSONObject metaObj = new JSONObject(payInfo);
                // When payLimited is true, payment waits on the verified age returned by the SDK;
                // otherwise it goes straight to doPay.
                if(metaObj.getBoolean("payLimited")){
                    GameCenterSDK.getInstance().doGetVerifiedInfo(new ApiCallback() {
                        @Override
                        public void onSuccess(String resultMsg) {
                            try {
                                // resultMsg is read as an age: 17 shows a toast and sends error
                                // code 0 to Unity, while 18 goes on to payment. A non-numeric
                                // reply or a missing JSON key lands in the catch below, which only
                                // prints, so Unity hears nothing.
                                int age = Integer.parseInt(resultMsg);
                                if (age < 18) {
                                    Toast.makeText(MainActivity.this, "已实名但未成年，不能进行充值。", Toast.LENGTH_SHORT).show();
                                    UnityPlayer.UnitySendMessage("RecvManager","Platform2Unity_OnGetErrorCode", "0");
                                }else {

                                    // Built the same way as the unrestricted order below: the
                                    // second argument is the fixed text empty, and the price is
                                    // read as an int from productPrice.
                                    PayInfo payInfo = new PayInfo(metaObj.getString("orderId"), "empty", metaObj.getInt("productPrice"));
                                    payInfo.setProductDesc(metaObj.getString("productDes"));
                                    payInfo.setProductName(metaObj.getString("productName"));
                                    payInfo.setCallbackUrl("http://pay.game-server.example/oppoOrderResult");

                                    // Success sends an empty string to
                                    // Platform2Unity_OnPaySuccess; failure sends the SDK result
                                    // code as text, so a code of 5 arrives as "5".
                                    GameCenterSDK.getInstance().doPay(MainActivity.this, payInfo, new ApiCallback() {
                                        @Override
                                        public void onSuccess(String resultMsg) {
                                            UnityPlayer.UnitySendMessage("RecvManager","Platform2Unity_OnPaySuccess","");
                                        }
                                        @Override
                                        public void onFailure(String resultMsg, int resultCode) {
                                            UnityPlayer.UnitySendMessage("RecvManager","Platform2Unity_OnGetErrorCode", "" + resultCode);
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                        }

                        @Override
                        public void onFailure(String resultMsg, int resultCode) {
                            // Every failure code is passed to Unity; only 1012 also shows a toast.
                            if (resultCode == 1012) {

                                // 实名信息认证失败，通常的原因是没有进行实名认证，建议给出适当的提示信息，屏蔽充值接入

                                Toast.makeText(MainActivity.this, resultMsg+"，充值前请先通过实名认证。", Toast.LENGTH_SHORT).show();
                            }
                            UnityPlayer.UnitySendMessage("RecvManager","Platform2Unity_OnGetErrorCode", "" + resultCode);

                        }
                    });
                }else {

                    // Unrestricted path: no age check, so payment starts as soon as the JSON has
                    // been read.
                    PayInfo info = new PayInfo(metaObj.getString("orderId"),"empty",metaObj.getInt("productPrice"));
                    info.setProductDesc(metaObj.getString("productDes"));
                    info.setProductName(metaObj.getString("productName"));
                    info.setCallbackUrl("http://pay.game-server.example/oppoOrderResult");
                    GameCenterSDK.getInstance().doPay(MainActivity.this, info, new ApiCallback() {
                        @Override
                        public void onSuccess(String resultMsg) {
                            UnityPlayer.UnitySendMessage("RecvManager","Platform2Unity_OnPaySuccess","");
                        }
                        @Override
                        public void onFailure(String resultMsg, int resultCode) {
                            UnityPlayer.UnitySendMessage("RecvManager","Platform2Unity_OnGetErrorCode", "" + resultCode);
                        }
                    });
                }

            }catch (Exception e){
                Log.e("MainActivity", "异常：" + e.getMessage());
            }
        }
    }

    /**
     * Dispatches on channel: WXImage needs scene and imgPath, and WXWebpage needs scene,
     * webpageUrl, title and description. Other channels do nothing, and a bad or incomplete JSON
     * is only logged.
     */
    public void Unity2Platform_Share(String channel, String shareInfo){

        if(channel.equals("WXImage")){
            try{
                JSONObject metaObj = new JSONObject(shareInfo);
                Unity2Platform_Share_Image(metaObj.getInt("scene"), metaObj.getString("imgPath"));

            } catch (Exception e) {
                Log.e("MainActivity", "异常：" + e.getMessage());
            }
        }else if(channel.equals("WXWebpage")){
            try{
                JSONObject metaObj = new JSONObject(shareInfo);
                Unity2Platform_Share_Link(metaObj.getInt("scene"), metaObj.getString("webpageUrl"), metaObj.getString("title"), metaObj.getString("description"));

            } catch (Exception e) {
                Log.e("MainActivity", "异常：" + e.getMessage());
            }
        }
    }

    /**
     * Shares a local image file by its path; scene is passed through unchanged as the WeChat
     * target scene, and the transaction id is img followed by the current millis.
     */
    public void Unity2Platform_Share_Image(int scene, String imgPath) {
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(imgPath);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    public void Unity2Platform_Share_Link(int scene, String webpageUrl, String title, String description) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        // The thumbnail always comes from the app icon, scaled and compressed by getBitmapBytes,
        // never from the shared page.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.app_icon);
        msg.thumbData = getBitmapBytes(thumb);
        thumb.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("Req");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * Shows a two-button modal dialog; either button reports {"alertId":id,"which":code} to Unity,
     * where code is the DialogInterface button constant as text, so positive gives "-1" and
     * negative gives "-2".
     */
    public void Unity2Platform_Alert(String title, String content, String positive, String negative, final String alertId){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    JSONObject jobj = new JSONObject();
                    jobj.put("alertId", alertId);
                    jobj.put("which", which+"");

                    UnityPlayer.UnitySendMessage("RecvManager","Platform2Unity_OnAlertResult",jobj.toString());
                } catch (Exception e) {
                    Log.e("MainActivity", "异常：" + e.getMessage());
                }
            }
        });
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    JSONObject jobj = new JSONObject();
                    jobj.put("alertId", alertId);
                    jobj.put("which", which+"");

                    UnityPlayer.UnitySendMessage("RecvManager","Platform2Unity_OnAlertResult",jobj.toString());
                } catch (Exception e) {
                    Log.e("MainActivity", "异常：" + e.getMessage());
                }
            }
        });

        // Not cancelable, so back or an outside tap cannot dismiss it, and pressing a button is
        // the only way the dialog closes and reports to Unity.
        builder.setCancelable(false);
        builder.show();
    }

    //带回调
    public void Unity2Platform_Alert(String title, String content, String positive, final String alertId){

        // One-button variant: the only reply that can reach Unity carries which "-1" from the
        // positive button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    JSONObject jobj = new JSONObject();
                    jobj.put("alertId", alertId);
                    jobj.put("which", which+"");

                    UnityPlayer.UnitySendMessage("RecvManager","Platform2Unity_OnAlertResult",jobj.toString());
                } catch (Exception e) {
                    Log.e("MainActivity", "异常：" + e.getMessage());
                }
            }
        });


        builder.setCancelable(false);
        builder.show();
    }

    public void Unity2Platform_ReportRoleInfo(String serverId, String roleParam) {

        // Reports the server id and role name; level is fixed at 0, the three text fields at
        // default and the new-role flag at null. Both callbacks are empty, so Unity is never told
        // the outcome.
        GameCenterSDK.getInstance().doReportUserGameInfoData(
                new ReportUserGameInfoParam(
                        serverId,                 // 区服ID
                        roleParam,                // 角色名称
                        0,                        // 角色当前等级
                        "default",                // 用户vip等级
                        "default",                // 所在帮会
                        "default",                // 所在服务器名字
                        null                     // 判断是否是新注册角色，0：老用户，1：新注册用户
                ), new ApiCallback() {
                    // 上报成功

                    @Override
                    public void onSuccess(String resultMsg) {
                        // 游戏调用上报接口上报数据成功。
                    }

                    // 上报失败
                    @Override
                    public void onFailure(String resultMsg, int resultCode) {
                        // 游戏调用上报接口上报数据失败。
                    }
                });
    }

    public String Unity2Platform_GetChannel(){
        try {
            // Reads the Channel entry from the application's manifest meta-data; an empty string
            // comes back only when the package lookup fails, and Bundle.getString gives null when
            // the entry is absent.
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("Channel");
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    public void Unity2Platform_Quit() {
        // The SDK's exit flow decides whether to quit; the process ends only if the SDK invokes
        // exitGame, which hands off to AppUtil.exitGameProcess.
        GameCenterSDK.getInstance().onExit(this, new GameExitCallback() {
            @Override
            public void exitGame() {
                AppUtil.exitGameProcess(MainActivity.this);
            }
        });

    }

    // ====================Private methods====================
    /**
     * 检查手机是否支持微信分享
     *
     * @return 未安装微信或微信不支持该接口时返回 true
     */
    private boolean checkWeixinApp() {
        // Either check failing yields true, so callers read true as sharing not possible; the
        // installed app's supported API level must be at least Build.SDK_INT from the WeChat SDK.
        if (!api.isWXAppInstalled()) {
            return true;
        }
        if (api.getWXAppSupportAPI() < Build.SDK_INT){
            return true;
        }
        return false;
    }

    /**
     * Blocking HTTP fetch, which Android forbids on the main thread; any exception, or a body that
     * BitmapFactory cannot decode, gives null.
     */
    private Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL aURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private byte[] getBitmapBytes(Bitmap bitmap){
        // Scales to an 80 dp square through DensityUtil.dp2px, then compresses to at most about 30
        // KB. Both the input and the scaled bitmap are recycled here, so the caller must not draw
        // the input afterwards.
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap,DensityUtil.dp2px(this,80),DensityUtil.dp2px(this,80),true);
        byte[] thumbData = compressBitmap(thumbBitmap,30);
        bitmap.recycle();
        thumbBitmap.recycle();
        return thumbData;
    }

    private byte[] compressBitmap(Bitmap bitmap, int maxSize){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Tries lossless PNG first; if its size in whole KB exceeds maxSize, switches to JPEG
        // starting at quality 100 and drops 10 per pass. With maxSize 30, a 29 KB PNG is kept,
        // while a 50 KB PNG is redone as JPEG 100, then 90 and so on until it fits. Integer
        // division means 30.9 KB still passes.
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        // 超过 maxSize KB 时改用 JPEG 逐步降低质量
        while( baos.toByteArray().length / 1024 > maxSize) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        }
        return baos.toByteArray();
    }

    private String buildTransaction(final String type) {
        // Joins type and the current millis, so type img at millis 12345 gives img12345; a null
        // type gives the millis alone.
        return type == null ? String.valueOf(System.currentTimeMillis()) :  (type + System.currentTimeMillis());
    }
}
