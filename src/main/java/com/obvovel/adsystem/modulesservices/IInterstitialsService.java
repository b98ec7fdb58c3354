/*
 * Declares the interstitial operations of a module service: adding and removing non-null
 * Interstitials.IInterstitials listeners, then loading an interstitial and showing it as two
 * separate calls.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.NonNull;

import com.obvovel.adsystem.Interstitials;

public interface IInterstitialsService
{
	//<editor-fold desc="Adds and Removes">
	void InterstitialAddListener (@NonNull Interstitials.IInterstitials listener);
	void InterstitialRemoveListener (@NonNull Interstitials.IInterstitials listener);
	//</editor-fold>
	
	
	//<editor-fold desc="Interstitial Management">
	void InterstitialLoad();
	void InterstitialShow();
	//</editor-fold>
	
}
