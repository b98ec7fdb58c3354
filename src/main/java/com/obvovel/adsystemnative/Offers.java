package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class Offers implements com.obvovel.adsystem.Offers.IOffers
{
	@Keep
	Offers (long handle)
	{
		_this = handle;
	}

	@Keep public void Release()
	{
		_this = 0;
	}

	@Override
	public void OnOffersUpdate (int request_id, int offers_count, int state, @NonNull String params)
	{
		if (_this!=0)
			nativeOnOffersUpdate (_this, request_id, offers_count, state, params);
	}

	@Override public void OnOffersUpdateNext (int request_id, int ttl)
	{
		if (_this!=0)
			nativeOnOffersUpdateNext (_this, request_id, ttl);
	}

	@Override public void OnOffersExpired()
	{
		if (_this!=0)
			nativeOnOffersExpired (_this);
	}


	native void nativeOnOffersUpdate (long _this, int request_id, int offers_count, int state, String params);
	native void nativeOnOffersUpdateNext (long _this, int request_id, int ttl);
	native void nativeOnOffersExpired (long _this);

	private long _this = 0;
}
