// Stand-in for the Tapjoy SDK: only the members this project calls; logs what it is asked
// and calls the listener back on the main looper, as the SDK does.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {

    static final String TAG = "Tapjoy";

    private static volatile boolean connected = false;

    private static volatile String userId = null;

    private static volatile boolean debug = false;

    private static volatile Activity activity = null;

    public static void connect(final Context context, final String sdkKey, final Hashtable<String, ?> flags, final TJConnectListener listener) {
        Log.i(TAG, "connect(" + sdkKey + ", " + flags + ")");
        connected = false;
        post(new Runnable() {
            @Override
            public void run() {
                // Connection succeeds for any non-blank key without contacting a server, unlike
                // the SDK, which checks the key with Tapjoy's servers.
                connected = (sdkKey != null) && !sdkKey.trim().isEmpty();
                Log.i(TAG, connected ? "connected" : "connect failed: no SDK key");
                if (listener == null) {
                    return;
                }
                if (connected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setUserID(final String userId) {
        Log.i(TAG, "setUserID(" + userId + ")");
        // The id is stored but never sent anywhere.
        Tapjoy.userId = userId;
    }

    public static void setDebugEnabled(final boolean enabled) {
        Log.i(TAG, "setDebugEnabled(" + enabled + ")");
        // The flag is only stored, and this stub's logging does not depend on it.
        debug = enabled;
    }

    public static void onActivityStart(final Activity activity) {
        Log.i(TAG, "onActivityStart(" + activity + ")");
        Tapjoy.activity = activity;
    }

    public static void onActivityStop(final Activity activity) {
        Log.i(TAG, "onActivityStop(" + activity + ")");
        if (Tapjoy.activity == activity) {
            Tapjoy.activity = null;
        }
    }

    public static String getVersion() {
        return "Tapjoy stand-in 1.0";
    }

    static void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static boolean hasNetwork(final Context context) {
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

}
