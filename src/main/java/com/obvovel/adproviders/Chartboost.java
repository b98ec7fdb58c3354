/*
 * Adapts the Chartboost SDK into an interstitial provider that also follows the activity
 * lifecycle. The constructor starts the SDK on the UI thread, installs a delegate and sends
 * onCreate and onStart. After that, OnStart, OnResume, OnPause, OnStop and OnDestroy each forward
 * their stage to the SDK and block until the UI thread has run it. Only the location "Default" is
 * used: InterstitialLoad caches it, InterstitialShow shows it, and the delegate turns SDK
 * callbacks for that location into calls on the registered interstitial listeners. Factory builds
 * the provider only when both an ID and a signature are configured.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Interstitials;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IInterstitialsService;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@Keep
class Chartboost extends Provider implements AdSystem.IAdSystemNotification, IInterstitialsService {

    @NonNull
    private final Map<Integer, Object> parameters;

    /**
     * Becomes true inside the constructor's UI-thread block, after every SDK setup call;
     * GetParameters reports it as the status.
     */
    private boolean initialized = false;

    /**
     * Listeners are held weakly, so registering one does not keep it alive. WeakReference uses
     * identity equality, so adding the same listener twice stores two entries and it is then
     * notified twice.
     */
    @NonNull
    private final Set<WeakReference<Interstitials.IInterstitials>> interstitialsListeners = new HashSet<>();

    @Override
    public boolean RespondsTo(@NonNull final String name) {
        return name.trim().compareToIgnoreCase(GetName()) == 0;
    }

    @Override
    public void OnCreate() {
    }

    @Override
    public void OnResume() {
        // Runs synchronously on the UI thread, so the SDK has handled the resume before this
        // method returns; the other lifecycle forwards below follow the same pattern.
        Utils.RunOnUiThreadSync(GetAdSystem().GetActivity(), new Runnable() {
            @Override
            public void run() {
                com.chartboost.sdk.Chartboost.onResume(GetAdSystem().GetActivity());
            }
        });
    }

    @Override
    public void OnPause() {
        Utils.RunOnUiThreadSync(GetAdSystem().GetActivity(), new Runnable() {
            @Override
            public void run() {
                com.chartboost.sdk.Chartboost.onPause(GetAdSystem().GetActivity());
            }
        });
    }

    @Override
    public void OnStart() {
        Utils.RunOnUiThreadSync(GetAdSystem().GetActivity(), new Runnable() {
            @Override
            public void run() {
                com.chartboost.sdk.Chartboost.onStart(GetAdSystem().GetActivity());
            }
        });
    }

    @Override
    public void OnStop() {
        Utils.RunOnUiThreadSync(GetAdSystem().GetActivity(), new Runnable() {
            @Override
            public void run() {
                com.chartboost.sdk.Chartboost.onStop(GetAdSystem().GetActivity());
            }
        });
    }

    @Override
    public void OnDestroy() {
        Utils.RunOnUiThreadSync(GetAdSystem().GetActivity(), new Runnable() {
            @Override
            public void run() {
                com.chartboost.sdk.Chartboost.onDestroy(GetAdSystem().GetActivity());
            }
        });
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

    /**
     * Receives SDK callbacks. Every method compares the location case-sensitively with "Default",
     * so requests or displays for any other location are refused and their events never reach
     * listeners.
     */
    private final ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return location.compareTo("Default") == 0;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return location.compareTo("Default") == 0;
        }

        @Override
        public void didDisplayInterstitial(final String location) {
            if (location.compareTo("Default") == 0) {
                Utils.ForEach(interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>() {
                    @Override
                    public void simplePerform(Interstitials.IInterstitials listener) {
                        listener.OnInterstitialsShow(Parameters.EProviders.CHARTBOOST);
                    }
                });
            }
        }

        @Override
        public void didDismissInterstitial(final String location) {
            if (location.compareTo("Default") == 0) {
                Utils.ForEach(interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>() {
                    @Override
                    public void simplePerform(Interstitials.IInterstitials listener) {
                        listener.OnInterstitialsHide(Parameters.EProviders.CHARTBOOST);
                    }
                });
            }
        }

        @Override
        public void didCacheInterstitial(final String location) {
            if (location.compareTo("Default") == 0) {
                Utils.ForEach(interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>() {
                    @Override
                    public void simplePerform(Interstitials.IInterstitials listener) {
                        listener.OnInterstitialsLoadCompleted(Parameters.EProviders.CHARTBOOST);
                    }
                });
            }
        }

        @Override
        public void didFailToLoadInterstitial(final String location, final CBError.CBImpressionError error) {
            // IMPRESSION_ALREADY_VISIBLE is not reported as a load failure, so a cache attempt
            // made while an interstitial is on screen leaves listeners undisturbed.
            if ((location.compareTo("Default") == 0) && (error != CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE)) {
                Utils.ForEach(interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>() {
                    @Override
                    public void simplePerform(Interstitials.IInterstitials listener) {
                        listener.OnInterstitialsLoadFailed(Parameters.EProviders.CHARTBOOST);
                    }
                });
            }
        }

    };

    private Chartboost(@NonNull final Map<Integer, Object> parameters) {
        super("Chartboost");
        this.parameters = parameters;
        final Activity activity = GetAdSystem().GetActivity();
        Utils.RunOnUiThreadSync(activity, new Runnable() {
            @Override
            public void run() {
                // Both values are non-null here because Factory checks them before constructing.
                com.chartboost.sdk.Chartboost.startWithAppId(activity, (String) parameters.get(Parameters.EKey.CHARTBOOST_ID), (String) parameters.get(Parameters.EKey.CHARTBOOST_SIGNATURE));
                com.chartboost.sdk.Chartboost.setDelegate(chartboostDelegate);
                // Full SDK logging in debug mode, none otherwise.
                com.chartboost.sdk.Chartboost.setLoggingLevel(IsInDebugMode() ? CBLogging.Level.ALL : CBLogging.Level.NONE);
                // Sent here because OnCreate does nothing, so construction is where the SDK learns
                // the activity was created and started.
                com.chartboost.sdk.Chartboost.onCreate(activity);
                com.chartboost.sdk.Chartboost.onStart(activity);
                initialized = true;
            }
        });
    }

    @NonNull
    @Override
    public JSONObject GetParameters(@NonNull final JSONObject root) {
        JSONObject result = Utils.JSONEmptyIfNull(root);
        Utils.JSONPut(result, "ID", parameters.get(Parameters.EKey.CHARTBOOST_ID));
        Utils.JSONPut(result, "Signature", parameters.get(Parameters.EKey.CHARTBOOST_SIGNATURE));
        Utils.JSONPut(result, "Status", (initialized ? "initialized" : "not-initialized"));
        return result;
    }

    @Override
    public void InterstitialLoad() {
        // Listeners hear load-started before the request is made; completion arrives later through
        // didCacheInterstitial or didFailToLoadInterstitial.
        Utils.ForEach(interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>() {
            @Override
            public void simplePerform(Interstitials.IInterstitials listener) {
                listener.OnInterstitialsLoadStarted(Parameters.EProviders.CHARTBOOST);
            }
        });
        com.chartboost.sdk.Chartboost.cacheInterstitial("Default");
    }

    @Override
    public void InterstitialShow() {
        // Whether anything appears also depends on shouldDisplayInterstitial, which accepts only
        // Default.
        com.chartboost.sdk.Chartboost.showInterstitial("Default");
    }

    @Override
    public void InterstitialAddListener(@NonNull Interstitials.IInterstitials listener) {
        interstitialsListeners.add(new WeakReference<>(listener));
    }

    @Override
    public void InterstitialRemoveListener(@NonNull final Interstitials.IInterstitials listener) {
        Utils.ForEach(interstitialsListeners, new Utils.Action<Interstitials.IInterstitials>() {
            @Override
            public boolean perform(Interstitials.IInterstitials interstitials) {
                // Matches by identity, returning true only for the entry that refers to this exact
                // listener object.
                return interstitials == listener;
            }
        });
    }

    @Keep
    public static class Factory implements Provider.Factory {

        @Keep
        @Override
        public Provider Build(@NonNull final Map<Integer, Object> parameters, int key) {
            // Both the ID and the signature must be present; otherwise null is returned and no
            // provider is created.
            return ((parameters.get(Parameters.EKey.CHARTBOOST_ID) != null) && (parameters.get(Parameters.EKey.CHARTBOOST_SIGNATURE) != null)) ? new Chartboost(parameters) : null;
        }

    }

}
