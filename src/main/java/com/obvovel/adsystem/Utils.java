/*
 * General helpers for the ad system: iteration over weak-reference collections that prunes
 * entries, running code on the UI thread with or without waiting, a connectivity check, hex
 * formatting, and a scaled round-cornered copy of a bitmap. Its larger part handles org.json data:
 * tolerant number reads, parsing and copying that return null on failure, and merging in which
 * keys of a derived object override a base. JSONExtend combines defaults with request data, and
 * JSONExtendParams fills a "providers" object with one entry per provider, built by that provider
 * from its existing entry.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Utils
{
    /**
     * Returning true removes the current item from the collection that ForEach is walking.
     */
    public interface Action<T>   { /**@return true to remove item from the collection. */ boolean perform(T item); }
    /**
     * Adapts a void action to Action so that ForEach never removes items because of the action.
     */
    public static abstract class SimpleAction<T> implements Action<T>
        {
            @Override public final boolean perform(T item)
                { simplePerform(item); return false; }
            
            protected abstract void simplePerform(T item);
        }
    /** Apply operator to each item in the collection. */
    public static <T> Set<WeakReference<T>> ForEach(Collection<WeakReference<T>> collection, Action<T> action)
        {
            // Entries are removed through the iterator, so the collection must support
            // Iterator.remove; the removed references are returned so the caller can see what was
            // pruned.
            Set<WeakReference<T>> removed = new HashSet<>();
            Iterator<WeakReference<T>> it = collection.iterator();
            while (it.hasNext())
                {
                    WeakReference<T> item = it.next();
                    T obj;
                    // Short-circuit order matters: the action is never called for a reference
                    // whose target has been garbage collected, and such entries are always
                    // removed.
                    if (((obj = item.get()) == null) || action.perform(obj))
                        {
                            it.remove();
                            removed.add(item);
                        }
                }
            return removed;
        }

    /** Put code in this handler to execute on UI thread. */
    /** if already on UI thread - runs synchronously */
    public static void RunOnUiThreadAsync(Activity activity, @NonNull Runnable runnable)
        {
            // The runnable runs inline only when the current thread is the main looper's thread;
            // otherwise it is posted and this method returns at once.
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                { runnable.run(); }
            else
                { activity.runOnUiThread(runnable); }
        }
    /** If not executed on UI thread - blocks until executed on UI thread. */
    /** if already on UI thread - runs synchronously */
    public static void RunOnUiThreadSync(Activity activity, final Runnable runnable)
        {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                { runnable.run(); }
            else
                {
                    // The flag guards against spurious wakeups: waiting continues until the
                    // runnable has really finished.
                    final AtomicBoolean completed = new AtomicBoolean(false);
                    final Runnable waiter = new Runnable()
                        {
                            @Override public void run()
                                {
                                    runnable.run();
                                    completed.set(true);
                                    // notify waiting thread
                                    synchronized (this)
                                        { this.notify(); }
                                }
                        };

                    // The caller holds the waiter's monitor before posting it, and the UI thread
                    // needs that monitor to notify, so the notify can't happen before wait()
                    // starts and be missed.
                    synchronized (waiter)
                        {
                            activity.runOnUiThread(waiter);

                            try
                                { while (!completed.get()) { waiter.wait(); } } // can produce InterruptedException
                            catch (InterruptedException error)
                                {
                                    error.printStackTrace();
                                    // The interrupt status is restored, and the method returns
                                    // without waiting for the runnable, which may still run later
                                    // on the UI thread.
                                    Thread.currentThread().interrupt();
                                }
                        }
                }
        }

    @CheckResult public static boolean IsInternetAvailable(Activity activity)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any non-null active network info counts as available; the network is not probed
            // further.
            return connectivityManager.getActiveNetworkInfo() != null;
        }

    /** Convert raw array of bytes to string containing hexadecimal formatted data. */
    @CheckResult protected static String AsHex(byte[] buf)
        {
            StringBuilder strbuf = new StringBuilder(buf.length * 2);
            for (byte b : buf)
                {
                    // Each byte is masked to 0..255 and padded to two digits, e.g. 0x0A becomes
                    // "0a" and -1 becomes "ff".
                    if (((int)b & 0xff) < 0x10)
                    { strbuf.append("0"); }
                    
                    strbuf.append(Long.toString((int) b & 0xff, 16));
                }
            return strbuf.toString();
        }

    /** Scales bitmap to given size and rounds its corners. */
    @CheckResult @NonNull public static Bitmap GetRoundedCornerBitmap(@NonNull Bitmap bitmap, int width, int height)
        {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // The output is a fresh ARGB_8888 bitmap, so everything outside the rounded shape
            // stays transparent.
            Bitmap output = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());
            RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            // Only the opacity of this colour matters: it marks where the later SRC_IN draw keeps
            // bitmap pixels.
            paint.setColor(0xff424242);
            // Corner radius is a fixed 12 pixels in both directions, whatever the target size.
            canvas.drawRoundRect(rectF, 12.0f, 12.0f, paint);
            // keep only the part of the bitmap inside the rounded rectangle
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(scaled, rect, rect, paint);
            return output;
        }

    /** Reads whole stream as UTF-8 text. */
    @CheckResult @NonNull public static String InputStreamToString(@NonNull InputStream stream) throws IOException
        {
            // Decodes as UTF-8 in 512-char chunks until end of stream; the stream is not closed
            // here.
            InputStreamReader reader = new InputStreamReader(stream, "UTF8");
            StringWriter writer = new StringWriter();
            char[] buffer = new char[512];
            int read;
            while ((read = reader.read(buffer)) != -1)
                { writer.write(buffer, 0, read); }
            return writer.toString();
        }

    @CheckResult @NonNull public static JSONObject JSONEmptyIfNull(@Nullable JSONObject json)
        { return json != null ? json : new JSONObject(); }

    @CheckResult public static int OptIntFormJson(@NonNull JSONObject json, @NonNull String name, int defaultValue)
        {
            // falls back to parsing the value as string
            int result;
            try
                {
                    // When getInt throws, e.g. for a missing key, the value is read as a string
                    // and parsed; a missing key or unparsable text such as "abc" gives
                    // defaultValue.
                    result = json.getInt(name);
                }
            catch (JSONException e)
                {
                    String str = json.optString(name, null);
                    try
                        { result = str != null ? Integer.valueOf(str) : defaultValue; }
                    catch (NumberFormatException ex)
                        { result = defaultValue; }
                }
            return result;
        }
    @CheckResult public static long OptLongFormJson(@NonNull JSONObject json, @NonNull String name, long defaultValue)
        {
            // falls back to parsing the value as string
            long result;
            try
                {
                    // Same fallback as OptIntFormJson, parsing with Long.valueOf instead.
                    result = json.getLong(name);
                }
            catch (JSONException e)
                {
                    String str = json.optString(name, null);
                    try
                        { result = str != null ? Long.valueOf(str) : defaultValue; }
                    catch (NumberFormatException ex)
                        { result = defaultValue; }
                }
            return result;
        }

    /** Returns {@code null} if failed to parse. */
    @CheckResult @Nullable public static JSONArray JSONParseArray(@NonNull String json)
        {
            JSONArray result = null;
            try
                { result = new JSONArray(json); }
            catch (JSONException e)
                { }
            return result;
        }
    /** Returns {@code null} if failed to parse. */
    @CheckResult @Nullable public static JSONObject JSONParse(@NonNull String json)
        {
            JSONObject result = null;
            try
                { result = new JSONObject(json); }
            catch (JSONException e)
                { }
            return result;
        }
    @CheckResult @NonNull public static String[] GetJSONNames(@NonNull JSONObject json)
        {
            JSONArray array = json.names();
            // names() gives null for an object with no keys, mapped here to an empty array.
            if (array == null)
                { return new String[] {}; }
            int length = array.length();
            String[] ret = new String[length];
            for (int i = 0; i < length; ++i)
                { ret[i] = array.opt(i).toString(); }
            return ret;
        }
    /** Returns {@code null} if copying failed. */
    @CheckResult @Nullable public static JSONObject JSONCopy(@NonNull JSONObject json)
        {
            JSONObject result = null;
            try
                { result = new JSONObject(json, GetJSONNames(json)); }
            catch (JSONException e)
                { }
            return result;
        }
    @CheckResult @NonNull public static JSONObject JSONExtend(@NonNull JSONObject base, @NonNull JSONObject derived)
        { return JSONExtend(base, derived, false); }
    @CheckResult @NonNull public static JSONObject JSONExtend(@NonNull JSONObject base, @NonNull JSONObject derived, boolean inPlace)
        {
            // must not be null
            JSONObject result;
            // In place, derived itself is filled with base's missing keys; otherwise a copy is
            // filled and derived stays unchanged.
            if (inPlace)
                { result = derived; }
            else
                { result = JSONCopy(derived); }

            // A failed copy ends here with an assertion error rather than returning null.
            Assert.assertNotNull(result);

            // copy only parameter(key - value pairs) that don't have
            // same keys as this derived json
            Iterator<?> it = base.keys();
            while (it.hasNext())
                {
                    String name = (String) it.next();
                    // Keys in the derived object win: base {a:1,b:2} with derived {b:3} gives
                    // {b:3,a:1}.
                    if (!result.has(name))
                        { JSONPut(result, name, base.opt(name)); }
                }

            return result;
        }
    public static <Type> boolean JSONExtendParams(@NonNull JSONObject json, @NonNull Type[] providers)
        {
            // An existing "providers" object is changed in place; a new one is attached only after
            // every provider succeeds.
            JSONObject actualProvidersObj = json.optJSONObject("providers");
            if (actualProvidersObj == null)
                { actualProvidersObj = new JSONObject(); }

            for (Type untypedProvider : providers)
                {
                    // Every element must be a Provider, or the cast throws ClassCastException.
                    Provider provider = (Provider) untypedProvider;
                    // The first provider that fails stops the loop and returns false; earlier
                    // providers' entries stay written.
                    if (!JSONExtendProviderParams(actualProvidersObj, provider))
                        { return false; }
                }

            return JSONPut(json, "providers", actualProvidersObj);
        }
    public static boolean JSONExtendProviderParams(@NonNull JSONObject providersJson, @NonNull Provider provider)
        {
            // The provider gets its current entry, or null when it has none, and its result
            // replaces that entry under its name.
            try
                { providersJson.put(provider.GetName(), provider.GetParameters(providersJson.optJSONObject(provider.GetName()))); }
            catch (JSONException e)
                { return false; }

            return true;
        }
    public static boolean JSONPut(@NonNull JSONObject json, @NonNull String name, @Nullable Object value)
        {
            try
                { json.put(name, value); }
            catch (JSONException e)
                { return false; }

            return true;
        }
}
