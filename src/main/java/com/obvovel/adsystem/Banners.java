/*
 * Manages a banner ad slot. It creates one view per configured banner provider inside the
 * AdSystem's banners layout and keeps an ordered priority list taken from server refreshes. It
 * shows the first provider in that list that reports content available. Show and Hide toggle the
 * layout and a 30-second timer that asks every prioritized provider to refresh; the timer also
 * stops on OnStop and restarts on OnStart while the slot is showing. Provider callbacks move the
 * slot to a better or working provider and are forwarded to the optional IBanners listener through
 * AdSystem.AddCallback. View changes are posted to the layout, while fields are read and written
 * on whichever thread calls in, including the timer's.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@Keep
public class Banners extends Module {
    private static final String DEBUG_TAG = "AdSystem: Banners";

    /**
     * Used in two roles: the app's listener receives these events, and the internal
     * providersListener implements it to receive each provider's events.
     */
    public interface IBanners {
        void OnBannersClose(@NonNull Parameters.EProviders provider);
        void OnBannersLoadFailed(@NonNull Parameters.EProviders provider);
        void OnBannersLoaded(@NonNull Parameters.EProviders provider);
        void OnBannersOpen(@NonNull Parameters.EProviders provider);
    }

    /**
     * Optional app listener; when null, events are only logged and acted on internally.
     */
    @Nullable
    final IBanners listener;
    /**
     * Non-null only while a refresh schedule is running; StartSchedule checks it to avoid
     * scheduling twice.
     */
    @Nullable
    private Timer timer = null;
    /**
     * Set by Show and cleared by Hide; ShowBanner does nothing while it is false.
     */
    private boolean show = false;
    /**
     * Cleared by OnStop and set by OnStart, so the timer runs only while the app is started.
     */
    private boolean appActive = true;
    /**
     * Provider whose view is visible, or null; HideBanner clears it before hiding.
     */
    @Nullable
    private IBannersService currentProvider = null;
    /**
     * Providers in server order, highest priority first; Refresh replaces it with a new list
     * instead of editing it in place.
     */
    @NonNull
    private List<IBannersService> priorities = new LinkedList<>();
    /**
     * Every provider built for this module; stays empty when the banners layout was missing at
     * construction.
     */
    @NonNull
    private IBannersService[] banners = new IBannersService[] {};

    /**
     * Registers for app lifecycle events, then builds the providers only if the AdSystem has a
     * banners layout. Each provider gets the shared providersListener, and its view is appended to
     * the layout on the UI thread and set GONE, so nothing shows until ShowBanner. PostInit runs
     * last, after the provider array exists.
     */
    @Keep
    public Banners(@NonNull Communicator communicator, @Nullable IBanners listener, @NonNull Map<Integer, Object> providerParameters) {
        super(communicator, "Banners");
        this.listener = listener;
        GetAdSystem().AddListener(adsystemService);
        LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (layout != null) {
            List<IBannersService> banners = Provider.BuildAll(Parameters.EModule.BANNERS,
                    providerParameters, IBannersService.class);
            this.banners = banners.toArray(new IBannersService[banners.size()]);
            for (IBannersService banner : this.banners) {
                banner.BannersAddListener(providersListener);
                layout.post(new Runnable() {
                    @Override
                    @UiThread
                    public void run() {
                        layout.addView(banner.BannersGetView());
                        banner.BannersGetView().setVisibility(View.GONE);
                    }
                });
            }
        }
        PostInit();
    }

    @Keep
    @CheckResult
    public boolean AllowedToShow() {
        return show;
    }

    /**
     * Adds the providers' parameters to the refresh query only when the base class asks for
     * extended parameters.
     */
    @NonNull
    @Override
    protected JSONObject BuildRefreshQuery(int progressId, @NonNull JSONObject query, boolean extendParams) {
        if (extendParams)
            Utils.JSONExtendParams(query, banners);
        return query;
    }

    /**
     * Works even when the slot was not showing: it clears the flag, stops the timer, then hides
     * the layout and the current banner. With no layout, only the flag and timer change.
     */
    @Keep
    public void Hide() {
        LinearLayout layout = GetAdSystem().GetBannersLayout();
        show = false;
        if (timer != null)
            timer.cancel();
        timer = null;
        if (layout != null) {
            layout.post(new Runnable() {
                @Override
                @UiThread
                public void run() {
                    layout.setVisibility(View.GONE);
                }
            });
            HideBanner();
        }
    }

    /**
     * Turns the comma-separated names in the 'Banner' field into the new priority list, in order;
     * a name that no provider RespondsTo is skipped and logged, and a repeated name adds the
     * provider twice. For 'A,B' with current B, nothing changes; for 'B' with current A, A is
     * hidden and B is shown if available. A missing or empty field empties the list and hides the
     * current banner.
     */
    @Override
    protected void Refresh(int progressId, @NonNull JSONObject content) {
        String names = content.optString("Banner");
        List<IBannersService> newPriority = new LinkedList<>();
        if (!names.isEmpty()) {
            for (String name : names.split(",")) {
                IBannersService provider = null;
                for (IBannersService service : banners) {
                    // Every service is treated as a Provider subclass for this cast.
                    if (((Provider)service).RespondsTo(name)) {
                        provider = service;
                        break;
                    }
                }
                if (provider != null)
                    newPriority.add(provider);
                else if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                    Log.e(DEBUG_TAG, "System received request for banner from unknown provider: " + name);
            }
        }
        priorities = newPriority;
        // The new list holds no nulls, so a refresh while nothing is shown also runs ShowBanner.
        if (!newPriority.contains(currentProvider)){
            HideBanner();
            ShowBanner();
        }
    }

    /**
     * Cached content is applied like a live refresh, with progress id 0.
     */
    @Override
    protected void RefreshFromCache(@NonNull JSONObject content, long cacheTimestamp, long cacheUptime) {
        Refresh(0, content);
    }

    /**
     * Detaches from the AdSystem and every provider and stops the timer before dropping the
     * provider references and calling the base release.
     */
    @Override
    @Keep
    public void Release() {
        GetAdSystem().RemoveListener(adsystemService);
        for (IBannersService banner : banners)
            banner.BannersRemoveListener(providersListener);
        if (timer != null)
            timer.cancel();
        timer = null;
        currentProvider = null;
        banners = new IBannersService[] {};
        priorities = new LinkedList<>();
        super.Release();
    }

    /**
     * Does nothing when there is no layout or the slot is already showing, so repeated calls don't
     * start a second timer. The flag must be set first, because StartSchedule and ShowBanner both
     * check it.
     */
    @Keep
    public void Show() {
        final LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (layout != null && !show) {
            show = true;
            StartSchedule();
            layout.post(new Runnable() {
                @Override
                @UiThread
                public void run() {
                    layout.setVisibility(View.VISIBLE);
                    layout.bringToFront();
                }
            });
            ShowBanner();
        }
    }

    /**
     * Clears currentProvider before telling the provider to hide and posting its view GONE; does
     * nothing without a current provider or a layout.
     */
    private void HideBanner() {
        final LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (currentProvider != null && layout != null) {
            final IBannersService banner =  currentProvider;
            currentProvider = null;
            banner.BannersHide();
            layout.post(new Runnable() {
                @Override
                @UiThread
                public void run() {
                    banner.BannersGetView().setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Makes current the first provider in priority order that reports content available, then
     * posts its view visible. If none is available, currentProvider keeps its value, which is null
     * after HideBanner.
     */
    private void ShowBanner() {
        if (AllowedToShow()) {
            final LinearLayout layout = GetAdSystem().GetBannersLayout();
            if (layout != null) {
                for (IBannersService banner : priorities) {
                    if (banner != null && banner.BannersAvailable()) {
                        currentProvider = banner;
                        banner.BannersShow();
                        final IBannersService visible = banner;
                        layout.post(new Runnable() {
                            @Override
                            @UiThread
                            public void run() {
                                View view = visible.BannersGetView();
                                view.setVisibility(View.VISIBLE);
                                view.setBackgroundColor(Color.TRANSPARENT);
                                view.bringToFront();
                                view.refreshDrawableState();
                            }
                        });
                        return;
                    }
                }
            }
        }
    }

    /**
     * Starts only when the slot is showing, the app is started and no timer exists. The timer
     * fires at once and then every 30000 ms, asking every provider in the current priority list to
     * refresh on the Timer's own thread.
     */
    private void StartSchedule() {
        if (show && appActive && timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    for (IBannersService provider : priorities) {
                        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                            Log.d(DEBUG_TAG, "Requesting " + ((Provider)provider).GetName() + " for content.");
                        provider.BannersRefresh();
                    }
                }
            }, 0, 30000);
        }
    }

    /**
     * Lifecycle hook registered in the constructor; only OnStart and OnStop act.
     */
    @NonNull
    final private AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {
        @Override
        public void OnActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            //do nothing
        }

        @Override
        public void OnAdvertisingIdReceived() {
            //do nothing
        }

        @Override
        public void OnCreate() {
            //do nothing
        }

        @Override
        public void OnDestroy() {
            //do nothing
        }

        @Override
        public void OnPause() {
            //do nothing
        }

        @Override
        public void OnResume() {
            //do nothing
        }

        @Override
        public void OnStart() {
            appActive = true;
            StartSchedule();
        }

        // Stops refreshing but keeps the show flag, so OnStart restarts the timer only if the slot
        // is still showing.
        @Override
        public void OnStop() {
            appActive = false;
            if (timer != null)
                timer.cancel();
            timer = null;
        }
    };

    /**
     * Receives events from every provider, reacts to load results, then queues the same event for
     * the app listener through AdSystem.AddCallback.
     */
    @NonNull
    final private IBanners providersListener = new IBanners() {
        @Override
        public void OnBannersClose(@NonNull final Parameters.EProviders provider) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d(DEBUG_TAG, "OnBannersClose(" + provider + ")");
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnBannersClose(provider);
                }
            });
        }

        // A failure from the visible provider hands the slot to the next available one; failures
        // from other providers only reach the listener.
        @Override
        public void OnBannersLoadFailed(@NonNull final Parameters.EProviders provider) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d(DEBUG_TAG, "OnBannersLoadFailed(" + provider + ")");
            if (currentProvider != null && ((Provider)currentProvider).GetId() == provider.asInt()) {
                HideBanner();
                ShowBanner();
            }
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnBannersLoadFailed(provider);
                }
            });
        }

        // Scans priorities only up to the current provider, so only a load from a provider ranked
        // above it causes a switch. With A,B,C and current B, a load from A re-runs selection,
        // while a load from C stops at B and changes nothing. With no current provider, the whole
        // list is scanned. ShowBanner then takes the first available provider, which may not be
        // the one that loaded.
        @Override
        public void OnBannersLoaded(@NonNull final Parameters.EProviders provider) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d(DEBUG_TAG, "OnBannersLoaded(" + provider + ")");
            for (IBannersService potentialProvider : priorities) {
                if (potentialProvider == currentProvider)
                    break;
                if (((Provider)potentialProvider).GetId() == provider.asInt()) {
                    HideBanner();
                    ShowBanner();
                    break;
                }
            }
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnBannersLoaded(provider);
                }
            });
        }

        @Override
        public void OnBannersOpen(@NonNull final Parameters.EProviders provider) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d(DEBUG_TAG, "OnBannersOpen(" + provider + ")");
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnBannersOpen(provider);
                }
            });
        }
    };
}
