/*
 * Stand-in for the Tapjoy SDK, which cannot be had here: it keeps only the members SWaves calls
 * and logs what it is given, sending nothing.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";
    private static TapjoyConnect instance;

    private final String appId;

    private TapjoyConnect(String appId) {
        this.appId = appId;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        Log.i(TAG, "requestTapjoyConnect " + appId);
        instance = new TapjoyConnect(appId);
    }

    /**
     * The connection made by requestTapjoyConnect, or null before it.
     */
    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void actionComplete(String actionId) {
        Log.i(TAG, "actionComplete " + actionId + " for " + appId);
    }
}
