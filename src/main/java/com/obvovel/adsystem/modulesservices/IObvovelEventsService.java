/*
 * Declares reading pending events as a JSONObject that may be null, consuming a given events
 * object, and setting or reading a store locale that may be null.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public interface IObvovelEventsService
{
	@Nullable JSONObject GetEvents();
	void ConsumeEvents (@NonNull JSONObject events);

	void SetStoreLocale (@Nullable String locale);
	@Nullable String GetStoreLocale();
}
