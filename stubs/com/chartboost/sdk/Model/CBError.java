// Stand-in for the Chartboost SDK: only the members this project calls, plus the reasons the stand-in fails with.
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError {
        SESSION_NOT_STARTED,
        INTERNET_UNAVAILABLE,
        REQUEST_DECLINED,
        NO_AD_FOUND,
        IMPRESSION_ALREADY_VISIBLE
    }

}
