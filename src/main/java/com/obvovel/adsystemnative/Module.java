/*
 * Subclasses the adsystem Module so that its refresh and lifecycle hooks run in native code. The
 * constructor hands the communicator and id to the base class and keeps the native handle. Each
 * overridden hook calls its native counterpart only while the handle is nonzero. Release runs the
 * base Release before clearing the handle.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.json.JSONObject;

@Keep
public final class Module extends com.obvovel.adsystem.Module
{
	@Keep @SuppressWarnings("unused")
	public Module (long handle, com.obvovel.adsystem.Communicator communicator, String id)
	{
		super (communicator, id);
		// The handle is set after the base constructor returns, so any hook the base class might
		// run during construction would see 0 and skip native code.
		_this = handle;
	}

	@Override @Keep public void Release()
	{
		// Base cleanup runs first, while the handle is still set; the handle is cleared
		// afterwards.
		super.Release();
		_this = 0;
	}


	@Override @NonNull protected JSONObject BuildRefreshQuery (int progress_id, @NonNull JSONObject query, boolean extend_params)
	{
		// The native call gets the same query object that is returned below, so whatever it does
		// to that object is what the caller receives.
		if (_this!=0)
			nativeBuildRefreshQuery (_this, progress_id, query, extend_params);
		// The query is returned even when the handle is 0, so after Release the caller gets its
		// own object back untouched by this class.
		return query;
	}

	@Override protected void Start()
	{
		if (_this!=0)
			nativeStart (_this);
	}

	@Override protected void Refresh (int progress_id, @NonNull JSONObject data)
	{
		if (_this!=0)
			nativeRefresh (_this, progress_id, data);
	}

	@Override protected void RefreshFailed (int progress_id)
	{
		if (_this!=0)
			nativeRefreshFailed (_this, progress_id);
	}

	/**
	 * Cached data is forwarded along with both the cache timestamp and cache uptime values,
	 * unchanged.
	 */
	@Override protected void RefreshFromCache (@NonNull JSONObject data, long cache_timestamp, long cache_uptime)
	{
		if (_this!=0)
			nativeRefreshFromCache (_this, data, cache_timestamp, cache_uptime);
	}

	@Override protected void OnLanguageChanged (@NonNull String language)
	{
		if (_this!=0)
			nativeOnLanguageChanged (_this, language);
	}

	native void nativeBuildRefreshQuery (long _this, int progress_id, JSONObject query, boolean extend_params);
	native void nativeStart (long _this);
	native void nativeRefresh (long _this, int progress_id, JSONObject data);
	native void nativeRefreshFailed (long _this, int progress_id);
	native void nativeRefreshFromCache (long _this, JSONObject data, long cache_timestamp, long cache_uptime);
	native void nativeOnLanguageChanged (long _this, String language);

	private long _this;
}
