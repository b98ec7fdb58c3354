/*
 * Collects game events into one JSON object keyed by a rising number: named events, named events
 * with string parameters, and purchase amount/price pairs. A caller reads the pending events with
 * GetEvents and later removes only the keys it names in ConsumeEvents. Every access to that object
 * is synchronized on it, so events added between the read and the removal stay pending. A store
 * locale is kept alongside for callers to set and read, and instances are made through the nested
 * Factory.
 */
package com.obvovel.adproviders;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.util.Map;

import org.json.JSONObject;

/**
 * The in-house events provider: keeps the game's events until a session refresh takes them to the Obvovel server.
 */
@Keep
class Obvovel extends Provider implements IEventsService, IObvovelEventsService {

    // event number -> event, until a successful refresh consumes it
    @NonNull
    private final JSONObject events = new JSONObject();

    /**
     * Key counter for events. It is incremented before use, so the first key is "1", and it is
     * only changed under the events lock, so keys stay unique. It is never reset, so a key is
     * never reused after its event is consumed.
     */
    private int lastEvent = 0;

    @Nullable
    private String storeLocale = null;

    private Obvovel() {
        super("Obvovel");
    }

    @Override
    public boolean RespondsTo(@NonNull final String name) {
        // Whitespace around the name and letter case are ignored when comparing it with GetName().
        return name.trim().compareToIgnoreCase(GetName()) == 0;
    }

    @Override
    protected void OnDeviceIdGenerated(@NonNull final String deviceId) {
    }

    @NonNull
    @Override
    public JSONObject GetParameters(@NonNull final JSONObject root) {
        // The provider adds no parameters of its own and passes the root on through
        // Utils.JSONEmptyIfNull.
        return Utils.JSONEmptyIfNull(root);
    }

    @Override
    public void SendEvent(@NonNull final String event) {
        final JSONObject json = new JSONObject();
        Utils.JSONPut(json, "event", event);
        AddEvent(json);
    }

    @Override
    public void SendEvent(@NonNull final String event, @NonNull final Map<String, String> parameters) {
        final JSONObject json = new JSONObject();
        Utils.JSONPut(json, "event", event);
        // The map is nested under "parameters", e.g. {"event":"win","parameters":{"score":"10"}}.
        Utils.JSONPut(json, "parameters", new JSONObject(parameters));
        AddEvent(json);
    }

    @Override
    public void SendEvent(final int productAmount, final int productPrice) {
        final JSONObject json = new JSONObject();
        // A purchase event has no "event" field, only the two numbers: SendEvent(3, 5) stores
        // {"amount":3,"price":5}.
        Utils.JSONPut(json, "amount", productAmount);
        Utils.JSONPut(json, "price", productPrice);
        AddEvent(json);
    }

    @Nullable
    @Override
    public JSONObject GetEvents() {
        synchronized (events) {
            // With nothing pending the caller gets null rather than an empty object.
            return (events.length() > 0) ? Utils.JSONCopy(events) : null;
        }
    }

    @Override
    public void ConsumeEvents(@NonNull final JSONObject consumed) {
        synchronized (events) {
            // Only the keys named in consumed are removed. Events added after the caller's read
            // have higher numbers and stay for the next read, and names that are no longer present
            // are ignored by remove.
            for (String name : Utils.GetJSONNames(consumed)) {
                events.remove(name);
            }
        }
    }

    @Override
    public void SetStoreLocale(@Nullable final String locale) {
        storeLocale = locale;
    }

    @Nullable
    @Override
    public String GetStoreLocale() {
        return storeLocale;
    }

    private void AddEvent(@NonNull final JSONObject event) {
        synchronized (events) {
            // The pre-increment happens under the lock. After events 1 to 3 have been consumed,
            // the next event still goes under "4".
            Utils.JSONPut(events, String.valueOf(++lastEvent), event);
        }
    }

    @Keep
    public static class Factory implements Provider.Factory {

        @Keep
        @Override
        public Provider Build(@NonNull final Map<Integer, Object> parameters, int key) {
            // Each Build gives a new instance with its own empty event map and counter starting at
            // zero.
            return new Obvovel();
        }

    }

}
