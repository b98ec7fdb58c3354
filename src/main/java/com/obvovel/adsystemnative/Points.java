/*
 * Reports a reward to native code and returns its boolean answer, which is false once the handle
 * has been released.
 */
package com.obvovel.adsystemnative;

import android.support.annotation.Keep;

@Keep
public class Points implements com.obvovel.adsystem.Points.IPoints
{
	@Keep
	Points (long handle)
	{
		_this = handle;
	}

	@Keep void Release()
	{
		_this = 0;
	}

	@Override
	public boolean OnPointsReceived (String reward_name, int reward_count, int flags)
	{
		// The && short-circuits, so with a zero handle the method returns false without calling
		// native code.
		return _this!=0 && nativeOnPointsReceived (_this, reward_name, reward_count, flags);
	}

	native boolean nativeOnPointsReceived (long _this, String reward_name, int reward_count, int flags);

	private long _this = 0;
}
