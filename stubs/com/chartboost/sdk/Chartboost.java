// Stand-in for the Chartboost SDK: only the members this project calls; logs what it is asked
// and calls the delegate back on the main looper, as the SDK does.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

    private static final String TAG = "Chartboost";

    // touched only on the main looper
    private static final Set<String> cached = new HashSet<>();

    private static String visible = null;

    private static volatile Activity activity = null;

    private static volatile boolean started = false;

    private static volatile ChartboostDelegate delegate = null;

    private static volatile CBLogging.Level loggingLevel = CBLogging.Level.NONE;

    public static void startWithAppId(final Activity activity, final String appId, final String appSignature) {
        Log.i(TAG, "startWithAppId(" + appId + ", " + appSignature + ")");
        Chartboost.activity = activity;
        // a new start is a new session: nothing cached or on screen from an earlier one
        cached.clear();
        visible = null;
        started = (appId != null) && !appId.isEmpty() && (appSignature != null) && !appSignature.isEmpty();
    }

    public static void setDelegate(final ChartboostDelegate delegate) {
        Log.i(TAG, "setDelegate(" + delegate + ")");
        Chartboost.delegate = delegate;
    }

    public static void setLoggingLevel(final CBLogging.Level level) {
        Log.i(TAG, "setLoggingLevel(" + level + ")");
        // The level is only stored, and this stub logs every call at info level whatever it is set
        // to, unlike the SDK, whose own log output this setting controls.
        loggingLevel = level;
    }

    public static void onCreate(final Activity activity) {
        Log.i(TAG, "onCreate(" + activity + ")");
        Chartboost.activity = activity;
    }

    public static void onStart(final Activity activity) {
        Log.i(TAG, "onStart(" + activity + ")");
        Chartboost.activity = activity;
    }

    public static void onResume(final Activity activity) {
        Log.i(TAG, "onResume(" + activity + ")");
        Chartboost.activity = activity;
    }

    public static void onPause(final Activity activity) {
        Log.i(TAG, "onPause(" + activity + ")");
    }

    public static void onStop(final Activity activity) {
        Log.i(TAG, "onStop(" + activity + ")");
    }

    public static void onDestroy(final Activity activity) {
        Log.i(TAG, "onDestroy(" + activity + ")");
        if (Chartboost.activity == activity) {
            Chartboost.activity = null;
        }
    }

    public static void cacheInterstitial(final String location) {
        Log.i(TAG, "cacheInterstitial(" + location + ")");
        post(new Runnable() {
            @Override
            public void run() {
                final ChartboostDelegate delegate = Chartboost.delegate;
                if (!started) {
                    fail(delegate, location, CBError.CBImpressionError.SESSION_NOT_STARTED);
                } else if (!hasNetwork(activity)) {
                    fail(delegate, location, CBError.CBImpressionError.INTERNET_UNAVAILABLE);
                } else if ((delegate != null) && !delegate.shouldRequestInterstitial(location)) {
                    fail(delegate, location, CBError.CBImpressionError.REQUEST_DECLINED);
                } else {
                    // Caching here only records the location, and no ad is downloaded, so any
                    // request made online after a start succeeds; the real SDK fetches an ad and
                    // can still fail.
                    cached.add(location);
                    Log.i(TAG, "interstitial cached at " + location);
                    if (delegate != null) {
                        delegate.didCacheInterstitial(location);
                    }
                }
            }
        });
    }

    public static void showInterstitial(final String location) {
        Log.i(TAG, "showInterstitial(" + location + ")");
        post(new Runnable() {
            @Override
            public void run() {
                final ChartboostDelegate delegate = Chartboost.delegate;
                if (visible != null) {
                    fail(delegate, location, CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE);
                } else if (!cached.contains(location)) {
                    fail(delegate, location, CBError.CBImpressionError.NO_AD_FOUND);
                } else if ((delegate != null) && !delegate.shouldDisplayInterstitial(location)) {
                    Log.i(TAG, "display of " + location + " declined by the delegate");
                } else {
                    cached.remove(location);
                    visible = location;
                    Log.i(TAG, "interstitial shown at " + location);
                    if (delegate != null) {
                        delegate.didDisplayInterstitial(location);
                    }
                    // The stub closes the ad on the next turn of the main looper, while in the
                    // real SDK the dismissal callback waits until the player closes the ad.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            visible = null;
                            Log.i(TAG, "interstitial at " + location + " closed by the player");
                            if (delegate != null) {
                                delegate.didDismissInterstitial(location);
                            }
                        }
                    });
                }
            }
        });
    }

    private static void fail(final ChartboostDelegate delegate, final String location, final CBError.CBImpressionError error) {
        Log.i(TAG, "interstitial at " + location + " failed: " + error);
        if (delegate != null) {
            delegate.didFailToLoadInterstitial(location, error);
        }
    }

    private static void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean hasNetwork(final Context context) {
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

}
