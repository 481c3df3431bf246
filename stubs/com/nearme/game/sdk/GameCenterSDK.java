// Stand-in for the OPPO game center SDK, a sign-in and billing service that is not rebuilt here.
// Sign-in succeeds as a player made at that moment; real-name info is not verified (1012); payment
// answers unpaid; the exit dialog's player confirms. Each call logs what it received (tag "GameCenterSDK").
// Only test code puts another answer in place, by a subclass of its own as the instance.
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;
import java.util.UUID;

public class GameCenterSDK {
    private static final String TAG = "GameCenterSDK";
    private static GameCenterSDK instance = new GameCenterSDK();
    private static final int NOT_SIGNED_IN = 1;
    private static final int UNPAID = 2;
    private static final int NOT_VERIFIED = 1012;

    private String token;
    private String ssoid;

    public static GameCenterSDK getInstance() {
        return instance;
    }

    public void doLogin(Context context, ApiCallback callback) {
        token = UUID.randomUUID().toString();
        ssoid = String.valueOf(100000000 + new Random().nextInt(900000000));
        Log.i(TAG, "doLogin ssoid=" + ssoid);
        callback.onSuccess("登录成功");
    }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        if (token == null) {
            callback.onFailure("未登录", NOT_SIGNED_IN);
            return;
        }
        try {
            callback.onSuccess(new JSONObject().put("token", token).put("ssoid", ssoid).toString());
        } catch (JSONException e) {
            callback.onFailure(e.getMessage(), NOT_SIGNED_IN);
        }
    }

    public void doGetVerifiedInfo(ApiCallback callback) {
        callback.onFailure("实名信息认证失败", NOT_VERIFIED);
    }

    public void doPay(Context context, PayInfo payInfo, ApiCallback callback) {
        Log.i(TAG, "doPay " + payInfo);
        callback.onFailure("未支付", UNPAID);
    }

    public void doReportUserGameInfoData(ReportUserGameInfoParam param, ApiCallback callback) {
        Log.i(TAG, "doReportUserGameInfoData " + param);
        callback.onSuccess("上报成功");
    }

    public void onExit(Activity activity, GameExitCallback callback) {
        Log.i(TAG, "onExit: the player confirms");
        callback.exitGame();
    }
}
