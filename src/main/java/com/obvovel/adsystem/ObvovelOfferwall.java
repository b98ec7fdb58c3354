/*
 * Fetches an offerwall list from the server and caches each entry's JSON and icon on disk under a
 * per-app, per-language folder. The loaded ads are exposed to the host through GetAdByIndex and
 * GetAdCount. Start, refresh and language change are each wrapped as a Task in a token-numbered
 * queue that runs one task at a time through Communicator().PushTask. Adding a task bumps
 * targetToken, so the running task and any older queued ones see themselves canceled and finish
 * early, leaving only the newest to do real work. Results are applied to currentAds and reported
 * inside GetAdSystem() callbacks. When the request or its parsing fails, the last good response
 * stored in the activity's preferences is reloaded from files already on disk.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.CheckResult;
import android.support.annotation.IntDef;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ObvovelOfferwall extends Module {
    /**
     * Unit of queued work; it has to call onFinish on every path, because onFinish is the only way
     * NextTask moves on to the following task while one is marked current.
     */
    private interface Task {
        void run(@NonNull Runnable onFinish);
    }

    @NonNull private static final String TAG = "AdSystem: NO";

    /**
     * Host callbacks, posted through GetAdSystem().AddCallback; the loaded count is also sent as 0
     * when a language change drops a non-empty list.
     */
    @Keep
    @SuppressWarnings("UnusedParameters")
    public interface IObvovelOfferwall {
        void OnObvovelOfferwallLoaded(int size);

        void OnObvovelOfferwallLoadFailed();
    }

    @NonNull private final Session session;
    @NonNull private final Session.Listener sessionListener = new Session.Listener() {

    };
    /**
     * Ads currently exposed to the host; its monitor also guards started and language, so worker
     * tasks read a consistent language.
     */
    @NonNull private final ArrayList<GameAd> currentAds = new ArrayList<>();
    /**
     * Pending tasks paired with their token; the taskQueue monitor also guards targetToken and
     * currentToken.
     */
    @NonNull private final Queue<Pair<Task, Integer>> taskQueue = new ConcurrentLinkedQueue<>();
    @NonNull private final Map<Integer, Object> parameters;
    @Nullable final IObvovelOfferwall listener;

    /**
     * False until the Start task runs; before that, language changes are only recorded, since
     * there is no list yet to reload.
     */
    private boolean started = false;
    /**
     * Second level of each ad's cache folder, so each language reads and fills its own set of
     * folders.
     */
    @NonNull private String language = "en";
    /**
     * Token of the most recently added task; it only ever increases.
     */
    private int targetToken = 0;
    /**
     * Token of the running task, or 0 when the queue is idle; NextTask compares against it so two
     * tasks never run at once.
     */
    private int currentToken = 0;

    @Keep
    public ObvovelOfferwall(@NonNull Communicator communicator, @Nullable IObvovelOfferwall listener, @NonNull Map<Integer, Object> parameters) {
        super(communicator, "ObvovelOfferwall");

        this.listener = listener;
        this.parameters = parameters;

        session = OpenSession();
        //noinspection ConstantConditions
        session.SetListener(sessionListener);

        //noinspection ConstantConditions
        PostInit();
    }

    @Override
    protected void Start() {
        // started is set before any cancel check, so it holds even if a newer task supersedes this
        // one before the refresh.
        AddTask(new Task() {
            @Override
            public void run(@NonNull final Runnable onFinish) {
                synchronized (currentAds) {
                    started = true;
                }

                Communicator().PushTask(new Runnable() {
                    @Override
                    public void run() {
                        RefreshAdsListSync(onFinish);
                    }
                }, 0);
            }
        });
    }

    @CheckResult
    @Keep
    @Nullable
    public GameAd GetAdByIndex(int i) {
        // Returns null when i is at or past the end, e.g. index 3 with three ads.
        synchronized (currentAds) {
            return
                currentAds.size() <= i ?
                null :
                currentAds.get(i);
        }
    }

    @CheckResult
    @Keep
    public int GetAdCount() {
        synchronized (currentAds) {
            return currentAds.size();
        }
    }

    @Override
    protected void OnLanguageChanged(@NonNull final String language) {
        synchronized (currentAds) {
            // Before Start only the value is recorded; the Start task will fetch with it.
            if (!started) {
                this.language = language;
                return;
            }
        }

        AddTask(new Task() {
            @Override
            public void run(@NonNull final Runnable onFinish) {
                Communicator().PushTask(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (currentAds) {
                            // Stored even if the task is then canceled, so a superseding refresh
                            // already uses the new language.
                            ObvovelOfferwall.this.language = language;
                        }

                        if (IsTaskCanceled()) {
                            onFinish.run();
                        } else {
                            GetAdSystem().AddCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (IsTaskCanceled()) {
                                        onFinish.run();
                                    } else {
                                        final boolean hasAds;
                                        // The old list belongs to the previous language, so it is
                                        // dropped, and the host is told 0 only if there were ads
                                        // to lose.
                                        synchronized (currentAds) {
                                            hasAds = currentAds.size() != 0;
                                            currentAds.clear();
                                        }

                                        if (hasAds && listener != null) {
                                            listener.OnObvovelOfferwallLoaded(0);
                                        }

                                        // Refills from the new language's folders; the same
                                        // onFinish passes on to RefreshAdsListSync, which ends the
                                        // task.
                                        Communicator().PushTask(new Runnable() {
                                            @Override
                                            public void run() {
                                                RefreshAdsListSync(onFinish);
                                            }
                                        }, 0);
                                    }
                                }
                            });
                        }
                    }
                }, 0);
            }
        });
    }

    private void AddTask(@NonNull Task task) {
        synchronized (taskQueue) {
            // Pre-incrementing makes tokens start at 1, keeping 0 free to mean idle in
            // currentToken.
            taskQueue.add(new Pair<>(task, ++targetToken));
        }

        // Passing 0 starts a task only when the queue is idle; otherwise the running task's
        // onFinish picks this one up.
        NextTask(0);
    }

    @CheckResult
    private boolean IsTaskCanceled() {
        synchronized (taskQueue) {
            return currentToken != targetToken;
        }
    }

    /**
     * Runs the next queued task once the one with lastToken has finished. Example: task 1 is
     * running when RefreshAdsList adds task 2 (targetToken 2); NextTask(0) returns since
     * currentToken is 1; task 1 sees 1 != 2, stops early and calls onFinish, whose NextTask(1)
     * polls task 2 and sets currentToken to 2.
     */
    private void NextTask(final int lastToken) {
        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                final Pair<Task, Integer> p;
                final int myToken;
                synchronized (taskQueue) {
                    // A stale call must not start a second task alongside the running one.
                    if (lastToken != currentToken) {
                        return;
                    }

                    p = taskQueue.poll();
                    if (p == null) {
                        // Back to idle so the next AddTask's NextTask(0) can start.
                        currentToken = 0;
                        return;
                    }

                    myToken = p.second;
                    currentToken = myToken;
                }

                p.first.run(new Runnable() {
                    @Override
                    public void run() {
                        NextTask(myToken);
                    }
                });
            }
        }, 0);
    }

    @SuppressWarnings("SameParameterValue")
    @Keep
    public void RefreshAdsList() {
        AddTask(new Task() {
            @Override
            public void run(@NonNull final Runnable onFinish) {
                Communicator().PushTask(new Runnable() {
                    @Override
                    @WorkerThread
                    public void run() {
                        RefreshAdsListSync(onFinish);
                    }
                }, 0);
            }
        });
    }

    /**
     * Tries the server first. Only when RefreshAds returns false does it fall back to the stored
     * response, loaded with updateAds false so entries come solely from files already on disk. If
     * the stored text is not a valid JSON array the task just finishes.
     */
    @WorkerThread
    private void RefreshAdsListSync(@NonNull Runnable onFinish) {
        if (IsTaskCanceled()) {
            onFinish.run();
            return;
        }

        // true means RefreshAds has already taken over onFinish, directly or through LoadAds.
        if (RefreshAds(onFinish)) {
            return;
        }

        if (IsTaskCanceled()) {
            onFinish.run();
            return;
        }

        final SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        //noinspection deprecation
        String data = preferences.getString("AdSystemObvovelOfferwallResponse", "");

        try {
            LoadAds(new JSONArray(data), false, onFinish);
        } catch (JSONException ignored) {
            onFinish.run();
        }
    }

    /**
     * Returns true once it has taken charge of onFinish (canceled, or loading started). Returns
     * false on a missing or unparsable response after posting OnObvovelOfferwallLoadFailed, and
     * the caller then finishes the task through the fallback.
     */
    @WorkerThread
    private boolean RefreshAds(@NonNull Runnable onFinish) {
        if (IsTaskCanceled()) {
            onFinish.run();
            return true;
        }

        final JSONObject request = new JSONObject();
        Utils.JSONPut(request, "cm", "appsWall");
        Utils.JSONPut(request, "market", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));

        // Blocking call; the cancel check after it discards a result that arrived after a newer
        // task was queued.
        final String response = Connection().SyncRequest(new Request.Data(request));

        if (IsTaskCanceled()) {
            onFinish.run();
            return true;
        }

        if (response == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.d(TAG, "Damaged response received!");
            }

            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnObvovelOfferwallLoadFailed();
                    }
                }
            });

            return false;
        }

        final JSONArray data;
        try {
            data = new JSONArray(response);
        } catch (JSONException e) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.d(TAG, "Error parsing json data: " + e.getMessage());
            }

            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnObvovelOfferwallLoadFailed();
                    }
                }
            });

            return false;
        }

        // Syncs each entry's cache and posts the list swap; onFinish runs later inside that
        // callback.
        LoadAds(data, true, onFinish);

        // The response is saved only after it parsed as a JSON array, so the fallback reads text
        // that once parsed.
        synchronized (currentAds) {
            final SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
            //noinspection deprecation
            editor.putString("AdSystemObvovelOfferwallResponse", response);
            editor.apply();
        }

        return true;
    }

    /**
     * Builds a new list and swaps it into currentAds in one AdSystem callback. With updateAds each
     * entry is first synced to disk by UpdateAd; entries failing UpdateAd or LoadAd are skipped,
     * so five entries with one undownloadable icon report size 4. A non-object element aborts the
     * whole load and leaves the old list.
     */
    @WorkerThread
    private void LoadAds(@NonNull final JSONArray data, final boolean updateAds, @NonNull final Runnable onFinish) {
        if (IsTaskCanceled()) {
            onFinish.run();
            return;
        }

        final int len = data.length();
        final ArrayList<GameAd> loadedAds = new ArrayList<>(len);

        for (int i = 0; i < len; ++i) {
            // Checked per entry because each UpdateAd may download an icon.
            if (IsTaskCanceled()) {
                onFinish.run();
                return;
            }

            final JSONObject obj = data.optJSONObject(i);
            if (obj == null) {
                onFinish.run();
                return;
            }

            final GameAd ad = new GameAd();
            if (updateAds && !UpdateAd(obj)) {
                continue;
            }

            if (!LoadAd(obj, ad)) {
                continue;
            }

            loadedAds.add(ad);
        }

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                // A newer task may have been queued while this callback waited, and its result
                // must not be overwritten.
                if (IsTaskCanceled()) {
                    onFinish.run();
                    return;
                }

                final int size;
                synchronized (currentAds) {
                    currentAds.clear();
                    for (GameAd ad : loadedAds) {
                        currentAds.add(ad);
                    }

                    size = currentAds.size();
                }

                if (listener != null) {
                    listener.OnObvovelOfferwallLoaded(size);
                }

                onFinish.run();
            }
        });
    }

    /**
     * Fills ad from the folder <cache>/<AppID>/<language>/ and returns false if cache.json, the
     * marker file named from its "h" value, the icon file, a png/jpg extension or a valid Link URL
     * is missing. Each such failure deletes the folder so the next UpdateAd rebuilds it from
     * scratch.
     */
    @WorkerThread
    boolean LoadAd(@NonNull JSONObject data, @NonNull GameAd ad) {
        final int AppID = Utils.OptIntFormJson(data, "AppID", 0);
        if (AppID == 0) {
            return false;
        }

        final String cacheDir;
        synchronized (currentAds) {
            // Read under the currentAds lock because a language-change task writes language.
            cacheDir = new File(getCacheDir(), AppID + "/" + language) + "/";
        }

        final JSONObject cacheData = ParseJSONData(cacheDir, "cache.json");
        if (cacheData == null) {
            DeleteRecursive(new File(cacheDir));
            return false;
        }

        if (!new File(cacheDir + cacheData.optString("h", "") + ".hash").exists()) {
            DeleteRecursive(new File(cacheDir));
            return false;
        }

        final String textureFileName = GetTextureName(cacheData.optString("Icon", ""));

        if (!new File(cacheDir + textureFileName).exists()) {
            DeleteRecursive(new File(cacheDir));
            return false;
        }

        final int textureType = GetTextureType(textureFileName);

        if (textureType == GameAd.TEXTURE_TYPE_UNKNOWN) {
            DeleteRecursive(new File(cacheDir));
            return false;
        }

        ad.textureType = textureType;
        ad.texturePath = cacheDir + textureFileName;
        ad.gameTitle = cacheData.optString("Name", "");
        ad.gameDescription = cacheData.optString("Desc", "");

        try {
            ad.link = new URL(cacheData.optString("Link", ""));
        } catch (MalformedURLException e) {
            ad.link = null;
        }

        if (ad.link == null) {
            DeleteRecursive(new File(cacheDir));
            return false;
        }

        return true;
    }

    @CheckResult
    @NonNull
    String GetTextureName(@NonNull String iconUrl) {
        return iconUrl.substring(iconUrl.lastIndexOf('/') + 1);
    }

    @CheckResult
    @GameAd.TextureType
    @WorkerThread
    int GetTextureType(@NonNull String textureFileName) {
        final String fileExt = textureFileName.substring(textureFileName.lastIndexOf('.') + 1);

        if (fileExt.compareToIgnoreCase("png") == 0) {
            return GameAd.TEXTURE_TYPE_PNG;
        }

        if (fileExt.compareToIgnoreCase("jpg") == 0) {
            return GameAd.TEXTURE_TYPE_JPEG;
        }

        return GameAd.TEXTURE_TYPE_UNKNOWN;
    }

    @Override
    @NonNull
    protected JSONObject BuildRefreshQuery(int progressId, @NonNull JSONObject data, boolean extendParams) {
        if (!extendParams) {
            return data;
        }

        //noinspection ConstantConditions
        JSONObject providers = data.optJSONObject("providers");
        if (providers == null) {
            providers = new JSONObject();
        }

        JSONObject obvovel = providers.optJSONObject("Obvovel");
        if (obvovel == null) {
            obvovel = new JSONObject();
        }

        Utils.JSONPut(obvovel, "Market ID", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));

        Utils.JSONPut(providers, "Obvovel", obvovel.length() > 0 ? obvovel : null);
        Utils.JSONPut(data, "providers", providers);

        return data;
    }

    /**
     * One ad handed to the host; LoadAd sets every field, with texturePath pointing at the icon
     * inside the ad's cache folder.
     */
    @Keep
    public static class GameAd {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({TEXTURE_TYPE_UNKNOWN, TEXTURE_TYPE_JPEG, TEXTURE_TYPE_PNG})
        public @interface TextureType {
        }

        public static final int TEXTURE_TYPE_UNKNOWN = 0;
        public static final int TEXTURE_TYPE_JPEG = 1;
        public static final int TEXTURE_TYPE_PNG = 2;

        public String gameTitle = null;
        public String gameDescription = null;
        public URL link = null;
        public String texturePath = null;
        @TextureType public int textureType = TEXTURE_TYPE_UNKNOWN;
    }

    @CheckResult
    @Nullable
    private static JSONObject ParseJSONData(@NonNull String cacheDir, @NonNull String fileName) {
        try (FileInputStream cacheFile = new FileInputStream(cacheDir + fileName)) {
            byte[] bytes = new byte[cacheFile.available()];
            //noinspection ResultOfMethodCallIgnored
            cacheFile.read(bytes);

            return new JSONObject(new String(bytes, "UTF-8"));
        } catch (JSONException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    private void DeleteRecursive(@NonNull File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                DeleteRecursive(child);
            }
        }

        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Prefers external cache storage and falls back to the internal cache when getExternalCacheDir
     * returns null; both get an ObvovelOfferwall subfolder.
     */
    File getCacheDir() {
        File dir = GetAdSystem().GetActivity().getExternalCacheDir();
        if (dir == null) {
            dir = GetAdSystem().GetActivity().getCacheDir();
        }

        return new File(dir, "ObvovelOfferwall");
    }

    /**
     * Makes sure one server entry's folder is complete, downloading only when needed. The folder
     * counts as current when the marker named from the entry's "h" value, the icon and cache.json
     * all exist, so a new "h" value forces a rebuild. Otherwise it is wiped and rebuilt in order:
     * empty marker, the entry JSON as cache.json, then the icon fetched over HTTP, decoded and
     * re-encoded at quality 100 as JPEG or PNG by its extension.
     */
    @WorkerThread
    private boolean UpdateAd(@NonNull JSONObject data) {
        final int AppID = Utils.OptIntFormJson(data, "AppID", 0);
        final String iconUrl = data.optString("Icon", "");
        final String textureFileName = GetTextureName(iconUrl);
        final int textureType = GetTextureType(textureFileName);

        // Without an AppID or a png/jpg icon the entry could never load, so nothing is written.
        if (AppID == 0 || textureType == GameAd.TEXTURE_TYPE_UNKNOWN) {
            return false;
        }

        final String cacheDir;
        synchronized (currentAds) {
            cacheDir = new File(getCacheDir(), AppID + "/" + language) + "/";
        }

        final String hashFilePath = cacheDir + data.optString("h", "") + ".hash";

        final String texturePath = cacheDir + textureFileName;
        final String dataPath = cacheDir + "cache.json";

        if (new File(hashFilePath).exists() && new File(texturePath).exists() && new File(dataPath).exists()) {
            return true;
        }

        // Clears an older marker or partial files before rebuilding.
        DeleteRecursive(new File(cacheDir));

        boolean removeCache = false;

        boolean success = false;
        if (new File(cacheDir).mkdirs()) {
            try {
                success = new File(hashFilePath).createNewFile();
            } catch (IOException ignored) {
            }

            if (!success) {
                removeCache = true;
            }
        } else {
            removeCache = true;
        }

        if (success) {
            try (FileOutputStream cacheFile = new FileOutputStream(dataPath)) {
                cacheFile.write(data.toString().getBytes(Charset.forName("UTF-8")));
            } catch (IOException e) {
                success = false;
                removeCache = true;
            }
        }

        if (success) {
            try {
                URL url = new URL(iconUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                Bitmap texture;
                try (InputStream icon = connection.getInputStream()) {
                    texture = BitmapFactory.decodeStream(icon);
                }

                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                texture.compress((textureType == GameAd.TEXTURE_TYPE_JPEG) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, stream);
                final byte[] textureData = stream.toByteArray();

                try (FileOutputStream textureFile = new FileOutputStream(texturePath)) {
                    textureFile.write(textureData);
                }
            } catch (Exception e) {
                success = false;
                removeCache = true;
            }
        }

        // A failed step leaves no partial folder for LoadAd to find.
        if (!success && removeCache) {
            DeleteRecursive(new File(cacheDir));
        }

        return success;
    }
}
