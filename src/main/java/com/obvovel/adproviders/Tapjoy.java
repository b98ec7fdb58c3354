/*
 * Connects the Tapjoy SDK once a device id exists, then runs one interstitial placement and one
 * offerwall placement, each created only if its name is configured. OnDeviceIdGenerated starts
 * Connect. onConnectSuccess sets ready, builds the placements and replays any interstitial load
 * asked for earlier, while onConnectFailure schedules a retry. Load and show requests go to the
 * placements, and the SDK's placement callbacks come back here to be forwarded to weakly held
 * interstitial or offerwall listeners, tagged with the TAPJOY provider id. The ready and
 * connecting flags together keep at most one connection attempt under way.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Interstitials;
import com.obvovel.adsystem.Offerwalls;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IInterstitialsService;
import com.obvovel.adsystem.modulesservices.IOfferwallsService;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Tapjoy provider.
 */
@Keep
class Tapjoy extends Provider
	implements AdSystem.IAdSystemNotification, IInterstitialsService, IOfferwallsService, TJConnectListener, TJPlacementListener
{
	@Keep
	public static class Factory implements com.obvovel.adsystem.Provider.Factory
	{
		@Keep
		@Override
		public Provider Build(@NonNull final Map<Integer, Object> parameters, final int key)
		{
			// Without an SDK key no provider is built, so every Tapjoy instance can pass a key to
			// connect.
			return null != parameters.get(Parameters.EKey.TAPJOY_SDK_KEY) ?
				new Tapjoy(parameters) : null;
		}
	}
	
	/**
	 * Configuration map handed to the factory, read for the SDK key and the two placement names.
	 */
	@NonNull
	private final Map<Integer, Object> parameters;
	/**
	 * Listeners are held through weak references, so registering here does not keep them alive.
	 */
	@NonNull
	private final Set<WeakReference<Offerwalls.IOfferwalls>> offerwallsListeners =
		new HashSet<>();
	@NonNull
	private final Set<WeakReference<Interstitials.IInterstitials>> interstitialsListeners =
		new HashSet<>();
	/**
	 * Set only by onConnectSuccess; until then the lifecycle hooks, load and show leave the SDK
	 * alone.
	 */
	private boolean ready = false;
	/**
	 * True from the start of Connect until success, or until the delayed retry fires, so no second
	 * attempt begins while one is running or waiting.
	 */
	private boolean connecting = false;
	/**
	 * Records an interstitial load requested while no interstitial placement existed, so
	 * onConnectSuccess can replay it.
	 */
	private boolean interstitialLoadPending = false;
	/**
	 * Both placements stay null until connection succeeds, and stay null for good if their name
	 * parameter is missing.
	 */
	private TJPlacement offerwallPlacement = null;
	private TJPlacement interstitialPlacement = null;
	
	private Tapjoy(@NonNull final Map<Integer, Object> parameters)
	{
		super("Tapjoy");
		this.parameters = parameters;
	}
	
	@Override
	@UiThread
	@NonNull
	public JSONObject GetParameters(@NonNull final JSONObject parameters)
	{
		// Before connection the caller's object comes back untouched, so SDK details are reported
		// only once ready.
		if (!this.ready)
			return parameters;
		final JSONObject json = Utils.JSONEmptyIfNull(parameters);
		Utils.JSONPut(json, "SDK Key", this.parameters.get(Parameters.EKey.TAPJOY_SDK_KEY));
		if (null != this.offerwallPlacement)
			Utils.JSONPut(json, "Offerwall Placement Name", this.offerwallPlacement.getName());
		if (null != this.interstitialPlacement)
			Utils.JSONPut(json, "Interstitial Placement Name", this.interstitialPlacement.getName());
		Utils.JSONPut(json, "Version", com.tapjoy.Tapjoy.getVersion());
		Utils.JSONPut(json, "Status", com.tapjoy.Tapjoy.isConnected() ? "conencted" : "initialized");
		return json;
	}
	
	@Override
	@UiThread
	public void OnCreate()
	{
	}
	
	@Override
	@UiThread
	public void OnStart()
	{
		// Activity start and stop reach the SDK only after connection; onConnectSuccess sends the
		// first start itself.
		if (this.ready)
			com.tapjoy.Tapjoy.onActivityStart(this.GetAdSystem().GetActivity());
	}
	
	@Override
	@UiThread
	public void OnResume()
	{
	}
	
	@Override
	@UiThread
	public void OnPause()
	{
	}
	
	@Override
	@UiThread
	public void OnStop()
	{
		if (this.ready)
			com.tapjoy.Tapjoy.onActivityStop(this.GetAdSystem().GetActivity());
	}
	
	@Override
	@UiThread
	public void OnDestroy()
	{
	}
	
	@Override
	@UiThread
	public void OnActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
	}
	
	@Override
	@WorkerThread
	protected void OnDeviceIdGenerated(@NonNull final String id)
	{
		// The device id must exist before connecting because onConnectSuccess passes it to
		// setUserID.
		if (!this.ready && !this.connecting)
			this.Connect();
	}
	
	@Override
	public void OnAdvertisingIdReceived()
	{
	}
	
	@Override
	@AnyThread
	public boolean RespondsTo(@NonNull final String providerName)
	{
		// Matching ignores case and surrounding spaces, so " tapjoy " matches the name Tapjoy.
		return providerName.trim().compareToIgnoreCase(this.GetName()) == 0;
	}
	
	@Override
	@UiThread
	public void onConnectSuccess()
	{
		this.ready = true;
		this.connecting = false;
		final Activity activity = this.GetAdSystem().GetActivity();
		// Placements are built with this object as listener, which is how the placement callbacks
		// below receive their events.
		final String interstitialPlacement = (String)this.parameters.get(Parameters.EKey.TAPJOY_INTERSTITIAL_NAME);
		if (null != interstitialPlacement)
			this.interstitialPlacement = new TJPlacement(activity, interstitialPlacement, this);
		final String offerwallPlacement = (String)this.parameters.get(Parameters.EKey.TAPJOY_OFFERWALL_NAME);
		if (null != offerwallPlacement)
			this.offerwallPlacement = new TJPlacement(activity, offerwallPlacement, this);
		com.tapjoy.Tapjoy.setUserID(this.GetDeviceId());
		com.tapjoy.Tapjoy.setDebugEnabled(this.IsInDebugMode());
		com.tapjoy.Tapjoy.onActivityStart(activity);
		// a load asked for before the connection was made starts now
		if (this.interstitialLoadPending)
			this.InterstitialLoad();
	}
	
	@Override
	@UiThread
	public void onConnectFailure()
	{
		// The retry runs on the main looper after 15 seconds; connecting stays true meanwhile, so
		// OnDeviceIdGenerated cannot start a parallel attempt.
		new Handler(this.GetAdSystem().GetActivity().getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// the failed attempt is over, so the retry must not be blocked by it
				connecting = false;
				Connect();
			}
		}, 15000L);
	}
	
	@Override
	@AnyThread
	public void InterstitialLoad()
	{
		// Example: called before connection, the placement is null, so the flag becomes true and
		// nothing else happens; onConnectSuccess calls this again, the placement now exists, the
		// flag drops to false and the request goes out. With no interstitial name configured the
		// flag stays true and no request is ever sent.
		this.interstitialLoadPending = null == this.interstitialPlacement;
		if (this.ready && (null != this.interstitialPlacement))
		{
			// Listeners hear of the start before requestContent, so load-started precedes any
			// completed or failed callback.
			Utils.ForEach(this.interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>()
			{
				@Override
				public void simplePerform(final Interstitials.IInterstitials item)
				{
					item.OnInterstitialsLoadStarted(Parameters.EProviders.TAPJOY);
				}
			});
			this.interstitialPlacement.requestContent();
		}
	}
	
	@Override
	@UiThread
	public void InterstitialShow()
	{
		// Show is skipped silently unless the placement reports cached content, so callers depend
		// on the load-completed event first.
		if (this.ready && (null != this.interstitialPlacement) && this.interstitialPlacement.isContentReady())
			this.interstitialPlacement.showContent();
	}
	
	@Override
	@AnyThread
	public void InterstitialAddListener(@NonNull final Interstitials.IInterstitials listener)
	{
		this.interstitialsListeners.add(new WeakReference<>(listener));
	}
	
	@Override
	@AnyThread
	public void InterstitialRemoveListener(@NonNull final Interstitials.IInterstitials listener)
	{
		// The predicate compares each stored listener by identity with the one given; what a match
		// does is decided by Utils.ForEach.
		Utils.ForEach(this.interstitialsListeners, new Utils.Action<Interstitials.IInterstitials>()
		{
			@Override
			public boolean perform(final Interstitials.IInterstitials item)
			{
				return item == listener;
			}
		});
	}
	
	@Override
	@AnyThread
	public void Refresh()
	{
		// Asks for fresh offerwall content; before connection nothing happens because the
		// placement is still null.
		if (null != this.offerwallPlacement)
			this.offerwallPlacement.requestContent();
	}
	
	@Override
	@AnyThread
	public boolean OfferwallsShow()
	{
		// Returns true only when content was ready and showing was started.
		if (this.ready && (null != this.offerwallPlacement) && this.offerwallPlacement.isContentReady())
		{
			this.offerwallPlacement.showContent();
			return true;
		}
		return false;
	}
	
	@Override
	@AnyThread
	public void OfferwallsAddListener(@NonNull final Offerwalls.IOfferwalls listener)
	{
		this.offerwallsListeners.add(new WeakReference<>(listener));
	}
	
	@Override
	@AnyThread
	public void OfferwallsRemoveListener(@NonNull final Offerwalls.IOfferwalls listener)
	{
		Utils.ForEach(this.offerwallsListeners, new Utils.Action<Offerwalls.IOfferwalls>()
		{
			@Override
			public boolean perform(final Offerwalls.IOfferwalls item)
			{
				return item == listener;
			}
		});
	}
	
	@Override
	@UiThread
	public void onRequestSuccess(final TJPlacement placement)
	{
	}
	
	@Override
	@UiThread
	public void onRequestFailure(final TJPlacement placement, final TJError error)
	{
		// Only interstitial failures are forwarded; a failed offerwall request reaches no
		// listener.
		if (placement == this.interstitialPlacement)
		{
			Utils.ForEach(this.interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>()
			{
				@Override
				public void simplePerform(final Interstitials.IInterstitials item)
				{
					item.OnInterstitialsLoadFailed(Parameters.EProviders.TAPJOY);
				}
			});
		}
	}
	
	@Override
	@UiThread
	public void onContentReady(final TJPlacement placement)
	{
		if (placement == this.interstitialPlacement)
		{
			Utils.ForEach(this.interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>()
			{
				@Override
				public void simplePerform(final Interstitials.IInterstitials item)
				{
					item.OnInterstitialsLoadCompleted(Parameters.EProviders.TAPJOY);
				}
			});
		}
	}
	
	@Override
	@UiThread
	public void onContentShow(final TJPlacement placement)
	{
		// Any placement that is not the interstitial one is treated as the offerwall.
		if (placement == this.interstitialPlacement)
		{
			Utils.ForEach(this.interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>()
			{
				@Override
				public void simplePerform(final Interstitials.IInterstitials item)
				{
					item.OnInterstitialsShow(Parameters.EProviders.TAPJOY);
				}
			});
		}
		else
		{
			Utils.ForEach(this.offerwallsListeners, new Utils.SimpleAction<Offerwalls.IOfferwalls>()
			{
				@Override
				public void simplePerform(final Offerwalls.IOfferwalls item)
				{
					item.OnOfferwallsShow(Parameters.EProviders.TAPJOY);
				}
			});
		}
	}
	
	@Override
	@UiThread
	public void onContentDismiss(final TJPlacement placement)
	{
		if (placement == this.interstitialPlacement)
		{
			Utils.ForEach(this.interstitialsListeners, new Utils.SimpleAction<Interstitials.IInterstitials>()
			{
				@Override
				public void simplePerform(final Interstitials.IInterstitials item)
				{
					// Listeners are told a new load has started right after the hide, because the
					// placement is re-requested below.
					item.OnInterstitialsHide(Parameters.EProviders.TAPJOY);
					item.OnInterstitialsLoadStarted(Parameters.EProviders.TAPJOY);
				}
			});
		}
		else
		{
			Utils.ForEach(this.offerwallsListeners, new Utils.SimpleAction<Offerwalls.IOfferwalls>()
			{
				@Override
				public void simplePerform(final Offerwalls.IOfferwalls item)
				{
					item.OnOfferwallsHide(Parameters.EProviders.TAPJOY);
				}
			});
		}
		// Either placement reloads right after dismissal, so the next show can find content ready
		// without another load call.
		placement.requestContent();
	}
	
	@Override
	@UiThread
	public void onPurchaseRequest(final TJPlacement placement, final TJActionRequest request, final String productId)
	{
	}
	
	@Override
	@UiThread
	public void onRewardRequest(final TJPlacement placement, final TJActionRequest request, final String productId, final int quantity)
	{
	}
	
	@UiThread
	private void Connect()
	{
		if (!this.ready && !this.connecting)
		{
			this.connecting = true;
			final Activity activity = this.GetAdSystem().GetActivity();
			Hashtable<String, String> connectFlags = null;
			try
			{
				//noinspection ConstantConditions
				activity.getPackageManager().getPackageInfo("com.google.android.gms", PackageManager.GET_META_DATA);
			}
			catch (final PackageManager.NameNotFoundException ignore)
			{
				connectFlags = new Hashtable<>();
				connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
			}
			// The outcome arrives through onConnectSuccess or onConnectFailure on this object.
			com.tapjoy.Tapjoy.connect(activity, (String)this.parameters.get(Parameters.EKey.TAPJOY_SDK_KEY), connectFlags, this);
		}
	}
}
