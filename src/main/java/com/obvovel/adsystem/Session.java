/*
 * Keeps at most one server request in flight on behalf of a caller and turns that request's
 * callbacks into session-level events. Request() cancels any previous request, stores the caller's
 * tag and starts a new one through the connection, with this session as its request listener. Each
 * request callback clears the stored request and tag under the lock, then calls the session
 * listener outside the lock, passing the tag back. Because OnResponseReceived is not overridden,
 * every received response goes on to validation, which ends in either OnResponseValidated or
 * OnResponseValidationFailed.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

/** Tracks responses from server, handles cancellation.
 *  Allows only one managed ongoing request - requesting while request is ongoing
 *  cancels current request! */
@Keep
public class Session extends Request.Listener
{
//****************************************************************************
//**** Lifecycle ****
    @Keep public static class Listener
    {
        // invoked after request has succesfully finished
        protected void OnSessionUpdated(@NonNull String response, @Nullable Object userData)
            { }
        // invoked when request failed or its response couldn't be validated
        protected void OnSessionFailed(@NonNull Error error, @Nullable Object userData)
            { }
        // invoked after request is canceled
        protected void OnSessionCanceled(@Nullable Object userData)
            { }
    }

    /** Models single session that tracks single ongoing request. */
    @Keep public Session(@NonNull Connection connection)
        { this.connection = connection; }

    /** Cancels ongoing request if exists, calls cancellation handler. */
    @Keep public void Cancel()
        {
            // The lock serialises this with Request() and the callbacks, which run on the
            // request's worker thread.
            synchronized (lock)
                {
                    if (request != null)
                        {
                            request.Cancel();
                            // The tag is kept here; it is cleared and handed to OnSessionCanceled
                            // once the request's cancellation callback arrives.
                            request = null;
                        }
                }
        }
    /** Set single session event handler or remove it (set null). */
    @Keep public void SetListener(@Nullable Listener listener)
        {
            synchronized (lock)
                { this.listener = listener; }
        }

    /** Creates request with given data. */
    @Keep public void Request(@NonNull Request.Data data)
        { Request(data, null); }
    /** Creates request with given data and associated tag. */
    @Keep public void Request(@NonNull Request.Data data, @Nullable Object userData)
        {
            synchronized (lock)
                {
                    if (request != null)
                        {
                            // The old request is detached before cancelling so that its late
                            // cancellation callback can't clear the tag and request about to be
                            // stored for the new request.
                            request.SetListener(null);
                            request.Cancel();
                        }

                    this.userData = userData;
                    // This session is passed as the request listener, so the overridden handlers
                    // below receive the outcome.
                    request = connection.RequestStartWithListener(data, this);
                }
        }
//****************************************************************************
//**** Internal ****
    @Override public void OnRequestCanceled()
        {
            Listener listener_;
            Object userData_;

            synchronized (lock)
                {
                    // Listener and tag are read and reset under the lock, and the handler runs
                    // after it is released, so a slow or blocking handler never holds the lock
                    // against threads calling Cancel or Request.
                    listener_ = listener;
                    userData_ = userData;
                    userData = null;
                    request = null;
                }

            if (listener_ != null)
                { listener_.OnSessionCanceled(userData_); }
        }
    @Override public void OnRequestFailed(@NonNull Error error)
        {
            Listener listener_;
            Object userData_;

            synchronized (lock)
                {
                    listener_ = listener;
                    userData_ = userData;
                    userData = null;
                    request = null;
                }

            if (listener_ != null)
                { listener_.OnSessionFailed(error, userData_); }
        }
    @Override public void OnResponseValidated(@NonNull String response)
        {
            Listener listener_;
            Object userData_;

            synchronized (lock)
                {
                    listener_ = listener;
                    userData_ = userData;
                    userData = null;
                    request = null;
                }

            if (listener_ != null)
                { listener_.OnSessionUpdated(response, userData_); }
        }
    @Override public void OnResponseValidationFailed(@NonNull Pair<String, String> response)
        {
            Listener listener_;
            Object userData_;

            synchronized (lock)
                {
                    listener_ = listener;
                    userData_ = userData;
                    userData = null;
                    request = null;
                }

            // A validation failure is reported through the same OnSessionFailed path as a
            // transport failure, with its own message.
            Error error = new Error("Couldn't validate response");

            if (listener_ != null)
                { listener_.OnSessionFailed(error, userData_); }
        }

    @NonNull private final Connection connection;

    /**
     * A private monitor object guards listener, request and userData.
     */
    @NonNull private final Object lock = new Object();
    @Nullable private Listener listener = null;

    @Nullable private Request request = null;
    @Nullable private Object userData = null;
}
