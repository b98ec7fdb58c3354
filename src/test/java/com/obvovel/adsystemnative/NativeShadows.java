/*
 * Replaces every native method of the com.obvovel.adsystemnative classes with a Robolectric shadow
 * that records the call instead of entering native code. Tests can then see which callbacks each
 * class passed on, with which arguments and in what order. A shadow only takes effect when a test
 * lists it in @Config(shadows = ...), as NativeTest does for each one here. All shadows append to
 * the one static list, so a test must clear it before use. Readers must hold its lock while
 * iterating, because callbacks may add to it from other threads.
 */
package com.obvovel.adsystemnative;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native (C++) game behind com.obvovel.adsystemnative: Robolectric shadows of each class's
 * native methods, recording each call as "method[handle, arguments]" in one list.
 */
public class NativeShadows
{
    /**
     * Entries look like "nativeStart[1]": the shadow method's name followed by its arguments. The
     * list lives for the whole test run, not for a single test.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Must be called straight from a shadow method: frame 1 of the new Throwable's stack trace is
     * Add's caller, so calling it through a helper would record the helper's name.
     */
    static void Add(Object... args)
    {
        // Arrays.deepToString prints nested arrays by content, so a String[] holding "a" passed to
        // nativeOnFriendsChallengersReceived with 8 and 1 is written
        // "nativeOnFriendsChallengersReceived[8, 1, [a]]". Maps and JSON objects print through
        // their own toString.
        calls.add(new Throwable().getStackTrace()[1].getMethodName() + Arrays.deepToString(args));
    }

    /**
     * isInAndroidSdk = false marks the shadowed class as app code rather than part of the Android
     * SDK. In each shadow the first recorded value equals the number the class was constructed
     * with, which is what NativeTest.Calls filters on.
     */
    @Implements(value = Banners.class, isInAndroidSdk = false)
    public static class ShadowBanners
    {
        /**
         * These methods return void and only record, so the Java side carries on as if the native
         * game had handled the callback.
         */
        @Implementation protected void nativeOnBannersLoaded(long h, int p) { Add(h, p); }
        @Implementation protected void nativeOnBannersOpen(long h, int p) { Add(h, p); }
        @Implementation protected void nativeOnBannersClose(long h, int p) { Add(h, p); }
        @Implementation protected void nativeOnBannersLoadFailed(long h, int p) { Add(h, p); }
    }

    @Implements(value = Communicator.class, isInAndroidSdk = false)
    public static class ShadowCommunicator
    {
        @Implementation protected void nativeOnCommunicatorDeviceIdLoaded(long h) { Add(h); }
        @Implementation protected void nativeOnCommunicatorResponseReceived(long h) { Add(h); }
        @Implementation protected void nativeOnCommunicatorResponseReceiveFailed(long h) { Add(h); }
    }

    @Implements(value = Friends.class, isInAndroidSdk = false)
    public static class ShadowFriends
    {
        /**
         * The challengers array is recorded by content and the status map by its toString, as in
         * "{a=..., me=...}".
         */
        @Implementation protected void nativeOnFriendsChallengersReceived(long h, int r, String[] c) { Add(h, r, c); }
        @Implementation protected void nativeOnFriendsChallengersFailed(long h, int r) { Add(h, r); }
        @Implementation protected void nativeOnFriendsInviteResponseReceived(long h, int r, Map<String, Integer> s) { Add(h, r, s); }
        @Implementation protected void nativeOnFriendsInviteFailed(long h, int r) { Add(h, r); }
        @Implementation protected void nativeOnFriendsProgressReceived(long h, int r, Map<String, byte[]> p) { Add(h, r, p); }
        @Implementation protected void nativeOnFriendsProgressFailed(long h, int r) { Add(h, r); }
    }

    @Implements(value = Interstitials.class, isInAndroidSdk = false)
    public static class ShadowInterstitials
    {
        @Implementation protected void nativeOnInterstitialsLoadCompleted(long h, int p) { Add(h, p); }
        @Implementation protected void nativeOnInterstitialsLoadFailed(long h, int p) { Add(h, p); }
        @Implementation protected void nativeOnInterstitialsLoadStarted(long h, int p) { Add(h, p); }
        @Implementation protected void nativeOnInterstitialsShow(long h, int p) { Add(h, p); }
        @Implementation protected void nativeOnInterstitialsHide(long h, int p) { Add(h, p); }
    }

    @Implements(value = Module.class, isInAndroidSdk = false)
    public static class ShadowModule
    {
        /**
         * A JSONObject argument prints as its JSON text, which NativeTest shortens to {...} unless
         * the object is empty.
         */
        @Implementation protected void nativeBuildRefreshQuery(long h, int r, JSONObject q, boolean f) { Add(h, r, q, f); }
        @Implementation protected void nativeStart(long h) { Add(h); }
        @Implementation protected void nativeRefresh(long h, int r, JSONObject d) { Add(h, r, d); }
        @Implementation protected void nativeRefreshFailed(long h, int r) { Add(h, r); }
        /**
         * NativeTest matches this entry with a pattern that accepts any digits for the two long
         * values.
         */
        @Implementation protected void nativeRefreshFromCache(long h, JSONObject d, long s, long u) { Add(h, d, s, u); }
        @Implementation protected void nativeOnLanguageChanged(long h, String l) { Add(h, l); }
    }

    @Implements(value = ObvovelInterstitial.class, isInAndroidSdk = false)
    public static class ShadowObvovelInterstitial
    {
        @Implementation protected void nativeOnObvovelInterstitialShow(long h) { Add(h); }
        @Implementation protected void nativeOnObvovelInterstitialClose(long h, int b) { Add(h, b); }
        @Implementation protected void nativeOnObvovelInterstitialButtonWithError(long h, int b, int e) { Add(h, b, e); }
        @Implementation protected void nativeOnObvovelInterstitialRemoved(long h, int r) { Add(h, r); }
        @Implementation protected void nativeOnObvovelInterstitialReloaded(long h) { Add(h); }
        @Implementation protected void nativeOnObvovelInterstitialCustomShow(long h) { Add(h); }
        @Implementation protected void nativeOnObvovelInterstitialCustomClose(long h, int b) { Add(h, b); }
        @Implementation protected void nativeOnObvovelInterstitialCustomButtonWithError(long h, int b, int e) { Add(h, b, e); }
        @Implementation protected void nativeOnObvovelInterstitialCustomRemoved(long h, int r) { Add(h, r); }
        @Implementation protected void nativeOnObvovelInterstitialCustomReloaded(long h) { Add(h); }
    }

    @Implements(value = ObvovelOfferwall.class, isInAndroidSdk = false)
    public static class ShadowObvovelOfferwall
    {
        @Implementation protected void nativeOnObvovelOfferwallLoaded(long h, int s) { Add(h, s); }
        @Implementation protected void nativeOnObvovelOfferwallLoadFailed(long h) { Add(h); }
    }

    @Implements(value = Offers.class, isInAndroidSdk = false)
    public static class ShadowOffers
    {
        @Implementation protected void nativeOnOffersUpdate(long h, int r, int c, int s, String p) { Add(h, r, c, s, p); }
        @Implementation protected void nativeOnOffersUpdateNext(long h, int r, int t) { Add(h, r, t); }
        @Implementation protected void nativeOnOffersExpired(long h) { Add(h); }
    }

    @Implements(value = Offerwalls.class, isInAndroidSdk = false)
    public static class ShadowOfferwalls
    {
        @Implementation protected void nativeOnOfferwallsPointsReceived(long h, int p, int n) { Add(h, p, n); }
        @Implementation protected void nativeOnOfferwallsShow(long h, int p) { Add(h, p); }
        @Implementation protected void nativeOnOfferwallsHide(long h, int p) { Add(h, p); }
    }

    /**
     * NativeTest expects the server request that follows a reward to list it under consume, in
     * line with the true returned here.
     */
    @Implements(value = Points.class, isInAndroidSdk = false)
    public static class ShadowPoints
    {
        /** A game that takes the reward. */
        @Implementation protected boolean nativeOnPointsReceived(long h, String t, int d, int n) { Add(h, t, d, n); return true; }
    }

    /**
     * NativeTest expects nativeOnResponseReceived to be followed by nativeOnResponseValidated for
     * the same number. The failure shadows record the error text as given.
     */
    @Implements(value = Request.class, isInAndroidSdk = false)
    public static class ShadowRequest
    {
        /** A game that has the response checked, as the Java listener does by default. */
        @Implementation protected boolean nativeOnResponseReceived(long h, String a, String b) { Add(h, a, b); return true; }
        @Implementation protected void nativeOnRequestCanceled(long h) { Add(h); }
        @Implementation protected void nativeOnRequestFailed(long h, String e) { Add(h, e); }
        @Implementation protected void nativeOnResponseValidated(long h, String r) { Add(h, r); }
        @Implementation protected void nativeOnResponseValidationFailed(long h, String a, String b) { Add(h, a, b); }
    }

    @Implements(value = Saves.class, isInAndroidSdk = false)
    public static class ShadowSaves
    {
        /**
         * The byte[] argument is recorded element by element as signed numbers.
         */
        @Implementation protected void nativeOnSavesConflict(long h, int l, byte[] d, int r, String s) { Add(h, l, d, r, s); }
        @Implementation protected void nativeOnSavesStateChanged(long h, int s) { Add(h, s); }
        @Implementation protected void nativeOnPlayerConnect(long h, String e) { Add(h, e); }
        @Implementation protected void nativeOnPlayerDisconnect(long h) { Add(h); }
        @Implementation protected void nativeOnPlayerConnectionError(long h) { Add(h); }
        @Implementation protected void nativeOnSavesConnectionError(long h) { Add(h); }
        @Implementation protected void nativeOnSavesModuleReady(long h) { Add(h); }
    }

    /**
     * The long argument carries the request's user data back: NativeTest expects 77 for a request
     * given 77L and 0 for one given none.
     */
    @Implements(value = Session.class, isInAndroidSdk = false)
    public static class ShadowSession
    {
        @Implementation protected void nativeOnSessionUpdatedWithUserData(long h, String s, long d) { Add(h, s, d); }
        @Implementation protected void nativeOnSessionCanceledWithUserData(long h, long d) { Add(h, d); }
        @Implementation protected void nativeOnSessionFailedWithUserData(long h, String e, long d) { Add(h, e, d); }
    }
}
