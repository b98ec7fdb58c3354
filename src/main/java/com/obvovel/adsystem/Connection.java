/*
 * Builds signed JSON POST requests: each body is hashed with SHA1 with a key prepended, and the
 * result is sent in a Content-Hash header. Instances hold the target URLs and key, which default
 * to the static _urls and _key read at construction. They create Session and Request objects bound
 * to themselves. Validate applies the same hash to a response body to accept or reject it.
 */
package com.obvovel.adsystem;

import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public class Connection {
    @NonNull
    private final URL[] urls;
    @NonNull
    private final String key;

    /**
     * Defaults for instances built without URLs or key; reassigning these affects only instances
     * constructed afterwards.
     */
    @NonNull
    static URL[] _urls = new URL[] {};
    @NonNull
    static String _key = "";

    @Keep
    public Connection() {
        urls = _urls;
        key = _key;
    }

    @Keep
    public Connection(@NonNull String key) {
        urls = _urls;
        this.key = key;
    }

    @Keep
    public Connection(@NonNull URL[] urls) {
        this.urls = urls;
        key = _key;
    }

    @Keep
    public Connection(@NonNull URL[] urls, @NonNull String key) {
        this.urls = urls;
        this.key = key;
    }

    /**
     * Returns null, without opening anything, when urlIndex is outside the URL array. Otherwise
     * the body is already written when the connection is returned, so the caller only reads the
     * response. A write failure disconnects before rethrowing.
     */
    @Nullable
    @CheckResult
    @Keep
    public HttpURLConnection BuildUrlConnection(@NonNull String content, int urlIndex) throws IOException {
        HttpURLConnection connection = null;
        if (urlIndex >= 0 && urlIndex < urls.length) {
            String hash = GetHash(content);
            connection = (HttpURLConnection) urls[urlIndex].openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Hash", hash);
            try (OutputStream stream = connection.getOutputStream()) {
                // getBytes uses the platform default charset, the same encoding GetHash hashes, so
                // the header matches the bytes sent.
                stream.write(content.getBytes());
            } catch (IOException exception) {
                connection.disconnect();
                throw exception;
            }
        }

        return connection;
    }

    /**
     * Hashes the key followed by the content and encodes the digest with Utils.AsHex. Returns an
     * empty string when the runtime provides no SHA1.
     */
    @NonNull
    @CheckResult
    @Keep
    public String GetHash(@NonNull String content) {
        String result = "";
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException exception) {
            return result;
        }
        messageDigest.update(((key + content).getBytes()));
        result = Utils.AsHex(messageDigest.digest());
        return result;
    }

    @NonNull
    @CheckResult
    @Keep
    public Session OpenSession() {
        return new Session(this);
    }

    @NonNull
    @CheckResult
    @Keep
    public Request Request(@NonNull Request.Data data) {
        return new Request(data, this);
    }

    /**
     * The listener is attached before Start runs, and the started request is returned.
     */
    @Keep
    @NonNull
    public Request RequestStartWithListener(@NonNull Request.Data data, @Nullable Request.Listener listener) {
        Request request = new Request(data, this);
        request.SetListener(listener);
        request.Start();
        return request;
    }

    @Nullable
    @CheckResult
    @Keep
    public String SyncRequest(@NonNull Request.Data data) {
        return new Request(data, this).Sync();
    }

    @Nullable
    @CheckResult
    @Keep
    public Pair<String, String> SyncRequestWithoutValidation(@NonNull Request.Data data) {
        return new Request(data, this).SyncWithoutValidation();
    }

    /**
     * Takes a pair of body and hash, and returns the body only when its recomputed hash compares
     * equal to the given one; otherwise returns null.
     */
    @Nullable
    @CheckResult
    @Keep
    public String Validate(@NonNull Pair<String, String> requestSync) {
        return GetHash(requestSync.first).compareTo(requestSync.second) == 0 ? requestSync.first : null;
    }
}
