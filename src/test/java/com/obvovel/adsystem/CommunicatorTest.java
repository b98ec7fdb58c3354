/*
 * Plays the game against an AdServer whose session answers can be signed wrongly (badHash) or
 * given a fixed stamp (stamp). Whatever a Probe module, a Communicator listener or a Session
 * listener receives is recorded in calls, so tests can wait on its entries and compare the whole
 * list. The upper tests cover the Communicator: a signed session, rejection of a bad hash or an
 * old stamp, a restart that reuses the stored id and cached answer while offline, test mode and
 * language, a null Refresh, and error reports. The lower tests drive Connection and Session
 * directly: a repeated request replacing the earlier one, failover past refused and 504 addresses,
 * validation, and cancelling.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.util.Pair;

import com.obvovel.example.ExampleActivity;
import com.obvovel.server.AdServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Communicator's session with the ad server, and the Connection / Request / Session under it. */
public class CommunicatorTest extends ExampleSetup
{
    /**
     * A synchronized list, because callbacks add to it while Await polls it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because the server reads it while building answers. While it is true, any body
     * containing "Stamp" is signed "0", so signature checks fail.
     */
    private volatile boolean badHash;
    /**
     * At 0 the server uses its own NextStamp. Any other value is put into every answer.
     */
    private volatile long stamp;

    /** A module that writes down what the Communicator gives it. */
    class Probe extends Module
    {
        Probe(Communicator communicator)
        {
            super(communicator, "Probe");
            PostInit();
        }

        @Override protected void Refresh(int progressId, JSONObject json) { calls.add("refresh " + json.optLong("Stamp")); }
        @Override protected void RefreshFailed(int progressId) { calls.add("failed"); }
        @Override protected void RefreshFromCache(JSONObject json, long saved, long uptime) { calls.add("cache " + json.optLong("Stamp")); }
        @Override protected void OnLanguageChanged(String language) { calls.add("lang " + language); }
    }

    /** The stand-in, signing its answers wrongly while badHash is set, stamping them with stamp while it is set. */
    @Override
    protected AdServer Server() throws Exception
    {
        return new AdServer(ExampleActivity.KEY, null)
        {
            @Override protected String Sign(String body) { return badHash && body.contains("Stamp") ? "0" : super.Sign(body); }
            @Override protected synchronized long NextStamp() { return stamp != 0 ? stamp : super.NextStamp(); }
        };
    }

    private List<JSONObject> Sessions()
    {
        final List<JSONObject> sessions = new ArrayList<>();
        for(JSONObject request : server.GetRequests())
            if("ss".equals(request.optString("cm")))
                sessions.add(request);
        return sessions;
    }

    private JSONObject LastSession()
    {
        final List<JSONObject> sessions = Sessions();
        return sessions.get(sessions.size() - 1);
    }

    /** The game goes to the background and comes back: a forced refresh. */
    private void Refresh()
    {
        Resume();
    }

    private void AwaitCall(final String call) throws Exception
    {
        Await(new Callable<Boolean>() { @Override public Boolean call() { return calls.contains(call); } });
    }

    private Communicator.ICommunicator Listener()
    {
        return new Communicator.ICommunicator()
        {
            @Override public void OnCommunicatorDeviceIdLoaded() { calls.add("id"); }
            @Override public void OnCommunicatorResponseReceived() { calls.add("received"); }
            @Override public void OnCommunicatorResponseReceiveFailed() { calls.add("receive failed"); }
        };
    }

    /** An address where nothing listens. */
    private static URL Refused() throws Exception
    {
        // Binding to port 0 takes a free port. Closing the socket frees it again, so a connection
        // to it is refused.
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        return new URL("http://127.0.0.1:" + socket.getLocalPort() + AdServer.PATH);
    }

    private Session.Listener SessionListener()
    {
        return new Session.Listener()
        {
            @Override protected void OnSessionUpdated(String response, Object userData) { calls.add("updated " + userData); }
            @Override protected void OnSessionFailed(Error error, Object userData) { calls.add("failed " + userData); }
            @Override protected void OnSessionCanceled(Object userData) { calls.add("canceled " + userData); }
        };
    }

    // the Communicator

    @Test
    public void GameCompletesASignedSessionAndModulesGetTheAnswer() throws Exception
    {
        AwaitReceived("OnCommunicatorResponseReceived[]");
        assertTrue(game.received.contains("OnCommunicatorDeviceIdLoaded[]"));
        assertEquals(1, Sessions().size());
        assertEquals(0, server.GetRefusedCount());
        final JSONObject request = LastSession();
        // Both did and aid come out as the Android id that ExampleSetup puts into the settings.
        assertEquals("example 1.0 android-id android-id en", request.getString("app") + " " + request.getString("version") + " "
                + request.getString("did") + " " + request.getString("aid") + " " + request.getString("lang"));
        assertEquals("android-id", game.getPreferences(Context.MODE_PRIVATE).getString("AdSystemDeviceId", null));

        final Probe probe = new Probe(game.communicator);
        // With the stamp fixed, the Probe's refresh must show 4000000000, and the server time
        // starts from it.
        stamp = 4000000000L;
        Refresh();
        AwaitCall("refresh 4000000000");
        // A tolerance of 1 absorbs a second passing between the answer and the read.
        assertEquals(stamp, game.communicator.GetServerTime(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Idling the main looper for 10 s moves the reported server time from 4000000000 to about
        // 4000000010.
        assertEquals(stamp + 10, game.communicator.GetServerTime(), 1);
    }

    @Test
    public void AnswerWithWrongHashOrOldStampFails() throws Exception
    {
        AwaitReceived("OnCommunicatorResponseReceived[]");
        final Probe probe = new Probe(game.communicator);
        badHash = true;
        Refresh();
        AwaitCall("failed");
        badHash = false;
        // Reusing the last accepted stamp makes the next answer old, so it is rejected even though
        // it is signed correctly.
        stamp = game.communicator.GetTimeStamp();
        Refresh();
        Await(new Callable<Boolean>() { @Override public Boolean call() { return Collections.frequency(calls, "failed") == 2; } });
        // The Probe received its language when created, then two failures and no refresh.
        assertEquals("[lang en, failed, failed]", calls.toString());
        AwaitReceived("OnCommunicatorResponseReceiveFailed[]");
    }

    @Test
    public void NextStartReusesTheStashedIdFeedsTheCacheAndWaitsForTheNetwork() throws Exception
    {
        AwaitReceived("OnCommunicatorResponseReceived[]");
        final SharedPreferences stash = game.getPreferences(Context.MODE_PRIVATE);
        Await(new Callable<Boolean>() { @Override public Boolean call() { return stash.contains("AdSystemResponse"); } });
        // Id type 1 is stored along with the id. The next Communicator is expected to reuse this
        // stored id.
        stash.edit().putString("AdSystemDeviceId", "stashed-imei").putLong("AdSystemDeviceIdType", 1L).commit();
        final ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the next Start cannot reach the server. It reports failure and
        // feeds the Probe from the stored answer, whose stamp is the current one.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        final Communicator next = new Communicator(Listener(), game.parameters);
        final Probe probe = new Probe(next);
        next.Start();
        AwaitCall("receive failed");
        assertEquals("stashed-imei", next.GetDeviceID());
        assertTrue(calls.contains("cache " + game.communicator.GetTimeStamp()));
        // Still one session request, so the offline start sent nothing.
        assertEquals(1, Sessions().size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast is what lets the waiting Communicator send its session,
        // carrying the stored id.
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AwaitCall("received");
        assertEquals("stashed-imei", LastSession().getString("did"));
        // This Communicator belongs to the test rather than the activity, so the test releases it.
        next.Release();
    }

    @Test
    public void TestModeAndNewLanguageReachTheNextSession() throws Exception
    {
        AwaitReceived("OnCommunicatorResponseReceived[]");
        final Probe probe = new Probe(game.communicator);
        assertFalse(game.communicator.IsTestMode());
        server.SetCampaign(new JSONObject().put("TestMode", 1));
        game.communicator.SetLanguage("de");
        AwaitCall("lang de");
        Refresh();
        // Three calls: "lang en", "lang de" and the refresh, after which the answer's TestMode has
        // been taken over.
        Await(new Callable<Boolean>() { @Override public Boolean call() { return calls.size() == 3; } });
        assertTrue(game.communicator.IsTestMode());
        assertEquals("de", LastSession().getString("lang"));
    }

    @Test
    public void AnswerWithANullRefreshIsStillTakenAndCached() throws Exception
    {
        AwaitReceived("OnCommunicatorResponseReceived[]");
        // Refresh is present but JSON null. The answer must still be accepted and stored as it is.
        server.SetCampaign(new JSONObject().put("Refresh", JSONObject.NULL));
        Refresh();
        final SharedPreferences stash = game.getPreferences(Context.MODE_PRIVATE);
        Await(new Callable<Boolean>() { @Override public Boolean call() { return stash.getString("AdSystemResponse", "").contains("\"Refresh\":null"); } });
    }

    @Test
    public void ReportedErrorReachesTheServerInBase64() throws Exception
    {
        // The report is already at the server when the call returns. The test name says its "msg"
        // field carries the text in Base64.
        game.communicator.ReportError("boom", true);
        assertEquals("[boom]", server.GetErrors().toString());
        final List<JSONObject> requests = server.GetRequests();
        assertEquals("Ym9vbQ==", requests.get(requests.size() - 1).getString("msg"));
    }

    // Connection, Request, Session

    @Test
    public void SessionDropsItsEarlierRequestWhenAskedAgain() throws Exception
    {
        final Session session = game.communicator.DefaultConnection().OpenSession();
        session.SetListener(SessionListener());
        final Request.Data data = new Request.Data(new JSONObject().put("cm", "ss"));
        session.Request(data, "first");
        // The second request on the same session replaces the first. "first" gets neither an
        // update nor a cancel.
        session.Request(data, "second");
        AwaitCall("updated second");
        assertEquals("[updated second]", calls.toString());
    }

    @Test
    public void RefusedAddressFailsOverAndSyncValidates() throws Exception
    {
        // The refused address comes first, so a successful answer proves failover to the second
        // address.
        final Connection connection = new Connection(new URL[] {Refused(), new URL(server.GetUrl())}, ExampleActivity.KEY);
        final Request.Data data = new Request.Data(new JSONObject().put("cm", "ss"));
        assertTrue(new JSONObject(connection.SyncRequest(data)).has("Stamp"));
        badHash = true;
        // With a wrong signature SyncRequest gives null. SyncRequestWithoutValidation still
        // returns the body and the signature, here "0".
        assertNull(connection.SyncRequest(data));
        final Pair<String, String> answer = connection.SyncRequestWithoutValidation(data);
        assertTrue(new JSONObject(answer.first).has("Stamp"));
        assertEquals("0", answer.second);
    }

    @Test
    public void GatewayTimeoutFailsOverToTheNextAddress() throws Exception
    {
        final AtomicInteger timeouts = new AtomicInteger();
        final HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request to this gateway is answered 504 with no body, and each one is counted.
        gateway.createContext("/", exchange -> { timeouts.incrementAndGet(); exchange.sendResponseHeaders(504, -1); exchange.close(); });
        gateway.start();
        final URL busy = new URL("http://127.0.0.1:" + gateway.getAddress().getPort() + AdServer.PATH);
        final Request.Data data = new Request.Data(new JSONObject().put("cm", "ss"));
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        try
        {
            final Connection connection = new Connection(new URL[] {busy, new URL(server.GetUrl())}, ExampleActivity.KEY);
            // The 10 s limit makes a hanging request fail the test instead of blocking it.
            assertTrue(new JSONObject(worker.submit(() -> connection.SyncRequest(data)).get(10, TimeUnit.SECONDS)).has("Stamp"));
            assertNull(worker.submit(() -> new Connection(new URL[] {busy}, ExampleActivity.KEY).SyncRequest(data)).get(10, TimeUnit.SECONDS));
            // Each of the two connections tried the busy address once.
            assertEquals(2, timeouts.get());
        }
        finally
        {
            worker.shutdownNow();
            gateway.stop(0);
        }
    }

    @Test
    public void CanceledSessionSaysSo() throws Exception
    {
        // This Connection gets 100000 refused addresses and no key. Failing over through them
        // keeps the request running long enough for Cancel to reach it.
        final Session session = new Connection(Collections.nCopies(100000, Refused()).toArray(new URL[0])).OpenSession();
        session.SetListener(SessionListener());
        session.Request(new Request.Data(), "ad");
        session.Cancel();
        AwaitCall("canceled ad");
        // A cancelled request reports only the cancel, not a failure.
        assertEquals("[canceled ad]", calls.toString());
    }
}
