/*
 * Forwards callbacks from an interstitial to native code. There are two parallel groups, a
 * standard one and a Custom one, and each group reports show, close with the button used, a button
 * that ended in an error, removal with a reason, and reload. Button, error and removal-reason
 * enums are turned into ints with asInt before the call. After Release has cleared the handle, no
 * callback reaches native code; unlike several sibling classes, Release is public here.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class ObvovelInterstitial implements com.obvovel.adsystem.ObvovelInterstitial.IObvovelInterstitial
{
	@Keep
	ObvovelInterstitial (long handle)
	{
		_this = handle;
	}

	/**
	 * Public, so code outside this package can stop forwarding by clearing the handle.
	 */
	@Keep public void Release()
	{
		_this = 0;
	}


	@Override public void OnObvovelInterstitialShow ()
	{
		if (_this!=0)
			nativeOnObvovelInterstitialShow (_this);
	}

	/**
	 * The button that closed the interstitial is sent as its int value, so native code must use
	 * the same numbering as EButton.asInt.
	 */
	@Override public void OnObvovelInterstitialClose (@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton button)
	{
		if (_this!=0)
			nativeOnObvovelInterstitialClose (_this, button.asInt());
	}

	/**
	 * Two ints are sent in this order: the button first, then the error, both from asInt.
	 */
	@Override public void OnObvovelInterstitialButtonWithError (@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton button, @NonNull com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError error)
	{
		if (_this!=0)
			nativeOnObvovelInterstitialButtonWithError (_this, button.asInt(), error.asInt());
	}

	/**
	 * The removal reason is reduced to its int value; show and reload carry only the handle.
	 */
	@Override public void OnObvovelInterstitialRemoved (@NonNull com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason reason)
	{
		if (_this!=0)
			nativeOnObvovelInterstitialRemoved (_this, reason.asInt());
	}

	@Override public void OnObvovelInterstitialReloaded ()
	{
		if (_this!=0)
			nativeOnObvovelInterstitialReloaded (_this);
	}

	/**
	 * The Custom callbacks mirror the standard ones one-to-one but go to separate native methods,
	 * so native code can tell the two groups apart.
	 */
	@Override public void OnObvovelInterstitialCustomShow ()
	{
		if (_this!=0)
			nativeOnObvovelInterstitialCustomShow (_this);
	}

	@Override public void OnObvovelInterstitialCustomClose (@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton button)
	{
		if (_this!=0)
			nativeOnObvovelInterstitialCustomClose (_this, button.asInt());
	}

	/**
	 * Same argument order as the standard version: button int, then error int.
	 */
	@Override public void OnObvovelInterstitialCustomButtonWithError (@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton button, @NonNull com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError error)
	{
		if (_this!=0)
			nativeOnObvovelInterstitialCustomButtonWithError (_this, button.asInt(), error.asInt());
	}

	@Override public void OnObvovelInterstitialCustomRemoved (@NonNull com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason reason)
	{
		if (_this!=0)
			nativeOnObvovelInterstitialCustomRemoved (_this, reason.asInt());
	}

	@Override public void OnObvovelInterstitialCustomReloaded ()
	{
		if (_this!=0)
			nativeOnObvovelInterstitialCustomReloaded (_this);
	}

	private native void nativeOnObvovelInterstitialShow (long _this);
	private native void nativeOnObvovelInterstitialClose (long _this, int button);
	private native void nativeOnObvovelInterstitialButtonWithError (long _this, int button, int error);
	private native void nativeOnObvovelInterstitialRemoved (long _this, int reason);
	private native void nativeOnObvovelInterstitialReloaded (long _this);
	private native void nativeOnObvovelInterstitialCustomShow (long _this);
	private native void nativeOnObvovelInterstitialCustomClose (long _this, int button);
	private native void nativeOnObvovelInterstitialCustomButtonWithError (long _this, int button, int error);
	private native void nativeOnObvovelInterstitialCustomRemoved (long _this, int reason);
	private native void nativeOnObvovelInterstitialCustomReloaded (long _this);

	/**
	 * Handle shared by all ten native calls; 0 after Release.
	 */
	private long _this;
}
