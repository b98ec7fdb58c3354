/*
 * Sends offerwall load results to native code: a size on success, or just a failure signal. Both
 * are skipped once Release has set the handle to 0.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;

@Keep
public class ObvovelOfferwall implements com.obvovel.adsystem.ObvovelOfferwall.IObvovelOfferwall
{
	@Keep
	ObvovelOfferwall (long handle)
	{
		_this = handle;
	}

	@Keep public void Release()
	{
		_this = 0;
	}


	/**
	 * The size is forwarded as received; this class neither checks it nor treats 0 as a special
	 * case.
	 */
	@Override public void OnObvovelOfferwallLoaded (int size)
	{
		if (_this!=0)
			nativeOnObvovelOfferwallLoaded (_this, size);
	}

	@Override public void OnObvovelOfferwallLoadFailed ()
	{
		if (_this!=0)
			nativeOnObvovelOfferwallLoadFailed (_this);
	}

	private native void nativeOnObvovelOfferwallLoaded (long _this, int size);
	private native void nativeOnObvovelOfferwallLoadFailed (long _this);

	private long _this;
}
