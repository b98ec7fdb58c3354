// Stand-in for the InMobi SDK: only the members this project calls; logs what it is asked.
package com.inmobi.sdk;

import android.content.Context;
import android.util.Log;

public class InMobiSdk {

    private static final String TAG = "InMobi";

    public enum LogLevel {
        NONE,
        ERROR,
        DEBUG
    }

    private static volatile String accountId = null;

    private static volatile LogLevel logLevel = LogLevel.NONE;

    public static void init(final Context context, final String accountId) {
        Log.i(TAG, "init(" + accountId + ")");
        InMobiSdk.accountId = ((accountId != null) && !accountId.trim().isEmpty()) ? accountId : null;
    }

    public static void setLogLevel(final LogLevel logLevel) {
        Log.i(TAG, "setLogLevel(" + logLevel + ")");
        InMobiSdk.logLevel = logLevel;
    }

    public static String getVersion() {
        return "InMobi stand-in 1.0";
    }

    // the stand-in's own, for its banner (another package): init was given an account id
    public static boolean isInitialized() {
        return accountId != null;
    }

}
