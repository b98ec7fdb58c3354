package com.obvovel.adsystem;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to communicate with the saves server that saves progress to the cloud.
 */
@Keep
public class Saves extends Module {
    /**
     * Milliseconds each Write pushes the target forward.
     */
    private final static int BATCH_TIME = 3000;
    /**
     * Max batching window as a multiple of srefresh.
     */
    private final static int MAX_BATCH_MUL = 2;
    /**
     * Lowest allowed srefresh, in milliseconds.
     */
    private final static int MIN_DELAY = 15000;

    @NonNull
    private static final String TAG = "AdSystem: Saves";
    @NonNull
    private final Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {
            // The looper must exist before MyHandler is built, so the handler posts its runnables
            // to this worker thread.
            Looper.prepare();
            Saves.this.handler = new MyHandler();
            // Notifies only after the handler is set, so the constructor never continues with a
            // null handler.
            synchronized (state) {
                state.notify();
            }
            Looper.loop();
        }
    });
    @NonNull
    private final State state = new State();
    @Nullable
    private Connection connection = null;
    @Nullable
    private Handler handler = null;
    /**
     * Times from elapsedRealtime, in milliseconds. A max of 0 means no batch window is open.
     */
    private long min = 0, max = 0, target = 0;
    private long currentStamp = 0;
    private long stampUpdate = 0;
    /**
     * Minimum gap between requests, in milliseconds.
     */
    private long srefresh = MIN_DELAY;
    @Nullable
    private Runnable scheduled = null;
    @NonNull
    private ESaveState saveState = ESaveState.DISCONNECTED;

    @Nullable
    final ISaves listener;

    /**
     * Listener for the events of the Saves module.
     */
    @Keep
    public interface ISaves {

        /**
         * <p>This callback is called whenever the Saves class connects to the server successfully with a user ID, as in when {@link Saves#SetPlayerId(String)} is
         * called once and when a new user ID is applied to an existing connection.</p>
         *
         * @param playerId The user ID that the controller has connected to the server with-- this is the same value that was passed to {@link Saves#SetPlayerId(String)}.
         */
        void OnPlayerConnect(String playerId);

        /**
         * <p>This callback is called whenever the Saves class attempts to connect to the server with a player ID, but fails.</p>
         */
        void OnPlayerConnectionError();

        /**
         * <p>This callback is called whenever the Saves class disconnects from the current player ID.</p>
         */
        void OnPlayerDisconnect();

        /**
         * <p>This callback is called whenever there is a conflict trying to save data to the cloud.</p>
         *
         * @param id        A number to identify the conflict-- pass this value when calling ResolveConflict.
         * @param data      A byte array that represents the data that had been previously saved to the cloud.
         * @param timestamp A timestamp indicating when the data was saved.
         * @param did       A String meant to identify the device that saved the data to the cloud.
         */
        void OnSavesConflict(int id, byte[] data, int timestamp, String did);

        /**
         * <p>This callback is called whenever the Saves class attempts to save data to the cloud, but fails.</p>
         */
        void OnSavesConnectionError();

        /**
         * <p>This callback is called once the Saves class has received its server list and is ready to communicate with the cloud.</p>
         */
        void OnSavesModuleReady();

        void OnSavesStateChanged(ESaveState state);
    }


    /**
     * BUSY marks a pass in flight, CONFLICT blocks writes, FORCE skips batching, RECONNECT reloads
     * the same player, and PRESERVE adds the conflict field to the next write.
     */
    enum EFlags {
        PRESERVE,
        FORCE,
        CONFLICT,
        BUSY,
        RECONNECT
    }

    /**
     * This enumerable represents the current state of the communication with the server that saves data to the cloud.
     */
    @Keep
    public enum ESaveState {

        /**
         * <p>This state indicates that the class is ready to save data to the cloud, but no data is present to save.</p>
         */
        IDLE(0),

        /**
         * This state indicates that the class is not ready to save data to the cloud and currently has no connection to the cloud.
         */
        DISCONNECTED(1),

        /**
         * <p>This state indicates that the class is currently connecting to the cloud, but is not ready to save data yet.</p>
         */
        CONNECTING(2),

        /**
         * <p>This state indicates that the class currently has data to save to the cloud, but has not started saving yet.</p>
         */
        WRITE_PENDING(3),

        /**
         * <p>This state indicates that the class is currently saving to the cloud.</p>
         */
        WRITING(4),

        /**
         * <p>This state indicates that saving resulted in a conflict that has to be resolved with {@link Saves#ResolveConflict(int, byte[], boolean, boolean)}.</p>
         */
        CONFLICT(5);

        private final int value;

        /**
         * Constructor for {@link Saves.ESaveState}
         *
         * @param value an integer identifying the state
         */
        ESaveState(int value) {
            this.value = value;
        }

        /**
         * @return the integer value of this state.
         */
        public int asInt() {
            return value;
        }
    }


    /**
     * Constructor for {@link Saves}
     *
     * @param communicator The Communicator instance that the AdSystem should use for communication.
     * @param listener     The listener to invoke callbacks on.
     */
    @Keep
    public Saves(@NonNull Communicator communicator, @Nullable ISaves listener) {
        super(communicator, "Saves");
        this.listener = listener;
        // The lock is held while the thread starts, so the worker cannot call notify before this
        // thread is waiting. Wait releases the lock and returns once the handler has been
        // assigned.
        synchronized (this.state) {
            this.thread.start();
            try {
                this.state.wait();
            } catch (InterruptedException ex) {
            }
        }
        this.PostInit();
    }

    private void SetSaveState(final ESaveState state, final boolean force, boolean async) {
        Runnable cb = new Runnable() {

            @Override
            public void run() {
                synchronized (Saves.this.state) {
                    // Listeners hear only real changes; setting the same state again does nothing.
                    if (Saves.this.saveState == state) {
                        return;
                    }
                    // Without force, a CONNECTING or WRITE_PENDING state is kept. Worker-side
                    // changes pass force true to override it.
                    if (!force && (Saves.this.saveState == ESaveState.CONNECTING || Saves.this.saveState == ESaveState.WRITE_PENDING))
                        return;
                    Saves.this.saveState = state;
                }
                if (Saves.this.listener != null) {
                    Saves.this.listener.OnSavesStateChanged(state);
                }
            }
        };
        if (async) {
            // Async changes are applied later through the AdSystem callback queue, so a caller
            // holding the state lock does not run the listener itself.
            Saves.this.GetAdSystem().AddCallback(cb);
        } else {
            cb.run();
        }
    }

    @CheckResult
    private long _check() {
        synchronized (this.state) {
            // FORCE or RECONNECT skip the batching delay, and the method returns 0.
            if (Collections.disjoint(EnumSet.of(EFlags.FORCE, EFlags.RECONNECT), this.state.flags)) {
                // True only when tpid equals pid, or both are null. Otherwise a login or logout is
                // due, and the method returns 0.
                if ((this.state.tpid != null || this.state.pid == null) && (this.state.tpid == null || this.state.tpid.equals(this.state.pid))) {
                    if (this.state.local == null) {
                        // -1 means there is nothing to do, and callers then schedule nothing.
                        return -1;
                    }
                    // Delay until the next request: target, capped at max, but never earlier than
                    // min. With min at 110000, target at 103000 and max at 130000 ms, the result
                    // is 110000 minus now, clamped to 0.
                    return Math.max(Math.max(Math.min(target, max), min) - SystemClock.elapsedRealtime(), 0);
                }
            }
        }
        return 0;
    }

    @WorkerThread
    private boolean _login(@NonNull final Runnable onFinish) {
        // Requires a connection, which exists only after a server list has been received.
        Assert.assertNotNull(connection);
        final String pid;
        synchronized (this.state) {
            // Login runs only when a player was requested and none is connected. Logout must have
            // cleared pid first.
            if (this.state.tpid == null || this.state.pid != null) {
                return false;
            }
            pid = this.state.tpid;
            this.SetSaveState(ESaveState.CONNECTING, true, true);
        }
        if (IsTestMode()) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.d(TAG, "Connecting with player id: " + pid);
                Log.d(TAG, "Loading player data for: " + pid);
            }
        }
        final JSONObject request = new JSONObject();
        Utils.JSONPut(request, "cm", "save");
        Utils.JSONPut(request, "uid", pid);
        // Login sends the save command with an empty save. The status of the reply tells whether a
        // cloud copy exists.
        Utils.JSONPut(request, "sh", this.hash(new byte[0]));
        Utils.JSONPut(request, "save", "");
        final String response = this.connection.SyncRequest(new Request.Data(request));
        final JSONObject json;
        synchronized (this.state) {
            // Login also counts as a request for min, so a write that follows a login waits at
            // least srefresh.
            this.min = SystemClock.elapsedRealtime() + this.srefresh;
            this.max = 0;
        }
        if (response != null) {
            json = Utils.JSONParse(response);
        } else {
            json = null;
        }
        if (json == null) {
            if (IsTestMode()) {
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "Couldn't connect.");
                }
            }
            this.GetAdSystem().AddCallback(new Runnable() {

                @Override
                public void run() {
                    if (Saves.this.listener != null) {
                        Saves.this.listener.OnPlayerConnectionError();
                    }
                    Saves.this.SetSaveState(ESaveState.DISCONNECTED, true, false);
                    onFinish.run();
                }
            });
            return true;
        }
        this.updateServersListFromJson(json);
        this.currentStamp = json.optLong("Stamp");
        this.stampUpdate = SystemClock.elapsedRealtime();
        String status = json.optString("status", "Unknown");
        if (IsTestMode()) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.d(TAG, "Status: " + status);
            }
        }
        switch (status) {
            case "OK":
                if (IsTestMode()) {
                    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                        Log.d(TAG, "No save in cloud");
                        Log.d(TAG, "Connected successfully.");
                    }
                }
                this.GetAdSystem().AddCallback(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (Saves.this.state) {
                            Saves.this.state.pid = pid;
                            Saves.this.state.sid = Utils.OptIntFormJson(json, "sid", 0);
                            Saves.this.state.remote = new byte[0];
                            Saves.this.state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                            // With no cloud copy, this device's id is recorded. The fail branch
                            // records the id sent by the server instead.
                            Saves.this.state.did = Communicator().GetDeviceID();
                            Saves.this.state.flags.remove(EFlags.RECONNECT);
                        }
                        if (Saves.this.listener != null) {
                            Saves.this.listener.OnPlayerConnect(pid);
                        }
                        Saves.this.SetSaveState(ESaveState.IDLE, true, false);
                        onFinish.run();
                    }
                });
                return true;
            // With a sid, this reply holds an existing cloud save. Without a sid, control leaves
            // the switch and reports a connection error.
            case "fail":
                if (json.has("sid")) {
                    final byte[] data;
                    String save = json.optString("save", "");
                    // An empty save field gives empty data. A save that fails Base64 decoding
                    // becomes an empty array, which decompress also turns into empty data.
                    if (save.length() == 0) {
                        data = new byte[0];
                    } else {
                        byte[] tmp;
                        try {
                            tmp = Base64.decode(save);
                        } catch (final Base64DecoderException ex) {
                            tmp = new byte[0];
                        }
                        data = this.decompress(tmp);
                    }
                    this.GetAdSystem().AddCallback(new Runnable() {

                        @Override
                        public void run() {
                            synchronized (Saves.this.state) {
                                Saves.this.state.pid = pid;
                                Saves.this.state.sid = Utils.OptIntFormJson(json, "sid", 0);
                                Saves.this.state.remote = data;
                                Saves.this.state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                                Saves.this.state.did = json.optString("did", "");
                                Saves.this.state.flags.remove(EFlags.RECONNECT);
                            }
                            if (Saves.this.listener != null) {
                                Saves.this.listener.OnPlayerConnect(pid);
                            }
                            Saves.this.SetSaveState(ESaveState.IDLE, true, false);
                            onFinish.run();
                        }
                    });
                    return true;
                } else {
                    if (IsTestMode()) {
                        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                            Log.d(TAG, "No save in cloud");
                        }
                    }
                }
        }
        if (IsTestMode()) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.d(TAG, "Couldn't connect");
            }
        }
        this.GetAdSystem().AddCallback(new Runnable() {

            @Override
            public void run() {
                if (Saves.this.listener != null) {
                    Saves.this.listener.OnPlayerConnectionError();
                }
                Saves.this.SetSaveState(ESaveState.DISCONNECTED, true, false);
                onFinish.run();
            }
        });
        return true;
    }

    @WorkerThread
    private boolean _logout(@NonNull final Runnable onFinish) {
        final String pid;
        synchronized (this.state) {
            // Logout waits while local data is pending, so that data is saved under the old player
            // before the switch.
            if (this.state.pid == null || this.state.local != null) {
                return false;
            }
            // Logs out when a different player was requested, or when RECONNECT asks to reload the
            // same player.
            if (!this.state.pid.equals(this.state.tpid) || this.state.flags.contains(EFlags.RECONNECT)) {
                pid = this.state.pid;
            } else {
                return false;
            }
        }
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Disconnecting with player id: " + pid);
        this.GetAdSystem().AddCallback(new Runnable() {

            @Override
            public void run() {
                synchronized (Saves.this.state) {
                    Saves.this.state.pid = null;
                    Saves.this.state.sid = null;
                    Saves.this.state.did = null;
                    Saves.this.state.remote = null;
                    // BUSY is left for onFinish to clear. Tpid is kept so that the following login
                    // can use it.
                    Saves.this.state.flags.removeAll(Arrays.asList(new Saves.EFlags[]{
                            EFlags.RECONNECT,
                            EFlags.FORCE,
                            EFlags.PRESERVE,
                            EFlags.CONFLICT}));
                }
                if (Saves.this.listener != null) {
                    Saves.this.listener.OnPlayerDisconnect();
                }
                Saves.this.SetSaveState(ESaveState.DISCONNECTED, true, false);
                onFinish.run();
            }
        });
        return true;
    }

    private void _perform() {
        final Runnable r;
        long delay;
        synchronized (this.state) {
            // A pass already in progress reschedules through r when it finishes.
            if (this.state.flags.contains(EFlags.BUSY)) {
                return;
            }
            if ((delay = this._check()) < 0) {
                return;
            }
            if (delay > 0) {
                this._schedule(delay);
                return;
            }
            // BUSY stays set until r runs, which happens at the end of the posted callback after
            // the state is updated. Only one request is ever in flight.
            this.state.flags.add(EFlags.BUSY);
            r = new Runnable() {
                @Override
                public void run() {
                    synchronized (Saves.this.state) {
                        Saves.this.state.flags.remove(EFlags.BUSY);
                        // Reschedules after every operation, so the next step of a player switch,
                        // or a newer write, runs without another public call.
                        Saves.this._schedule();
                    }
                }
            };
        }
        // Order matters. Pending data is written for the connected player first, _logout refuses
        // while data is pending, and _login needs no player connected. A player switch therefore
        // runs write, then logout, then login, over successive passes.
        if (this._write(r)) {
            return;
        }
        if (this._logout(r)) {
            return;
        }
        if (this._login(r)) {
            return;
        }
        r.run();
    }

    private void _schedule() {
        synchronized (this.state) {
            // While BUSY, nothing is scheduled here. The completion runnable in _perform
            // reschedules when the pass ends.
            if (!this.state.flags.contains(EFlags.BUSY)) {
                long delay = this._check();
                if (delay >= 0)
                    this._schedule(delay);
            }
        }
    }

    private void _schedule(@IntRange(from = 0) long delay) {
        Assert.assertNotNull(this.handler);
        synchronized (this.state) {
            // At most one run is queued. A newer schedule replaces the earlier one.
            if (scheduled != null) {
                handler.removeCallbacks(scheduled);
                scheduled = null;
            }
            if (IsTestMode()) {
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "Scheduling after " + delay * 0.001 + " seconds");
                }
            }
            scheduled = new Runnable() {
                @Override
                public void run() {
                    synchronized (Saves.this.state) {
                        // Clears the field only if it was not replaced in the meantime, so a newer
                        // queued run is not forgotten.
                        if (scheduled == this) {
                            scheduled = null;
                        }
                    }
                    Saves.this._perform();
                }
            };
            this.handler.postDelayed(scheduled, delay);
        }
    }

    private boolean _write(@NonNull final Runnable onFinish) {
        final byte[] data;
        final boolean preserve, force;
        synchronized (this.state) {
            if (this.state.pid == null || this.state.local == null || this.state.flags.contains(EFlags.CONFLICT)) {
                return false;
            }
            data = this.state.local;
            // Local is taken and cleared, so a Write made during the request becomes a new pending
            // save rather than being overwritten by this one.
            this.state.local = null;
            preserve = this.state.flags.contains(EFlags.PRESERVE);
            force = this.state.flags.contains(EFlags.FORCE);
            this.state.flags.removeAll(Arrays.asList(new EFlags[]{EFlags.PRESERVE, EFlags.FORCE}));
            this.SetSaveState(ESaveState.WRITING, true, true);
        }
        Assert.assertNotNull(this.connection);
        String save = Base64.encode(this.compress(data));
        String saveHash;
        try {
            // The hash covers the Base64 text, not the raw data.
            saveHash = Utils.AsHex(MessageDigest.getInstance("MD5").digest(save.getBytes()));
        } catch (final NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
        final JSONObject request = new JSONObject();
        Utils.JSONPut(request, "cm", "save");
        Utils.JSONPut(request, "uid", this.state.pid);
        Utils.JSONPut(request, "sh", saveHash);
        Utils.JSONPut(request, "save", save);
        // Sends the sid of the last cloud copy this instance knows of. A fail reply with a sid
        // marks a conflict.
        if (this.state.sid != null) {
            Utils.JSONPut(request, "sid", this.state.sid.toString());
        }
        if (preserve) {
            // PRESERVE, set when ResolveConflict is called with local true, adds the conflict
            // field to this request.
            Utils.JSONPut(request, "conflict", "1");
        }
        final String response = this.connection.SyncRequest(new Request.Data(request));
        synchronized (this.state) {
            // The next request is never sent sooner than srefresh after this one returns. Max is
            // reset, so the next Write opens a new batch window.
            this.min = SystemClock.elapsedRealtime() + this.srefresh;
            this.max = 0;
        }
        final JSONObject json;
        if (response != null) {
            json = Utils.JSONParse(response);
        } else {
            json = null;
        }
        if (json == null) {
            synchronized (this.state) {
                // After a failed request the data is put back only if no newer Write arrived,
                // together with its PRESERVE and FORCE flags.
                if (this.state.local == null) {
                    this.state.local = data;
                    if (preserve) {
                        this.state.flags.add(EFlags.PRESERVE);
                    }
                    if (force) {
                        this.state.flags.add(EFlags.FORCE);
                    }
                }
            }
            this.GetAdSystem().AddCallback(new Runnable() {

                @Override
                public void run() {
                    if (Saves.this.listener != null) {
                        Saves.this.listener.OnSavesConnectionError();
                    }
                    Saves.this.SetSaveState(ESaveState.IDLE, true, false);
                    onFinish.run();
                }
            });
            return true;
        }
        this.updateServersListFromJson(json);
        this.currentStamp = json.optLong("Stamp");
        this.stampUpdate = SystemClock.elapsedRealtime();
        String status = json.optString("status", "Unknown");
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Status: " + status);
        switch (status) {
            case "OK":
                this.GetAdSystem().AddCallback(new Runnable() {

                    @Override
                    public void run() {
                        boolean hasLocal;
                        synchronized (Saves.this.state) {
                            Saves.this.state.sid = Utils.OptIntFormJson(json, "sid", 0);
                            // After success the written data becomes the remote copy, attributed
                            // to this device.
                            Saves.this.state.remote = data;
                            Saves.this.state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                            Saves.this.state.did = Saves.this.Communicator().GetDeviceID();
                            hasLocal = Saves.this.state.local != null;
                            if (IsTestMode()) {
                                if (Saves.this.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                                    Log.d(TAG, "Saved successfully. New sid: " + String.valueOf(Saves.this.state.sid));
                                }
                            }
                        }
                        // A Write that arrived during the request keeps the state at
                        // WRITE_PENDING.
                        Saves.this.SetSaveState(hasLocal ? ESaveState.WRITE_PENDING : ESaveState.IDLE, true, false);
                        onFinish.run();
                    }
                });
                return true;
            case "fail":
                if (json.has("sid")) {
                    if (IsTestMode()) {
                        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                            Log.d(TAG, "Conflict while saving");
                        }
                    }
                    final byte[] decoded;
                    try {
                        decoded = Saves.this.decompress(Base64.decode(json.optString("save", "")));
                    } catch (final Base64DecoderException ex) {
                        throw new RuntimeException(ex);
                    }
                    this.GetAdSystem().AddCallback(new Runnable() {

                        @Override
                        public void run() {
                            synchronized (Saves.this.state) {
                                Saves.this.state.remote = decoded;
                                Saves.this.state.sid = Utils.OptIntFormJson(json, "sid", 0);
                                Saves.this.state.did = json.optString("did", "");
                                Saves.this.state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                                // The conflict drops local data and sets CONFLICT. That blocks
                                // _write and makes Write throw until ResolveConflict runs.
                                Saves.this.state.local = null;
                                Saves.this.state.flags.add(EFlags.CONFLICT);
                            }
                            if (Saves.this.listener != null) {
                                Saves.this.listener.OnSavesConflict(Saves.this.state.sid, Saves.this.state.remote, Saves.this.state.timestamp, Saves.this.state.did);
                            }
                            Saves.this.SetSaveState(ESaveState.CONFLICT, true, false);
                            onFinish.run();
                        }
                    });
                    return true;
                } else {
                    if (IsTestMode()) {
                        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                            Log.d(TAG, "Unknown status");
                        }
                    }
                }
                break;
            default:
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "Unknown status");
                }
                break;
        }
        // No callback is posted on this path, so onFinish runs directly on the worker thread.
        onFinish.run();
        return true;
    }

    @CheckResult
    @NonNull
    private byte[] compress(@NonNull byte[] data) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Original: " + data.length);
        }
        Deflater compresser = new Deflater();
        compresser.setInput(data);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        // Finish is called before the loop, so deflate drains all the output and finished
        // eventually turns true.
        compresser.finish();
        byte[] buf = new byte[1024];
        while (!compresser.finished()) {
            int byteCount = compresser.deflate(buf);
            bos.write(buf, 0, byteCount);
        }
        data = bos.toByteArray();
        // End releases the native zlib memory. The Deflater is not used again.
        compresser.end();
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Compressed: " + data.length);
        }
        return data;
    }

    @CheckResult
    @NonNull
    private byte[] decompress(@NonNull byte[] data) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Original: " + data.length);
        }
        Inflater decompresser = new Inflater();
        decompresser.setInput(data);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        byte[] buf = new byte[1024];
        while (!decompresser.finished()) {
            int byteCount;
            try {
                byteCount = decompresser.inflate(buf);
            } catch (DataFormatException e) {
                // Malformed input yields an empty array rather than an exception.
                return "".getBytes();
            }
            // Empty or truncated input can never finish inflating
            if (byteCount == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                decompresser.end();
                return "".getBytes();
            }
            bos.write(buf, 0, byteCount);
        }
        data = bos.toByteArray();
        decompresser.end();
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Decompressed: " + data.length);
        }
        return data;
    }

    @CheckResult
    @Nullable
    private String hash(@NonNull byte[] data) {
        try {
            return Utils.AsHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (final NoSuchAlgorithmException ex) {
            // Assert.fail throws, so the null return below is not reached through this path.
            Assert.fail("MD5 not supported");
        }
        return null;
    }

    private void updateServersListFromJson(@NonNull JSONObject json) {
        final JSONArray arr;
        try {
            arr = json.getJSONArray("SV");
        } catch (final JSONException ex) {
            return;
        }
        if (arr.length() == 0) {
            return;
        }
        ArrayList<URL> urlCache = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            String addr;
            byte[] bytes;
            try {
                addr = arr.getString(i);
            } catch (final JSONException ex) {
                continue;
            }
            try {
                bytes = Base64.decode(addr);
            } catch (final Base64DecoderException ex) {
                continue;
            }
            // Each entry is a Base64 base address, and the update path is appended to it. Entries
            // that fail to decode or form a URL are skipped.
            addr = new String(bytes, Charset.forName("UTF-8")) + "/UDS/update_hd.php";
            URL url;
            try {
                url = new URL(addr);
            } catch (MalformedURLException e) {
                continue;
            }
            urlCache.add(url);
        }
        // The connection is replaced only when at least one valid URL was found. A missing or
        // empty list keeps the current one.
        if (urlCache.size() != 0) {
            // OnSavesModuleReady fires only the first time a connection is created.
            final boolean isPreload = this.connection == null;
            this.connection = new Connection(urlCache.toArray(new URL[urlCache.size()]));
            if (isPreload) {
                this.GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (Saves.this.listener != null)
                            Saves.this.listener.OnSavesModuleReady();
                    }
                });
            }
        }
    }

    /**
     * Forces the Saves class to try to write pending data to the cloud as soon as possible without waiting for the batching delay.
     */
    @Keep
    public void Flush() {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Forcing write to server");
        synchronized (this.state) {
            // FORCE makes _check return 0, so pending data goes out on the next pass. The flag is
            // cleared when a write takes it.
            this.state.flags.add(EFlags.FORCE);
            this._schedule();
        }
    }

    /**
     * @return The device ID of the device that saved the data currently in the cloud.
     */
    @CheckResult
    @Keep
    @NonNull
    public String GetDeviceId() {
        synchronized (this.state) {
            Assert.assertNotNull(this.state.did);
            return this.state.did;
        }
    }

    /**
     * @return The timestamp last received from the cloud.
     */
    @CheckResult
    @Keep
    public long GetLastResponseTimestamp() {
        return this.currentStamp;
    }

    /**
     * @return The server time in seconds, estimated from the last cloud response, or 0 if no response has been received yet.
     */
    @CheckResult
    @Keep
    public long GetServerTime() {
        if (this.currentStamp != 0) {
            // Stamp is in seconds and elapsed time in milliseconds, truncated. A stamp of 1000
            // read 2500 ms ago gives 1002.
            return (this.currentStamp + ((SystemClock.elapsedRealtime() - this.stampUpdate) / 1000));
        } else {
            return 0;
        }
    }

    /**
     * @return The timestamp of the data currently saved in the cloud.
     */
    @CheckResult
    @Keep
    public long GetTimestamp() {
        synchronized (this.state) {
            return this.state.timestamp;
        }
    }

    /**
     * @return {@code true} if a save conflict is waiting to be handled with {@link Saves#ResolveConflict(int, byte[], boolean, boolean)}.
     */
    @CheckResult
    @Keep
    public boolean IsConflictPending() {
        synchronized (this.state) {
            return this.state.flags.contains(EFlags.CONFLICT);
        }
    }

    /**
     * @return {@code true} if a user ID is presently loaded.
     */
    @CheckResult
    @Keep
    public boolean IsPlayerSet() {
        synchronized (this.state) {
            return this.state.pid != null;
        }
    }

    /**
     * @return {@code true} if data is waiting to be saved to the cloud.
     */
    @CheckResult
    @Keep
    public boolean IsSavePending() {
        synchronized (this.state) {
            return this.state.local != null;
        }
    }

    /**
     * @return the data that is currently saved in the cloud.
     */
    @CheckResult
    @Keep
    @NonNull
    public byte[] Read() {
        synchronized (this.state) {
            Assert.assertNotNull(this.state.remote);
            return this.state.remote;
        }
    }


    /*
     * (non-Javadoc)
     * @see com.obvovel.adsystem.Module#Refresh(int, org.json.JSONObject)
     */
    @Override
    protected void Refresh(int progressId, @NonNull JSONObject json) {
        this.updateServersListFromJson(json);
        Number val;
        Object obj = json.opt("srefresh");
        if (obj instanceof Number) {
            val = (Number) obj;
        } else if (obj instanceof String) {
            try {
                val = Integer.valueOf((String) obj);
            } catch (final NumberFormatException ex) {
                val = null;
            }
        } else {
            val = null;
        }
        if (val != null) {
            // The value has a floor of MIN_DELAY. A setting of "5000" gives 15000 ms, and
            // non-numeric values leave srefresh unchanged.
            this.srefresh = Math.max(val.intValue(), MIN_DELAY);
        }
    }


    /*
     * (non-Javadoc)
     * @see com.obvovel.adsystem.Module#RefreshFromCache(org.json.JSONObject, long, long)
     */
    @Override
    protected void RefreshFromCache(@NonNull JSONObject json, long cacheTimestamp, long cacheUptime) {
        this.updateServersListFromJson(json);
    }

    /**
     * <p>Resolves a pending conflict by scheduling the given data to be written to the cloud.</p>
     * <p>While a conflict is pending, no data can be written to the cloud.</p>
     *
     * @param id    the id from the callback to indicate that this is the intended conflict that this is resolving
     * @param data  the data to save to the cloud
     * @param force whether the local data was chosen; only used for logging
     * @param local {@code true} sends the data to the cloud with the conflict flag set
     */
    @Keep
    public void ResolveConflict(int id, @NonNull byte[] data, boolean force, boolean local) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Requested" + (force ? " local " : " ") + "conflict(" + id + ") resolution with " + Arrays.toString(data));
        synchronized (this.state) {
            Assert.assertNotNull(this.state.sid);
            if (!this.IsConflictPending()) {
                throw new RuntimeException("No conflict to resolve.");
            }
            // The id must equal the sid stored from the conflict reply.
            if (id != this.state.sid) {
                throw new RuntimeException("Conflict id does not match.");
            }
            this.state.local = data;
            if (local) this.state.flags.add(EFlags.PRESERVE);
            this.state.flags.remove(EFlags.CONFLICT);
            // Force is false, so a CONNECTING or WRITE_PENDING state is not overwritten.
            this.SetSaveState(ESaveState.WRITE_PENDING, false, true);
            if (this.max == 0) {
                this.max = SystemClock.elapsedRealtime() + this.srefresh * MAX_BATCH_MUL;
            }
            this.target = SystemClock.elapsedRealtime() + BATCH_TIME;
            this._schedule();
        }
    }

    /**
     * <p>Sets the player ID whose data is loaded from and saved to the cloud; until a player ID is set, no saves data can be written to or read from the cloud.</p>
     * <p>The connection with the new player ID is made asynchronously on the next Saves operation.</p>
     *
     * @param pid The player ID associated with the data to load from the cloud on the next Saves operation.
     */
    @Keep
    public void SetPlayerId(@Nullable String pid) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Preconnecting with player id: " + pid);
        synchronized (this.state) {
            this.state.tpid = pid;
            // RECONNECT is set when the requested player is the one already connected, or when
            // both are null. It forces a logout and login so the cloud copy is read again. A
            // different id is handled by the tpid and pid mismatch instead.
            if ((this.state.tpid == null && this.state.pid == null) || (this.state.tpid != null && this.state.tpid.equals(this.state.pid))) {
                this.state.flags.add(EFlags.RECONNECT);
            }
            this._schedule();
        }
    }

    /**
     * <p>This method is equivalent to calling {@link Saves#SetPlayerId(String)} with {@code null} as its argument.</p>
     */
    @Keep
    public void UnsetPlayerId() {
        this.SetPlayerId(null);
    }

    /**
     * Calling this writes new data to save to the cloud as soon as possible, but the data is batched before saving.
     * <p>If no player is connected or {@link Saves#IsConflictPending()} returns {@code true}, this will throw an exception.</p>
     *
     * @param data The data to save to the cloud for the current user ID.
     */
    @Keep
    public void Write(@NonNull byte[] data) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Requested write for " + Arrays.toString(data));
        synchronized (this.state) {
            // IsPlayerSet and IsConflictPending lock the same object again. Java monitors are
            // reentrant, so this nesting does not block.
            if (!this.IsPlayerSet()) {
                throw new RuntimeException("Cannot write while not connected.");
            }
            if (this.IsConflictPending()) {
                throw new RuntimeException("Cannot write while conflict is pending.");
            }
            // Only the latest data is kept. An earlier unsent Write is replaced.
            this.state.local = data;
            this.SetSaveState(ESaveState.WRITE_PENDING, false, true);
            // Max is set only by the first Write after a request. Later writes move target forward
            // by BATCH_TIME but cannot pass max. With srefresh at 15000 ms, data waits at most
            // 30000 ms after that first Write.
            if (this.max == 0) {
                this.max = SystemClock.elapsedRealtime() + this.srefresh * MAX_BATCH_MUL;
            }
            this.target = SystemClock.elapsedRealtime() + BATCH_TIME;
            this._schedule();
        }
    }

    /**
     * All fields are guarded by this object's monitor. Tpid is set by SetPlayerId and pid only by
     * a successful login. Local holds unsent data and remote the last cloud copy.
     */
    private class State {

        @Nullable
        private String tpid = null, pid = null, did = null;
        @Nullable
        private Integer sid = null;
        @Nullable
        private byte[] local = null, remote = null;
        private int timestamp = 0;
        @NonNull
        private EnumSet<EFlags> flags = EnumSet.noneOf(EFlags.class);

        protected State() {
        }
    }

    /**
     * Only carries posted runnables, which run without reaching handleMessage.
     */
    private static class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

        }
    }
}
