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
		_this = handle;
	}

	@Keep void Release()
	{
		_this = 0;
	}

	@Override public void OnInterstitialsLoadCompleted (@NonNull Parameters.EProviders providers)
	{
		if (_this!=0)
			nativeOnInterstitialsLoadCompleted (_this, providers.asInt());
	}

	@Override public void OnInterstitialsLoadFailed (@NonNull Parameters.EProviders providers)
	{
		if (_this!=0)
			nativeOnInterstitialsLoadFailed (_this, providers.asInt());
	}

	@Override public void OnInterstitialsLoadStarted (@NonNull Parameters.EProviders providers)
	{
		if (_this!=0)
			nativeOnInterstitialsLoadStarted (_this, providers.asInt());
	}

	@Override public void OnInterstitialsShow (@NonNull Parameters.EProviders providers)
	{
		if (_this!=0)
			nativeOnInterstitialsShow (_this, providers.asInt());
	}

	@Override public void OnInterstitialsHide (@NonNull Parameters.EProviders providers)
	{
		if (_this!=0)
			nativeOnInterstitialsHide (_this, providers.asInt());
	}

	private native void nativeOnInterstitialsLoadCompleted (long _this, int providers);
	private native void nativeOnInterstitialsLoadFailed (long _this, int providers);
	private native void nativeOnInterstitialsLoadStarted (long _this, int providers);
	private native void nativeOnInterstitialsShow (long _this, int providers);
	private native void nativeOnInterstitialsHide (long _this, int providers);

	private long _this;
}
