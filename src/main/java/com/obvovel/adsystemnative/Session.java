/*
 * Forwards session callbacks from the Java listener base class to a native peer identified by a
 * long handle. Once Release zeroes the handle, callbacks are dropped, and optional user data
 * reaches native code as a long, with 0 for null.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@Keep
public class Session extends com.obvovel.adsystem.Session.Listener
{
	// Native peer handle; 0 once released
	private long _this;
	
	@Keep
	public Session(long handle)
	{
		_this = handle;
	}
	
	@Keep
	public void Release()
	{
		// Only clears the handle so later callbacks return early; the native peer itself is not
		// touched here.
		_this = 0;
	}
	
	@Override
	protected void OnSessionUpdated(@NonNull final String response, @Nullable Object data)
	{
		if (_this == 0)
			return;
		
		// Non-null user data must be a Long, or the cast throws ClassCastException.
		nativeOnSessionUpdatedWithUserData(_this, response, data != null ? (Long)data : 0);
	}
	
	@Override
	protected void OnSessionCanceled(@Nullable Object data)
	{
		if (_this == 0)
			return;
		
		nativeOnSessionCanceledWithUserData(_this, data != null ? (Long)data : 0);
	}
	
	@Override
	protected void OnSessionFailed(@NonNull Error error, @Nullable Object data)
	{
		if (_this == 0)
			return;
		
		nativeOnSessionFailedWithUserData(_this, error.getMessage(), data != null ? (Long)data : 0);
	}
	
	native void nativeOnSessionUpdatedWithUserData(long this_, String response, long data);
	native void nativeOnSessionCanceledWithUserData(long this_, long data);
	native void nativeOnSessionFailedWithUserData(long this_, String error, long data);
}
