/*
 * Connects the Flurry analytics SDK as an event provider. The constructor initialises the agent
 * with the API key, sets its log level and opens a session at once by calling OnStart. Later
 * OnStart and OnStop calls open and close sessions against the same activity. SendEvent forwards
 * named events to the agent, with or without string parameters.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.util.Map;

import org.json.JSONObject;

@Keep
class Flurry extends Provider implements AdSystem.IAdSystemNotification, IEventsService {

    @NonNull
    private final Map<Integer, Object> parameters;

    @Override
    public boolean RespondsTo(@NonNull final String name) {
        return name.trim().compareToIgnoreCase(GetName()) == 0;
    }

    @Override
    public void OnCreate() {
    }

    @Override
    public void OnResume() {
    }

    @Override
    public void OnPause() {
    }

    @Override
    public void OnStart() {
        // Reads the API key on each call; Factory guarantees it was non-null at construction.
        FlurryAgent.onStartSession(GetAdSystem().GetActivity(), ((String) parameters.get(Parameters.EKey.FLURRY_API_KEY)));
    }

    @Override
    public void OnStop() {
        FlurryAgent.onEndSession(GetAdSystem().GetActivity());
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

    private Flurry(@NonNull final Map<Integer, Object> parameters) {
        super("Flurry");
        this.parameters = parameters;
        FlurryAgent.init(GetAdSystem().GetActivity(), ((String) parameters.get(Parameters.EKey.FLURRY_API_KEY)));
        // Verbose logging in debug mode, only warnings and errors otherwise.
        FlurryAgent.setLogLevel(IsInDebugMode() ? Log.VERBOSE : Log.WARN);
        // Opens the first session immediately, so a session exists from construction instead of
        // waiting for the next lifecycle start.
        OnStart();
    }

    @NonNull
    @Override
    public JSONObject GetParameters(@NonNull final JSONObject root) {
        JSONObject result = Utils.JSONEmptyIfNull(root);
        Utils.JSONPut(result, "Api Key", parameters.get(Parameters.EKey.FLURRY_API_KEY));
        // App ID and ad space are optional and are written only when set; the API key is always
        // written, even though it may be null.
        final String appId = (String) parameters.get(Parameters.EKey.FLURRY_APP_ID);
        if (appId != null) {
            Utils.JSONPut(result, "App ID", appId);
        }
        final String adSpace = (String) parameters.get(Parameters.EKey.FLURRY_AD_SPACE);
        if (adSpace != null) {
            Utils.JSONPut(result, "Ad Space", adSpace);
        }
        Utils.JSONPut(result, "Version", FlurryAgent.getReleaseVersion());
        // Always initialized, since an instance exists only after the constructor has run init.
        Utils.JSONPut(result, "Status", "initialized");
        return result;
    }

    @Override
    public void SendEvent(@NonNull final String event) {
        FlurryAgent.logEvent(event);
    }

    @Override
    public void SendEvent(@NonNull final String event, @NonNull final Map<String, String> parameters) {
        FlurryAgent.logEvent(event, parameters);
    }

    @Override
    public void SendEvent(final int category, final int action) {
    }

    @Keep
    public static class Factory implements Provider.Factory {

        @Keep
        @Override
        public Provider Build(@NonNull final Map<Integer, Object> parameters, int key) {
            // Only the API key is required; the app ID and ad space are optional.
            return (parameters.get(Parameters.EKey.FLURRY_API_KEY) != null) ? new Flurry(parameters) : null;
        }

    }

}
