/*
 * Forwards interstitial lifecycle callbacks to native code: load started, load completed, load
 * failed, show and hide. Each callback sends the stored handle together with the provider as an
 * int from asInt. Release sets the handle to 0, and after that every callback returns without any
 * native call.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@Keep
public class Interstitials implements com.obvovel.adsystem.Interstitials.IInterstitials
{
	@Keep
	Interstitials (long handle)
	{
		// The handle is stored as given; a handle of 0 here leaves the object inert from the
		// start.
		_this = handle;
	}

	@Keep void Release()
	{
		// Clearing the handle stops all later forwarding, so callbacks that arrive late from a
		// provider are dropped.
		_this = 0;
	}

	@Override public void OnInterstitialsLoadCompleted (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnInterstitialsLoadCompleted (_this, provider.asInt());
	}

	@Override public void OnInterstitialsLoadFailed (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnInterstitialsLoadFailed (_this, provider.asInt());
	}

	/**
	 * Load started is reported separately from load completed or load failed, so native code
	 * receives one of those two results after it.
	 */
	@Override public void OnInterstitialsLoadStarted (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnInterstitialsLoadStarted (_this, provider.asInt());
	}

	@Override public void OnInterstitialsShow (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnInterstitialsShow (_this, provider.asInt());
	}

	@Override public void OnInterstitialsHide (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnInterstitialsHide (_this, provider.asInt());
	}

	private native void nativeOnInterstitialsLoadCompleted (long _this, int provider);
	private native void nativeOnInterstitialsLoadFailed (long _this, int provider);
	private native void nativeOnInterstitialsLoadStarted (long _this, int provider);
	private native void nativeOnInterstitialsShow (long _this, int provider);
	private native void nativeOnInterstitialsHide (long _this, int provider);

	/**
	 * Handle passed as the first argument to every native method; 0 disables forwarding.
	 */
	private long _this;
}
