/*
 * Fans events out to every configured events provider, and sends the Obvovel provider's queued
 * events with the module's refresh queries. One batch is in flight at a time. BuildRefreshQuery
 * takes a batch and remembers that query's progress id; Refresh with the same id tells the
 * provider to consume the batch; RefreshFailed drops it so a later query can take a batch again.
 * These steps share consumingEvents and consumingEventsId under the instance lock.
 */
package com.obvovel.adsystem;

import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Events extends Module {
    private static final String TAG = "AdSystem: Events";

    @NonNull
    private IEventsService[] events = new IEventsService[] {};
    /**
     * The first provider whose id is OBVOVEL, or null when none is configured.
     */
    @Nullable
    IObvovelEventsService obvovel = null;
    /**
     * Batch attached to the in-flight query; consumingEventsId holds that query's progress id, and
     * 0 means no batch.
     */
    @Nullable
    private JSONObject consumingEvents = null;
    private int consumingEventsId = 0;

    /**
     * Builds all providers and picks out the Obvovel one before PostInit, so refresh queries can
     * already use it.
     */
    @Keep
    public Events(@NonNull Communicator communicator, @NonNull Map<Integer, Object> providers) {
        super(communicator, "Events");
        List<IEventsService> events = Provider.BuildAll(Parameters.EModule.EVENTS,
                providers, IEventsService.class);
        this.events = events.toArray(new IEventsService[events.size()]);
        for (IEventsService event : this.events) {
            Provider provider = (Provider)event;
            if (provider.GetId() == Parameters.EProviders.OBVOVEL.asInt()) {
                obvovel = (IObvovelEventsService)event;
                break;
            }
        }
        PostInit();
    }

    /**
     * Attaches a batch only when none is in flight and the provider returns at least one event.
     * The query also carries the provider's store locale under 'sc'. Parameter extension happens
     * outside the lock.
     */
    @NonNull
    @Override
    protected JSONObject BuildRefreshQuery(int progressId, @NonNull JSONObject query, boolean extendParams) {
        synchronized (this) {
            if (consumingEvents == null && obvovel != null) {
                JSONObject iterEvents = obvovel.GetEvents();
                if (iterEvents != null && iterEvents.length() > 0) {
                    consumingEvents = iterEvents;
                    consumingEventsId = progressId;
                    Utils.JSONPut(query, "events", iterEvents);
                    Utils.JSONPut(query, "sc", obvovel.GetStoreLocale());
                }
            }
        }
        if (extendParams)
            Utils.JSONExtendParams(query, events);
        return query;
    }

    /**
     * Only a refresh answering the very query that carried the batch consumes it. Id 0 never
     * matches, so such a refresh leaves a pending batch untouched.
     */
    @Override
    protected void Refresh(int progressId, @NonNull JSONObject content) {
        synchronized (this) {
            if (progressId != 0 && progressId == consumingEventsId) {
                if (consumingEvents != null && obvovel != null)
                    obvovel.ConsumeEvents(consumingEvents);
                consumingEvents = null;
                consumingEventsId = 0;
            }
        }
    }

    /**
     * The batch is dropped without ConsumeEvents, so the next query can fetch events from the
     * provider again.
     */
    @Override
    protected void RefreshFailed(int progressId) {
        synchronized (this) {
            if (progressId == consumingEventsId) {
                consumingEvents = null;
                consumingEventsId = 0;
            }
        }
    }

    @Override
    @Keep
    public void Release() {
        events = new IEventsService[] {};
        obvovel = null;
        super.Release();
    }

    /**
     * Each overload forwards to every provider in order; with no providers configured, the event
     * goes nowhere.
     */
    @Keep
    public void SendEvent(int eventId, @IntRange(from=1) int value) {
        for (IEventsService event: events)
            event.SendEvent(eventId, value);
    }

    @Keep
    public void SendEvent(@NonNull String event) {
        for (IEventsService eventsService: events)
            eventsService.SendEvent(event);
    }

    @Keep
    public void SendEvent(@NonNull String event, @NonNull Map<String, String> arguments){
        for (IEventsService eventsService: events)
            eventsService.SendEvent(event, arguments);
    }

    // Passes the store locale code on to the Obvovel events provider.
    @Keep
    public void SetStoreLocale(@NonNull String value) {
        if (obvovel != null)
            obvovel.SetStoreLocale(value);
        else if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.e(TAG, "Could not set store locale for communicator, Obvovel provider does not exists.");
    }
}
