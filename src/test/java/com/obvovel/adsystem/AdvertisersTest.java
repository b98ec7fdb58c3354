package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Advertisers (AdColony, Tune): their parameters in the refresh query, Tune's purchase measuring. */
public class AdvertisersTest extends ExampleSetup
{
    @Override
    protected JSONObject Campaign() throws Exception
    {
        // TestMode is what the first test relies on to find the providers object in a refresh
        // request.
        return new JSONObject().put("TestMode", 1).put("Refresh", 1);
    }

    /** The game's in-app billing service, as Tune calls it. */
    public static class Billing
    {
        final List<String> asked = new ArrayList<>();

        public Bundle getSkuDetails(int version, String packageName, String type, Bundle query)
        {
            // Only the first requested id is read. Asking for "coins" with version 3 records "3
            // com.example.game inapp coins".
            final String product = query.getStringArrayList("ITEM_ID_LIST").get(0);
            asked.add(version + " " + packageName + " " + type + " " + product);
            final Bundle details = new Bundle();
            details.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                    "{\"productId\":\"" + product + "\",\"price_currency_code\":\"EUR\",\"price_amount_micros\":990000}")));
            return details;
        }
    }

    @Test
    public void TestModeRefreshCarriesEachProvidersParametersAndTuneUsesTheAndroidId() throws Exception
    {
        // The wait is on the newest request, because earlier requests may lack "providers".
        Await(() -> server.GetRequests().get(server.GetRequests().size() - 1).has("providers"));
        final JSONObject providers = server.GetRequests().get(server.GetRequests().size() - 1).getJSONObject("providers");
        assertEquals("active", providers.getJSONObject("AdColony").getString("Status"));
        assertEquals("zone", providers.getJSONObject("AdColony").getString("Video Zone ID"));
        assertEquals("tune-advertiser", providers.getJSONObject("Tune").getString("Advertiser ID"));
        assertEquals("tune-key", providers.getJSONObject("Tune").getString("Conversation Key"));
        // no Google Play services here: no advertising id, so Tune is given the Android id
        Await(() -> Logged("Tune", "setAndroidId(android-id)") == 1);
    }

    private void Pay(int resultCode, String purchase)
    {
        final Intent request = new Intent("buy");
        game.startActivityForResult(request, 1001);
        // The result is delivered for request code 1001 with RESPONSE_CODE 0, the purchase JSON
        // and a signature.
        shadowOf(game).receiveResult(request, resultCode, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "signature"));
    }

    @Test
    public void TuneMeasuresAPaidPurchaseThroughTheBillingService()
    {
        final Billing billing = new Billing();
        game.adSystem.SetInAppBillingService(billing);
        final String purchase = "{\"packageName\":\"com.example.game\",\"productId\":\"coins\"}";
        Pay(Activity.RESULT_CANCELED, purchase);
        Pay(Activity.RESULT_OK, "{malformed");
        // Only this call has both RESULT_OK and parseable purchase data. The canceled result and
        // "{malformed" never reach Billing.
        Pay(Activity.RESULT_OK, purchase);
        // only the paid one reaches the billing service, and from it Tune
        assertEquals("[3 com.example.game inapp coins]", billing.asked.toString());
        assertEquals(1, Logged("Tune", "measureEvent(purchase, revenue 0.99 EUR, with receipt)"));
    }
}
