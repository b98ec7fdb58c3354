/*
 * Tests that offers in the session answer reach the game, that an answer without them expires the
 * offer, and that a cached answer reports the time left, measured from when it was saved. The
 * saved time is read from the activity's preferences under "AdSystemResponseSavedOn".
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Offers from the server's answer and from the cached answer. */
public class OffersTest extends ExampleSetup
{
    @Override
    protected JSONObject Campaign() throws Exception
    {
        // OnOffersUpdate repeats these as OfferUID, OfferID, OfferTime, OfferData;
        // OnOffersUpdateNext repeats NextOfferID and NextOfferTime.
        return new JSONObject().put("OfferUID", 7).put("OfferID", 3).put("OfferTime", 5).put("OfferData", "half")
                .put("NextOfferID", 4).put("NextOfferTime", 90);
    }

    @Test
    public void OfferAndNextOfferReachTheGameThenTheOfferExpires() throws Exception
    {
        AwaitReceived("OnOffersUpdate[7, 3, 5, half]");
        AwaitReceived("OnOffersUpdateNext[4, 90]");
        // An empty answer after an offer ends it with OnOffersExpired.
        server.SetCampaign(new JSONObject());
        Resume(); // back in the game: a refresh at once
        AwaitReceived("OnOffersExpired[]");

        // a field the server leaves null counts as absent
        server.SetCampaign(Campaign().put("NextOfferTime", JSONObject.NULL));
        Resume();
        // The null NextOfferTime arrives as 0.
        AwaitReceived("OnOffersUpdateNext[4, 0]");
    }

    @Test
    public void CachedOffersTellWhatIsLeftAndAnExpiredOneIsNotAnnounced() throws Exception
    {
        final SharedPreferences stored = game.getPreferences(Context.MODE_PRIVATE);
        // Waits until the answer has been saved, so the backdating below has an entry to
        // overwrite.
        Await(() -> stored.contains("AdSystemResponseSavedOn"));
        // Backdates the save by 10 minutes: NextOfferTime 90 leaves 80, and OfferTime 5 has run
        // out.
        stored.edit().putLong("AdSystemResponseSavedOn", System.currentTimeMillis() - 10 * 60000).commit();
        server.SetCampaign(new JSONObject());
        // The server now answers empty, so the restart reports offers from the cached answer.
        Restart();
        AwaitReceived("OnCommunicatorResponseReceived[]");
        // Only the next offer is announced, with 80 left; the expired offer gives no callback.
        assertEquals("OnOffersUpdateNext[4, 80]", String.join(" ", game.received.stream().filter(s -> s.startsWith("OnOffers")).toList()));
    }
}
