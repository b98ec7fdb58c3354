/*
 * Integer constants and enums that configure the ad system. EModule is a set of single-bit module
 * flags. A provider's flag key in the params map holds an OR of these bits, and Provider.Build
 * tests it to decide whether that provider serves a module. EKey gives the params-map keys:
 * general keys have their own range, and each provider's keys are its EProviders number shifted
 * left by eight. The low byte is zero for the flag mask and counts up from one for the provider's
 * settings. ELogLevels and EProviders wrap small fixed integers that are read through asInt.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;

@Keep
public class Parameters
{
    public static class EModule
    {
        /**
         * Each module has exactly one bit, so a provider can be enabled for several modules at
         * once; for example BANNERS | INTERSTITIALS is 0x42.
         */
        public static final int NONE = 0x0;

        public static final int ADVERTISERS = 0x1;
        public static final int BANNERS = 0x2;
        public static final int COMMUNICATOR = 0x4;
        public static final int DLC = 0x8;
        public static final int EVENTS = 0x10;
        public static final int FRIENDS = 0x20;
        public static final int INTERSTITIALS = 0x40;
        public static final int OBVOVEL_INTERSTITIAL = 0x80;
        public static final int OBVOVEL_OFFERWALL = 0x100;
        public static final int OFFERS = 0x200;
        public static final int OFFERWALLS = 0x400;
        public static final int POINTS = 0x800;
        public static final int SAVES = 0x1000;
        public static final int VIDEO = 0x2000;

        // all flags
        public static final int ANY = 0xffffffff;
    }

    public static class EKey
    {
        /**
         * These general keys sit above every provider key, since provider ids only run to 14 and
         * 14 << 8 | 0xff is 0xeff.
         */
        public static final int ADSYSTEM_LOG_LEVEL = 0x20000;

        public static final int COMMUNICATOR_APP_ID = 0x10200;
        public static final int COMMUNICATOR_SECRET_KEY = 0x10201;
        public static final int COMMUNICATOR_LANGUAGE = 0x10202;
        public static final int COMMUNICATOR_SERVER_URL = 0x10203;

        public static final int DLC_MIN_VERSION = 0x10300;
        public static final int DLC_MAX_VERSION = 0x10301;
        public static final int DLC_FILES_PATH = 0x10302;

        public static final int NORDCURRENTINTERSTITIALS_LANGUAGES = 0x10700;
        public static final int NORDCURRENTOFFERWALL_MARKET_ID = 0x10800;

        /**
         * A provider's key block is its id times 256. Id 1 gives 0x100 for its flag mask and
         * 0x101, 0x102 for its settings. Provider.Build reads the mask at id << 8 and passes that
         * same base key to the provider's factory.
         */
        public static final int ADCOLONY_APP_ID = EProviders.ADCOLONY.asInt() << 8 | 0x1;
        public static final int ADCOLONY_VIDEO_ZONE_ID = EProviders.ADCOLONY.asInt() << 8 | 0x2;
        /**
         * The bare base key, with low byte zero, is the one Provider.Build reads as an Integer
         * bitmask of EModule flags. If it is missing or not an Integer, the provider is never
         * built.
         */
        public static final int ADCOLONY_FLAGS = EProviders.ADCOLONY.asInt() << 8;

        public static final int ADDUPLEX_APP_ID = EProviders.ADDUPLEX.asInt() << 8 | 0x1;
        public static final int ADDUPLEX_FLAGS = EProviders.ADDUPLEX.asInt() << 8;

        public static final int ADMOB_AD_UNIT_ID = EProviders.ADMOB.asInt() << 8 | 0x1;
        public static final int ADMOB_FLAGS = EProviders.ADMOB.asInt() << 8;

        public static final int ADWORDS_CONVERSION_ID = EProviders.ADWORDS.asInt() << 8 | 0x1;
        public static final int ADWORDS_LABEL = EProviders.ADWORDS.asInt() << 8 | 0x2;
        public static final int ADWORDS_VALUE = EProviders.ADWORDS.asInt() << 8 | 0x3;
        public static final int ADWORDS_FLAGS = EProviders.ADWORDS.asInt() << 8;

        public static final int AMAZON_APP_KEY = EProviders.AMAZON.asInt() << 8 | 0x1;
        public static final int AMAZON_FLAGS = EProviders.AMAZON.asInt() << 8;

        public static final int CHARTBOOST_ID = EProviders.CHARTBOOST.asInt() << 8 | 0x1;
        public static final int CHARTBOOST_SIGNATURE = EProviders.CHARTBOOST.asInt() << 8 | 0x2;
        public static final int CHARTBOOST_FLAGS = EProviders.CHARTBOOST.asInt() << 8;

        public static final int FLURRY_APP_ID = EProviders.FLURRY.asInt() << 8 | 0x1;
        public static final int FLURRY_API_KEY = EProviders.FLURRY.asInt() << 8 | 0x2;
        public static final int FLURRY_AD_SPACE = EProviders.FLURRY.asInt() << 8 | 0x3;
        public static final int FLURRY_FLAGS = EProviders.FLURRY.asInt() << 8;

        /**
         * This provider has only a flag key and no settings keys.
         */
        public static final int IAD_FLAGS = EProviders.IAD.asInt() << 8;

        public static final int INMOBI_APP_ID = EProviders.INMOBI.asInt() << 8 | 0x1;
        public static final int INMOBI_PLACEMENT_ID = EProviders.INMOBI.asInt() << 8 | 0x2;
        public static final int INMOBI_FLAGS = EProviders.INMOBI.asInt() << 8;

        public static final int MILLENNIAL_APP_ID = EProviders.MILLENNIAL.asInt() << 8 | 0x1;
        public static final int MILLENNIAL_FLAGS = EProviders.MILLENNIAL.asInt() << 8;

        public static final int OBVOVEL_FLAGS = EProviders.OBVOVEL.asInt() << 8;

        public static final int SPONSORPAY_APP_ID = EProviders.SPONSORPAY.asInt() << 8 | 0x1;
        public static final int SPONSORPAY_FLAGS = EProviders.SPONSORPAY.asInt() << 8;

        public static final int TAPJOY_SDK_KEY = EProviders.TAPJOY.asInt() << 8 | 0x1;
        public static final int TAPJOY_INTERSTITIAL_NAME = EProviders.TAPJOY.asInt() << 8 | 0x2;
        public static final int TAPJOY_OFFERWALL_NAME = EProviders.TAPJOY.asInt() << 8 | 0x3;
        public static final int TAPJOY_FLAGS = EProviders.TAPJOY.asInt() << 8;

        public static final int TUNE_ADVERTISER_ID = EProviders.TUNE.asInt() << 8 | 0x1;
        public static final int TUNE_CONVERSION_KEY = EProviders.TUNE.asInt() << 8 | 0x2;
        /**
         * Alias of the conversion key above, so both names address the same map entry.
         */
        @Deprecated public static final int TUNE_CONVERSATION_KEY = TUNE_CONVERSION_KEY;
        public static final int TUNE_PACKAGE_NAME = EProviders.TUNE.asInt() << 8 | 0x3;
        public static final int TUNE_FLAGS = EProviders.TUNE.asInt() << 8;
    }

    /**
     * asInt returns values 0 to 3. The modules shown here only log when LogLevelEnabled(ALL)
     * reports true.
     */
    public enum ELogLevels
    {
        /**
         * 0: nothing
         */
        NONE(0),

        BASIC(1),

        DETAILED(2),

        /**
         * 3: all messages [ALL]
         */
        ALL(3);

        private final int value;

        ELogLevels(int value)
        {
            this.value = value;
        }

        public int asInt()
        {
            return value;
        }
    }

    /**
     * These numbers are the provider ids. They key the factory and instance maps in Provider and
     * are shifted left by eight to form EKey values. They must stay below 32 for BuildAll's loop
     * to reach them. UNKNOWN, 0, has no default factory.
     */
    public enum EProviders
    {
        UNKNOWN(0),

        ADCOLONY(1),
        ADDUPLEX(2),
        ADMOB(3),
        ADWORDS(4),
        AMAZON(5),
        CHARTBOOST(6),
        FLURRY(7),
        IAD(8),
        INMOBI(9),
        MILLENNIAL(10),
        OBVOVEL(11),
        SPONSORPAY(12),
        TAPJOY(13),
        TUNE(14)

        ;
        private final int value;

        EProviders(int value)
        {
            this.value = value;
        }

        public int asInt()
        {
            return value;
        }
    }
}
