package com.obvovel.adsystem;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.obvovel.example.ExampleActivity;
import com.obvovel.server.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each test plays a game: the example activity, started against a fresh stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleSetup
{
    protected AdServer server;
    protected ExampleActivity game;
    protected ActivityController<ExampleActivity> controller;

    /** The campaign that the server answers with; tests may override it (the server runs already). */
    protected JSONObject Campaign() throws Exception
    {
        return new JSONObject().put("Refresh", 60);
    }

    /** The stand-in ad server; tests may override it to give faulty answers. */
    protected AdServer Server() throws Exception
    {
        return new AdServer(ExampleActivity.KEY, null);
    }

    @Before
    public void StartGame() throws Exception
    {
        // a new process: the library's static state as it is when a game starts
        Provider.ClearInstances();
        // Static state would otherwise carry over from the previous test, since Robolectric runs
        // every test in one process.
        Provider.UnregisterDefault();
        Request.Data.ResetDefaultData(null);
        Device.IMEI = Device.DEVICE_ID = Device.ADVERTISING_ID = null;
        // reqInstance is private, so it can only be cleared through reflection.
        final Field reqInstance = Class.forName("com.obvovel.adsystem.AdSystem$PermissionRequest").getDeclaredField("reqInstance");
        reqInstance.setAccessible(true);
        reqInstance.set(null, null);

        final Application application = RuntimeEnvironment.getApplication();
        // The permissions are granted up front so that no permission request stops the start.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // "android-id" is the value the tests expect as the device id and the advertising id.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");

        // Restart calls this again while the server is still set, so the server and its recorded
        // requests carry over.
        if(server == null) // a restart keeps the server
        {
            server = Server();
            server.Start();
            server.SetCampaign(Campaign());
        }
        controller = Robolectric.buildActivity(ExampleActivity.class,
                new Intent(application, ExampleActivity.class).putExtra("server", server.GetUrl()));
        game = controller.setup().get();
    }

    @After
    public void StopGame()
    {
        controller.pause().stop().destroy();
        server.Stop();
    }

    /** Ends the game and starts it again (a new process) against the same server, with what it has stored. */
    protected void Restart() throws Exception
    {
        controller.pause().stop().destroy();
        StartGame();
    }

    /** The game goes to the background and comes back: the Communicator refreshes at once. */
    protected void Resume()
    {
        // The restart step comes before resume, as it does when a game returns from the
        // background.
        controller.pause().stop().restart().resume();
    }

    /** Runs the main looper (the game's frames) until the condition holds, for 10 seconds at most. */
    protected void Await(Callable<Boolean> condition) throws Exception
    {
        // The limit is 10 s of real time. Each pass runs 16 ms of the main looper and sleeps 5 ms
        // so the server threads can work.
        for(long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(5))
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Turns the device's network on or off as the ad SDKs see it (no broadcast reaches the Communicator). */
    protected void Network(boolean on)
    {
        // No broadcast is sent, so the Communicator keeps its own view of the network.
        shadowOf((ConnectivityManager)game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** How many times the SDK stand-in logged the message under its tag (what the SDK was asked). */
    protected static int Logged(String tag, String message)
    {
        int count = 0;
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            count += item.msg.equals(message) ? 1 : 0;
        return count;
    }

    /** Waits until the game has received the callback, written "Name[arguments]". */
    protected void AwaitReceived(final String callback) throws Exception
    {
        Await(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return game.received.contains(callback);
            }
        });
    }
}
