package com.obvovel.adsystem;

import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/** Represents raw server request.
 *  Handles request cancellation, retrieves response and validates it. */
@Keep
public class Request
{
    /** Wrapper for data send to server as request. */
    @Keep
    public static class Data
    {
        // set default params that will be attached to every ads request
        static void ApplyDefaultData(@NonNull JSONObject defaultData)
            { _defaultData = Utils.JSONExtend(_defaultData, defaultData, true); }
        /**
         * Stores a copy, so later top-level changes to the caller's object don't alter the
         * defaults. Null resets the defaults to an empty object.
         */
        static void ResetDefaultData(@Nullable JSONObject defaultData)
            { _defaultData = defaultData != null ? (Utils.JSONCopy(defaultData)) : (new JSONObject()); }
        /** true = append default data to this request [default]. */
        @Keep public void SetAddDefaults(boolean doAppend)
            { addDefaults = doAppend; }
        /** Set custom string instead of JSON object data. */
        @Keep public void SetRawData(@Nullable String rawData)
            { this.rawData = rawData; }
        /** Replace JSON object data.
         *  Is appended to default JSON object data if doAddDefaults param is true [default]. */
        @Keep public void SetData(@Nullable JSONObject data)
            { this.data = data != null ? data : new JSONObject(); }

        /** Construct from JSON object. */
        @Keep public Data(@NonNull JSONObject data)
            { this.data = data; }
        /** Construct from raw string data, all other params will be ignored. */
        @Keep public Data(@NonNull String rawData)
            { this.rawData = rawData; }
        /** Construct from JSON object toggling optional posting of default params. */
        @Keep public Data(@NonNull JSONObject data, boolean addDefaults)
            { this.data = data; this.addDefaults = addDefaults; }
        /** Construct empty request. */
        @Keep public Data()
            { }

        // check rawData, if null - compose string from JSON object
        /** Return string suitable to send to server.
         *  Performs appending right now, so avoid calling it multiple times. */
        @CheckResult @Keep @NonNull
        public String Build()
            {
                // Raw data wins, and both data and addDefaults are ignored. Otherwise the
                // request's own keys override the defaults: defaults {a:1, c:5} with data {a:2}
                // give {a:2, c:5}. JSONExtend works on a copy of data, so data itself is left
                // unchanged.
                if (rawData == null)
                    { return addDefaults ? Utils.JSONExtend(_defaultData, data).toString() : data.toString(); }
                else
                    { return rawData; }
            }

        @NonNull private JSONObject data = new JSONObject();
        @Nullable private String rawData = null;
        /** If true (default) - attaches default params to JSON object. */
        private boolean addDefaults = true;

        /**
         * Shared by every Data instance and read only when Build runs.
         */
        @NonNull static JSONObject _defaultData = new JSONObject();
    }
    /** Add handlers and control halting event notification. */
    @Keep public static class Listener
    {
        // cancellation is done, listener is detached from the request afterwards
        /* Private event handler to handle cancellation. */
        @WorkerThread
        protected void OnRequestCanceled()
            { }
        // request was unsuccessfull, maybe due to absence of network access
        /** Event handler to handle request error. */
        @WorkerThread
        protected void OnRequestFailed(@NonNull Error error)
            { }
        // server has responded, but before listener starts validating response, it asks if returned data should be validated at all
        /** Event handler to handle received data BEFORE validating.
         *  @return true (default) if data should be automatically validated (listener will be checked afterwards), otherwise - do it manually in this handler. */
        @WorkerThread
        protected boolean OnResponseReceived(@NonNull Pair<String, String> response)
            { return true; }
        // response validation was successfull
        /** Event handler to handle validation success. */
        @WorkerThread
        protected void OnResponseValidated(@NonNull String response)
            { }
        /** Event handler to handle validation failure. */
        @WorkerThread
        protected void OnResponseValidationFailed(@NonNull Pair<String, String> response)
            { }
    }

    /** Builds the request string from given data. */
    @Keep public Request(@NonNull Data data, @NonNull Connection connection)
    {
        // Built once here, so changes to the Data or to the defaults after construction don't
        // reach this request.
        requestString = data.Build();

        this.asConnection = connection;
    }
    /** Must be called before Start(). */
    @Keep public void SetListener(@Nullable Listener listener)
        { this.listener = listener; }
    /** Make request asynchronously. */
    @Keep public void Start()
        {
            // Every listener callback runs on this new thread, not on the caller's.
            thread = new Thread(new Runnable() {
                    /** Async worker thread method. */
                    @Override @WorkerThread
                    public void run()
                        {
                            Pair<String, String> response;
                            try
                                {
                                    // get response from server
                                    response = SendRequest();
                                }
                            catch (InterruptedIOException ex)
                                {
                                    // thread was interrupted, e.g. by Cancel()
                                    if (listener != null)
                                        { listener.OnRequestCanceled(); }
                                    // The listener is dropped after a cancellation or failure, so
                                    // no further callback can reach it.
                                    listener = null;
                                    return;
                                }
                            catch (IOException ex)
                                {
                                    if (listener != null)
                                        { listener.OnRequestFailed(new Error("Couldn't get response", ex)); }
                                    listener = null;
                                    return;
                                }

                            // check with listener if validation should be performed
                            if (listener != null && listener.OnResponseReceived(response))
                                {
                                    // A null result from Validate means validation failed. If
                                    // there is no listener, or OnResponseReceived returns false,
                                    // neither validation callback fires.
                                    String validated = asConnection.Validate(response);
                                    if (validated != null)
                                        { listener.OnResponseValidated(validated); }
                                    else
                                        { listener.OnResponseValidationFailed(response); }
                                }
                        }
                });
            thread.start();
        }
    /** Cancel this request. */
    @Keep public void Cancel()
        {
            // Only sets the interrupt flag. It takes effect before the next address is tried, or
            // when a blocking read throws InterruptedIOException. Once the response has been read,
            // validation and its callbacks still run.
            if (thread != null)
                { thread.interrupt(); }
        }

    // alternative way to perform a request
    /** Perform request on the calling thread, block until the end, then return result. */
    @CheckResult @Keep @WorkerThread @Nullable
    public Pair<String, String> SyncWithoutValidation()
        {
            // Every IOException becomes null here, including cancellation.
            try
                { return SendRequest(); }
            catch (IOException ex)
                { return null; }
        }
    /** Perform request on the calling thread, block until the end, then validate response and return result. */
    @CheckResult @Keep @WorkerThread @Nullable
    public String Sync()
        {
            // listener and detached thread are ignored
            Pair<String, String> pair = SyncWithoutValidation();
            // Null means either the send failed or validation failed; the caller can't tell which.
            return pair != null ? asConnection.Validate(pair) : null;
        }

    // tries addresses starting from current index until one responds or none are left
    @CheckResult @NonNull
    private Pair<String, String> SendRequest() throws IOException
        {
            // some addresses must be provided
            IOException exception = new IOException("No addresses provided");

            // The loop ends only by returning a response or by throwing. Every failed attempt
            // moves index on to the next address.
            while (true)
                {
                    // interrupted() clears the flag. A Cancel is therefore acted on once, at the
                    // start of an attempt.
                    if (Thread.interrupted())
                        { throw new InterruptedIOException("Canceled"); }

                    HttpURLConnection connection = null;
                    // check if address for this try is available
                    try
                        { connection = asConnection.BuildUrlConnection(requestString, index); }
                    catch (IOException ex)
                        {
                            exception = ex;
                            index += 1;
                            continue;
                        }

                    // A null connection means there is no address at this index. The last recorded
                    // failure is thrown, or "No addresses provided" if nothing was tried.
                    if (connection == null)
                        { throw exception; }

                    // Any status except 504 is read as the response. For error statuses
                    // getInputStream throws, and the IOException branch below moves on to the next
                    // address.
                    try
                        {
                            // on gateway timeout try the next address
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                                {
                                    // ask input stream and read everything from it
                                    String str = Utils.InputStreamToString(connection.getInputStream());
                                    String hash = connection.getHeaderField("Content-Hash");
                                    // A missing Content-Hash header becomes an empty string, so
                                    // the second value is never null.
                                    return Pair.create(str, hash != null ? hash : "");
                                }
                            exception = new IOException("Gateway timeout");
                            index += 1;
                        }
                    catch (SocketTimeoutException ex)
                        {
                            // SocketTimeoutException extends InterruptedIOException, so it must be
                            // caught first. Otherwise a timeout would be reported as a
                            // cancellation.
                            exception = ex;
                            index += 1;
                        }
                    catch (InterruptedIOException ex)
                        { throw ex; /* this can be due to manual thread interruption */ }
                    catch (IOException ex)
                        {
                            exception = ex;
                            index += 1;
                        }
                }
        }

    /**
     * Kept across sends and never reset, so a later send on this Request starts where the previous
     * one stopped.
     */
    private int index = 0;
    @NonNull private final String requestString;
    @NonNull private final Connection asConnection;
    @Nullable private Listener listener = null;
    @Nullable private Thread thread = null;
}
