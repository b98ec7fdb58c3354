// Stand-in for the Tune SDK: only the members this project calls; logs what it is asked.
package com.tune;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Tune {

    private static final String TAG = "Tune";

    private static Tune instance = null;

    private final String advertiserId;

    private final String conversionKey;

    private boolean debugMode = false;

    private String packageName;

    private String googleAdvertisingId = null;

    private boolean limitAdTracking = false;

    private String androidId = null;

    private String referrer = null;

    private int sessions = 0;

    private Tune(final Context context, final String advertiserId, final String conversionKey) {
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
        this.packageName = context.getPackageName();
    }

    public static synchronized Tune init(final Context context, final String advertiserId, final String conversionKey) {
        Log.i(TAG, "init(" + advertiserId + ", " + conversionKey + ")");
        instance = new Tune(context, advertiserId, conversionKey);
        return instance;
    }

    public static synchronized Tune getInstance() {
        return instance;
    }

    public synchronized void setDebugMode(final boolean debugMode) {
        Log.i(TAG, "setDebugMode(" + debugMode + ")");
        this.debugMode = debugMode;
    }

    public synchronized void setPackageName(final String packageName) {
        Log.i(TAG, "setPackageName(" + packageName + ")");
        this.packageName = packageName;
    }

    public synchronized void setGoogleAdvertisingId(final String advertisingId, final boolean limitAdTracking) {
        Log.i(TAG, "setGoogleAdvertisingId(" + advertisingId + ", " + limitAdTracking + ")");
        this.googleAdvertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    public synchronized void setAndroidId(final String androidId) {
        Log.i(TAG, "setAndroidId(" + androidId + ")");
        this.androidId = androidId;
    }

    public synchronized void setReferralSources(final Activity activity) {
        referrer = activity.getCallingPackage();
        if ((referrer == null) && (activity.getIntent() != null) && (activity.getIntent().getData() != null)) {
            referrer = activity.getIntent().getData().toString();
        }
        Log.i(TAG, "setReferralSources(" + activity + "): " + referrer);
    }

    public synchronized void measureSession() {
        sessions++;
        // Sessions are only counted and logged, while the SDK reports them to Tune's servers.
        Log.i(TAG, "measureSession() #" + sessions + " for advertiser " + advertiserId + ", package " + packageName
                + ((googleAdvertisingId != null) ? ", advertising id " + googleAdvertisingId + (limitAdTracking ? " (limited)" : "") : ", android id " + androidId)
                + ((referrer != null) ? ", referrer " + referrer : ""));
    }

    public synchronized void measureEvent(final TuneEvent event) {
        // The event is only logged, and nothing is sent to Tune's servers.
        Log.i(TAG, "measureEvent(" + event.name + ", revenue " + event.revenue + " " + event.currencyCode
                + ((event.receiptData != null) ? ", with receipt" : "") + ")");
    }

    public String getSDKVersion() {
        return "Tune stand-in 1.0";
    }

}
