/*
 * Tests cloud saves for a player over the game's default connection. Saves are packed as deflated,
 * Base64 bytes. The tests check that writes are batched and flushed, following the
 * OnSavesStateChanged sequence, and that writing is refused while disconnected or while a conflict
 * is pending. They also check that a save from another device is read on connect and can cause a
 * conflict, which ResolveConflict settles, and that a stopped server gives the connection error
 * callbacks. Connect must come after OnSavesModuleReady.
 */
package com.obvovel.adsystem;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** Cloud saves through the servers that the session answer lists. */
public class SavesTest extends ExampleSetup
{
    /** A save as the module sends it: deflated, then Base64. */
    private static String Packed(String data)
    {
        final Deflater deflater = new Deflater();
        deflater.setInput(data.getBytes());
        deflater.finish();
        final byte[] buffer = new byte[256];
        // deflate returns the number of bytes written; copyOf trims the buffer to them. The short
        // strings here fit in 256 bytes.
        return Base64.encode(Arrays.copyOf(buffer, deflater.deflate(buffer)));
    }

    /** Another device stores the player's save on the server. */
    private void OtherDeviceWrites(String pid, String data) throws Exception
    {
        // Sent as "other-device", so Sent leaves it out and the module sees the save as coming
        // from elsewhere.
        final JSONObject request = new JSONObject().put("cm", "save").put("uid", pid).put("save", Packed(data))
                .put("did", "other-device").put("conflict", "1");
        assertNotNull(game.communicator.DefaultConnection().SyncRequest(new Request.Data(request)));
    }

    /** The saves that the game sent (not the logins), in order. */
    private List<String> Sent()
    {
        // A save request counts only with a non-empty "save" field, which excludes logins, and
        // only when not from "other-device".
        return server.GetRequests().stream().filter(r -> "save".equals(r.optString("cm")) && !r.optString("save").isEmpty()
                && !"other-device".equals(r.optString("did"))).map(r -> r.optString("save")).toList();
    }

    private String States()
    {
        // substring(20, …) strips the 20 characters of "OnSavesStateChanged[" and the closing
        // bracket: "OnSavesStateChanged[WRITING]" gives "WRITING".
        return game.received.stream().filter(s -> s.startsWith("OnSavesStateChanged")).map(s -> s.substring(20, s.length() - 1)).toList().toString();
    }

    private void Connect(String pid) throws Exception
    {
        // SetPlayerId is only called after the module reports ready.
        AwaitReceived("OnSavesModuleReady[]");
        game.saves.SetPlayerId(pid);
        AwaitReceived("OnPlayerConnect[" + pid + "]");
    }

    @Test
    public void WritesAreBatchedFlushedAndThePlayerDisconnects() throws Exception
    {
        Connect("p1");
        // A new player starts with an empty save.
        assertEquals(0, game.saves.Read().length);
        game.saves.Write("one".getBytes());
        game.saves.Write("two".getBytes());
        AwaitReceived("OnSavesStateChanged[WRITE_PENDING]");
        assertEquals(0, Sent().size());
        // Two writes inside the delay are merged; advancing the main looper 16 seconds lets the
        // batch go out with only the last one, "two".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // the batching delay
        Await(() -> States().endsWith("WRITING, IDLE]"));
        assertEquals(List.of(Packed("two")), Sent());

        game.saves.Write("three".getBytes());
        // Flush sends the pending write without waiting for the delay.
        game.saves.Flush();
        Await(() -> Sent().size() == 2);
        assertEquals(Packed("three"), Sent().get(1));
        Await(() -> States().endsWith("WRITING, IDLE, WRITE_PENDING, WRITING, IDLE]"));
        assertEquals("[CONNECTING, IDLE, WRITE_PENDING, WRITING, IDLE, WRITE_PENDING, WRITING, IDLE]", States());

        game.saves.UnsetPlayerId();
        AwaitReceived("OnPlayerDisconnect[]");
        // After OnPlayerDisconnect, Write throws.
        assertEquals("Cannot write while not connected.", assertThrows(RuntimeException.class, () -> game.saves.Write("four".getBytes())).getMessage());
    }

    @Test
    public void CloudSaveIsReadAndAConflictIsResolved() throws Exception
    {
        AwaitReceived("OnSavesModuleReady[]");
        // Written before connecting, so Read returns it after Connect.
        OtherDeviceWrites("p1", "cloud");
        Connect("p1");
        assertEquals("cloud", new String(game.saves.Read()));

        OtherDeviceWrites("p1", "newer");
        game.saves.Write("mine".getBytes());
        game.saves.Flush();
        // The conflict callback carries the other device's data as a byte array, a number and its
        // device id; the first argument is what ResolveConflict takes below.
        Await(() -> game.received.stream().anyMatch(s -> s.matches("OnSavesConflict\\[2, \\[110, 101, 119, 101, 114], \\d+, other-device]")));
        // Writes are refused until the conflict is resolved.
        assertEquals("Cannot write while conflict is pending.", assertThrows(RuntimeException.class, () -> game.saves.Write("four".getBytes())).getMessage());

        game.saves.ResolveConflict(2, "mine".getBytes(), true, true);
        game.saves.Flush();
        Await(() -> States().endsWith("CONFLICT, WRITE_PENDING, WRITING, IDLE]"));
        // Two saves of "mine": the one that conflicted and the one sent after the resolution.
        assertEquals(List.of(Packed("mine"), Packed("mine")), Sent());
    }

    @Test
    public void UnreachableServerGivesTheSavesConnectionError() throws Exception
    {
        Connect("p1");
        // Connected first, so a failed write gives OnSavesConnectionError.
        server.Stop();
        game.saves.Write("one".getBytes());
        game.saves.Flush();
        AwaitReceived("OnSavesConnectionError[]");
    }

    @Test
    public void UnreachableServerGivesThePlayerConnectionError() throws Exception
    {
        AwaitReceived("OnSavesModuleReady[]");
        // Stopped before SetPlayerId, so the login itself fails with OnPlayerConnectionError.
        server.Stop();
        game.saves.SetPlayerId("p1");
        AwaitReceived("OnPlayerConnectionError[]");
    }
}
