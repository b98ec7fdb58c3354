// Stand-in for the InMobi SDK's banner: only the members this project calls; logs what it is asked
// and calls the listener back on the main looper, as the SDK does.
package com.inmobi.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiBanner extends View {

    private static final String TAG = "InMobi";

    public interface BannerAdListener {

        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> parameters);

    }

    private final long placementId;

    private boolean autoRefresh = true;

    private BannerAdListener listener = null;

    private boolean loading = false;

    public InMobiBanner(final Context context, final long placementId) {
        super(context);
        this.placementId = placementId;
        Log.i(TAG, "InMobiBanner(" + placementId + ")");
    }

    public void setEnableAutoRefresh(final boolean enabled) {
        Log.i(TAG, "setEnableAutoRefresh(" + enabled + ") on " + placementId);
        // Auto-refresh is stored but never acted on, so this stub loads only when load() is
        // called, while InMobi's banner reloads by itself when it is enabled.
        autoRefresh = enabled;
    }

    public void setListener(final BannerAdListener listener) {
        Log.i(TAG, "setListener(" + listener + ") on " + placementId);
        this.listener = listener;
    }

    public void load() {
        Log.i(TAG, "load() on " + placementId);
        final boolean pending = loading;
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pending) {
                    answer(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_PENDING));
                    return;
                }
                loading = false;
                if (!InMobiSdk.isInitialized()) {
                    answer(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.SDK_NOT_INITIALIZED));
                } else if (!hasNetwork(getContext())) {
                    answer(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE));
                } else {
                    // Success needs only init and a network, and no ad is fetched or drawn, so the
                    // view stays empty.
                    answer(null);
                }
            }
        });
    }

    // on the main looper; a null status: loaded
    private void answer(final InMobiAdRequestStatus status) {
        Log.i(TAG, "banner " + placementId + ((status == null) ? " loaded" : " failed to load: " + status.getStatusCode()));
        if (listener == null) {
            return;
        }
        if (status == null) {
            listener.onAdLoadSucceeded(this);
        } else {
            listener.onAdLoadFailed(this, status);
        }
    }

    private static boolean hasNetwork(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

}
