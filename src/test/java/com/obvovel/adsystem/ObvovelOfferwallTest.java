/*
 * Tests the in-house offerwall, whose app list comes from the server's "appsWall" answer. Campaign
 * writes two icons to a temporary folder, has the server serve it, and gives the server four apps.
 * Only the first two are expected in the list, each with its icon cached under a path of its AppID
 * and language. The tests check the first load, the fallback to the kept answer when the server is
 * down, and the clearing and reloading after a language change.
 */
package com.obvovel.adsystem;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The in-house offerwall, its apps from "appsWall" with their icons cached. */
public class ObvovelOfferwallTest extends ExampleSetup
{
    /** What the server serves over GET. */
    @Rule public final TemporaryFolder files = new TemporaryFolder();

    @Override
    protected JSONObject Campaign() throws Exception
    {
        final File folder = files.getRoot();
        // The icon of the third app, three.gif, is never written, and the fourth app has no AppID.
        // AssertApps expects only the first two apps listed.
        Files.write(new File(folder, "one.png").toPath(), ObvovelInterstitialTest.Image(Bitmap.CompressFormat.PNG));
        Files.write(new File(folder, "two.jpg").toPath(), ObvovelInterstitialTest.Image(Bitmap.CompressFormat.JPEG));
        server.SetFiles(folder);
        server.SetApps(new JSONArray()
                .put(App(1, "one.png").put("Name", "One").put("Desc", "The first").put("Link", "http://example.com/one"))
                .put(App(2, "two.jpg").put("Name", "Two").put("Link", "http://example.com/two"))
                .put(App(3, "three.gif").put("Name", "Not an icon").put("Link", "http://example.com/three"))
                .put(App(1, "one.png").put("Name", "No id").put("Link", "http://example.com/none").put("AppID", null)));
        // The apps reach the server through SetApps; the campaign itself is the base class's.
        return super.Campaign();
    }

    private JSONObject App(int id, String icon) throws Exception
    {
        return new JSONObject().put("AppID", id).put("Icon", server.GetFileUrl(icon)).put("h", "hash" + id);
    }

    /** The last "appsWall" request that the server received. */
    private JSONObject AppsWall()
    {
        // The last match wins; the result is null when no "appsWall" request was sent.
        JSONObject last = null;
        for(JSONObject request : server.GetRequests())
            last = "appsWall".equals(request.optString("cm")) ? request : last;
        return last;
    }

    private void AssertApps(String language)
    {
        // Two of the four apps are listed, in server order.
        assertEquals(2, game.obvovelOfferwall.GetAdCount());
        final ObvovelOfferwall.GameAd one = game.obvovelOfferwall.GetAdByIndex(0);
        assertEquals("One", one.gameTitle);
        assertEquals("The first", one.gameDescription);
        assertEquals("http://example.com/one", one.link.toString());
        assertEquals(ObvovelOfferwall.GameAd.TEXTURE_TYPE_PNG, one.textureType);
        // The path ends with /AppID/language/file name, for example /1/en/one.png, and the file
        // exists; the path is the failure message.
        assertTrue(one.texturePath, one.texturePath.endsWith("/1/" + language + "/one.png") && new File(one.texturePath).isFile());
        final ObvovelOfferwall.GameAd two = game.obvovelOfferwall.GetAdByIndex(1);
        assertEquals("Two", two.gameTitle);
        // The texture type follows the icon's format: PNG for one.png, JPEG for two.jpg.
        assertEquals(ObvovelOfferwall.GameAd.TEXTURE_TYPE_JPEG, two.textureType);
        assertTrue(new File(two.texturePath).isFile());
    }

    @Test
    public void StartListsTheAppsWithTheirIconsCached() throws Exception
    {
        AwaitReceived("OnObvovelOfferwallLoaded[2]");
        assertEquals("google", AppsWall().getString("market"));
        AssertApps("en");
    }

    @Test
    public void WithoutTheServerItLoadsTheLastAnswerKept() throws Exception
    {
        AwaitReceived("OnObvovelOfferwallLoaded[2]");
        game.received.clear();
        // With the server stopped, the refresh first fails, then the kept answer loads the same
        // two apps; after the clear these are the only two callbacks.
        server.Stop();
        game.obvovelOfferwall.RefreshAdsList();
        AwaitReceived("OnObvovelOfferwallLoaded[2]");
        assertEquals("[OnObvovelOfferwallLoadFailed[], OnObvovelOfferwallLoaded[2]]", game.received.toString());
        AssertApps("en");
    }

    @Test
    public void LanguageChangeClearsAndReloadsTheApps() throws Exception
    {
        AwaitReceived("OnObvovelOfferwallLoaded[2]");
        game.received.clear();
        game.communicator.SetLanguage("de");
        AwaitReceived("OnObvovelOfferwallLoaded[2]");
        final List<String> received = game.received;
        // The callback right before the reload reports 0 apps, showing that the list was emptied
        // before the German answer was loaded.
        assertEquals("OnObvovelOfferwallLoaded[0]", received.get(received.indexOf("OnObvovelOfferwallLoaded[2]") - 1));
        assertEquals("de", AppsWall().getString("lang"));
        // Icons are cached again under the "de" folder.
        AssertApps("de");
    }
}
