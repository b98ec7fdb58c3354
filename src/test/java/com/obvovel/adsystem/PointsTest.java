/*
 * Tests rewards given in the server's answer. The game receives each reward once, and those the
 * game takes are sent back in a "consume" list. While failConsume is set, the server answers no
 * consume request, which checks that rewards are not delivered again while the consume waits. The
 * game's takeRewards flag lets the game refuse rewards, which then come again.
 */
package com.obvovel.adsystem;

import com.obvovel.example.ExampleActivity;
import com.obvovel.server.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** Rewards from the server reach the game; those it takes are consumed. */
public class PointsTest extends ExampleSetup
{
    /** While set, the server refuses a consume request. */
    private volatile boolean failConsume;

    @Override
    protected AdServer Server() throws Exception
    {
        return new AdServer(ExampleActivity.KEY, null)
        {
            @Override protected String Answer(JSONObject request)
            {
                // Only requests that carry a consume list get a null answer; all others are
                // answered normally.
                return failConsume && request.has("consume") ? null : super.Answer(request);
            }
        };
    }

    @Override
    protected JSONObject Campaign() throws Exception
    {
        return new JSONObject().put("Refresh", 1);
    }

    /** The server gives two rewards from now on, until they are consumed. */
    private void GiveRewards() throws Exception
    {
        // The second reward's type is Points.POINTS_PREMIUM, which arrives in the callback as 1.
        server.SetCampaign(Campaign().put("rewards", new JSONArray()
                .put(new JSONObject().put("name", "coins").put("count", 10).put("type", 0))
                .put(new JSONObject().put("name", "gems").put("count", 2).put("type", Points.POINTS_PREMIUM))));
    }

    /** The consume lists that the server received. */
    private List<String> Consumed()
    {
        // optString gives the consume array's JSON text, one string per request.
        return server.GetRequests().stream().filter(r -> r.has("consume")).map(r -> r.optString("consume")).toList();
    }

    private long Count(String callback)
    {
        // Counts by prefix, so callbacks with any arguments are counted.
        return game.received.stream().filter(s -> s.startsWith(callback)).count();
    }

    @Test
    public void TakenRewardsAreConsumedAndNotGivenAgain() throws Exception
    {
        GiveRewards();
        AwaitReceived("OnPointsReceived[coins, 10, 0]");
        AwaitReceived("OnPointsReceived[gems, 2, 1]");
        Await(() -> !Consumed().isEmpty());
        // Both rewards go out in a single consume request, in the order received.
        assertEquals("[[{\"name\":\"coins\",\"count\":10,\"type\":0},{\"name\":\"gems\",\"count\":2,\"type\":1}]]", Consumed().toString());
        final long answers = Count("OnCommunicatorResponseReceived");
        // Two further answers give no new OnPointsReceived, so the rewards are not repeated.
        Await(() -> Count("OnCommunicatorResponseReceived") > answers + 1);
        assertEquals(2, Count("OnPointsReceived"));
    }

    @Test
    public void AFailedConsumeWaitsForItsRetryAndTheRewardsAreNotGivenAgain() throws Exception
    {
        failConsume = true;
        GiveRewards();
        // The first consume is sent and gets no answer.
        Await(() -> Consumed().size() == 1);
        final long answers = Count("OnCommunicatorResponseReceived");
        // Within two more answers no second consume is sent and the rewards are not delivered
        // again.
        Await(() -> Count("OnCommunicatorResponseReceived") > answers + 2);
        assertEquals(2, Count("OnPointsReceived"));
        assertEquals(1, Consumed().size());
    }

    @Test
    public void RefusedRewardsAreNotConsumedAndComeAgain() throws Exception
    {
        // With takeRewards off, the game refuses the rewards.
        game.takeRewards = false;
        GiveRewards();
        Await(() -> Count("OnPointsReceived[coins, 10, 0]") == 2);
        // The coins arrive a second time, and every consume request sent carries an empty list.
        assertEquals(Set.of("[]"), new HashSet<>(Consumed()));
    }
}
