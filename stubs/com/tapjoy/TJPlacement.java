/*
 * Stand-in for the Tapjoy SDK's placement (an ad service, not rebuilt). Content is ready as soon
 * as it is requested while connected; showing it only logs the placement, as the ad's own screen
 * is the service's.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        if (!Tapjoy.isConnected()) {
            listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected"));
            return;
        }
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public void showContent() {
        listener.onContentShow(this);
        Log.i("Tapjoy", "Showing placement " + name);
    }
}
