/*
 * Forwards banner callbacks from Java to native code through a long handle received at
 * construction. Each callback turns the provider enum into its int form with asInt and passes it
 * along with the handle. Once Release has set the handle to 0, every callback returns without
 * reaching native code.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@Keep
public class Banners implements com.obvovel.adsystem.Banners.IBanners
{
	@Keep
	Banners (long handle)
	{
		_this = handle;
	}

	/**
	 * After this call no banner callback reaches native code, even if the Java object is still
	 * registered as a listener.
	 */
	@Keep void Release()
	{
		_this = 0;
	}

	
	@Override public void OnBannersLoaded (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnBannersLoaded (_this, provider.asInt());
	}

	@Override public void OnBannersOpen (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnBannersOpen (_this, provider.asInt());
	}

	@Override public void OnBannersClose (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnBannersClose (_this, provider.asInt());
	}

	@Override public void OnBannersLoadFailed (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnBannersLoadFailed (_this, provider.asInt());
	}

	private native void nativeOnBannersLoaded (long _this, int provider);
	private native void nativeOnBannersOpen (long _this, int provider);
	private native void nativeOnBannersClose (long _this, int provider);
	private native void nativeOnBannersLoadFailed (long _this, int provider);

	/**
	 * Native handle passed as the first argument of each native call; 0 means released.
	 */
	private long _this;
}
