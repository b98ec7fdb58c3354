// Stand-in for the Flurry SDK: only the members this project calls; logs what it is asked.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "Flurry";

    private static String apiKey = null;

    private static int logLevel = Log.WARN;

    private static int sessions = 0;

    public static synchronized void init(final Context context, final String apiKey) {
        Log.i(TAG, "init(" + apiKey + ")");
        FlurryAgent.apiKey = apiKey;
        sessions = 0;
    }

    public static synchronized void setLogLevel(final int logLevel) {
        Log.i(TAG, "setLogLevel(" + logLevel + ")");
        // The level is only stored, and every call here logs at info level regardless, whereas
        // Flurry's level filters its own log output.
        FlurryAgent.logLevel = logLevel;
    }

    public static synchronized void onStartSession(final Context context, final String apiKey) {
        sessions++;
        Log.i(TAG, "onStartSession(" + apiKey + "), open sessions: " + sessions
                + (((FlurryAgent.apiKey != null) && !FlurryAgent.apiKey.equals(apiKey)) ? " (init was given " + FlurryAgent.apiKey + ")" : ""));
    }

    public static synchronized void onEndSession(final Context context) {
        if (sessions > 0) {
            sessions--;
        }
        Log.i(TAG, "onEndSession(), open sessions: " + sessions);
    }

    public static synchronized void logEvent(final String eventId) {
        // No event is sent anywhere; it is only written to the log.
        Log.i(TAG, "logEvent(" + eventId + ")" + ((sessions == 0) ? " outside a session" : ""));
    }

    public static synchronized void logEvent(final String eventId, final Map<String, String> parameters) {
        Log.i(TAG, "logEvent(" + eventId + ", " + parameters + ")" + ((sessions == 0) ? " outside a session" : ""));
    }

    public static String getReleaseVersion() {
        return "Flurry stand-in 1.0";
    }

}
