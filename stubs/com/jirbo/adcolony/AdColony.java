// Stand-in for the AdColony SDK: only the members this project calls; logs what it is asked.
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {

    private static final String TAG = "AdColony";

    private static final Set<String> zones = new HashSet<>();

    private static Activity activity = null;

    private static boolean paused = false;

    public static synchronized void configure(final Activity activity, final String options, final String appId, final String... zoneIds) {
        Log.i(TAG, "configure(app " + appId + ", options \"" + options + "\", zones " + Arrays.toString(zoneIds) + ")");
        AdColony.activity = activity;
        zones.clear();
        for (String zoneId : zoneIds) {
            if (zoneId != null) {
                zones.add(zoneId);
            }
        }
    }

    public static synchronized String statusForZone(final String zoneId) {
        // Every configured zone is reported active at once, while the SDK can also report other
        // states, such as loading while ads download.
        final String status = zones.contains(zoneId) ? "active" : "unknown";
        Log.i(TAG, "statusForZone(" + zoneId + ") = " + status);
        return status;
    }

    public static synchronized void resume(final Activity activity) {
        Log.i(TAG, "resume(" + activity + ")");
        AdColony.activity = activity;
        paused = false;
    }

    public static synchronized void pause() {
        Log.i(TAG, "pause()" + (paused ? " (already paused)" : ""));
        paused = true;
    }

}
