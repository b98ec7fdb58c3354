/*
 * Keeps one current interstitial provider and tracks its state: NONE, LOADING, PREPARED, then
 * BEING_DISPLAYED. Refresh picks the first provider whose RespondsTo matches the configuration's
 * "Feature" and asks Load to preload it. Provider events come back through providersListener,
 * which updates the state right away and relays each event to the app listener through the ad
 * system's callback queue. After a hide it reloads the same provider, and after a failure it
 * retries 15 seconds later. Show succeeds only from PREPARED.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvovel.adsystem.modulesservices.IInterstitialsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Interstitials extends Module
{
	@Keep
	public interface IInterstitials
	{
		void OnInterstitialsShow(final @NonNull Parameters.EProviders provider);
		void OnInterstitialsHide(final @NonNull Parameters.EProviders provider);

		void OnInterstitialsLoadCompleted(final @NonNull Parameters.EProviders provider);
		void OnInterstitialsLoadStarted(final @NonNull Parameters.EProviders provider);
		void OnInterstitialsLoadFailed(final @NonNull Parameters.EProviders provider);
	}
	@Keep
	private enum InterstitialStatus
	{
		NONE,
		LOADING,
		PREPARED,
		BEING_DISPLAYED
	}

	private static final @NonNull String TAG = "AdSystem: Interstitials";

	@Nullable final IInterstitials listener;
	/**
	 * Registered with every provider in the constructor and removed in Release; it changes state
	 * immediately but notifies the app only later, through AddCallback.
	 */
	@Keep private @NonNull IInterstitials providersListener = new IInterstitials()
	{
		@Override
		public void OnInterstitialsShow(final @NonNull Parameters.EProviders provider)
		{
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null) listener.OnInterstitialsShow(provider);
				}
			});
		}
		@Override
		public void OnInterstitialsHide(final @NonNull Parameters.EProviders provider)
		{
			// Resetting to NONE first lets the Load call below pass its guard and preload the next
			// ad from the same provider.
			interstitialStatus = InterstitialStatus.NONE;

			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null) listener.OnInterstitialsHide(provider);
				}
			});

			Load(currentInterstitial);
		}
		@Override
		public void OnInterstitialsLoadCompleted(final @NonNull Parameters.EProviders provider)
		{
			interstitialStatus = InterstitialStatus.PREPARED;

			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null) listener.OnInterstitialsLoadCompleted(provider);
				}
			});
		}
		@Override
		public void OnInterstitialsLoadStarted(final @NonNull Parameters.EProviders provider)
		{
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null) listener.OnInterstitialsLoadStarted(provider);
				}
			});
		}
		@Override
		public void OnInterstitialsLoadFailed(final @NonNull Parameters.EProviders provider)
		{
			interstitialStatus = InterstitialStatus.NONE;

			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null) listener.OnInterstitialsLoadFailed(provider);
				}
			});

			// Retry loading after a delay
			Communicator().PushTask(new Runnable()
			{
				@Override
				public void run()
				{
					Load(currentInterstitial);
				}
			}, 15000L);
		}
	};

	@NonNull private InterstitialStatus interstitialStatus = InterstitialStatus.NONE;
	@Nullable private IInterstitialsService currentInterstitial = null;
	@NonNull private IInterstitialsService[] interstitials = new IInterstitialsService[0];

	@Keep
	public Interstitials(final @NonNull Communicator communicator, final @Nullable IInterstitials listener, final @NonNull Map<Integer, Object> providers)
	{
		super(communicator, "Interstitials");
		this.listener = listener;

		// Builds the providers for the INTERSTITIALS module from the given map and subscribes
		// providersListener to each one.
		final List<IInterstitialsService> providersList = Provider.BuildAll(Parameters.EModule.INTERSTITIALS, providers, IInterstitialsService.class);
		this.interstitials = providersList.toArray(new IInterstitialsService[providersList.size()]);

		for(final IInterstitialsService interstitial : interstitials)
		{
			interstitial.InterstitialAddListener(providersListener);
		}

		PostInit();
	}

	@Override
	protected @NonNull JSONObject BuildRefreshQuery(final int progressId, final @NonNull JSONObject json, final boolean extendParams)
	{
		if(extendParams)
		{
			Utils.JSONExtendParams(json, interstitials);
		}
		return json;
	}
	@Override
	protected void Refresh(final int progressId, final @NonNull JSONObject json)
	{
		final String feature = json.optString("Feature");

		IInterstitialsService responder = null;
		for(final IInterstitialsService interstitial : interstitials)
		{
			// Each service is cast to Provider to match it against the feature name, and the first
			// match wins.
			if(((Provider) interstitial).RespondsTo(feature))
			{
				responder = interstitial;
				break;
			}
		}

		if(responder == null && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
		{
			Log.e(TAG, "System received request for interstitial from unknown provider: " + feature);
		}

		// With no matching provider, Load(null) clears the current provider, so Show returns false
		// until a later refresh names a known one.
		Load(responder);
	}
	@Override
	protected void RefreshFromCache(final @NonNull JSONObject json, final long cacheTimestamp, final long cacheUptime)
	{
		// A cached configuration is replayed as an ordinary refresh with progressId 0, and the
		// cache timestamps are not used.
		Refresh(0, json);
	}
	@Keep
	@Override
	public void Release()
	{
		for(final IInterstitialsService interstitial : interstitials)
		{
			interstitial.InterstitialRemoveListener(providersListener);
		}

		// State is cleared before super.Release unregisters the module, so a retry already queued
		// finds no current provider.
		interstitialStatus = InterstitialStatus.NONE;
		currentInterstitial = null;
		interstitials = new IInterstitialsService[0];

		super.Release();
	}
	private void Load(final @Nullable IInterstitialsService interstitialsService)
	{
		// Asking for the current provider again is ignored while it is loading, prepared or
		// showing, whereas asking for a different provider switches to it even mid-load.
		if(interstitialsService != currentInterstitial || interstitialStatus == InterstitialStatus.NONE)
		{
			currentInterstitial = interstitialsService;

			if(currentInterstitial != null)
			{
				interstitialStatus = InterstitialStatus.LOADING;
				currentInterstitial.InterstitialLoad();
			}
		}
	}
	@Keep
	public boolean Show()
	{
		// On success the state moves to BEING_DISPLAYED, so another Show returns false until a
		// hide or a reload sets it back.
		if(interstitialStatus == InterstitialStatus.PREPARED && currentInterstitial != null)
		{
			interstitialStatus = InterstitialStatus.BEING_DISPLAYED;

			currentInterstitial.InterstitialShow();

			return true;
		}

		return false;
	}
}
