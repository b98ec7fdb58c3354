/*
 * Forwards offer updates to native code while the stored handle is nonzero. An update carries a
 * unique id, an offer id, a time and a data string; an update-next call carries only the offer id
 * and time, and expiry carries nothing beyond the handle.
 */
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

	/**
	 * All four values go to native code in the same order they arrive, with no conversion.
	 */
	@Override
	public void OnOffersUpdate (int offer_uid, int offer_id, int offer_time, @NonNull String offer_data)
	{
		if (_this!=0)
			nativeOnOffersUpdate (_this, offer_uid, offer_id, offer_time, offer_data);
	}

	/**
	 * This call has no uid and no data, only the next offer id and its time.
	 */
	@Override public void OnOffersUpdateNext (int offer_id, int offer_time)
	{
		if (_this!=0)
			nativeOnOffersUpdateNext (_this, offer_id, offer_time);
	}

	@Override public void OnOffersExpired()
	{
		if (_this!=0)
			nativeOnOffersExpired (_this);
	}


	native void nativeOnOffersUpdate (long _this, int offer_uid, int offer_id, int offer_time, String offer_data);
	native void nativeOnOffersUpdateNext (long _this, int offer_id, int offer_time);
	native void nativeOnOffersExpired (long _this);

	/**
	 * Native handle, 0 until set by the constructor and again after Release.
	 */
	private long _this = 0;
}
