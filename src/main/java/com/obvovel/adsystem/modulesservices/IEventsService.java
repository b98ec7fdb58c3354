/*
 * Declares three ways to send an event: by name alone, by name with string key-value queries, or
 * as a product amount with a price annotated to be at least 1.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.util.Map;

public interface IEventsService
{
	//<editor-fold desc="Send Events">
	void SendEvent (@NonNull String event);
	void SendEvent (@NonNull String event, @NonNull Map <String, String> queries);
	void SendEvent (int product_amount, @IntRange(from=1)int product_price);
	//</editor-fold>
	
}
