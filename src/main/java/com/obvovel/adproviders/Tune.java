/*
 * Sets up the TUNE measurement SDK at construction, then reports one session and in-app purchase
 * events to it. The constructor initialises the SDK with the advertiser id and conversion key, and
 * a background thread fetches the Google advertising id, falling back to the Android id, then
 * marks the provider identified. OnResume measures the session once, only after identification and
 * before OnDestroy; both that thread and the activity lifecycle call it, and the lock decides
 * which call does the work. OnActivityResult turns a successful purchase result into a purchase
 * event whose price is looked up through the billing service.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.tune.TuneEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tune provider.
 */
@Keep
class Tune extends Provider implements AdSystem.IAdSystemNotification
{
	@Keep
	public static class Factory implements com.obvovel.adsystem.Provider.Factory
	{
		@Keep
		@Override
		public Provider Build(@NonNull final Map<Integer, Object> parameters, final int key)
		{
			// Both the advertiser id and the conversion key are required; lacking either, no
			// provider is built.
			return null != parameters.get(Parameters.EKey.TUNE_ADVERTISER_ID) && null != parameters.get(Parameters.EKey.TUNE_CONVERSION_KEY) ?
				new Tune(parameters) : null;
		}
	}
	
	/**
	 * Guards created and destroyed, which both the UI thread and the identification thread reach
	 * through OnResume and OnDestroy.
	 */
	@NonNull
	private final Object lock = new Object();
	@NonNull
	private final Map<Integer, Object> parameters;
	@NonNull
	private final com.tune.Tune tune;
	private boolean created = false;
	private boolean destroyed = false;
	/**
	 * Volatile because it is written on the identification thread without the lock and read by
	 * OnResume on the UI thread.
	 */
	private volatile boolean identified = false;
	
	private Tune(@NonNull final Map<Integer, Object> parameters)
	{
		super("Tune");
		this.parameters = parameters;
		com.tune.Tune.init(this.GetAdSystem().GetActivity(),
			(String)this.parameters.get(Parameters.EKey.TUNE_ADVERTISER_ID),
			(String)this.parameters.get(Parameters.EKey.TUNE_CONVERSION_KEY));
		this.tune = com.tune.Tune.getInstance();
		this.tune.setDebugMode(this.IsInDebugMode());
		final String packageName = (String)this.parameters.get(Parameters.EKey.TUNE_PACKAGE_NAME);
		if (null != packageName)
			this.tune.setPackageName(packageName);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Fetching the advertising id blocks, which is why it runs on its own thread.
					final AdvertisingIdClient.Info ai = AdvertisingIdClient.getAdvertisingIdInfo(GetAdSystem().GetActivity());
					tune.setGoogleAdvertisingId(ai.getId(), ai.isLimitAdTrackingEnabled());
					identified = true;
					// Calling OnResume from here lets the session be measured even if the activity
					// resumed before identification finished.
					OnResume();
				}
				catch (final Exception ignore)
				{
					// Any failure while fetching the advertising id falls back to the Android id,
					// so identification always completes.
					final String androidId = Settings.Secure.getString(GetAdSystem().GetActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
					tune.setAndroidId(androidId);
					identified = true;
					OnResume();
				}
			}
		}).start();
	}
	
	@UiThread
	@Override
	@NonNull
	public JSONObject GetParameters(@NonNull final JSONObject parameters)
	{
		final JSONObject json = Utils.JSONEmptyIfNull(parameters);
		Utils.JSONPut(json, "Advertiser ID", this.parameters.get(Parameters.EKey.TUNE_ADVERTISER_ID));
		Utils.JSONPut(json, "Conversation Key", this.parameters.get(Parameters.EKey.TUNE_CONVERSION_KEY));
		Utils.JSONPut(json, "Version", this.tune.getSDKVersion());
		Utils.JSONPut(json, "Status", "initialized");
		return json;
	}
	
	@Override
	@UiThread
	public void OnCreate()
	{
	}
	
	@UiThread
	@Override
	public void OnStart()
	{
	}
	
	@UiThread
	@Override
	public void OnResume()
	{
		synchronized (this.lock)
		{
			// Returns early if a session was already measured, the activity is destroyed, or no id
			// is set yet; created is set inside the lock so two racing callers cannot both
			// measure.
			if (this.created || this.destroyed || !this.identified)
				return;
			this.created = true;
		}
		this.tune.setReferralSources(this.GetAdSystem().GetActivity());
		this.tune.measureSession();
	}
	
	@UiThread
	@Override
	public void OnPause()
	{
	}
	
	@UiThread
	@Override
	public void OnStop()
	{
	}
	
	@UiThread
	@Override
	public void OnDestroy()
	{
		synchronized (this.lock)
		{
			this.destroyed = true;
		}
	}
	
	@Override
	public void OnActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Only an OK result carrying data goes on; below, response code 0 plus purchase data and
		// signature are also required.
		if ((resultCode != Activity.RESULT_OK) || (null == data))
			return;
		final int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
		String productDataJson = data.getStringExtra("INAPP_PURCHASE_DATA");
		final String productDataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if ((0 != responseCode) || (null == productDataJson) || (null == productDataSignature))
			return;
		final String productId, packageName;
		try
		{
			final JSONObject jo = new JSONObject(productDataJson);
			packageName = jo.getString("packageName");
			productId = jo.getString("productId");
		}
		catch (final JSONException e)
		{
			return;
		}
		final Bundle query = new Bundle();
		// The query lists just the purchased product id.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Collections.singletonList(productId)));
		Bundle skuDetails;
		try
		{
			final Object billingService = this.GetAdSystem().GetInAppBillingService();
			if (null == billingService)
				return;
			// The billing service is called by reflection with API version 3 and item type inapp;
			// any lookup or call failure drops the event.
			skuDetails = (Bundle)billingService.getClass()
				.getMethod("getSkuDetails", Integer.TYPE, String.class, String.class, Bundle.class)
				.invoke(billingService, 3, packageName, "inapp", query);
		}
		catch (final Exception e)
		{
			return;
		}
		final ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		if ((null != responseList) && !responseList.isEmpty())
		{
			JSONObject jo;
			try
			{
				jo = new JSONObject(responseList.get(0));
			}
			catch (final JSONException e)
			{
				return;
			}
			final String currencyCode = jo.optString("price_currency_code", "");
			// A missing price defaults to -1 and fails the positive check. Example: 990000 micros
			// gives revenue 0.99 in the reported currency.
			final double revenue = jo.optDouble("price_amount_micros", -1l);
			if (!currencyCode.isEmpty() && revenue > 0l)
				this.tune.measureEvent(new TuneEvent("purchase").withRevenue(revenue / 1000000.0).withCurrencyCode(currencyCode).withReceipt(productDataJson, productDataSignature));
		}
	}
	
	@Override
	public void OnAdvertisingIdReceived()
	{
	}
	
	@Override
	@AnyThread
	public boolean RespondsTo(@NonNull final String providerName)
	{
		return providerName.trim().compareToIgnoreCase(this.GetName()) == 0;
	}
	
	@Override
	@WorkerThread
	protected void OnDeviceIdGenerated(@NonNull final String id)
	{
	}
}
