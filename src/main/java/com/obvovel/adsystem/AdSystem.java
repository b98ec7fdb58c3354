/*
 * Acts as the single hub between the host activity and ad components: construction stores itself
 * in the static instance, registers default providers and starts device initialisation, which
 * later reports the advertising ID. Components register as weakly held listeners and receive
 * lifecycle events and activity results forwarded by the activity through the On* methods. Work
 * handed to AddCallback either runs at once or waits in a queue that the host drains with
 * ExecuteCallbacks. Runtime permission requests are serialised through a lazily chosen
 * PermissionRequest, which on Android M and later works through a headless retained fragment and
 * an optional app-supplied rationale dialog.
 */
package com.obvovel.adsystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

public class AdSystem {

    public enum EMarket {
        GOOGLE, AMAZON
    }

    /**
     * Passing this as callbacksCount makes AddCallback run work immediately, and no queue is
     * created.
     */
    public static final int EXECUTE_CALLBACK_NONE = 0;
    /**
     * Passing this as callbacksCount makes ExecuteCallbacks drain the whole queue at each call;
     * any other nonzero value caps how many callbacks run per call.
     */
    public static final int EXECUTE_CALLBACK_ALL = -1;

    @Nullable
    static AdSystem instance = null;
    /**
     * Remembered so that listeners added after the ID arrived still get OnAdvertisingIdReceived
     * from AddListener.
     */
    private boolean advertisingIDReceived = false;
    @Nullable
    private LinearLayout bannersLayout = null;
    @Nullable
    private RelativeLayout rootView = null;
    @NonNull
    private final Activity activity;

    private final int callbacksCount;
    @Nullable
    private final Queue<Runnable> callbacksQueue;
    @NonNull
    private final Set<WeakReference<IAdSystemNotification>> listeners = new HashSet<>();
    @Nullable
    private PermissionDialogListener permissionDialogListener = null;

    @Nullable
    private Object inAppBillingService = null;



    private AdSystem(@NonNull final Activity activity, @Nullable PermissionDialogListener permissionDialogListener, @NonNull final EMarket market, int callbacksCount) {
        this.permissionDialogListener = permissionDialogListener;
        this.callbacksCount = callbacksCount;
        this.activity = activity;
        // Assigned before Device.Init runs so that GetInstance already works for code it reaches
        // during initialisation.
        instance = this;
        this.callbacksQueue = callbacksCount != 0 ? new LinkedList<Runnable>() : null;

        Provider.RegisterDefault();
        Device.Init(this, activity, market, new Runnable() {
            @Override
            public void run() {
                OnAdvertisingIdReceived();
            }
        });
    }

    @NonNull
    public static AdSystem CreateAdSystemInstance(@NonNull Activity activity, @NonNull EMarket market, int callbacksCount) {
        return new AdSystem(activity, null, market, callbacksCount);
    }

    public static AdSystem CreateAdSystemInstance(@NonNull Activity activity, @Nullable PermissionDialogListener permissionDialogListener, EMarket market, int callbacksCount) {
        return new AdSystem(activity, permissionDialogListener, market, callbacksCount);
    }

    /**
     * Calls the action on a snapshot so that listeners are invoked without holding the lock and
     * may add or remove listeners meanwhile; whatever set Utils.ForEach returns is then removed
     * from the live set.
     */
    private void ForEachListener(Utils.Action<IAdSystemNotification> action)
    {
        Set<WeakReference<IAdSystemNotification>> listenersCopy;
        synchronized (listeners)
        {
            listenersCopy = new HashSet<>(listeners);
        }
        Set<WeakReference<IAdSystemNotification>> deadListeners = Utils.ForEach(listenersCopy, action);
        synchronized (listeners) {
            listeners.removeAll(deadListeners);
        }
    }

    @CheckResult @Keep @NonNull
    public static AdSystem GetInstance()
    {
        junit.framework.Assert.assertNotNull("Must initialize AdSystem class in your activity' onCreate method.", instance);
        return instance;
    }

    /**
     * With queuing enabled, returns whether the queue accepted the callback; in immediate mode,
     * runs it on the caller's thread, logs and swallows any Throwable, and returns false.
     */
    protected boolean AddCallback(Runnable callback)
    {
        if (callbacksCount != EXECUTE_CALLBACK_NONE)
        {
            junit.framework.Assert.assertNotNull(callbacksQueue);
            synchronized (callbacksQueue)
            {
                return callbacksQueue.offer(callback);
            }
        }
        else
        {
            try
            {
                callback.run();
            }
            catch (Throwable t)
            {
                if (IsInDebugMode())
                {
                    Log.e("AdSystem", "Exception while execting callback!");
                }
                t.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A listener added after the advertising ID arrived is notified right away, on the calling
     * thread, outside the lock.
     */
    protected void AddListener(@NonNull IAdSystemNotification listener)
    {
        synchronized (listeners)
        {
            this.listeners.add(new WeakReference<>(listener));
        }
        if (advertisingIDReceived) {
            listener.OnAdvertisingIdReceived();
        }
    }

    /**
     * Drains queued callbacks on the caller's thread and returns how many were taken; in immediate
     * mode it only warns and returns 0.
     */
    @Keep
    public int ExecuteCallbacks()
    {
        if (callbacksCount != EXECUTE_CALLBACK_NONE)
        {
            junit.framework.Assert.assertNotNull(callbacksQueue);
            int count;
            synchronized (callbacksQueue)
            {
                // The batch size is fixed once under the lock, so callbacks queued by the
                // callbacks themselves wait for the next call: with callbacksCount 3 and 5 queued
                // it runs 3; with EXECUTE_CALLBACK_ALL and 5 queued it runs 5.
                final int queueSize = callbacksQueue.size();
                final int max = callbacksCount == EXECUTE_CALLBACK_ALL ? queueSize : callbacksCount;
                count = Math.min(queueSize, max);
            }
            for (int i = count; i > 0; --i)
            {
                Runnable run;
                // The lock is taken per poll and released while the callback runs, so a callback
                // can call AddCallback without blocking on this thread.
                synchronized (callbacksQueue)
                {
                    run = callbacksQueue.poll();
                }
                try
                {
                    // A failing callback is logged and skipped; the remaining ones in the batch
                    // still run.
                    run.run();
                }
                catch (Throwable t)
                {
                    if (IsInDebugMode())
                    {
                        Log.e("AdSystem", "Exception while executing callback!");
                    }
                    t.printStackTrace();
                }
            }
            return count;
        }
        else
        {
            Log.w("AdSystem", "AdSystem ExecuteCallbacks method used with callbacks count 0.");
        }
        return 0;
    }

    @CheckResult @NonNull
    public Activity GetActivity() {
        return activity;
    }

    @CheckResult @Nullable
    public LinearLayout GetBannersLayout() {
        return bannersLayout;
    }

    @CheckResult @Nullable
    public Object GetInAppBillingService() {
        return inAppBillingService;
    }

    @CheckResult @Nullable
    public RelativeLayout GetRootView() {
        return rootView;
    }

    @CheckResult
    protected boolean IsInDebugMode() {
        // True when the application is built debuggable; only decides whether failures are also
        // logged with Log.e.
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public void OnActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnActivityResult(requestCode, resultCode, data);
            }
        });
    }

    public void OnAdvertisingIdReceived()
    {
        // Set before notifying, so a listener that registers during this dispatch is told by
        // AddListener too.
        advertisingIDReceived = true;
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnAdvertisingIdReceived();
            }
        });
    }

    public void OnCreate()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnCreate();
            }
        });

         }

    public void OnDestroy()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnDestroy();
            }
        });

    }

    public void OnPause()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnPause();
            }
        });

    }

    public void OnResume()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnResume();
            }
        });

    }

    public void OnStart()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnStart();
            }
        });

    }

    public void OnStop()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnStop();
            }
        });

    }

    protected void RemoveListener(@NonNull final IAdSystemNotification instance) {
        synchronized (listeners) {
            Utils.ForEach(listeners, new Utils.Action<IAdSystemNotification>() {
                @Override
                public boolean perform(IAdSystemNotification listener) {
                    return listener == instance;
                }
            });
        }
    }

    /**
     * Success or failure runs once the permission is resolved, possibly later and after other
     * queued requests finish.
     */
    protected void RequestPermission(@NonNull String permission, @Nullable Runnable success, @Nullable Runnable failure)
    {
        PermissionRequest.getPermissionRequest().RequestPermission(permission, success, failure);
    }

    public void SetBannersLayout(LinearLayout layout) {
        this.bannersLayout = layout;
    }

    public void SetInAppBillingService(Object service) {
        this.inAppBillingService = service;
    }

    @Keep
    public void SetPermissionDialogListener(@Nullable PermissionDialogListener listener)
    {
        this.permissionDialogListener = listener;
    }

    public void SetRootView(RelativeLayout rootLayout) {
        this.rootView = rootLayout;
    }

    public interface IAdSystemNotification
    {
        void OnActivityResult(int requestCode, int resultCode, Intent data);
        void OnAdvertisingIdReceived();
        void OnCreate();
        void OnDestroy();
        void OnPause();
        void OnResume();
        void OnStart();
        void OnStop();
    }

    public interface PermissionDialogListener
    {
        void OnRequestPermissionDialog(String permission, Runnable onAccept, Runnable onDecline);
    }

    private static abstract class PermissionRequest
    {
        @Nullable
        private static PermissionRequest reqInstance = null;

        /**
         * Chooses the implementation once per process by SDK level and keeps it; on M and later
         * the first call also needs AdSystem.instance, because the constructor adds the helper
         * fragment to its activity.
         */
        @CheckResult @NonNull
        public static PermissionRequest getPermissionRequest()
        {
            if (reqInstance == null)
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    reqInstance = new PermissionRequestBase();
                }
                else
                {
                    reqInstance = new PermissionRequestMarshmallow();
                }
            }
            return reqInstance;
        }

        public abstract void RequestPermission(@NonNull String permission, @Nullable Runnable success, @Nullable Runnable failure);

        private static class PermissionRequestBase extends PermissionRequest
        {
            @Override
            public void RequestPermission(@NonNull String permission, @Nullable Runnable success, @SuppressWarnings("UnusedParameters") @Nullable Runnable failure) {
                if (success != null)
                {
                    success.run();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        private static class PermissionRequestMarshmallow extends PermissionRequest
        {

            /**
             * Requests waiting behind current; each pair holds the permission and its success and
             * failure callbacks, either of which may be null.
             */
            @NonNull
            private Queue<Pair<String, Pair<Runnable, Runnable>>> queue = new LinkedList<>();
            @Nullable
            private Pair<String, Pair<Runnable, Runnable>> current = null;

            /**
             * True while the app's rationale dialog is open, which stops NextPermission from
             * letting the fragment send a system request meanwhile.
             */
            private boolean dialogVisible = false;

            PermissionRequestMarshmallow()
            {
                super();
                junit.framework.Assert.assertNotNull(AdSystem.instance);
                // Wires this handler to the fragment before creating it, so the fragment can ask
                // NextPermission as soon as it resumes.
                PermissionRequestFragment.setHandler(this);
                PermissionRequestFragment.createFragment(AdSystem.instance.GetActivity());
            }

            /**
             * Advances to the next queued request and handles it; permissions already granted run
             * their success callback and the loop moves on, while the first one needing a dialog
             * or a system request stops the loop until its result arrives.
             */
            private void Next()
            {
                do
                {
                    try
                    {
                        // poll returns null on an empty queue, which leaves current null and ends
                        // the loop, returning to the idle state.
                        current = queue.poll();
                    }
                    catch (NoSuchElementException e)
                    {
                        current = null;
                    }
                    if (current == null) return;
                    junit.framework.Assert.assertNotNull(AdSystem.instance);

                    if (AdSystem.instance.activity.checkSelfPermission(current.first) == PackageManager.PERMISSION_GRANTED)
                    {
                        if (current.second.first != null)
                        {
                            current.second.first.run();
                        }
                    }
                    else
                    {
                        // The rationale dialog is used only when Android says one should be shown
                        // and the app set a listener; otherwise the system request goes out
                        // directly.
                        if (AdSystem.instance.activity.shouldShowRequestPermissionRationale(current.first) && AdSystem.instance.permissionDialogListener != null)
                        {
                            dialogVisible = true;
                            AdSystem.instance.permissionDialogListener.OnRequestPermissionDialog(current.first, new Runnable() {
                                @Override
                                public void run() {
                                    dialogVisible = false;
                                    PermissionRequestMarshmallow.this.RequestPermission_(current.first);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    dialogVisible = false;
                                    if (current.second.second != null)
                                    {
                                        current.second.second.run();
                                    }
                                    // Declining resolves the request, so processing moves on to
                                    // the next queued permission.
                                    Next();
                                }
                            });
                            return; //dialog showed - wait for it be resolved before continue..
                        }
                        else
                        {
                            RequestPermission_(current.first);
                            return; //request send just wait..
                        }
                    }

                }while (true);
            }

            /**
             * Rechecks the grant first, since it may have changed while the dialog was open; if
             * RequestS cannot send now, current stays set and the fragment's onResume retries
             * through NextPermission.
             */
            private void RequestPermission_(@NonNull String permission)
            {
                junit.framework.Assert.assertNotNull(AdSystem.instance);
                if (AdSystem.instance.activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                {
                    OnResult(permission, true);
                }
                else
                {
                    PermissionRequestFragment.RequestS(permission);
                }
            }

            @Nullable
            String NextPermission() {
                return current != null && !dialogVisible ? current.first : null;
            }

            /**
             * Results for any permission other than current are ignored, so a late result cannot
             * resolve the wrong request.
             */
            public void OnResult(String permission, boolean success) {
                if (current != null && permission.equals(current.first))
                {
                    Pair<Runnable, Runnable> res = current.second;
                    Runnable run = success ? res.first : res.second;
                    if (run != null)
                    {
                        run.run();
                    }
                    Next();
                }
            }

            @Override
            public void RequestPermission(@NonNull final String permission, @Nullable Runnable success ,@Nullable final Runnable failure)
            {
                junit.framework.Assert.assertNotNull(AdSystem.instance);
                Pair<String, Pair<Runnable, Runnable>> newReq = Pair.create(permission, Pair.create(success, failure));
                // Only one request is active at a time; later ones wait in the queue until Next
                // reaches them.
                if (current == null)
                {
                    current = newReq;
                    final Runnable onAccept = new Runnable() {
                        @Override
                        public void run() {
                            dialogVisible = false;
                            RequestPermission_(permission);
                        }
                    };
                    if (AdSystem.instance.activity.shouldShowRequestPermissionRationale(permission) && AdSystem.instance.permissionDialogListener != null)
                    {
                        dialogVisible = true;

                        AdSystem.instance.permissionDialogListener.OnRequestPermissionDialog(permission, onAccept, new Runnable() {
                            @Override
                            public void run() {
                                dialogVisible = false;
                                if (failure != null)
                                {
                                    failure.run();
                                }
                                // Declining the first request still starts any requests queued
                                // while the dialog was open.
                                Next();
                            }
                        });
                    }
                    else
                    {
                        // Without a dialog this sends the request at once, with dialogVisible
                        // still false.
                        onAccept.run();
                    }
                }
                else
                {
                    queue.offer(newReq);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class PermissionRequestFragment extends Fragment
    {
        private static int REQUEST_CODE = 15867;

        @Nullable
        private static PermissionRequest.PermissionRequestMarshmallow handler = null;
        /**
         * The one attached instance; RequestS does nothing and returns false while it is null.
         */
        @Nullable
        static PermissionRequestFragment fragment = null;

        /**
         * Permission of the system request in flight, or null when none is pending; Request
         * refuses a second one while set.
         */
        @Nullable
        private String permission = null;

        public static boolean RequestS(@NonNull String permission)
        {
            return fragment != null && fragment.Request(permission);
        }

        public static void createFragment(@NonNull Activity activity)
        {
            PermissionRequestFragment fr = new PermissionRequestFragment();
            FragmentTransaction trans = activity.getFragmentManager().beginTransaction();
            trans.add(fr, "AdSystemPermissionRequestFragment");
            trans.commit();
        }

        public static void setHandler(@NonNull PermissionRequest.PermissionRequestMarshmallow handler)
        {
            PermissionRequestFragment.handler = handler;
        }

        /**
         * Sends only while resumed and with nothing in flight; returns false otherwise and the
         * caller's request is retried from onResume.
         */
        public boolean Request(@NonNull String permission)
        {
            if (isResumed() && this.permission == null)
            {
                this.permission = permission;
                requestPermissions(new String[]{permission}, REQUEST_CODE);
                return true;
            }
            return false;
        }

        @SuppressWarnings("deprecation")
        public PermissionRequestFragment() {super();}

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Retained so the instance and its pending permission survive activity recreation
            // instead of being rebuilt.
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Keeps a single fragment: a newly attached one removes the previous instance and
            // takes over the static reference.
            if (fragment != this)
            {
                if (fragment != null)
                {
                    FragmentTransaction trans = getFragmentManager().beginTransaction();
                    trans.remove(fragment);
                    trans.commit();
                }
                fragment = this;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            if (fragment == this)
            {
                fragment = null;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (handler != null && requestCode == REQUEST_CODE && permission != null)
            {
                // An empty array means the request was interrupted; it is reported as denied so
                // the queue does not stall.
                if (permissions.length == 0)
                {
                    final String perm = permission;
                    // Cleared before calling the handler because OnResult runs Next, which may
                    // immediately send the next request through this fragment.
                    permission = null;
                    handler.OnResult(perm, false);
                }
                else if (permissions[0].equals(permission))
                {
                    final String perm = permission;
                    permission = null;
                    handler.OnResult(perm, grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (handler != null)
            {
                // Picks up a request that could not be sent while paused, unless one is already in
                // flight.
                if (permission == null)
                {
                    String next = handler.NextPermission();
                    if (next != null)
                    {
                        Request(next);
                    }
                }
            }
        }
    }
}
