/*
 * Stand-in for the AdColony SDK, which cannot be had here: it keeps only the members SWaves calls
 * and logs what it is given.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

public class AdColony {
    public static void configure(Activity activity, String appVersion, String appId, String zoneId) {
        Log.i("AdColony", "configure " + appVersion + " " + appId + " " + zoneId);
    }
}
