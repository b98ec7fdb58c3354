/*
 * Collects the offerwall providers and relays their events to the app. At construction it gathers
 * every provider that is enabled for the offerwall module and implements the offerwall service,
 * then subscribes one shared internal listener to each. A server result names an offerwall;
 * Refresh picks the first provider that responds to that name and tells it to refresh, and Show
 * then opens that provider's wall. Show, hide and points events are re-posted through the ad
 * system's callback queue before they reach the app's listener.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvovel.adsystem.Parameters.ELogLevels;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.modulesservices.IOfferwallsService;

import java.util.Map;

import org.json.JSONObject;

@Keep
public class Offerwalls extends Module
{
    @Keep
    public interface IOfferwalls
    {
        void OnOfferwallsHide(@NonNull EProviders from);
        void OnOfferwallsPointsReceived(@NonNull EProviders from, int amount);
        void OnOfferwallsShow(@NonNull EProviders from);
    }

    @NonNull
    private static final String TAG = "AdSystem: Offerwalls";

    @Nullable
    final IOfferwalls listener;

    @NonNull
    private IOfferwallsService[] offerwalls = new IOfferwallsService[0];

    @SuppressWarnings("unused")
    @Keep
    public Offerwalls(@NonNull Communicator communicator, @Nullable IOfferwalls listener, @NonNull Map<Integer, Object> params)
    {
        super(communicator, "Offerwalls");

        this.listener = listener;

        // Field initializers run before this body, so providersListener is already set when it is
        // added below. Only providers whose flag mask in params contains the OFFERWALLS bit are
        // included.
        this.offerwalls = Provider.BuildAll(Parameters.EModule.OFFERWALLS, params, IOfferwallsService.class).toArray(new IOfferwallsService[0]);
        for(IOfferwallsService offerwallProvider: offerwalls)
            offerwallProvider.OfferwallsAddListener(providersListener);

        PostInit();
    }

    @Override
    @NonNull
    protected JSONObject BuildRefreshQuery(int progressId, @NonNull JSONObject outQuery, boolean extendParams)
    {
        // The provider array goes to Utils.JSONExtendParams only when extendParams is set;
        // outQuery is changed in place and the same object is returned.
        if(extendParams)
            Utils.JSONExtendParams(outQuery, offerwalls);
        return outQuery;
    }

    @Nullable
    private IOfferwallsService currentOfferwall;

    @Override
    public void Refresh(int progressId, @NonNull JSONObject result)
    {
        final String name = result.optString("Offerwall");
        // Cleared before the search, so a name that no provider answers to makes Show return false
        // instead of showing an earlier choice.
        currentOfferwall = null;
        for(IOfferwallsService offerwallService: offerwalls)
        {
            // RespondsTo is declared on Provider, which every offerwall service extends
            if(!((Provider)offerwallService).RespondsTo(name))
                continue;

            currentOfferwall = offerwallService;
            break;
        }

        if(currentOfferwall == null)
        {
            if(Communicator().LogLevelEnabled(ELogLevels.ALL))
                Log.e(TAG, "System received request for Offerwalls from unknown provider: " + name);
            return;
        }

        currentOfferwall.Refresh();
    }

    @Override
    protected void RefreshFromCache(@NonNull JSONObject params, long cacheTimestamp, long cacheUptime)
    {
        // Cached results take the same path as a live response, with progress id 0; the cache
        // timestamps are not used.
        Refresh(0, params);
    }

    @Override
    @Keep
    public void Release()
    {
        // Provider.Build shares provider instances through its cache, so they can outlive this
        // module. The listener is removed first so events stop reaching a released module.
        for(IOfferwallsService offerwallService: offerwalls)
            offerwallService.OfferwallsRemoveListener(providersListener);

        currentOfferwall = null;
        offerwalls = new IOfferwallsService[0];

        super.Release();
    }

    @Keep
    public boolean Show()
    {
        // False when the last Refresh matched no provider; otherwise it is whatever the provider's
        // own show call reports.
        return currentOfferwall != null && currentOfferwall.OfferwallsShow();
    }

    /**
     * Each event is wrapped in a Runnable and queued with AddCallback, so the app listener is
     * called from the ad system's callback handling, whatever thread the provider reports from.
     */
    private final IOfferwalls providersListener = new IOfferwalls()
    {
        @Override
        public void OnOfferwallsShow(@NonNull final EProviders from)
        {
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if(listener != null)
                        listener.OnOfferwallsShow(from);
                }
            });
        }

        @Override
        public void OnOfferwallsHide(@NonNull final EProviders from)
        {
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if(listener != null)
                        listener.OnOfferwallsHide(from);
                }
            });
        }

        @Override
        public void OnOfferwallsPointsReceived(@NonNull final EProviders from, final int amount)
        {
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if(listener != null)
                        listener.OnOfferwallsPointsReceived(from, amount);
                }
            });
        }
    };
}
