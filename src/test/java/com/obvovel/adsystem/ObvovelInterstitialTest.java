/*
 * Tests the in-house interstitial in both its forms against files that the local server serves
 * from a temporary folder. Campaign writes a feature image and two zip packages there: a base
 * package and a "de" patch. It then answers with their URLs plus the feature text and link. The
 * default form is an overlay with an image, the text and two buttons. The custom form is built
 * from the package's ad.json: a container with a sprite, a text and Close, Install and Link
 * buttons. The tests check showing, closing, hiding, installing and opening links with and without
 * network, and removal on an expired answer, a failed download or a language change. Helpers find
 * views under the game's root layout and read the intent of the last started activity.
 */
package com.obvovel.adsystem;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-house interstitial, default (image, text, two buttons) and custom (a zip package). */
public class ObvovelInterstitialTest extends ExampleSetup
{
    /** What the server serves over GET. */
    @Rule public final TemporaryFolder files = new TemporaryFolder();

    // ad.json: a container with a sprite, a text and the three kinds of buttons; %s is its dictionary
    private static final String AD = "{'Localizations':['en','de'],'LocalizationFiles':['de'],'Dictionary':{%s},"
            + "'Elements':[{'Type':'Container','Children':[{'Type':'Sprite','Image':'s.png','Width':1,'Height':1,'Color':{'A':255}},"
            + "{'Type':'Text','Value':'t','Width':1,'Height':0.2,'Size':0.05,'Font':{'File':'none.ttf'},'Color':{'A':255},'AlignX':'Center','AlignY':'Top'},"
            + Button("Close", 0) + Button("Install", 0.4) + Button("Link','Url':'http://example.com/more", 0.8) + "]}]}";

    private static String Button(String command, double y)
    {
        return ",{'Type':'Button','Command':'" + command + "','HitBox':{'Y':" + y + ",'Width':0.2,'Height':0.1},"
                + "'Idle':{'Type':'Sprite','Image':'s.png','Color':{'A':255}},'Click':{'Type':'Sprite','Color':{'A':99}}}";
    }

    /** A tiny image in the format. */
    static byte[] Image(Bitmap.CompressFormat format)
    {
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A blank 4×4 ARGB bitmap compressed at quality 100 gives a small but decodable file in
        // PNG or JPEG.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(format, 100, image);
        return image.toByteArray();
    }

    private static void Zip(File file, String dictionary) throws Exception
    {
        // Try-with-resources closes the stream, which writes the zip's central directory; without
        // it the archive could not be read.
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            zip.putNextEntry(new ZipEntry("base/ad.json"));
            // Parsing with JSONObject accepts the single-quoted template, and toString writes it
            // back as standard double-quoted JSON.
            zip.write(new JSONObject(String.format(AD, dictionary)).toString().getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("base/s.png"));
            // s.png is the image that the sprite and each button's idle sprite name.
            zip.write(Image(Bitmap.CompressFormat.PNG));
        }
    }

    @Override
    protected JSONObject Campaign() throws Exception
    {
        // Runs before each test's campaign is served, so the files exist before their URLs are
        // handed out.
        final File folder = files.getRoot();
        Files.write(new File(folder, "feature.png").toPath(), Image(Bitmap.CompressFormat.PNG));
        Zip(new File(folder, "pkg.zip"), "'en':{'t':'Hello'}");
        // The patch holds only the 'de' dictionary, which gives "Hallo" after the language switch
        // in LanguageChangeLoadsTheLocalePatch.
        Zip(new File(folder, "pkg_de.zip"), "'de':{'t':'Hallo'}");
        server.SetFiles(folder);
        return new JSONObject().put("FeatureID", 7).put("FeatureText", "Play it").put("FeatureLink", "market://details?id=game")
                .put("FeatureImage", server.GetFileUrl("feature.png")).put("AdPkg", server.GetFileUrl("pkg.zip")).put("AdPkgMD5", "md5");
    }

    private RelativeLayout Root()
    {
        return game.adSystem.GetRootView();
    }

    /** The view on the root layout that shows the text, or null. */
    private View Shown(String text)
    {
        // findViewsWithText matches text that contains the string, ignoring case, and only the
        // first match is returned.
        final ArrayList<View> views = new ArrayList<>();
        Root().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.isEmpty() ? null : views.get(0);
    }

    private static List<View> Find(View view, Class<?> type, List<View> found)
    {
        // Depth-first in pre-order, the given view itself included, so views come back in the
        // order their elements were declared.
        if(type.isInstance(view))
            found.add(view);
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); ++i)
            Find(((ViewGroup)view).getChildAt(i), type, found);
        return found;
    }

    private String Opened()
    {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be read once; with none started this throws on null.
        return shadowOf(game).getNextStartedActivity().getDataString();
    }

    @Test
    public void DefaultShowsOverTheRootViewAndNoThanksClosesIt() throws Exception
    {
        // Show is only expected to succeed after the reload callback.
        AwaitReceived("OnObvovelInterstitialReloaded[]");
        game.obvovelInterstitial.SetButtonTexts("Get it", "Later");
        assertTrue(game.obvovelInterstitial.Show());
        AwaitReceived("OnObvovelInterstitialShow[]");
        // The overlay is the root's last child, added on top of the game's views.
        final View overlay = Root().getChildAt(Root().getChildCount() - 1);
        // Checked first so the size checks below cannot pass as 0 equals 0.
        assertTrue(Root().getMeasuredWidth() > 0);
        assertEquals(Root().getMeasuredWidth(), overlay.getLayoutParams().width);
        assertEquals(Root().getMeasuredHeight(), overlay.getLayoutParams().height);
        assertNotNull(((ImageView)Find(overlay, ImageView.class, new ArrayList<View>()).get(0)).getDrawable());
        assertNotNull(Shown("Play it"));
        assertNotNull(Shown("Get it"));

        // "Later" is the second text from SetButtonTexts; clicking it closes with reason CLOSE.
        Shown("Later").performClick();
        AwaitReceived("OnObvovelInterstitialClose[CLOSE]");
        assertNull(Shown("Play it"));

        // not used up: it shows again, and the game may hide it
        game.received.clear();
        // received is cleared first so the wait below needs a new Show callback.
        assertTrue(game.obvovelInterstitial.Show());
        AwaitReceived("OnObvovelInterstitialShow[]");
        game.obvovelInterstitial.Hide();
        AwaitReceived("OnObvovelInterstitialClose[NONE]");
    }

    @Test
    public void DefaultInstallOpensTheLinkOnlyWithANetwork() throws Exception
    {
        AwaitReceived("OnObvovelInterstitialReloaded[]");
        game.obvovelInterstitial.Show();
        AwaitReceived("OnObvovelInterstitialShow[]");
        // With no network, Install reports NO_INTERNET_CONNECTION and the ad stays on screen.
        Network(false);
        Shown("Install").performClick();
        AwaitReceived("OnObvovelInterstitialButtonWithError[INSTALL, NO_INTERNET_CONNECTION]");
        assertNotNull(Shown("Play it"));

        Network(true);
        Shown("Install").performClick();
        // With network, Install uses the ad up: it closes with INSTALL, is removed as USED, opens
        // the feature link and can no longer be shown.
        AwaitReceived("OnObvovelInterstitialRemoved[USED]");
        assertTrue(game.received.contains("OnObvovelInterstitialClose[INSTALL]"));
        assertEquals("market://details?id=game", Opened());
        assertFalse(game.obvovelInterstitial.Show());
    }

    @Test
    public void DefaultInstallWithNoAppForTheLinkStillCloses() throws Exception
    {
        // checkActivities(true) makes Robolectric refuse to start an activity that nothing
        // resolves, so the market link fails to open; the ad must close anyway.
        shadowOf(game.getApplication()).checkActivities(true);
        AwaitReceived("OnObvovelInterstitialReloaded[]");
        game.obvovelInterstitial.Show();
        AwaitReceived("OnObvovelInterstitialShow[]");
        Shown("Install").performClick();
        AwaitReceived("OnObvovelInterstitialClose[INSTALL]");
        assertNull(Shown("Play it"));
    }

    @Test
    public void AnAnswerWithoutTheAdsRemovesThem() throws Exception
    {
        AwaitReceived("OnObvovelInterstitialReloaded[]");
        AwaitReceived("OnObvovelInterstitialCustomReloaded[]");
        // An answer without the feature and package fields removes both ads with reason EXPIRED.
        server.SetCampaign(new JSONObject());
        Resume();
        AwaitReceived("OnObvovelInterstitialRemoved[EXPIRED]");
        AwaitReceived("OnObvovelInterstitialCustomRemoved[EXPIRED]");
        assertFalse(game.obvovelInterstitial.Show());
        assertFalse(game.obvovelInterstitial.ShowCustom());
    }

    @Test
    public void CustomBuildsTheElementsOfItsPackageAndCloseRemovesThem() throws Exception
    {
        AwaitReceived("OnObvovelInterstitialCustomReloaded[]");
        assertTrue(game.obvovelInterstitial.ShowCustom());
        AwaitReceived("OnObvovelInterstitialCustomShow[]");
        // The default ad cannot show while the custom one is on screen.
        assertFalse(game.obvovelInterstitial.Show());
        final View frame = Root().getChildAt(Root().getChildCount() - 1);
        assertNotNull(Shown("Hello"));
        assertEquals(7, Find(frame, ImageView.class, new ArrayList<View>()).size()); // the sprite, each button's idle and click ones
        // Pre-order search returns the buttons in declared order: 0 Close, 1 Install, 2 Link.
        final List<View> buttons = Find(frame, Button.class, new ArrayList<View>());
        assertEquals(3, buttons.size());

        buttons.get(0).performClick();
        AwaitReceived("OnObvovelInterstitialCustomClose[CLOSE]");
        assertNull(Shown("Hello"));
        // Close alone does not use up the custom ad.
        assertFalse(game.received.contains("OnObvovelInterstitialCustomRemoved[USED]"));
    }

    @Test
    public void CustomInstallAndLinkOpenTheirLinks() throws Exception
    {
        AwaitReceived("OnObvovelInterstitialCustomReloaded[]");
        game.obvovelInterstitial.ShowCustom();
        AwaitReceived("OnObvovelInterstitialCustomShow[]");
        List<View> buttons = Find(Root(), Button.class, new ArrayList<View>());
        // Install opens the campaign's FeatureLink, since the package's Install button has no Url
        // of its own.
        buttons.get(1).performClick();
        AwaitReceived("OnObvovelInterstitialCustomClose[INSTALL]");
        assertTrue(game.received.contains("OnObvovelInterstitialCustomRemoved[USED]"));
        assertEquals("market://details?id=game", Opened());
        assertFalse(game.obvovelInterstitial.ShowCustom());

        // the next answer gives it back
        game.received.clear();
        // The next answer reloads the used-up custom ad.
        Resume();
        AwaitReceived("OnObvovelInterstitialCustomReloaded[]");
        game.obvovelInterstitial.ShowCustom();
        AwaitReceived("OnObvovelInterstitialCustomShow[]");
        buttons = Find(Root(), Button.class, new ArrayList<View>());
        Network(false);
        // Link without network reports NO_INTERNET_CONNECTION and leaves the ad showing, so the
        // same button can be clicked again.
        buttons.get(2).performClick();
        AwaitReceived("OnObvovelInterstitialCustomButtonWithError[LINK, NO_INTERNET_CONNECTION]");
        Network(true);
        buttons.get(2).performClick();
        AwaitReceived("OnObvovelInterstitialCustomClose[LINK]");
        // The Url key that Button added to the Link element.
        assertEquals("http://example.com/more", Opened());
    }

    @Test
    public void CustomPackageThatCantBeDownloadedIsRemoved() throws Exception
    {
        AwaitReceived("OnObvovelInterstitialCustomReloaded[]");
        // missing.zip is never written to the folder, so the download fails and the package is
        // removed with LOAD_FAILED.
        server.SetCampaign(new JSONObject().put("AdPkg", server.GetFileUrl("missing.zip")).put("FeatureLink", "market://details?id=game"));
        Resume();
        AwaitReceived("OnObvovelInterstitialCustomRemoved[LOAD_FAILED]");
        assertFalse(game.obvovelInterstitial.ShowCustom());
    }

    @Test
    public void LanguageChangeLoadsTheLocalePatch() throws Exception
    {
        AwaitReceived("OnObvovelInterstitialReloaded[]");
        AwaitReceived("OnObvovelInterstitialCustomReloaded[]");
        game.received.clear();
        // Switching to "de" removes both ads with LANGUAGE_CHANGED. Only the custom one comes
        // back, with the "de" patch; the campaign has no German text for the default ad, so Show
        // stays false.
        game.communicator.SetLanguage("de");
        AwaitReceived("OnObvovelInterstitialRemoved[LANGUAGE_CHANGED]");
        AwaitReceived("OnObvovelInterstitialCustomRemoved[LANGUAGE_CHANGED]");
        AwaitReceived("OnObvovelInterstitialCustomReloaded[]");
        assertFalse(game.obvovelInterstitial.Show());
        assertTrue(game.obvovelInterstitial.ShowCustom());
        AwaitReceived("OnObvovelInterstitialCustomShow[]");
        assertNotNull(Shown("Hallo"));
    }
}
