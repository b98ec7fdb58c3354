/*
 * Supplies banner ads from the InMobi SDK. The constructor initialises the SDK on the UI thread.
 * Only when the ad system has a banners layout does it create one banner view, sized by
 * GetOptimalSlotSize and with auto refresh off, so ads load only when BannersRefresh asks. The
 * banner's listener updates the available flag and relays load, failure, open and close events to
 * weakly held banner listeners. BannersGetView hands the view to the caller for placement, and
 * GetParameters reports the IDs, SDK version and how far setup got.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IBannersService;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@Keep
class InMobi extends Provider implements IBannersService {

    @NonNull
    private final Map<Integer, Object> parameters;

    /**
     * Held weakly; because WeakReference compares by identity, a repeated add of the same listener
     * creates a second entry.
     */
    @NonNull
    private final Set<WeakReference<Banners.IBanners>> bannersListeners = new HashSet<>();

    /**
     * Stays null when no banners layout existed at construction; BannersGetView then returns null
     * and BannersRefresh does nothing.
     */
    @Nullable
    private InMobiBanner adView = null;

    /**
     * True once SDK init has run, even if no banner view was made.
     */
    private boolean initialized = false;

    /**
     * Reflects the last definitive load outcome: false until the first success, and unchanged by
     * the failure statuses onAdLoadFailed ignores.
     */
    private boolean available = false;

    @Override
    public boolean RespondsTo(@NonNull final String name) {
        return name.trim().compareToIgnoreCase(GetName()) == 0;
    }

    @NonNull
    private static ViewGroup.LayoutParams GetOptimalSlotSize(@NonNull final Activity activity, @NonNull final LinearLayout layout) {
        final Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Density converts the dp slot sizes into pixels, the unit that layout.getWidth() reports.
        final double scale = metrics.density;
        final double width = layout.getWidth();
        // Picks the widest standard slot whose pixel width fits the layout: 728x90, then 468x60,
        // else 320x50 dp. With density 2.0 and a 1000 px layout, 1456 is too wide but 936 fits,
        // giving 936x120 px. A layout that has not been measured yet reports width 0 and falls
        // through to the smallest slot.
        return (728 * scale <= width) ? new ViewGroup.LayoutParams((int) (728 * scale), (int) (90 * scale)) : ((468 * scale <= width) ? new ViewGroup.LayoutParams((int) (468 * scale), (int) (60 * scale)) : new ViewGroup.LayoutParams((int) (320 * scale), (int) (50 * scale)));
    }

    private InMobi(@NonNull final Map<Integer, Object> parameters) {
        super("InMobi");
        this.parameters = parameters;
        final Activity activity = GetAdSystem().GetActivity();
        Utils.RunOnUiThreadSync(activity, new Runnable() {
            @Override
            public void run() {
                InMobiSdk.init(activity, (String) parameters.get(Parameters.EKey.INMOBI_APP_ID));
                InMobiSdk.setLogLevel(IsInDebugMode() ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.NONE);
                initialized = true;
                final LinearLayout layout = GetAdSystem().GetBannersLayout();
                if (layout != null) {
                    // Parsing cannot fail for a value Factory already checked; the banner is built
                    // only when there is a layout to size it against.
                    adView = new InMobiBanner(activity, Long.parseLong(((String) parameters.get(Parameters.EKey.INMOBI_PLACEMENT_ID))));
                    adView.setLayoutParams(GetOptimalSlotSize(activity, layout));
                    // With auto refresh off, new ads load only through BannersRefresh.
                    adView.setEnableAutoRefresh(false);
                    adView.setListener(new InMobiBanner.BannerAdListener() {

                        @Override
                        public void onAdLoadSucceeded(final InMobiBanner inMobiBanner) {
                            available = true;
                            Utils.ForEach(bannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                @Override
                                public void simplePerform(Banners.IBanners listener) {
                                    listener.OnBannersLoaded(Parameters.EProviders.INMOBI);
                                }
                            });
                        }

                        @Override
                        public void onAdLoadFailed(final InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                            // Early-refresh and pending-request failures leave available and the
                            // listeners untouched; every other failure marks the banner
                            // unavailable and notifies listeners.
                            if ((inMobiAdRequestStatus.getStatusCode() != InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST) && (inMobiAdRequestStatus.getStatusCode() != InMobiAdRequestStatus.StatusCode.REQUEST_PENDING)) {
                                available = false;
                                Utils.ForEach(bannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                    @Override
                                    public void simplePerform(Banners.IBanners listener) {
                                        listener.OnBannersLoadFailed(Parameters.EProviders.INMOBI);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAdRewardActionCompleted(final InMobiBanner inMobiBanner, final Map<Object, Object> map) {
                        }

                        @Override
                        public void onAdDisplayed(final InMobiBanner inMobiBanner) {
                            Utils.ForEach(bannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                @Override
                                public void simplePerform(Banners.IBanners listener) {
                                    listener.OnBannersOpen(Parameters.EProviders.INMOBI);
                                }
                            });
                        }

                        @Override
                        public void onAdDismissed(final InMobiBanner inMobiBanner) {
                            Utils.ForEach(bannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                @Override
                                public void simplePerform(Banners.IBanners listener) {
                                    listener.OnBannersClose(Parameters.EProviders.INMOBI);
                                }
                            });
                        }

                        @Override
                        public void onUserLeftApplication(final InMobiBanner inMobiBanner) {
                        }

                        @Override
                        public void onAdInteraction(final InMobiBanner inMobiBanner, final Map<Object, Object> map) {
                        }

                    });
                }
            }

        });
    }

    @Override
    protected void OnDeviceIdGenerated(@NonNull final String deviceId) {
    }

    @NonNull
    @Override
    public JSONObject GetParameters(@NonNull final JSONObject root) {
        JSONObject result = Utils.JSONEmptyIfNull(root);
        Utils.JSONPut(result, "App ID", parameters.get(Parameters.EKey.INMOBI_APP_ID));
        Utils.JSONPut(result, "Placement ID", parameters.get(Parameters.EKey.INMOBI_PLACEMENT_ID));
        Utils.JSONPut(result, "Version", InMobiSdk.getVersion());
        // initialized means a banner view exists; advertisers-only means the SDK started without a
        // banners layout; not-initialized otherwise.
        Utils.JSONPut(result, "Status", (adView != null) ? "initialized" : (initialized ? "advertisers-only" : "not-initialized"));
        return result;
    }

    @Override
    public void BannersAddListener(@NonNull final Banners.IBanners listener) {
        bannersListeners.add(new WeakReference<>(listener));
    }

    @Override
    public void BannersRemoveListener(@NonNull final Banners.IBanners listener) {
        Utils.ForEach(bannersListeners, new Utils.Action<Banners.IBanners>() {
            @Override
            public boolean perform(Banners.IBanners banners) {
                // Matches by identity, returning true only for the entry that refers to this exact
                // listener object.
                return banners == listener;
            }
        });
    }

    @Override
    public void BannersShow() {
    }

    @Override
    public void BannersHide() {
    }

    @Override
    public boolean BannersAvailable() {
        return available;
    }

    @Override
    public void BannersRefresh() {
        final LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (layout != null) {
            // Posting runs the load on the UI thread through the layout's message queue. With no
            // layout nothing is scheduled, and a null adView is skipped when the task runs.
            layout.post(new Runnable() {
                @Override
                public void run() {
                    if (adView != null) {
                        adView.load();
                    }
                }
            });
        }
    }

    @Override
    public View BannersGetView() {
        return adView;
    }

    @Keep
    public static class Factory implements Provider.Factory {

        @Keep
        @Override
        public Provider Build(@NonNull final Map<Integer, Object> parameters, int key) {
            // Both IDs must be present and the placement ID must parse as a long: "12345" passes,
            // while "abc" logs an error and yields null.
            if ((parameters.get(Parameters.EKey.INMOBI_APP_ID) != null) && (parameters.get(Parameters.EKey.INMOBI_PLACEMENT_ID) != null)) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    Long.parseLong(((String) parameters.get(Parameters.EKey.INMOBI_PLACEMENT_ID)));
                } catch (Exception exception) {
                    Log.e("AdSystem: Banners", "InMobi: Bad Placement ID value!");
                    return null;
                }
                return new InMobi(parameters);
            }
            return null;
        }

    }

}
