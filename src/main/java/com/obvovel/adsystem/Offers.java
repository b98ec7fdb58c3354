/*
 * Turns the offer fields of a server refresh, or of cached refresh data, into listener callbacks
 * for the current offer, the next offer and offer expiry. Refresh passes times on as received,
 * while RefreshFromCache subtracts the minutes elapsed since caching and suppresses offers that
 * have run out. lastOfferType carries the last offer ID between calls so that a following refresh
 * with no offer reports expiry once.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

@Keep
public class Offers extends Module {
    @SuppressWarnings("unused")
    @Keep
    public interface IOffers {
        void OnOffersUpdate(int offerUID, int offerID, int offerTime, @NonNull String offerData);
        void OnOffersUpdateNext(int offerID, int offerTime);
        void OnOffersExpired();
    }
    @SuppressWarnings("unused")
    @Keep
    public static final int OFFER_RESERVED = 2;
    @SuppressWarnings("unused")
    @Keep
    public static final int OFFER_BUY_FOR_HALF_PRICE = 3;
    @SuppressWarnings("unused")
    @Keep
    public static final int OFFER_SPECIAL_GAME = 4;
    @SuppressWarnings("unused")
    @Keep
    public static final int OFFER_AMAZON_FULL_GAME_SALE = 5;
    @SuppressWarnings("unused")
    @Keep
    public static final int OFFER_AMAZON_POINTS_FOR_FREE = 6;
    @SuppressWarnings("unused")
    @Keep
    public static final int OFFER_AMAZON_CE_UPGRADE_FOR_FREE = 7;

    @SuppressWarnings("unused")
    @Keep
    public static final int OFFER_HALF_OF_GAME_COST = 1;
    /**
     * Deprecated alias holding the same value, 1, as OFFER_HALF_OF_GAME_COST.
     */
    @SuppressWarnings("unused")
    @Deprecated
    @Keep
    public static final int OFFER_HALf_OF_GAME_COST = OFFER_HALF_OF_GAME_COST;

    @Nullable final IOffers listener;
    /**
     * OfferID last seen, 0 for none; nonzero lets the next offer-less Refresh send
     * OnOffersExpired.
     */
    private int lastOfferType = 0;

    @Keep
    public Offers(@NonNull Communicator communicator, @Nullable IOffers listener) {
        super(communicator, "Offers");

        this.listener = listener;

        //noinspection ConstantConditions
        PostInit();
    }

    @Override
    protected void Refresh(int progressId, @NonNull final JSONObject data) {
        // Missing fields read as 0, and an OfferID or NextOfferID of 0 means no offer.
        final int offerUID = Utils.OptIntFormJson(data, "OfferUID", 0);
        final int offerID = Utils.OptIntFormJson(data, "OfferID", 0);
        final int offerTime = Utils.OptIntFormJson(data, "OfferTime", 0);
        final int offerNextType = Utils.OptIntFormJson(data, "NextOfferID", 0);
        final int offerNextTime = Utils.OptIntFormJson(data, "NextOfferTime", 0);

        if (offerID != 0) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnOffersUpdate(offerUID, offerID, offerTime, data.optString("OfferData"));
                    }
                }
            });
        } else if (lastOfferType != 0) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnOffersExpired();
                    }
                }
            });
        }

        if (offerNextType != 0) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnOffersUpdateNext(offerNextType, offerNextTime);
                    }
                }
            });
        }

        lastOfferType = offerID;
    }

    @Override
    protected void RefreshFromCache(@NonNull final JSONObject cacheData, long cacheTimestamp, long cacheUptime) {
        final int offerUID = Utils.OptIntFormJson(cacheData, "OfferUID", 0);
        final int offerID = Utils.OptIntFormJson(cacheData, "OfferID", 0);
        final int offerTime = Utils.OptIntFormJson(cacheData, "OfferTime", 0);
        final int offerNextType = Utils.OptIntFormJson(cacheData, "NextOfferID", 0);
        final int offerNextTime = Utils.OptIntFormJson(cacheData, "NextOfferTime", 0);

        // Minutes elapsed since the cached data was stored
        final int passedTime = (int) ((System.currentTimeMillis() - cacheTimestamp) / 60000);

        if (offerID != 0) {
            // Example: OfferTime 30 cached 12 minutes ago gives timeLeft 18; cached 30 or more
            // minutes ago gives no callback and clears lastOfferType.
            final int timeLeft = offerTime - passedTime;
            if (timeLeft > 0) {
                lastOfferType = offerID;
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnOffersUpdate(offerUID, offerID, timeLeft, cacheData.optString("OfferData"));
                        }
                    }
                });
            } else {
                // An offer that ran out while cached gets no OnOffersExpired, and the cleared
                // value keeps the next Refresh from sending one either.
                lastOfferType = 0;
            }
        }

        // The next-offer time is reduced the same way and dropped once elapsed; unlike Refresh, no
        // expiry is sent when the cache holds no current offer.
        if (offerNextType != 0) {
            final int nextTimeLeft = offerNextTime - passedTime;
            if (nextTimeLeft > 0) {
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnOffersUpdateNext(offerNextType, nextTimeLeft);
                        }
                    }
                });
            }
        }
    }
}
