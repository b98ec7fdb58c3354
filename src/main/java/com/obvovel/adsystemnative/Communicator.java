/*
 * Relays three communicator notifications to native code: device id loaded, response received, and
 * response receive failed. None of them carries data beyond the stored handle, and each one is
 * skipped once Release has set that handle to 0.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;

@Keep
public class Communicator implements com.obvovel.adsystem.Communicator.ICommunicator
{
	@Keep
	Communicator (long handle)
	{
		_this = handle;
	}

	@Keep void Release()
	{
		_this = 0;
	}

	@Override
	public void OnCommunicatorDeviceIdLoaded()
	{
		if (_this!=0)
			nativeOnCommunicatorDeviceIdLoaded (_this);
	}

	@Override
	public void OnCommunicatorResponseReceived()
	{
		if (_this!=0)
			nativeOnCommunicatorResponseReceived (_this);
	}

	@Override
	public void OnCommunicatorResponseReceiveFailed()
	{
		if (_this!=0)
			nativeOnCommunicatorResponseReceiveFailed (_this);
	}

	private native void nativeOnCommunicatorDeviceIdLoaded (long _this);
	private native void nativeOnCommunicatorResponseReceived (long _this);
	private native void nativeOnCommunicatorResponseReceiveFailed (long _this);

	/**
	 * Handle given to every native call; set to 0 by Release, which turns all three relays into
	 * no-ops.
	 */
	private long _this;
}
