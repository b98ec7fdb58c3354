/*
 * Wraps the AdColony SDK as an ad provider. The private constructor is reached only through
 * Factory, which requires an app ID. It configures the SDK synchronously on the UI thread, passing
 * a version and store settings string plus the app and video zone IDs. Resume and pause are
 * forwarded to the SDK. GetParameters reports the configured IDs, with a status taken from the SDK
 * whenever a zone ID exists.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;

import java.util.Map;

import org.json.JSONObject;

@Keep
class AdColony extends Provider implements AdSystem.IAdSystemNotification {

    @NonNull
    private final Map<Integer, Object> parameters;

    private boolean initialized = false;

    @Override
    public boolean RespondsTo(@NonNull final String name) {
        // Trims the name and compares it case-insensitively with GetName(), so " adcolony "
        // matches "AdColony"; a null name would throw.
        return name.trim().compareToIgnoreCase(GetName()) == 0;
    }

    @Override
    public void OnCreate() {
    }

    @Override
    public void OnResume() {
        com.jirbo.adcolony.AdColony.resume(GetAdSystem().GetActivity());
    }

    @Override
    public void OnPause() {
        com.jirbo.adcolony.AdColony.pause();
    }

    @Override
    public void OnStart() {
    }

    @Override
    public void OnStop() {
    }

    @Override
    public void OnDestroy() {
    }

    @Override
    public void OnActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }

    @Override
    public void OnAdvertisingIdReceived() {
    }

    @Override
    protected void OnDeviceIdGenerated(@NonNull final String deviceId) {
    }

    private AdColony(@NonNull final Map<Integer, Object> parameters) {
        super("AdColony");
        this.parameters = parameters;
        // Any market other than GOOGLE maps to amazon; for application version 1.2 on Google this
        // builds "version:1.2,store:google".
        final String settings = "version:" + GetAplicationVersion() + ",store:" + ((GetDeviceMarket() == AdSystem.EMarket.GOOGLE) ? "google" : "amazon");
        Utils.RunOnUiThreadSync(GetAdSystem().GetActivity(), new Runnable() {
            @Override
            public void run() {
                com.jirbo.adcolony.AdColony.configure(GetAdSystem().GetActivity(), settings, (String) parameters.get(Parameters.EKey.ADCOLONY_APP_ID), ((String) parameters.get(Parameters.EKey.ADCOLONY_VIDEO_ZONE_ID)));
                // Set only after configure returns, so GetParameters reports not-initialized if
                // configure never completed.
                initialized = true;
            }
        });
    }

    @NonNull
    @Override
    public JSONObject GetParameters(@NonNull final JSONObject root) {
        JSONObject result = Utils.JSONEmptyIfNull(root);
        Utils.JSONPut(result, "App ID", parameters.get(Parameters.EKey.ADCOLONY_APP_ID));
        final String zoneId = (String) parameters.get(Parameters.EKey.ADCOLONY_VIDEO_ZONE_ID);
        if (zoneId != null) {
            Utils.JSONPut(result, "Video Zone ID", zoneId);
        }
        // Status precedence: with a zone ID, the SDK's own status string for that zone; without
        // one, advertiser-only once configured, otherwise not-initialized.
        Utils.JSONPut(result, "Status", (zoneId != null) ? com.jirbo.adcolony.AdColony.statusForZone(zoneId) : (initialized ? "advertiser-only" : "not-initialized"));
        return result;
    }

    @Keep
    public static class Factory implements Provider.Factory {

        @Keep
        @Override
        public Provider Build(@NonNull final Map<Integer, Object> parameters, int key) {
            // Returns null when no app ID is configured; a missing zone ID is still accepted.
            return (parameters.get(Parameters.EKey.ADCOLONY_APP_ID) != null) ? new AdColony(parameters) : null;
        }

    }

}
