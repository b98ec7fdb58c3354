/*
 * Drives the adsystemnative classes from the Java side. Each test builds com.obvovel.adsystem
 * modules around native objects with small distinct numbers and lets them run against the test
 * server from ExampleSetup. It then reads back the calls that NativeShadows recorded for one
 * number at a time. Before each test it waits for the host activity's first session, clears the
 * shared record and makes a second Communicator on number 1, which is released after the test.
 * Results are awaited by polling the record, since the calls arrive asynchronously.
 */
package com.obvovel.adsystemnative;

import com.obvovel.adsystem.Connection;
import com.obvovel.adsystem.ExampleSetup;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystemnative.NativeShadows.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obvovel.adsystem.Friends.EInviteStatus.*;
import static com.obvovel.adsystem.Saves.ESaveState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The test plays the native game, which makes the adapters with its handles and hands them to the modules. */
@Config(shadows = {ShadowBanners.class, ShadowCommunicator.class, ShadowFriends.class, ShadowInterstitials.class,
        ShadowModule.class, ShadowObvovelInterstitial.class, ShadowObvovelOfferwall.class, ShadowOffers.class,
        ShadowOfferwalls.class, ShadowPoints.class, ShadowRequest.class, ShadowSaves.class, ShadowSession.class})
public class NativeTest extends ExampleSetup
{
    private com.obvovel.adsystem.Communicator communicator;
    /** The native game holds its modules; the Communicator only weakly. */
    private final List<Object> modules = new ArrayList<>();

    // Holds a strong reference for the test's lifetime; without it a module could be collected
    // mid-test and its expected calls would never come.
    private <T> T Keep(T module)
    {
        modules.add(module);
        return module;
    }

    @Override
    protected JSONObject Campaign() throws Exception
    {
        // Its numbers reappear in the assertions: OfferUID 5, OfferID 2, OfferTime 30 and
        // OfferData x give nativeOnOffersUpdate[6, 5, 2, 30, x], and NextOfferID 3 with
        // NextOfferTime 9 give nativeOnOffersUpdateNext[6, 3, 9]. org.json accepts the unquoted
        // keys and single quotes.
        return new JSONObject("{Refresh:60, Banner:'InMobi', Feature:'Chartboost', Offerwall:'Tapjoy', OfferUID:5, OfferID:2, OfferTime:30, OfferData:'x', NextOfferID:3, NextOfferTime:9}");
    }

    /** The native game's Communicator, once the host's first session is over. */
    @Before
    public void StartNativeGame() throws Exception
    {
        AwaitReceived("OnCommunicatorResponseReceived[]");
        // The record is static, so the previous test's entries stay until cleared here.
        NativeShadows.calls.clear();
        // Number 1 belongs to this Communicator; each test gives its other objects different
        // numbers so that Calls can tell them apart.
        communicator = new com.obvovel.adsystem.Communicator(new Communicator(1), game.parameters);
    }

    @After
    public void StopNativeGame()
    {
        communicator.Release();
    }

    /** The native calls made with the handle, in order, JSON objects written {...}. */
    private List<String> Calls(long handle)
    {
        final List<String> calls = new ArrayList<>();
        // Iterating a synchronized list needs its lock, or an add from a callback thread could
        // break the loop.
        synchronized(NativeShadows.calls)
        {
            for(String call : NativeShadows.calls)
                if(call.contains("[" + handle + ",") || call.contains("[" + handle + "]"))
                    calls.add(call.replaceAll("\\{\".*\\}", "{...}"));
        }
        return calls;
    }

    private void AwaitCall(final long handle, final String call) throws Exception
    {
        Await(() -> Calls(handle).contains(call));
    }

    @Test
    public void ModuleTakesPartInASessionAndTheCommunicatorReportsIt() throws Exception
    {
        final Module module = Keep(new Module(2, communicator, "Native"));
        // getDeclaredMethod only sees methods declared by that exact class, so PostInit is looked
        // up on the base class that the native Module extends.
        final Method postInit = com.obvovel.adsystem.Module.class.getDeclaredMethod("PostInit");
        postInit.setAccessible(true);
        postInit.invoke(module); // the native game registers its module through JNI
        communicator.Start();
        AwaitCall(1, "nativeOnCommunicatorResponseReceived[1]");
        communicator.SetLanguage("de");
        AwaitCall(2, "nativeOnLanguageChanged[2, de]");

        final List<String> calls = Calls(2);
        // Entry 2 is removed by position; the test does not fix its two numbers, so it is matched
        // by pattern and the rest are compared exactly.
        assertTrue(calls.remove(2).matches("nativeRefreshFromCache\\[2, \\{...\\}, \\d+, \\d+\\]")); // the host's saved answer
        assertEquals(Arrays.asList("nativeOnLanguageChanged[2, en]", "nativeStart[2]", "nativeBuildRefreshQuery[2, 1, {}, false]",
                "nativeRefresh[2, 1, {...}]", "nativeOnLanguageChanged[2, de]"), calls);
        assertEquals(Arrays.asList("nativeOnCommunicatorDeviceIdLoaded[1]", "nativeOnCommunicatorResponseReceived[1]"), Calls(1));
    }

    @Test
    public void AdsReachTheNativeGameWithProvidersAndReasonsAsInts() throws Exception
    {
        game.adSystem.GetBannersLayout().removeAllViews(); // the native game's banners take the host's place
        // Each module wraps its own native object, numbered 3 to 7, and gets the host's
        // parameters.
        final com.obvovel.adsystem.Banners banners = Keep(new com.obvovel.adsystem.Banners(communicator, new Banners(3), game.parameters));
        final com.obvovel.adsystem.Interstitials interstitials = Keep(new com.obvovel.adsystem.Interstitials(communicator, new Interstitials(4), game.parameters));
        final com.obvovel.adsystem.Offerwalls offerwalls = Keep(new com.obvovel.adsystem.Offerwalls(communicator, new Offerwalls(5), game.parameters));
        Keep(new com.obvovel.adsystem.ObvovelOfferwall(communicator, new ObvovelOfferwall(6), game.parameters));
        Keep(new com.obvovel.adsystem.ObvovelInterstitial(communicator, new ObvovelInterstitial(7), game.parameters));
        communicator.Start();
        final int chartboost = EProviders.CHARTBOOST.asInt(), tapjoy = EProviders.TAPJOY.asInt();
        AwaitCall(1, "nativeOnCommunicatorResponseReceived[1]"); // the banners know their provider
        AwaitCall(4, "nativeOnInterstitialsLoadCompleted[4, " + chartboost + "]");
        banners.Show();
        assertTrue(interstitials.Show());
        assertTrue(offerwalls.Show());
        // After the language change the test waits for the interstitial and offerwall to be
        // hidden, for the banners to load, and for the ObvovelInterstitial to be removed with
        // LANGUAGE_CHANGED.
        communicator.SetLanguage("de");
        AwaitCall(4, "nativeOnInterstitialsHide[4, " + chartboost + "]");
        AwaitCall(5, "nativeOnOfferwallsHide[5, " + tapjoy + "]");
        AwaitCall(3, "nativeOnBannersLoaded[3, " + EProviders.INMOBI.asInt() + "]");
        AwaitCall(6, "nativeOnObvovelOfferwallLoaded[6, 0]");
        AwaitCall(7, "nativeOnObvovelInterstitialRemoved[7, " + com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason.LANGUAGE_CHANGED.asInt() + "]");

        // subList(0, 3) checks only the start, because later entries such as the hide follow.
        assertEquals(Arrays.asList("nativeOnInterstitialsLoadStarted[4, " + chartboost + "]", "nativeOnInterstitialsLoadCompleted[4, " + chartboost + "]",
                "nativeOnInterstitialsShow[4, " + chartboost + "]"), Calls(4).subList(0, 3));
        assertEquals(Arrays.asList("nativeOnOfferwallsShow[5, " + tapjoy + "]", "nativeOnOfferwallsHide[5, " + tapjoy + "]"), Calls(5));
    }

    @Test
    public void GameDataReachesTheNativeGameAndItsAnswerReturns() throws Exception
    {
        // The reward gold with count 4 and type 1 arrives as nativeOnPointsReceived[7, gold, 4,
        // 1]; ShadowPoints takes it, so the server later sees it under consume.
        server.SetCampaign(Campaign().put("rewards", new JSONArray("[{name:'gold', count:4, type:1}]")));
        Keep(new com.obvovel.adsystem.Offers(communicator, new Offers(6)));
        Keep(new com.obvovel.adsystem.Points(communicator, new Points(7)));
        final com.obvovel.adsystem.Friends friends = Keep(new com.obvovel.adsystem.Friends(communicator, new Friends(8)));
        final com.obvovel.adsystem.Saves saves = Keep(new com.obvovel.adsystem.Saves(communicator, new Saves(9)));
        communicator.Start();
        friends.SetId(1, "me");
        // "a" twice and the own id "me" give one map entry per name: a as DUPLICATE, me as SELF.
        friends.InviteFriends(1, new String[] {"a", "me", "a"}, 0);
        // The player id is set only after the saves module reports ready; connecting then passes
        // through CONNECTING.
        AwaitCall(9, "nativeOnSavesModuleReady[9]");
        saves.SetPlayerId("p1");
        AwaitCall(9, "nativeOnPlayerConnect[9, p1]");
        AwaitCall(8, "nativeOnFriendsInviteResponseReceived[8, 1, {a=" + DUPLICATE.asInt() + ", me=" + SELF.asInt() + "}]");
        AwaitCall(7, "nativeOnPointsReceived[7, gold, 4, 1]");
        Await(() -> server.GetRequests().toString().contains("\"consume\":[{\"name\":\"gold\""));

        assertEquals(Arrays.asList("nativeOnOffersUpdate[6, 5, 2, 30, x]", "nativeOnOffersUpdateNext[6, 3, 9]"), Calls(6).subList(0, 2));
        assertTrue(Calls(9).contains("nativeOnSavesStateChanged[9, " + CONNECTING.asInt() + "]"));
    }

    @Test
    public void SessionAndRequestGetTheAnswerWithTheUserDataAsLong() throws Exception
    {
        final com.obvovel.adsystem.Session session = new Connection().OpenSession();
        session.SetListener(new Session(10));
        // The user data 77L comes back as the last argument of the session update.
        session.Request(new com.obvovel.adsystem.Request.Data(new JSONObject().put("cm", "ss")), 77L);
        new Connection().RequestStartWithListener(new com.obvovel.adsystem.Request.Data(new JSONObject().put("cm", "pl")), new Request(11));
        AwaitCall(10, "nativeOnSessionUpdatedWithUserData[10, {...}, 77]");
        AwaitCall(11, "nativeOnResponseValidated[11, []]");
        // The raw response is reported before its validation.
        assertTrue(Calls(11).get(0).startsWith("nativeOnResponseReceived[11, "));

        // a key the server does not know: refused
        final com.obvovel.adsystem.Session refused = new Connection("other-key").OpenSession();
        refused.SetListener(new Session(12));
        // Without user data, the failure reports 0.
        refused.Request(new com.obvovel.adsystem.Request.Data(new JSONObject().put("cm", "ss")));
        new Connection("other-key").RequestStartWithListener(new com.obvovel.adsystem.Request.Data(new JSONObject().put("cm", "pl")), new Request(13));
        AwaitCall(12, "nativeOnSessionFailedWithUserData[12, Couldn't get response, 0]");
        AwaitCall(13, "nativeOnRequestFailed[13, Couldn't get response]");
    }

    @Test
    public void ReleasedAdaptersMakeNoNativeCall() throws Exception
    {
        server.SetCampaign(Campaign().put("rewards", new JSONArray("[{name:'gold', count:4, type:1}]")));
        final Offers offers = new Offers(6);
        final Points points = new Points(7);
        Keep(new com.obvovel.adsystem.Offers(communicator, offers));
        Keep(new com.obvovel.adsystem.Points(communicator, points));
        // Both are released before Start, so the campaign's offer and reward reach no native
        // method.
        offers.Release();
        points.Release();
        communicator.Start();
        AwaitCall(1, "nativeOnCommunicatorResponseReceived[1]"); // after the modules' callbacks
        // An empty consume list shows that the reward was not taken.
        Await(() -> server.GetRequests().toString().contains("\"consume\":[]")); // nothing taken
        assertEquals(0, Calls(6).size() + Calls(7).size());
    }
}
