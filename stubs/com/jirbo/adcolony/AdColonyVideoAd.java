/*
 * Stand-in for the AdColony SDK's video ad, which cannot be had here: show logs the ad and reports
 * it finished to the listener at once; a null listener is allowed.
 */
package com.jirbo.adcolony;

import android.util.Log;

public class AdColonyVideoAd {
    public void show(AdColonyVideoListener listener) {
        Log.i("AdColony", "show video ad");
        if (listener != null) {
            listener.onAdColonyVideoFinished();
        }
    }
}
