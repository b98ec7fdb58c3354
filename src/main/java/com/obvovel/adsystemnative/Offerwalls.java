/*
 * Forwards offerwall events to native code: points received, show and hide. Each one sends the
 * provider as an int from asInt along with the handle, and the points event also sends the point
 * count. After Release has set the handle to 0, none of them calls native code.
 */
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

	/**
	 * Points are passed as received, with no range check, so zero or negative counts reach native
	 * code unchanged.
	 */
	@Override public void OnOfferwallsPointsReceived (@NonNull Parameters.EProviders provider, int points)
	{
		if (_this!=0)
			nativeOnOfferwallsPointsReceived (_this, provider.asInt(), points);
	}

	@Override public void OnOfferwallsShow (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnOfferwallsShow (_this, provider.asInt());
	}

	@Override public void OnOfferwallsHide (@NonNull Parameters.EProviders provider)
	{
		if (_this!=0)
			nativeOnOfferwallsHide (_this, provider.asInt());
	}

	private native void nativeOnOfferwallsPointsReceived (long _this, int provider, int points);
	private native void nativeOnOfferwallsShow (long _this, int provider);
	private native void nativeOnOfferwallsHide (long _this, int provider);

	/**
	 * Handle for all native calls; 0 means released.
	 */
	private long _this;
}
