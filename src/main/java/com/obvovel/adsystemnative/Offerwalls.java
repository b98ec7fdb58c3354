package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@Keep
public class Offerwalls implements com.obvovel.adsystem.Offerwalls.IOfferwalls
{
	@Keep
	Offerwalls (long handle)
	{
		_this = handle;
	}

	@Keep void Release()
	{
		_this = 0;
	}

	@Override public void OnOfferwallsPointsReceived (@NonNull Parameters.EProviders providers, int points)
	{
		if (_this!=0)
			nativeOnOfferwallsPointsReceived (_this, providers.asInt(), points);
	}

	@Override public void OnOfferwallsShow (@NonNull Parameters.EProviders providers)
	{
		if (_this!=0)
			nativeOnOfferwallsShow (_this, providers.asInt());
	}

	@Override public void OnOfferwallsHide (@NonNull Parameters.EProviders providers)
	{
		if (_this!=0)
			nativeOnOfferwallsHide (_this, providers.asInt());
	}

	private native void nativeOnOfferwallsPointsReceived (long _this, int providers, int points);
	private native void nativeOnOfferwallsShow (long _this, int providers);
	private native void nativeOnOfferwallsHide (long _this, int providers);

	private long _this;
}
