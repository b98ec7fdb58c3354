/*
 * Forwards save and player events to native code while the stored handle is nonzero. A conflict
 * passes the local id and data as bytes along with the remote id and data as a string. The save
 * state goes across as an int from asInt. Player connect, disconnect and connection errors, save
 * connection errors and module readiness are also relayed.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public class Saves implements com.obvovel.adsystem.Saves.ISaves
{
	@Keep
	Saves (long handle)
	{
		_this = handle;
	}

	@Keep void Release()
	{
		_this = 0;
	}

	/**
	 * Local data is passed as a byte array and remote data as a string, both unchanged, so native
	 * code receives the two sides in different forms.
	 */
	@Override public void OnSavesConflict (int localId, @NonNull byte[] localData, int remoteId, @NonNull String remoteData)
	{
		if (_this!=0)
			nativeOnSavesConflict (_this, localId, localData, remoteId, remoteData);
	}

	/**
	 * The state is sent as its int value, so native code must use the same numbering as
	 * ESaveState.asInt.
	 */
	@Override public void OnSavesStateChanged (@NonNull com.obvovel.adsystem.Saves.ESaveState state)
	{
		if (_this!=0)
			nativeOnSavesStateChanged (_this, state.asInt());
	}

	/**
	 * The email is not marked NonNull here and is passed through as received.
	 */
	@Override
	public void OnPlayerConnect (String email)
	{
		if (_this!=0)
			nativeOnPlayerConnect (_this, email);
	}

	@Override public void OnPlayerDisconnect()
	{
		if (_this!=0)
			nativeOnPlayerDisconnect (_this);
	}

	@Override public void OnPlayerConnectionError()
	{
		if (_this!=0)
			nativeOnPlayerConnectionError (_this);
	}

	@Override public void OnSavesConnectionError()
	{
		if (_this!=0)
			nativeOnSavesConnectionError (_this);
	}

	/**
	 * Readiness carries no data; it only tells native code that the saves module is ready.
	 */
	@Override public void OnSavesModuleReady()
	{
		if (_this!=0)
			nativeOnSavesModuleReady(_this);
	}


	private native void nativeOnSavesConflict (long _this, int localId, byte[] localData, int remoteId, String remoteData);
	private native void nativeOnSavesStateChanged (long _this, int state);
	private native void nativeOnPlayerConnect (long _this, String email);
	private native void nativeOnPlayerDisconnect (long _this);
	private native void nativeOnPlayerConnectionError (long _this);
	private native void nativeOnSavesConnectionError (long _this);
	private native void nativeOnSavesModuleReady (long _this);

	/**
	 * Native handle, 0 before construction sets it and after Release.
	 */
	private long _this = 0;
}
