/*
 * Declares the banner operations of a module service: an availability check, adding and removing
 * non-null Banners.IBanners listeners, and getting the banner view, refreshing it, and showing or
 * hiding it.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.NonNull;
import android.view.View;

import com.obvovel.adsystem.Banners;

public interface IBannersService
{
	boolean BannersAvailable();

	//<editor-fold desc="Adds and Removes">
	void BannersAddListener (@NonNull Banners.IBanners listener);
	void BannersRemoveListener (@NonNull Banners.IBanners listener);
	//</editor-fold>


	//<editor-fold desc="Banners Management">

	View BannersGetView();
	void BannersRefresh();
	void BannersShow();
	void BannersHide();

	//</editor-fold>
}
