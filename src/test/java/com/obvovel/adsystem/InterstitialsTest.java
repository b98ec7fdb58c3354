package com.obvovel.adsystem;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Interstitials (Chartboost, Tapjoy) picked by the response's "Feature": load, Show, hide then reload, failure then retry. */
public class InterstitialsTest extends ExampleSetup
{
    @Override
    protected JSONObject Campaign() throws Exception
    {
        // With "Refresh" in every answer, a campaign set later reaches the game without Resume.
        return new JSONObject().put("Feature", "Tapjoy").put("Refresh", 1);
    }

    private int Received(String callback)
    {
        // Counts exact matches only.
        return Collections.frequency(game.received, callback);
    }

    @Test
    public void TapjoyLoadsShowsHidesAndLoadsTheNextOne() throws Exception
    {
        // the first answer comes before Tapjoy is connected: the load starts once it is
        AwaitReceived("OnInterstitialsLoadCompleted[TAPJOY]");
        assertTrue(game.interstitials.Show());
        AwaitReceived("OnInterstitialsShow[TAPJOY]");
        AwaitReceived("OnInterstitialsHide[TAPJOY]");
        // Above 1, since the first load has already been counted.
        Await(() -> Received("OnInterstitialsLoadCompleted[TAPJOY]") > 1);
        assertTrue(game.interstitials.Show());
    }

    @Test
    public void ChartboostShowsOnlyWhenLoadedAndRetriesAFailedLoad() throws Exception
    {
        AwaitReceived("OnInterstitialsLoadCompleted[TAPJOY]");
        server.SetCampaign(new JSONObject().put("Feature", "Chartboost").put("Refresh", 1));
        // the refresh asks for the load on its own thread; the main looper, where the SDK answers, waits meanwhile
        for(long end = System.currentTimeMillis() + 10000; Logged("Chartboost", "cacheInterstitial(Default)") == 0; Thread.sleep(5))
            assertTrue(System.currentTimeMillis() < end);
        // Show is false between the load request and its completion.
        assertFalse(game.interstitials.Show()); // asked for, not loaded yet
        AwaitReceived("OnInterstitialsLoadCompleted[CHARTBOOST]");

        Network(false); // the next one fails to load
        // This Show succeeds; only the load that follows it fails.
        assertTrue(game.interstitials.Show());
        AwaitReceived("OnInterstitialsShow[CHARTBOOST]");
        AwaitReceived("OnInterstitialsHide[CHARTBOOST]");
        AwaitReceived("OnInterstitialsLoadFailed[CHARTBOOST]");
        // After a failed load, Show stays false until a retry completes.
        assertFalse(game.interstitials.Show());

        Network(true);
        // The retry needs no new Show; restoring the network is enough.
        Await(() -> Received("OnInterstitialsLoadCompleted[CHARTBOOST]") > 1);
        assertTrue(game.interstitials.Show());
    }
}
