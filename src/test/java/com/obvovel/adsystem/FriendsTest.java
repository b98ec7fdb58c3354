/*
 * Tests the friends module against a local AdServer whose answers can be made unusable through the
 * failing flag. It checks that the player's id and progress ride on the "ss" session requests sent
 * by each refresh, and that progress is sent again after a failed refresh until a refresh
 * succeeds. It also checks that friends' progress is requested in batches, that invitations get
 * one status per friend and yield challengers, and that a stopped server produces the failed
 * callbacks. The flag is the only state the test shares with the server.
 */
package com.obvovel.adsystem;

import com.obvovel.example.ExampleActivity;
import com.obvovel.server.AdServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The player's id and progress go with the refresh; challengers, friends' progress, invitations. */
public class FriendsTest extends ExampleSetup
{
    /**
     * Declared volatile so a value set on the test thread is seen by whichever thread calls
     * Answer.
     */
    private volatile boolean failing = false;

    @Override
    protected AdServer Server() throws Exception
    {
        // While failing is set, every answer body is the string "down" instead of the real
        // campaign answer, which the tests expect to end in OnCommunicatorResponseReceiveFailed.
        return new AdServer(ExampleActivity.KEY, Campaign())
        {
            @Override
            protected String Answer(JSONObject request)
            {
                return failing ? "down" : super.Answer(request);
            }
        };
    }

    private long Count(String callback)
    {
        // Counts exact matches only, so a callback string with extra arguments is not counted.
        return game.received.stream().filter(callback::equals).count();
    }

    /** Goes out of the game and back (a refresh at once), waits for its answer or failure; the refresh request. */
    private JSONObject Refresh(final String outcome) throws Exception
    {
        // The count is taken before Resume so the wait needs a new occurrence; otherwise a
        // callback from an earlier refresh would end the wait at once.
        final long before = Count(outcome);
        Resume();
        Await(() -> Count(outcome) > before);
        // Assumes the refresh just awaited sent the latest "ss" request; get throws if none was
        // sent.
        final List<JSONObject> sessions = server.GetRequests().stream().filter(r -> "ss".equals(r.optString("cm"))).toList();
        return sessions.get(sessions.size() - 1);
    }

    @Test
    public void ProgressGoesWithTheRefreshAgainAfterAFailureAndFriendsReadIt() throws Exception
    {
        // Waits for the startup refresh to finish before the id and progress are set, so they
        // travel on the refreshes below.
        AwaitReceived("OnCommunicatorResponseReceived[]");
        game.friends.SetId(0, "me");
        game.friends.SetProgress("level 3".getBytes());
        // The failing refresh still carries the progress; only its answer is bad.
        failing = true;
        final String progress = Base64.encode("level 3".getBytes());
        assertEquals(progress, Refresh("OnCommunicatorResponseReceiveFailed[]").optString("progress"));
        failing = false;
        final JSONObject sent = Refresh("OnCommunicatorResponseReceived[]");
        assertEquals("me", sent.optString("fbid"));
        assertEquals(progress, sent.optString("progress"));
        assertFalse(Refresh("OnCommunicatorResponseReceived[]").has("progress"));

        // 51 friends: asked in two batches
        final String[] friends = IntStream.rangeClosed(0, Friends.MAX_FRIENDS).mapToObj(i -> i < Friends.MAX_FRIENDS ? "f" + i : "me").toArray(String[]::new);
        // rangeClosed yields MAX_FRIENDS + 1 ids, f0 onward with "me" last; the return value 1 is
        // the request id that the callback repeats.
        assertEquals(1, game.friends.RequestFriendsProgress(friends));
        // Only "me" has stored progress; its byte[] value prints as "[B@" plus a hex hash, hence
        // the pattern.
        Await(() -> game.received.stream().anyMatch(s -> s.matches("OnFriendsProgressReceived\\[1, \\{me=\\[B@\\w+}]")));
        // One entry per "fp" request, giving its fbtarget count: a full batch, then the single id
        // left over.
        assertEquals("[50, 1]", server.GetRequests().stream().filter(r -> "fp".equals(r.optString("cm")))
                .map(r -> r.optJSONArray("fbtarget").length()).toList().toString());
    }

    @Test
    public void InvitationsGetTheirStatusesAndMakeChallengers() throws Exception
    {
        // Without an id set, both calls return 0, and no request id is used up.
        assertEquals(0, game.friends.InviteFriends(0, new String[] {"a"}, 1));
        assertEquals(0, game.friends.GetChallengers());
        game.friends.SetId(0, "me");
        // Request id 1: the second "a" is reported DUPLICATE, the player's own id SELF and "b" OK.
        assertEquals(1, game.friends.InviteFriends(0, new String[] {"a", "a", "me", "b"}, 1));
        AwaitReceived("OnFriendsInviteResponseReceived[1, {a=DUPLICATE, b=OK, me=SELF}]");
        // Request ids keep counting, 2 here; inviting "b" again gives ALREADY_INVITED.
        assertEquals(2, game.friends.InviteFriends(0, new String[] {"b"}, 1));
        AwaitReceived("OnFriendsInviteResponseReceived[2, {b=ALREADY_INVITED}]");
        // Acting as "b", the challengers are the players who invited "b", here "me".
        game.friends.SetId(0, "b");
        assertEquals(3, game.friends.GetChallengers());
        AwaitReceived("OnFriendsChallengersReceived[3, [me]]");
        // Unsetting the id makes GetChallengers return 0 again.
        game.friends.UnsetId(0);
        assertEquals(0, game.friends.GetChallengers());
    }

    @Test
    public void UnreachableServerGivesTheFailedCallbacks() throws Exception
    {
        game.friends.SetId(0, "me");
        // The server stops before all three calls, so each gets its failed callback, carrying its
        // request id 1, 2 or 3 in the order called.
        server.Stop();
        game.friends.GetChallengers();
        game.friends.RequestFriendsProgress(new String[] {"a"});
        game.friends.InviteFriends(0, new String[] {"a"}, 1);
        AwaitReceived("OnFriendsChallengersFailed[1]");
        AwaitReceived("OnFriendsProgressFailed[2]");
        AwaitReceived("OnFriendsInviteFailed[3]");
    }
}
