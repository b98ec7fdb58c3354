package com.obvovel.adsystem;

import com.obvovel.example.ExampleActivity;
import com.obvovel.server.AdServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Events (Flurry and the in-house Obvovel provider), carried by a session refresh and consumed on success. */
public class EventsTest extends ExampleSetup
{
    private volatile int failures = 0;

    @Override
    protected AdServer Server() throws Exception
    {
        return new AdServer(ExampleActivity.KEY, Campaign())
        {
            @Override
            protected String Answer(JSONObject request)
            {
                // a refresh that carries events fails while failures are asked for: its answer is no JSON
                return request.has("events") && failures-- > 0 ? "broken" : super.Answer(request);
            }
        };
    }

    /** The "events" of each request that carried some, in order. */
    private List<String> SentEvents()
    {
        final List<String> events = new ArrayList<>();
        for(JSONObject request : server.GetRequests())
            if(request.has("events"))
                events.add(request.optJSONObject("events").toString());
        return events;
    }

    @Test
    public void StringEventsReachFlurryWithTheirParameters()
    {
        game.events.SendEvent("level");
        game.events.SendEvent("win", Collections.singletonMap("score", "10"));
        assertEquals(1, Logged("Flurry", "logEvent(level)"));
        assertEquals(1, Logged("Flurry", "logEvent(win, {score=10})"));
    }

    @Test
    public void EventsGoWithTheNextRefreshOnceWithTheStoreLocale() throws Exception
    {
        AwaitReceived("OnCommunicatorResponseReceived[]");
        game.events.SetStoreLocale("de");
        game.events.SendEvent("level");
        game.events.SendEvent("win", Collections.singletonMap("score", "10"));
        game.events.SendEvent(3, 5);
        Resume();
        // This waits for the first request that carries events.
        Await(() -> SentEvents().size() == 1);
        // Added after the refresh took its copy, this event gets number 4 and survives the
        // consume.
        game.events.SendEvent("later"); // while the refresh that took the others is under way
        assertEquals("[{\"1\":{\"event\":\"level\"},\"2\":{\"event\":\"win\",\"parameters\":{\"score\":\"10\"}},\"3\":{\"amount\":3,\"price\":5}}]",
                SentEvents().toString());
        for(JSONObject request : server.GetRequests())
            assertEquals(request.has("events") ? "de" : "", request.optString("sc"));

        // the refresh succeeded: only what was sent since goes with the next one
        Await(() -> Collections.frequency(game.received, "OnCommunicatorResponseReceived[]") == 2);
        Resume();
        Await(() -> SentEvents().size() == 2);
        assertEquals("{\"4\":{\"event\":\"later\"}}", SentEvents().get(1));
    }

    @Test
    public void EventsOfAFailedRefreshGoAgain() throws Exception
    {
        AwaitReceived("OnCommunicatorResponseReceived[]");
        failures = 1;
        game.events.SendEvent("level");
        Resume();
        Await(() -> SentEvents().size() == 1);
        AwaitReceived("OnCommunicatorResponseReceiveFailed[]");
        Resume();
        Await(() -> SentEvents().size() == 2);
        // A failed refresh consumes nothing, so the same events go again unchanged.
        assertEquals(SentEvents().get(0), SentEvents().get(1));
    }
}
