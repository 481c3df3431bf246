// Stand-in for the OPPO game center SDK (sign-in and billing service): called when the player leaves.
package com.nearme.game.sdk.callback;

public interface GameExitCallback {
    void exitGame();
}
