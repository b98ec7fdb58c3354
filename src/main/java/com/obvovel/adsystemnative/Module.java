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
		_this = handle;
	}

	@Override @Keep public void Release()
	{
		super.Release();
		_this = 0;
	}


	@Override @NonNull protected JSONObject BuildRefreshQuery (int request_type, @NonNull JSONObject query, boolean force)
	{
		if (_this!=0)
			nativeBuildRefreshQuery (_this, request_type, query, force);
		return query;
	}

	@Override protected void Start()
	{
		if (_this!=0)
			nativeStart (_this);
	}

	@Override protected void Refresh (int request_type, @NonNull JSONObject data)
	{
		if (_this!=0)
			nativeRefresh (_this, request_type, data);
	}

	@Override protected void RefreshFailed (int request_type)
	{
		if (_this!=0)
			nativeRefreshFailed (_this, request_type);
	}

	@Override protected void RefreshFromCache (@NonNull JSONObject data, long duration, long expiration)
	{
		if (_this!=0)
			nativeRefreshFromCache (_this, data, duration, expiration);
	}

	@Override protected void OnLanguageChanged (@NonNull String language)
	{
		if (_this!=0)
			nativeOnLanguageChanged (_this, language);
	}

	native void nativeBuildRefreshQuery (long _this, int request_type, JSONObject query, boolean force);
	native void nativeStart (long _this);
	native void nativeRefresh (long _this, int request_type, JSONObject data);
	native void nativeRefreshFailed (long _this, int request_type);
	native void nativeRefreshFromCache (long _this, JSONObject data, long duration, long expiration);
	native void nativeOnLanguageChanged (long _this, String language);

	private long _this;
}
