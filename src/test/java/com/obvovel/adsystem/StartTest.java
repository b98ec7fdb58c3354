/*
 * Checks AdSystem on the game activity from ExampleSetup. Lifecycle steps driven through the
 * Robolectric controller, and an activity result, reach a listener in order, and Device reports
 * the app's facts. AddCallback holds callbacks until ExecuteCallbacks runs them, up to the
 * instance's count. RequestPermission either grants at once, asks the system one permission at a
 * time, or hands the rationale to the dialog listener.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The start, the lifecycle, the callback queue and runtime permissions. */
public class StartTest extends ExampleSetup
{
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * The returned Runnable appends name when AdSystem runs it, so the list's order is the order
     * in which AdSystem ran the callbacks.
     */
    private Runnable Call(final String name)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                calls.add(name);
            }
        };
    }

    /** The permission that the fragment asked the system for last. */
    private String Requested()
    {
        // Takes the next started intent off the shadow's queue, so a second call reads the next
        // permission request rather than the same one.
        final Intent request = shadowOf(game).getNextStartedActivity();
        return request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0];
    }

    @Test
    public void LifecycleReachesListenersAndDeviceFactsAreRead()
    {
        final AdSystem.IAdSystemNotification listener = new AdSystem.IAdSystemNotification()
        {
            @Override public void OnActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode + " " + resultCode); }
            @Override public void OnAdvertisingIdReceived() { }
            @Override public void OnCreate() { calls.add("create"); }
            @Override public void OnDestroy() { calls.add("destroy"); }
            @Override public void OnPause() { calls.add("pause"); }
            @Override public void OnResume() { calls.add("resume"); }
            @Override public void OnStart() { calls.add("start"); }
            @Override public void OnStop() { calls.add("stop"); }
        };
        game.adSystem.AddListener(listener);
        // The activity was already created when the listener was added, so no "create" entry is
        // expected.
        controller.pause().stop().start().resume();
        final Intent purchase = new Intent("purchase");
        game.startActivityForResult(purchase, 7);
        // RESULT_OK is -1, which gives the entry "result 7 -1".
        shadowOf(game).receiveResult(purchase, Activity.RESULT_OK, null);
        assertEquals("[pause, stop, start, resume, result 7 -1]", calls.toString());

        // The test expects the app's version name, an English locale, the build model and the
        // market the activity passed to CreateAdSystemInstance.
        assertEquals("1.0", Device.APP_VERSION);
        assertEquals("en", Device.LOCALE_LANG);
        assertEquals(android.os.Build.MODEL, Device.DEVICE_NAME);
        assertEquals(AdSystem.EMarket.GOOGLE, Device.MARKET);
    }

    @Test
    public void CallbacksWaitForExecuteCallbacksAndItsCount()
    {
        // With a count of 2, each ExecuteCallbacks runs at most two queued callbacks in the order
        // added and returns how many ran: three queued give 2, then 1, then 0.
        final AdSystem limited = AdSystem.CreateAdSystemInstance(game, AdSystem.EMarket.GOOGLE, 2);
        limited.AddCallback(Call("a"));
        limited.AddCallback(Call("b"));
        limited.AddCallback(Call("c"));
        assertEquals(0, calls.size());
        assertEquals(2, limited.ExecuteCallbacks());
        assertEquals("[a, b]", calls.toString());
        assertEquals(1, limited.ExecuteCallbacks());
        assertEquals(0, limited.ExecuteCallbacks());

        // With EXECUTE_CALLBACK_NONE, AddCallback runs the callback at once and nothing is queued,
        // so ExecuteCallbacks returns 0.
        final AdSystem immediate = AdSystem.CreateAdSystemInstance(game, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
        immediate.AddCallback(Call("d"));
        assertEquals("[a, b, c, d]", calls.toString());
        assertEquals(0, immediate.ExecuteCallbacks());
    }

    @Test
    public void GrantedPermissionRunsAtOnce()
    {
        // The test expects READ_PHONE_STATE to be granted already, so the granted callback runs
        // synchronously.
        game.adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, Call("granted"), Call("denied"));
        assertEquals("[granted]", calls.toString());
    }

    @Test
    public void MissingPermissionGoesThroughTheFragmentAndASecondOneWaits()
    {
        // Neither permission is granted, and the second request waits until the first is answered,
        // so only the camera request has started and no callback has run.
        game.adSystem.RequestPermission(Manifest.permission.CAMERA, Call("camera granted"), Call("camera denied"));
        game.adSystem.RequestPermission(Manifest.permission.RECORD_AUDIO, Call("audio granted"), Call("audio denied"));
        assertEquals(Manifest.permission.CAMERA, Requested());
        assertEquals(0, calls.size());

        // The answer is delivered by calling the fragment's callback directly, as the system
        // would.
        final AdSystem.PermissionRequestFragment fragment = AdSystem.PermissionRequestFragment.fragment;
        assertNotNull(fragment);
        fragment.onRequestPermissionsResult(15867, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("[camera granted]", calls.toString());
        // A grant runs the camera's granted callback and only then starts the waiting audio
        // request.
        assertEquals(Manifest.permission.RECORD_AUDIO, Requested());

        fragment.onRequestPermissionsResult(15867, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("[camera granted, audio denied]", calls.toString());
    }

    @Test
    public void RationaleGoesToTheDialogListener()
    {
        final List<Runnable> answers = new ArrayList<>();
        game.adSystem.SetPermissionDialogListener(new AdSystem.PermissionDialogListener()
        {
            @Override
            public void OnRequestPermissionDialog(String permission, Runnable onAccept, Runnable onDecline)
            {
                calls.add("dialog " + permission);
                answers.add(onDecline);
            }
        });
        // With a rationale due, RequestPermission asks the dialog listener instead of the system;
        // running the kept onDecline reaches the denied callback.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        game.adSystem.RequestPermission(Manifest.permission.CAMERA, Call("granted"), Call("denied"));
        assertEquals("[dialog " + Manifest.permission.CAMERA + "]", calls.toString());
        answers.get(0).run();
        assertEquals("[dialog " + Manifest.permission.CAMERA + ", denied]", calls.toString());
    }
}
