/*
 * Plays the game with a campaign naming InMobi as the banner and checks the banners layout and its
 * first child, which must be an InMobiBanner. Show makes both visible and Hide makes both GONE. A
 * campaign naming an unknown banner keeps the layout visible but hides the banner. A failed load
 * also hides the banner until a later load succeeds. AwaitBanner waits until the layout and banner
 * visibilities equal the two expected values.
 */
package com.obvovel.adsystem;

import android.view.View;
import android.widget.LinearLayout;

import com.inmobi.ads.InMobiBanner;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Banners (InMobi) from the response's "Banner", Show / Hide, failure and reload. */
public class BannersTest extends ExampleSetup
{
    @Override
    protected JSONObject Campaign() throws Exception
    {
        return new JSONObject().put("Banner", "InMobi").put("Refresh", 1);
    }

    private void AwaitBanner(final int layout, final int banner) throws Exception
    {
        final LinearLayout bannersLayout = game.adSystem.GetBannersLayout();
        // This is asserted before waiting, so the InMobi view must already be the layout's first
        // child.
        assertTrue(bannersLayout.getChildAt(0) instanceof InMobiBanner);
        Await(() -> bannersLayout.getVisibility() == layout && bannersLayout.getChildAt(0).getVisibility() == banner);
    }

    /** The banners load when shown and every 30 s after: shown before the answer names InMobi, none would load for 30 s. */
    private void ShowAfterTheFirstAnswer() throws Exception
    {
        AwaitReceived("OnCommunicatorResponseReceived[]");
        game.banners.Show();
    }

    @Test
    public void ShowMakesTheInMobiBannerVisibleAndHideHidesIt() throws Exception
    {
        ShowAfterTheFirstAnswer();
        AwaitReceived("OnBannersLoaded[INMOBI]");
        AwaitBanner(View.VISIBLE, View.VISIBLE);
        game.banners.Hide();
        AwaitBanner(View.GONE, View.GONE);
    }

    @Test
    public void AnUnknownNameShowsNone() throws Exception
    {
        ShowAfterTheFirstAnswer();
        AwaitBanner(View.VISIBLE, View.VISIBLE);
        server.SetCampaign(new JSONObject().put("Banner", "Nobody").put("Refresh", 1));
        // The running server now names an unknown banner. After the next refresh the layout stays
        // VISIBLE and the InMobi view becomes GONE.
        AwaitBanner(View.VISIBLE, View.GONE);
    }

    @Test
    public void AFailedLoadHidesTheBannerUntilALaterLoadSucceeds() throws Exception
    {
        ShowAfterTheFirstAnswer();
        AwaitBanner(View.VISIBLE, View.VISIBLE);
        // Turning the network off sends no broadcast, so the failed load comes from the reload
        // that Resume triggers.
        Network(false);
        Resume(); // the game comes back: the banners load again
        AwaitReceived("OnBannersLoadFailed[INMOBI]");
        AwaitBanner(View.VISIBLE, View.GONE);
        Network(true);
        Resume();
        AwaitBanner(View.VISIBLE, View.VISIBLE);
    }
}
