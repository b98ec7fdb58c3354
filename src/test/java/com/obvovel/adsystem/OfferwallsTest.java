/*
 * Tests that the offerwall is picked by the answer's "Offerwall" name. With "Tapjoy", Show
 * succeeds once the placement is ready and fires show and hide callbacks. An unknown name leaves
 * Show false, and Tapjoy's offerwall content is no longer requested. The tests read the Tapjoy log
 * through Logged.
 */
package com.obvovel.adsystem;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The offerwall (Tapjoy) picked by the response's "Offerwall", Show and its callbacks. */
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
        // Show returns false until the Tapjoy placement has loaded, so it is polled.
        Await(() -> game.offerwalls.Show());
        AwaitReceived("OnOfferwallsShow[TAPJOY]");
        AwaitReceived("OnOfferwallsHide[TAPJOY]");

        // a later answer with an unknown name leaves no offerwall to refresh or show
        server.SetCampaign(Campaign());
        final int asked = server.GetRequests().size();
        // One more request lets the unknown name take effect before the log count is taken; two
        // further requests must then add no offerwall requestContent.
        Await(() -> server.GetRequests().size() > asked + 1);
        final int requested = Logged("Tapjoy", "requestContent() on offerwall");
        Await(() -> server.GetRequests().size() > asked + 3);
        assertEquals(requested, Logged("Tapjoy", "requestContent() on offerwall"));
        assertFalse(game.offerwalls.Show());
    }

    @Test
    public void AnUnknownNameLeavesShowFalse() throws Exception
    {
        // Over three requests with Tapjoy connected exactly once: time enough for content to have
        // been requested if any would be.
        Await(() -> server.GetRequests().size() > 3 && Logged("Tapjoy", "connected") == 1);
        assertFalse(game.offerwalls.Show());
        assertEquals(0, Logged("Tapjoy", "requestContent() on offerwall"));
    }
}
