package com.obvovel.adsystem;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 7: the offerwall (Tapjoy) picked by the response's "Offerwall", Show and its callbacks. */
public class OfferwallsTest extends ExampleSetup
{
    @Override
    protected JSONObject Campaign() throws Exception
    {
        return new JSONObject().put("Offerwall", "Nobody").put("Refresh", 1);
    }

    @Test
    public void TapjoyShowsOnceItsPlacementIsReady() throws Exception
    {
        server.SetCampaign(new JSONObject().put("Offerwall", "Tapjoy").put("Refresh", 1));
        Await(() -> game.offerwalls.Show());
        AwaitReceived("OnOfferwallsShow[TAPJOY]");
        AwaitReceived("OnOfferwallsHide[TAPJOY]");
    }

    @Test
    public void AnUnknownNameLeavesShowFalse() throws Exception
    {
        Await(() -> server.GetRequests().size() > 3 && Logged("Tapjoy", "connected") == 1);
        assertFalse(game.offerwalls.Show());
        assertEquals(0, Logged("Tapjoy", "requestContent() on offerwall"));
    }
}
