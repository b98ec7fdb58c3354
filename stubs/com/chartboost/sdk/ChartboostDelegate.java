// Stand-in for the Chartboost SDK: only the delegate calls this project overrides.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {

    public boolean shouldRequestInterstitial(final String location) {
        return true;
    }

    public boolean shouldDisplayInterstitial(final String location) {
        return true;
    }

    public void didDisplayInterstitial(final String location) {
    }

    public void didDismissInterstitial(final String location) {
    }

    public void didCacheInterstitial(final String location) {
    }

    public void didFailToLoadInterstitial(final String location, final CBError.CBImpressionError error) {
    }

}
