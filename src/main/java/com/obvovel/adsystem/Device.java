/*
 * Collects device and app facts into static fields that the rest of the SDK reads. Init fills them
 * in turn from the telephony service, package info, default locale, secure settings and build
 * properties. Each step has its own try, so one failure only leaves that field at its fallback and
 * logs in debug mode. Two values arrive later: the device model once the phone-state permission
 * callback runs, and the advertising ID from a background thread, which then runs the given
 * callback.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.Locale;

class Device {
    private static final String DEBUG_TAG = "AdSystem: Device";

    @Nullable
    public static String IMEI = null;
    /**
     * Written from the background thread started in Init; null until that finishes, or when the
     * lookup fails.
     */
    @Nullable
    public static String ADVERTISING_ID = null;
    @Nullable
    public static String ANDROID_ID = null;
    @Nullable
    public static String DEVICE_ID = null;
    public static boolean ROOTED = false;
    /**
     * '-' marks an unknown or empty value, here and in NETWORK_COUNTRY_ISO.
     */
    @NonNull
    public static String OPERATOR_NAME = "-";
    @NonNull
    public static String NETWORK_COUNTRY_ISO = "-";
    @NonNull
    public static String DEVICE_NAME = "Unknown device";
    @NonNull
    public static String APP_VERSION = "Unknown app version";
    public static int APP_CODE = 0;
    @NonNull
    public static AdSystem.EMarket MARKET = AdSystem.EMarket.GOOGLE;
    @NonNull
    public static String LOCALE_COUNTRY = "";
    @NonNull
    public static String LOCALE_LANG = "";
    @NonNull
    public static String GENERATED_DEVICE_ID = "";
    /**
     * Fields keep their current values when a source object could not be obtained, and take their
     * fallback values when reading from a source throws.
     */
    public static void Init(@NonNull final AdSystem adSystem, @NonNull final Activity activity,
                            @NonNull final AdSystem.EMarket marketType,
                            @NonNull final Runnable onAdvertisingIdReceived) {

        // If the lookup throws, tm stays null and the telephony steps below leave their fields
        // unchanged.
        TelephonyManager tm = null;
        try {
            tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        }
        catch (Exception e) {
            if (adSystem.IsInDebugMode())
                Log.e(DEBUG_TAG, "Error getting telephony manager instance (" + e.getMessage() + ")");
        }

        PackageInfo info = null;
        try {
            info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        }
        catch (Exception e) {
            if (adSystem.IsInDebugMode())
                Log.e(DEBUG_TAG, "Error getting packet info from package manager (" + e.getMessage() + ")");
        }

        Locale locale = null;
        try {
            locale = Locale.getDefault();
        }
        catch (Exception e) {
            if (adSystem.IsInDebugMode())
                Log.e(DEBUG_TAG, "Error getting locale (" + e.getMessage() + ")");
        }

        //android id
        try {
            ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {
            ANDROID_ID = null;
            if (adSystem.IsInDebugMode())
                Log.e(DEBUG_TAG, "Error getting android ID (" + e.getMessage() + ")");
        }

        //no permission required
        try {
            if (tm != null)
                NETWORK_COUNTRY_ISO = tm.getNetworkCountryIso();
            // A null result throws here and lands in the catch, so either way the field ends up
            // '-' rather than empty or null.
            if (NETWORK_COUNTRY_ISO.length() == 0)
                NETWORK_COUNTRY_ISO = "-";
        }
        catch (Exception e) {
            NETWORK_COUNTRY_ISO = "-";
            if (adSystem.IsInDebugMode())
                Log.e(DEBUG_TAG, "Error getting country ISO code (" + e.getMessage() + ")");
        }

        //no permission required
        try {
            if (tm != null)
                OPERATOR_NAME = tm.getNetworkOperatorName();
            if (OPERATOR_NAME.length() == 0)
                OPERATOR_NAME = "-";
        }
        catch (Exception e) {
            OPERATOR_NAME = "-";
            if (adSystem.IsInDebugMode())
                Log.e(DEBUG_TAG, "Error getting operator name (" + e.getMessage() + ")");
        }

        // <uses-permission android:name="android.permission.READ_PHONE_STATE" />
        final TelephonyManager ftm = tm;
        // The granted callback records the model only when a telephony manager was obtained; the
        // denied callback only logs. When either one runs is up to RequestPermission.
        adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ftm != null) {
                                DEVICE_NAME = Build.MODEL;
                            }
                        }
                        catch (Exception e) {
                            DEVICE_NAME = "Unknown device";
                            if (adSystem.IsInDebugMode()) {
                                Log.e(DEBUG_TAG, "Error getting device name (" + e.getMessage() + ")");
                            }
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (adSystem.IsInDebugMode())
                            Log.e(DEBUG_TAG, "Error getting device name: android.permission.READ_PHONE_STATE permission required");
                    }
                });

        // Version name and code are read in separate blocks, so a failure on one still lets the
        // other be read.
        if (info != null) {
            try {
                APP_VERSION = info.versionName;
            } catch (Exception e) {
                APP_VERSION = "Unknown app version";
                if (adSystem.IsInDebugMode())
                    Log.e(DEBUG_TAG, "Error getting application version (" + e.getMessage() + ")");
            }
        }
        if (info != null) {
            try {
                APP_CODE = info.versionCode;
            } catch (Exception e) {
                APP_CODE = 0;
                if (adSystem.IsInDebugMode())
                    Log.e(DEBUG_TAG, "Error getting application code (" + e.getMessage() + ")");
            }
        }
        // Country and language come from the default locale and fall back to empty strings on
        // error.
        if (locale != null) {
            try {
                LOCALE_COUNTRY = locale.getCountry();
            } catch (Exception e) {
                LOCALE_COUNTRY = "";
                if (adSystem.IsInDebugMode())
                    Log.e(DEBUG_TAG, "Error getting country (" + e.getMessage() + ")");
            }
        }
        if (locale != null) {
            try {
                LOCALE_LANG = locale.getLanguage();
            } catch (Exception e) {
                LOCALE_LANG = "";
                if (adSystem.IsInDebugMode())
                    Log.e(DEBUG_TAG, "Error getting language (" + e.getMessage() + ")");
            }
        }

        // A build tagged with test-keys, or the presence of the Superuser package file, counts as
        // rooted; an error in the file check keeps the previous value.
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            ROOTED = true;
        }
        else {
            try {
                ROOTED = new File("/system/app/Superuser.apk").exists();
            }
            catch (Throwable exception) {}
        }
        // Reflection avoids a compile-time dependency on the Play services ads library. When that
        // library is absent or the call fails, the exception is caught and the ID is null. The
        // callback runs on this thread in both cases.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object advertisingObject = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getMethod("getAdvertisingIdInfo", Context.class).invoke(null, activity);
                    ADVERTISING_ID = (String)Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info").getMethod("getId").invoke(advertisingObject);
                }
                catch (Exception e) {
                    ADVERTISING_ID = null;
                    // A missing advertising ID is logged only for the Google market.
                    if (marketType == AdSystem.EMarket.GOOGLE && adSystem.IsInDebugMode())
                        Log.e(DEBUG_TAG, "Error getting advertising ID (" + e.getMessage() + ")");
                }
                onAdvertisingIdReceived.run();
            }
        }).start();
        MARKET = marketType;
    }
}
