/*
 * Listens for the outcomes of a request and passes them to native code. A response arrives as a
 * pair whose first element goes in as the signature and whose second goes in as the response text.
 * Only the response-received callback returns a value, and it answers false once the handle has
 * been cleared.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

@Keep
public class Request extends com.obvovel.adsystem.Request.Listener
{
	@Keep
	public Request (long handle)
	{
		_this = handle;
	}

	@Keep public void Release()
	{
		_this = 0;
	}


	@Override protected boolean OnResponseReceived (@NonNull Pair<String, String> response)
	{
		// False with a zero handle, because && skips the native call; otherwise the native result
		// decides.
		return _this!=0 && nativeOnResponseReceived (_this, response.first, response.second);
	}

	@Override protected void OnRequestCanceled()
	{
		if (_this!=0)
			nativeOnRequestCanceled (_this);
	}

	/**
	 * Only the message of the Error crosses to native code; its type and stack are not passed.
	 */
	@Override protected void OnRequestFailed (@NonNull Error error)
	{
		if (_this!=0)
			nativeOnRequestFailed (_this, error.getMessage());
	}

	@Override protected void OnResponseValidated (@NonNull String response)
	{
		if (_this!=0)
			nativeOnResponseValidated (_this, response);
	}

	/**
	 * The pair is split the same way as in OnResponseReceived: first is the signature, second is
	 * the response.
	 */
	@Override protected void OnResponseValidationFailed (@NonNull Pair<String, String> response)
	{
		if (_this!=0)
			nativeOnResponseValidationFailed (_this, response.first, response.second);
	}


	native boolean nativeOnResponseReceived (long _this, String signature, String response);
	native void nativeOnRequestCanceled (long _this);
	native void nativeOnRequestFailed (long _this, String error);
	native void nativeOnResponseValidated (long _this, String response);
	native void nativeOnResponseValidationFailed (long _this, String signature, String response);

	/**
	 * Handle used by all five native calls; Release sets it to 0.
	 */
	private long _this;
}
