/*
 * Base class for ad providers, plus a static registry that creates and shares them. Factories are
 * registered per provider id, either by hand or by loading each default provider's Factory class
 * through reflection. Build creates a provider only when its flag mask in the params map contains
 * the requested module bits. It keeps the provider in a soft-reference cache so later modules get
 * the same instance, and hands over the device id if one was already announced. BuildAll gathers
 * every matching provider of a given type, and AnnaunceGeneratedDeviceId sends the device id once
 * to all live cached providers.
 */
package com.obvovel.adsystem;

import android.content.pm.ApplicationInfo;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.obvovel.adsystem.Parameters.EProviders;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class Provider
{
    public interface Factory
    {
        Provider Build(@NonNull Map<Integer, Object> params, int key);
    }

    @Keep
    public static void Register(int id, @NonNull Factory factory)
    {
        // A later registration for the same id replaces the earlier factory; instances already
        // cached are kept.
        Provider.types.put(id, factory);
    }

    protected static void RegisterDefault()
    {
        @SuppressWarnings("unchecked")
        final Pair<EProviders, String>[] providers = new Pair[] {
            Pair.create(EProviders.ADCOLONY, "AdColony"),
            Pair.create(EProviders.ADDUPLEX, "AdDuplex"),
            Pair.create(EProviders.ADMOB, "AdMob"),
            Pair.create(EProviders.ADWORDS, "AdWords"),
            Pair.create(EProviders.AMAZON, "Amazon"),
            Pair.create(EProviders.CHARTBOOST, "Chartboost"),
            Pair.create(EProviders.FLURRY, "Flurry"),
            Pair.create(EProviders.IAD, "IAd"),
            Pair.create(EProviders.INMOBI, "InMobi"),
            Pair.create(EProviders.MILLENNIAL, "Millennial"),
            Pair.create(EProviders.OBVOVEL, "Obvovel"),
            Pair.create(EProviders.SPONSORPAY, "Sponsorpay"),
            Pair.create(EProviders.TAPJOY, "Tapjoy"),
            Pair.create(EProviders.TUNE, "Tune"),
        };

        // Each name becomes a nested Factory class name in the provider package. Any class that is
        // absent or cannot be instantiated is skipped silently, so only bundled providers get
        // registered.
        for(Pair<EProviders, String> provider : providers)
        {
            try
            {
                @SuppressWarnings("unchecked")
                final Factory factory = ((Class<Factory>)Class.forName(String.format("com.obvovel.adproviders.%s$Factory", provider.second))).newInstance();
                Register(provider.first.asInt(), factory);
            }
            catch(Exception ignored)
            {
            }
        }
    }

    static void UnregisterDefault()
    {
        Provider.types.clear();
    }

    @CheckResult
    @Nullable
    protected static <Type> Type Build(int id, int flags, @NonNull Map<Integer, Object> params, final @NonNull Class<Type> type)
    {
        try
        {
            // The flag mask sits at key id << 8 and must contain every requested bit: with flags
            // 0x400, a mask of 0x402 passes and 0x2 fails. A missing key throws on unboxing and is
            // treated as not enabled.
            if(((Integer)params.get(id << 8) & flags) != flags)
                return null;
        }
        catch(Exception ignored)
        {
            return null;
        }

        Provider provider = null;

        {
            final SoftReference<Provider> softReference = Provider.instances.get(id);
            // A cleared soft reference is removed so that a fresh instance is built below.
            if(softReference != null)
            {
                provider = softReference.get();
                if(provider == null)
                    Provider.instances.remove(id);
            }
        }

        if(provider == null)
        {
            final Factory factory = Provider.types.get(id);
            if(factory == null)
                return null;

            try
            {
                // The factory gets the provider's base key, so it can read its own settings at
                // that key plus one, two and so on.
                provider = factory.Build(params, id << 8);
                provider.SetId(id);

                // providers that don't implement the notification interface are simply not registered
                try
                {
                    provider.GetAdSystem().AddListener((AdSystem.IAdSystemNotification)provider);
                }
                catch(Exception ignored)
                {
                }

                // Without this, providers built after the announcement would never receive the id,
                // because the announcement runs only once.
                if(Provider.deviceIdGenerated)
                    provider.OnDeviceIdGenerated(provider.GetDeviceId());

                // Caching happens only after every setup step succeeds. Any exception from the
                // factory or the setup returns null and caches nothing.
                Provider.instances.put(id, new SoftReference<>(provider));
            }
            catch(Exception ignored)
            {
                return null;
            }
        }

        Type result = null;
        // A provider of the wrong type yields null here, but it stays cached for callers that ask
        // for another type.
        if(type.isAssignableFrom(provider.getClass()))
            //noinspection unchecked
            result = (Type)provider;

        return result;
    }

    @CheckResult
    @NonNull
    protected static <Type> List<Type> BuildAll(int flags, @NonNull Map<Integer, Object> params, @NonNull Class<Type> type)
    {
        final List<Type> result = new LinkedList<>();

        // Ids 0 to 31 are tried in order, so the list follows provider id order and ids outside
        // that range are never built.
        for(int id = 0; id < 32; ++id)
        {
            Type provider = Build(id, flags, params, type);
            if(provider != null)
                result.add(provider);
        }

        return result;
    }

    protected static void AnnaunceGeneratedDeviceId(@NonNull String id)
    {
        // Only the first call has an effect; ids passed in later calls are ignored.
        if(Provider.deviceIdGenerated)
            return;
        Provider.deviceIdGenerated = true;

        // Dead references are pruned while the live providers are notified.
        final Iterator<Map.Entry<Integer, SoftReference<Provider>>> iterator = Provider.instances.entrySet().iterator();
        while(iterator.hasNext())
        {
            final Provider provider = iterator.next().getValue().get();
            if(provider == null)
                iterator.remove();
            else
                provider.OnDeviceIdGenerated(id);
        }
    }

    static void ClearInstances()
    {
        Provider.instances.clear();
    }

    @CheckResult
    @NonNull
    protected AdSystem GetAdSystem()
    {
        return adSystem;
    }

    @CheckResult
    protected int GetId()
    {
        return providerId;
    }

    @CheckResult
    @NonNull
    protected String GetName()
    {
        return name;
    }

    public Provider(@NonNull String name)
    {
        this.name = name;
        // Takes the ad system singleton at construction, so it must exist before any provider is
        // built.
        adSystem = AdSystem.GetInstance();
    }

    @NonNull
    protected abstract JSONObject GetParameters(@NonNull JSONObject outQuery);

    /**
     * @return true if provider responds to given name (ie provider name string from response can be this name)
     */
    @CheckResult
    protected abstract boolean RespondsTo(@NonNull String name);

    protected abstract void OnDeviceIdGenerated(@NonNull String deviceId);

    @CheckResult
    @NonNull
    protected String GetDeviceId()
    {
        return Device.GENERATED_DEVICE_ID;
    }

    @CheckResult
    @NonNull
    protected String GetAplicationVersion()
    {
        return Device.APP_VERSION;
    }

    @CheckResult
    @NonNull
    protected AdSystem.EMarket GetDeviceMarket()
    {
        return Device.MARKET;
    }

    @CheckResult
    protected boolean IsInDebugMode()
    {
        // True when the host application's info carries the debuggable flag, read through the ad
        // system's activity.
        return (GetAdSystem().GetActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void SetId(int id)
    {
        providerId = id;
    }

    private int providerId = 0;
    @NonNull
    private final String name;
    @NonNull
    private final AdSystem adSystem;

    @NonNull
    private static final Map<Integer, Factory> types = new HashMap<>();
    @NonNull
    private static final Map<Integer, SoftReference<Provider>> instances = new HashMap<>();
    /**
     * Static for the whole process; AnnaunceGeneratedDeviceId sets it once, and neither
     * ClearInstances nor UnregisterDefault resets it.
     */
    private static boolean deviceIdGenerated = false;
}
