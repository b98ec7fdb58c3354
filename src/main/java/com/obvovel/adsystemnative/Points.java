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
	public boolean OnPointsReceived (String tid, int delta, int total)
	{
		return _this!=0 && nativeOnPointsReceived (_this, tid, delta, total);
	}

	native boolean nativeOnPointsReceived (long _this, String tid, int delta, int total);

	private long _this = 0;
}
