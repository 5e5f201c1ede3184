package app.vpn;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;

/**
 * The account and directory API. Its base URLs are a setting: the system property "p4pn.api"
 * (comma-separated, e.g. http://127.0.0.1:8080) replaces the default hosts when it is set. Every
 * request goes through requestWithFailover, which tries the bases in turn.
 */
public final class ApiClient {
    public static final ArrayList<String> baseUrls = new ArrayList<>(Arrays.asList(
            System.getProperty("p4pn.api", "https://vpn.example,https://mirror.vpn.example").split("\\s*,\\s*")));
    public static final ArrayList<EndpointCandidate> endpoints = new ArrayList<>();
    public static final List<String> hosts = new ArrayList<>();
    /** The base that answered last; it is tried first next time. */
    public static volatile String preferredBaseUrl = null;
    public static final String appVersion = "1.0.299";
    public static final String deviceId = readDeviceId();
    public static final String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    /** Holds the user id from the last /login reply (only positive ids are stored). */
    public static int userId = 0;

    static {
        for (String base : baseUrls) {
            endpoints.add(new EndpointCandidate(base));
            String host = URI.create(base).getHost();
            hosts.add(host != null ? host : base);
        }
    }

    private static String readDeviceId() {
        Context context = ConnectionController.appContext;
        String id = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        return id != null ? id : "";
    }

    /**
     * The base for the web pages (register, account, install): the one that answered last, else
     * the first.
     */
    public static String getBaseUrl() {
        String preferred = preferredBaseUrl;
        return preferred != null ? preferred : baseUrls.get(0);
    }

    /**
     * Applies request to each base in turn, the preferred one first, and returns the first result.
     * A refused credential (ProbeException) ends the search at once; otherwise the last failure is
     * rethrown.
     */
    public static Object requestWithFailover(String path, Function1 request) throws Exception {
        ArrayList<String> order = new ArrayList<>(baseUrls);
        String preferred = preferredBaseUrl;
        if (preferred != null && order.remove(preferred)) {
            order.add(0, preferred);
        }
        Exception last = new ImportException("Unable to connect to server");
        for (String base : order) {
            try {
                Object result = request.invoke(new EndpointCandidate(base));
                preferredBaseUrl = base;
                return result;
            } catch (Exception e) {
                if (e instanceof ProbeException) {
                    throw e;
                }
                AppLog.log("API " + path + " failed at " + base + ": " + e.getMessage());
                last = e;
            }
        }
        throw last;
    }

    /**
     * insecure is false for every candidate built here (EndpointCandidate), so the platform's
     * normal TLS checks always apply.
     */
    public static HttpURLConnection openConnection(String url, boolean insecure) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "P4PN-Android/" + appVersion);
        return connection;
    }

    public static String readResponseBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return TextStreamsKt.readText(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
    }

    /**
     * GET with "Authorization: Bearer <token>". 401/403 throw ProbeException, other non-200
     * replies ValidationException, and connection failures ImportException, all undeclared.
     */
    public static String getWithAuthToken(String url, String token, boolean insecure) {
        try {
            HttpURLConnection connection = openConnection(url, insecure);
            try {
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                int code = connection.getResponseCode();
                if (code == 401 || code == 403) {
                    throw new ProbeException("Session expired");
                }
                if (code != 200) {
                    throw new ValidationException("HTTP " + code);
                }
                return readResponseBody(connection);
            } finally {
                connection.disconnect();
            }
        } catch (VpnException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            throw sneakyThrow(new ImportException("Unable to connect to server"));
        }
    }

    /**
     * Signs in again with a saved session token; the reply is read as for a password sign-in.
     */
    public static LoginResult login(String token) throws Exception {
        JSONObject body = new JSONObject().put("token", token);
        return (LoginResult) requestWithFailover("/login", new ServerPostRequest(body, 0));
    }

    /**
     * The directory as the API sends it: JSON, or text starting with "P4EN". all=true asks for
     * every server, test ones included.
     */
    public static String fetchDirectory(String token, boolean all) throws Exception {
        return (String) requestWithFailover("/directory", new DirectoryRequest(token, all));
    }

    /**
     * One curated list: each key is a site (domain) and its value the array of its CIDRs. Every
     * site is also recommended. A null list gives null.
     */
    public static CuratedBypass parseRegions(JSONObject list) {
        if (list == null) {
            return null;
        }
        Map<String, List<String>> sites = new LinkedHashMap<>();
        Iterator<String> keys = list.keys();
        while (keys.hasNext()) {
            String site = keys.next();
            JSONArray ranges = list.optJSONArray(site);
            List<String> cidrs = new ArrayList<>();
            for (int i = 0; ranges != null && i < ranges.length(); i++) {
                cidrs.add(ranges.optString(i));
            }
            sites.put(site, cidrs);
        }
        return new CuratedBypass(new ArrayList<>(sites.keySet()), sites);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
