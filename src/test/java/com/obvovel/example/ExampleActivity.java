/*
 * Acts as the game host for the tests. onCreate builds a root layout holding a banner strip, makes
 * an AdSystem, fills the settings map, then builds the Communicator and every module on it. It
 * starts both the AdSystem and the Communicator before the first frame. Each lifecycle step and
 * activity result is forwarded to the AdSystem, and onDestroy stops the frame loop before
 * releasing anything. Every listener is a dynamic proxy, so the callbacks of all listener
 * interfaces land in one list without a class per interface.
 */
package com.obvovel.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Advertisers;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Events;
import com.obvovel.adsystem.Friends;
import com.obvovel.adsystem.Interstitials;
import com.obvovel.adsystem.ObvovelInterstitial;
import com.obvovel.adsystem.ObvovelOfferwall;
import com.obvovel.adsystem.Offers;
import com.obvovel.adsystem.Offerwalls;
import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.EModule;
import com.obvovel.adsystem.Points;
import com.obvovel.adsystem.Saves;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's part, and no more: creates the AdSystem and its modules with the settings a game gives,
 * forwards its lifecycle and runs the callbacks each frame. The game's listeners write down every
 * callback they receive, as "Name[arguments]", in {@link #received}.
 * The ad server's address comes in the intent's "server" extra.
 */
public class ExampleActivity extends Activity
{
    /**
     * The same value goes into the settings as COMMUNICATOR_SECRET_KEY.
     */
    public static final String KEY = "example-secret";

    /**
     * Synchronized because a test reads it while callbacks may add to it from other threads.
     */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** What the game answers when it is offered a reward. */
    public boolean takeRewards = true;
    /**
     * NativeTest builds its extra modules from this same map.
     */
    public final Map<Integer, Object> parameters = new HashMap<>();

    public AdSystem adSystem;
    public Communicator communicator;
    public Banners banners;
    public Interstitials interstitials;
    public Offerwalls offerwalls;
    public Advertisers advertisers;
    public Events events;
    public Offers offers;
    public Points points;
    public Friends friends;
    public Saves saves;
    public ObvovelInterstitial obvovelInterstitial;
    public ObvovelOfferwall obvovelOfferwall;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, and
     * frame runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable frame = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs queued callbacks on this thread, as many as the count given to
            // CreateAdSystemInstance allows, then schedules the next frame 16 ms later. The loop
            // ends only when onDestroy removes it.
            adSystem.ExecuteCallbacks();
            handler.postDelayed(this, 16);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final RelativeLayout root = new RelativeLayout(this);
        final LinearLayout bannersLayout = new LinearLayout(this);
        root.addView(bannersLayout);
        setContentView(root);

        adSystem = AdSystem.CreateAdSystemInstance(this, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL);
        adSystem.SetRootView(root);
        adSystem.SetBannersLayout(bannersLayout);

        // The map is complete before any constructor below receives it.
        parameters.put(EKey.COMMUNICATOR_APP_ID, "example");
        parameters.put(EKey.COMMUNICATOR_SECRET_KEY, KEY);
        parameters.put(EKey.COMMUNICATOR_LANGUAGE, "en");
        // The server address comes from the launching intent; the language en is what NativeTest
        // sees in the first nativeOnLanguageChanged.
        parameters.put(EKey.COMMUNICATOR_SERVER_URL, getIntent().getStringExtra("server"));
        parameters.put(EKey.NORDCURRENTINTERSTITIALS_LANGUAGES, "en,de");
        parameters.put(EKey.NORDCURRENTOFFERWALL_MARKET_ID, "google");
        // FLAGS values are EModule bits naming the modules a provider serves; one entry below or-s
        // two bits so that one provider serves both interstitials and offerwalls.
        parameters.put(EKey.INMOBI_FLAGS, EModule.BANNERS);
        parameters.put(EKey.INMOBI_APP_ID, "inmobi-app");
        parameters.put(EKey.INMOBI_PLACEMENT_ID, "1234");
        parameters.put(EKey.CHARTBOOST_FLAGS, EModule.INTERSTITIALS);
        parameters.put(EKey.CHARTBOOST_ID, "chartboost-app");
        parameters.put(EKey.CHARTBOOST_SIGNATURE, "chartboost-signature");
        parameters.put(EKey.TAPJOY_FLAGS, EModule.INTERSTITIALS | EModule.OFFERWALLS);
        parameters.put(EKey.TAPJOY_SDK_KEY, "tapjoy-key");
        parameters.put(EKey.TAPJOY_INTERSTITIAL_NAME, "interstitial");
        parameters.put(EKey.TAPJOY_OFFERWALL_NAME, "offerwall");
        parameters.put(EKey.ADCOLONY_FLAGS, EModule.ADVERTISERS);
        parameters.put(EKey.ADCOLONY_APP_ID, "adcolony-app");
        parameters.put(EKey.ADCOLONY_VIDEO_ZONE_ID, "zone");
        parameters.put(EKey.TUNE_FLAGS, EModule.ADVERTISERS);
        parameters.put(EKey.TUNE_ADVERTISER_ID, "tune-advertiser");
        parameters.put(EKey.TUNE_CONVERSION_KEY, "tune-key");
        parameters.put(EKey.FLURRY_FLAGS, EModule.EVENTS);
        parameters.put(EKey.FLURRY_API_KEY, "flurry-key");
        parameters.put(EKey.OBVOVEL_FLAGS, EModule.EVENTS);

        // The Communicator comes first because every module takes it in its constructor.
        communicator = new Communicator(Listener(Communicator.ICommunicator.class), parameters);
        banners = new Banners(communicator, Listener(Banners.IBanners.class), parameters);
        interstitials = new Interstitials(communicator, Listener(Interstitials.IInterstitials.class), parameters);
        offerwalls = new Offerwalls(communicator, Listener(Offerwalls.IOfferwalls.class), parameters);
        advertisers = new Advertisers(communicator, parameters);
        events = new Events(communicator, parameters);
        offers = new Offers(communicator, Listener(Offers.IOffers.class));
        points = new Points(communicator, Listener(Points.IPoints.class));
        friends = new Friends(communicator, Listener(Friends.IFriends.class));
        saves = new Saves(communicator, Listener(Saves.ISaves.class));
        obvovelInterstitial = new ObvovelInterstitial(communicator, Listener(ObvovelInterstitial.IObvovelInterstitial.class), parameters);
        obvovelOfferwall = new ObvovelOfferwall(communicator, Listener(ObvovelOfferwall.IObvovelOfferwall.class), parameters);

        adSystem.OnCreate();
        communicator.Start();
        // Runs the first frame at once; after that it keeps itself going through handler.
        frame.run();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        adSystem.OnStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        adSystem.OnResume();
    }

    @Override
    protected void onPause()
    {
        adSystem.OnPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        adSystem.OnStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The loop stops first, so no frame runs ExecuteCallbacks after the AdSystem is destroyed
        // and the Communicator released.
        handler.removeCallbacks(frame);
        adSystem.OnDestroy();
        communicator.Release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // StartTest's listener sees this as "result 7 -1" after startActivityForResult with code
        // 7.
        adSystem.OnActivityResult(requestCode, resultCode, data);
    }

    /** A game's listener of the given kind: writes down each callback; takes a reward as takeRewards says. */
    @SuppressWarnings("unchecked")
    private <T> T Listener(Class<T> type)
    {
        return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
        {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                // Object methods such as hashCode and toString are answered by the handler itself,
                // so they are not recorded and never get a null answer.
                if(method.getDeclaringClass() == Object.class)
                    return method.invoke(this, args);
                // A method without arguments gets args == null, which is recorded as, for example,
                // "OnCommunicatorResponseReceived[]".
                received.add(method.getName() + Arrays.deepToString(args == null ? new Object[0] : args));
                // Boolean answers, such as whether a reward is taken, follow takeRewards; every
                // other method gets null.
                return method.getReturnType() == boolean.class ? takeRewards : null;
            }
        });
    }
}
