// Stand-in for the Tapjoy SDK's placement: only the members this project calls; logs what it is asked
// and calls the listener back on the main looper, as the SDK does.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement {

    private final Context context;

    private final String name;

    private final TJPlacementListener listener;

    private volatile boolean contentReady = false;

    public TJPlacement(final Context context, final String name, final TJPlacementListener listener) {
        Log.i(Tapjoy.TAG, "TJPlacement(" + name + ")");
        this.context = context;
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        Log.i(Tapjoy.TAG, "requestContent() on " + name);
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.isConnected()) {
                    fail(new TJError(1, "Tapjoy is not connected"));
                } else if (!Tapjoy.hasNetwork(context)) {
                    fail(new TJError(2, "no network"));
                } else {
                    Log.i(Tapjoy.TAG, "content ready on " + name);
                    // Content is marked ready with nothing fetched, while the SDK readies content
                    // only after downloading it.
                    contentReady = true;
                    if (listener != null) {
                        listener.onRequestSuccess(TJPlacement.this);
                        listener.onContentReady(TJPlacement.this);
                    }
                }
            }
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        Log.i(Tapjoy.TAG, "showContent() on " + name);
        if (!contentReady) {
            Log.i(Tapjoy.TAG, "no content ready on " + name);
            return;
        }
        contentReady = false;
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                Log.i(Tapjoy.TAG, "content shown on " + name);
                if (listener != null) {
                    listener.onContentShow(TJPlacement.this);
                }
                // Dismissal follows right after the show here, while in Tapjoy it comes when the
                // player closes the content.
                Tapjoy.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(Tapjoy.TAG, "content on " + name + " closed by the player");
                        if (listener != null) {
                            listener.onContentDismiss(TJPlacement.this);
                        }
                    }
                });
            }
        });
    }

    private void fail(final TJError error) {
        Log.i(Tapjoy.TAG, "request on " + name + " failed: " + error);
        contentReady = false;
        if (listener != null) {
            listener.onRequestFailure(this, error);
        }
    }

}
