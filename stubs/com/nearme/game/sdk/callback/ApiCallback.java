// Stand-in for the OPPO game center SDK (sign-in and billing service): the answer of an SDK call.
package com.nearme.game.sdk.callback;

public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
