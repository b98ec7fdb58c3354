// The stand-in for the Obvovel ad server (this product's own backend): a small HTTP server on
// 127.0.0.1 that checks and signs requests like the real one, answers by the request's "cm" and
// keeps its own state in memory (saves, invites, progress, rewards not consumed yet).
package com.obvovel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer
{
    public static final String PATH = "/UDS/update_hd.php";

    private final String key;
    private JSONObject campaign;
    private JSONArray rewards;
    private JSONArray apps = new JSONArray();
    private File files = null;

    private HttpServer server = null;
    private ExecutorService executor = null;
    private long stamp = 0;
    private int refused = 0;

    private final List<JSONObject> requests = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    // uid -> {"sid", "save", "did", "t"}
    private final Map<String, JSONObject> saves = new HashMap<>();
    // fbid -> Base64 progress
    private final Map<String, String> progress = new HashMap<>();
    // inviter fbid -> invited fbids, in order
    private final Map<String, Set<String>> invites = new LinkedHashMap<>();

    public AdServer(String key, JSONObject campaign)
    {
        this.key = key;
        SetCampaign(campaign);
    }

    /** Every session answer carries the campaign; its "rewards" are given until consumed. */
    public synchronized void SetCampaign(JSONObject campaign)
    {
        this.campaign = Copy(campaign != null ? campaign : new JSONObject());
        JSONArray given = this.campaign.optJSONArray("rewards");
        rewards = given != null ? given : new JSONArray();
        this.campaign.remove("rewards");
    }

    /** The apps list answered to "appsWall". */
    public synchronized void SetApps(JSONArray apps)
    {
        this.apps = apps != null ? apps : new JSONArray();
    }

    /** A folder whose files are served over GET at /name. */
    public synchronized void SetFiles(File folder)
    {
        files = folder;
    }

    public synchronized void Start() throws IOException
    {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::Handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void Stop()
    {
        HttpServer s;
        ExecutorService e;
        synchronized (this)
        {
            s = server;
            e = executor;
            server = null;
            executor = null;
        }
        if (s != null)
            s.stop(0);
        if (e != null)
            e.shutdownNow();
    }

    public synchronized String GetUrl()
    {
        return GetBaseUrl() + PATH;
    }

    public synchronized String GetFileUrl(String name)
    {
        return GetBaseUrl() + "/" + name;
    }

    /** Every POST body received, in order, refused ones included (unparsable ones as {"raw": body}). */
    public synchronized List<JSONObject> GetRequests()
    {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject request : requests)
            result.add(Copy(request));
        return result;
    }

    /** How many POSTs were refused (wrong Content-Hash). */
    public synchronized int GetRefusedCount()
    {
        return refused;
    }

    /** The decoded messages of the "err" reports, in order. */
    public synchronized List<String> GetErrors()
    {
        return new ArrayList<>(errors);
    }

    /** Builds the answer body for a request that passed the hash check. */
    protected String Answer(JSONObject request)
    {
        switch (request.optString("cm"))
        {
            case "ss":
                return Session(request).toString();
            case "save":
                return Save(request).toString();
            case "pl":
                return Challengers(request).toString();
            case "fp":
                return FriendsProgress(request).toString();
            case "invite":
                return Invite(request).toString();
            case "appsWall":
                return apps.toString();
            case "err":
                String message = request.optString("msg");
                try
                {
                    message = new String(Base64.getDecoder().decode(message), StandardCharsets.UTF_8);
                }
                catch (IllegalArgumentException ignored)
                {
                }
                errors.add(message);
                return Status("OK").toString();
            default:
                return Status("fail").toString();
        }
    }

    /** The Content-Hash of an answer: SHA-1 hex of key + body. */
    protected String Sign(String body)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest((key + body).getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** "Stamp" in seconds, strictly increasing across answers. */
    protected synchronized long NextStamp()
    {
        stamp = Math.max(System.currentTimeMillis() / 1000, stamp + 1);
        return stamp;
    }

    private JSONObject Session(JSONObject request)
    {
        JSONArray consume = request.optJSONArray("consume");
        if (consume != null)
        {
            for (int i = 0; i < consume.length(); ++i)
            {
                JSONObject taken = consume.optJSONObject(i);
                for (int j = 0; taken != null && j < rewards.length(); ++j)
                {
                    JSONObject reward = rewards.optJSONObject(j);
                    if (reward != null && SameReward(reward, taken))
                    {
                        rewards.remove(j);
                        break;
                    }
                }
            }
        }

        if (request.has("progress"))
        {
            for (String fbid : Ids(request.opt("fbid")))
                progress.put(fbid, request.optString("progress"));
        }

        JSONObject answer = Copy(campaign);
        if (!answer.has("SV"))
        {
            JSONArray servers = new JSONArray();
            servers.put(Base64.getEncoder().encodeToString(GetBaseUrl().getBytes(StandardCharsets.UTF_8)));
            Put(answer, "SV", servers);
        }
        Put(answer, "rewards", Copy(rewards));
        Put(answer, "Stamp", NextStamp());
        return answer;
    }

    private JSONObject Save(JSONObject request)
    {
        String uid = request.optString("uid");
        String save = request.optString("save");
        JSONObject stored = saves.get(uid);
        long now = NextStamp();

        boolean write = save.length() > 0 && (stored == null
                || request.optString("sid").equals(stored.optString("sid"))
                || "1".equals(request.optString("conflict")));
        JSONObject answer;
        if (write)
        {
            int sid = (stored != null ? stored.optInt("sid") : 0) + 1;
            stored = new JSONObject();
            Put(stored, "sid", sid);
            Put(stored, "save", save);
            Put(stored, "did", request.optString("did"));
            Put(stored, "t", now);
            saves.put(uid, stored);
            answer = Status("OK");
            Put(answer, "sid", sid);
            Put(answer, "t", now);
        }
        else if (stored == null)
        {
            answer = Status("OK");
        }
        else
        {
            answer = Copy(stored);
            Put(answer, "status", "fail");
        }
        Put(answer, "Stamp", now);
        return answer;
    }

    private JSONArray Challengers(JSONObject request)
    {
        String fbid = request.optString("fbid");
        JSONArray answer = new JSONArray();
        for (Map.Entry<String, Set<String>> entry : invites.entrySet())
        {
            if (entry.getValue().contains(fbid))
                answer.put(entry.getKey());
        }
        return answer;
    }

    private JSONObject FriendsProgress(JSONObject request)
    {
        JSONObject answer = new JSONObject();
        for (String id : Ids(request.opt("fbtarget")))
        {
            if (progress.containsKey(id))
                Put(answer, id, progress.get(id));
        }
        return answer;
    }

    private JSONObject Invite(JSONObject request)
    {
        String fbid = request.optString("fbid");
        Set<String> invited = invites.get(fbid);
        if (invited == null)
        {
            invited = new LinkedHashSet<>();
            invites.put(fbid, invited);
        }
        Set<String> named = new HashSet<>();
        JSONObject status = new JSONObject();
        for (String target : Ids(request.opt("fbtarget")))
        {
            if (target.equals(fbid))
                Put(status, target, "self");
            else if (!named.add(target))
                Put(status, target, "duplicate");
            else if (invited.contains(target))
                Put(status, target, "invited");
            else
            {
                invited.add(target);
                Put(status, target, "ok");
            }
        }
        JSONObject answer = new JSONObject();
        Put(answer, "Status", status);
        return answer;
    }

    private void Handle(HttpExchange exchange) throws IOException
    {
        try
        {
            if ("POST".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath()))
                HandlePost(exchange);
            else if ("GET".equals(exchange.getRequestMethod()))
                HandleGet(exchange);
            else
                exchange.sendResponseHeaders(404, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    private void HandlePost(HttpExchange exchange) throws IOException
    {
        String body = new String(ReadAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String hash = exchange.getRequestHeaders().getFirst("Content-Hash");
        String answer;
        synchronized (this)
        {
            JSONObject request;
            try
            {
                request = new JSONObject(body);
            }
            catch (JSONException e)
            {
                request = new JSONObject();
                Put(request, "raw", body);
            }
            requests.add(request);
            if (hash == null || !hash.equalsIgnoreCase(Sign(body)))
            {
                ++refused;
                answer = null;
            }
            else
                answer = Answer(Copy(request));
        }
        if (answer == null)
        {
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Content-Hash", Sign(answer));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private void HandleGet(HttpExchange exchange) throws IOException
    {
        File folder;
        synchronized (this)
        {
            folder = files;
        }
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = folder != null && !name.isEmpty() && !name.contains("..") ? new File(folder, name) : null;
        if (file == null || !file.isFile())
        {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String GetBaseUrl()
    {
        if (server == null)
            throw new IllegalStateException("AdServer not started");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static boolean SameReward(JSONObject a, JSONObject b)
    {
        return a.optString("name").equals(b.optString("name"))
                && a.optString("count").equals(b.optString("count"))
                && a.optString("type").equals(b.optString("type"));
    }

    // a string, or an array of strings
    private static List<String> Ids(Object value)
    {
        List<String> ids = new ArrayList<>();
        if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); ++i)
                ids.add(array.optString(i));
        }
        else if (value != null && value != JSONObject.NULL)
            ids.add(value.toString());
        return ids;
    }

    private static JSONObject Status(String status)
    {
        JSONObject json = new JSONObject();
        Put(json, "status", status);
        return json;
    }

    private static void Put(JSONObject json, String name, Object value)
    {
        try
        {
            json.put(name, value);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject Copy(JSONObject json)
    {
        try
        {
            return new JSONObject(json.toString());
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONArray Copy(JSONArray json)
    {
        try
        {
            return new JSONArray(json.toString());
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] ReadAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
