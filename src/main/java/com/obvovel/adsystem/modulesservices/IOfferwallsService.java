package com.obvovel.adsystem.modulesservices;

import android.support.annotation.NonNull;

import com.obvovel.adsystem.Offerwalls;

public interface IOfferwallsService
{
	//<editor-fold desc="Adds and Removes">
	void OfferwallsAddListener (@NonNull Offerwalls.IOfferwalls listener);
	void OfferwallsRemoveListener (@NonNull Offerwalls.IOfferwalls listener);
	//</editor-fold>


	//<editor-fold desc="Offerwalls Management">
	void Refresh();
	/**
	 * Unlike the banner and interstitial show calls, this one reports a boolean result.
	 */
	boolean OfferwallsShow();
	//</editor-fold>

}
