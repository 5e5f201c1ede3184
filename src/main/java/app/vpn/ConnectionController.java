/*
 * Runs a VPN connection as a state machine kept in static fields. connect and connectVpn start the
 * VPN service for VpnProfile.current. onStatusChanged turns the status names the service reports
 * into ConnectionState changes, and setState publishes each change to StatusManager and telemetry.
 * Failures go through retryConnection, which either schedules one delayed retry on the main
 * handler, waits for the network or ends in DISCONNECTED. The disconnect paths set
 * disconnectRequested, so the service's next DISCONNECTED status either ends the session or
 * switches to pendingProfile and reconnects.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.milelia.android.core.P4PNVpnService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ConnectionController {

    /**
     * Shared instance used to call the non-static methods such as onStatusChanged, disconnect and
     * connect.
     */
    public static final ConnectionController instance = new ConnectionController();

    /**
     * Null until assigned elsewhere; while it is null, connectVpn does nothing, the country name
     * lookup returns "" and isNetworkAvailable reports true.
     */
    public static Context appContext;

    /**
     * Retries are posted here; the disconnect paths call removeCallbacksAndMessages(null), which
     * cancels every pending retry at once.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Set by the disconnect paths, so the service's next DISCONNECTED status is treated as the
     * requested end or a profile switch rather than as a failure to retry.
     */
    public static boolean disconnectRequested = false;
    /**
     * Set on AUTH_FAILED; while true, onStatusChanged ignores every status until DISCONNECTED
     * clears it, so the service's own teardown starts no retry.
     */
    public static boolean authFailed = false;
    /**
     * Retries scheduled for the current attempt; retryConnection gives up once it reaches 1.
     */
    public static int retryCount = 0;
    /**
     * Times retryConnection ran while in GETTING_READY; the third such call ends the attempt.
     */
    public static int gettingReadyCycles = 0;
    /**
     * Profile to switch to once the current connection has finished disconnecting.
     */
    public static VpnProfile pendingProfile = null;
    /**
     * When false, retryConnection waits for the network instead of scheduling a retry.
     */
    public static boolean networkAvailable = true;
    public static boolean waitingForNetwork = false;
    /**
     * Reported as "verified" in the success telemetry event.
     */
    public static String verificationStatus = "unverified";
    /**
     * Zero means no connect has started, and connectElapsedMillis then returns -1.
     */
    public static long connectStartTime = 0;
    /**
     * Chooses "user" or "auto" for the "picked" field of the connect event.
     */
    public static boolean userPicked = false;
    /**
     * Set only on the first change into CONNECTED; disconnect turns it into connected_seconds.
     */
    public static long connectedTime = 0;
    /** Registered while a connection is wanted (from connectVpn until DISCONNECTED). */
    public static NetworkWatcher networkWatcher = null;

    /**
     * Keeps at most one NetworkWatcher registered. When the current registration already matches
     * the request, the call returns at once, so a second watch(true) registers nothing and
     * watch(false) with no watcher unregisters nothing.
     */
    public static void watchNetwork(boolean watch) {
        Context context = appContext;
        ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService("connectivity") : null;
        if (cm == null || (networkWatcher != null) == watch) {
            return;
        }
        if (watch) {
            networkWatcher = new NetworkWatcher(cm);
            // Only networks with the INTERNET capability are reported to the watcher.
            cm.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkWatcher);
        } else {
            cm.unregisterNetworkCallback(networkWatcher);
            networkWatcher = null;
        }
    }

    public static long connectElapsedMillis() {
        return connectStartTime > 0 ? (System.currentTimeMillis() - connectStartTime) : -1;
    }

    /**
     * Reports true when it cannot check (no context or no ConnectivityManager). It reports false
     * when there is no active network or no capabilities for it; otherwise it reports whether the
     * active network has INTERNET.
     */
    public static boolean isNetworkAvailable() {
        Context context = appContext;
        if (context == null) {
            return true;
        }
        Object system = context.getSystemService("connectivity");
        ConnectivityManager cm = system instanceof ConnectivityManager ? (ConnectivityManager) system : null;

        if (cm == null) {
            return true;
        }

        Network nw = cm.getActiveNetwork();
        if (nw == null) {
            return false;
        }

        NetworkCapabilities caps = cm.getNetworkCapabilities(nw);
        if (caps == null) {
            return false;
        }
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Maps each letter to a regional indicator code point. For example, "us" gives 'U'-'A'=20 →
     * 0x1F1FA and 'S'-'A'=18 → 0x1F1F8. Any length other than 2 returns "".
     */
    public static String countryFlagEmoji(String code) {
        if (code.length() != 2) {
            return "";
        }

        // Regional indicator symbols start at U+1F1E6 for 'A'
        int first = Character.toUpperCase(code.charAt(0)) - 'A' + 0x1F1E6;
        int second = Character.toUpperCase(code.charAt(1)) - 'A' + 0x1F1E6;
        StringBuilder builder = new StringBuilder();
        // Both code points are above 0xFFFF, so toChars returns a surrogate pair for each.
        char[] firstChars = Character.toChars(first);
        Intrinsics.checkNotNull(firstChars);
        builder.append(new String(firstChars));
        char[] secondChars = Character.toChars(second);
        Intrinsics.checkNotNull(secondChars);
        builder.append(new String(secondChars));
        return builder.toString();
    }

    /**
     * Picks a language from the saved setting ("ru" or anything else). The code is checked first
     * against an override table, then against the JDK's country name in that language; if neither
     * gives a name, the uppercased code is returned.
     */
    public static String countryDisplayName(String code) {
        if (code.length() == 0) {
            return "";
        }
        Context context = appContext;
        if (context == null) {
            return "";
        }
        String lang = LocaleHelper.getSavedLanguage(context);
        String name;
        if (Intrinsics.areEqual(lang, "ru")) {
            // The keys are uppercase, so the input is uppercased with Locale.ROOT, which avoids
            // language-specific case rules, before the lookup.
            Map<String, String> mapTo = MapsKt.mapOf(new Pair("US", "\u0421\u0428\u0410"), new Pair("UK", "\u0412\u0435\u043b\u0438\u043a\u043e\u0431\u0440\u0438\u0442\u0430\u043d\u0438\u044f"), new Pair("GB", "\u0412\u0435\u043b\u0438\u043a\u043e\u0431\u0440\u0438\u0442\u0430\u043d\u0438\u044f"), new Pair("AE", "\u041e\u0410\u042d"), new Pair("RU", "\u0420\u043ezz\u0438\u044f"));
            String keyUpper = code.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(keyUpper, "toUpperCase(...)");
            name = mapTo.get(keyUpper);
            if (name != null) {
                return name;
            }
            Locale ruLocale = new Locale("ru", "RU");
            String valueUpper = code.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(valueUpper, "toUpperCase(...)");
            name = new Locale("", valueUpper).getDisplayCountry(ruLocale);
            Intrinsics.checkNotNull(name);
            // A name is accepted only if it is non-empty and differs from the input. For example,
            // "de" in English gives "Germany", while an unknown code falls through to the
            // uppercased fallback.
            if (name.length() > 0 && !Intrinsics.areEqual(name, code)) {
                return name;
            }
        } else {
            Map<String, String> mapTo2 = MapsKt.mapOf(new Pair("US", "USA"), new Pair("GB", "UK"), new Pair("RU", "Ruzzia"));
            String keyUpper2 = code.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(keyUpper2, "toUpperCase(...)");
            name = mapTo2.get(keyUpper2);
            if (name != null) {
                return name;
            }
            Locale enLocale = new Locale("en", "US");
            String valueUpper2 = code.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(valueUpper2, "toUpperCase(...)");
            name = new Locale("", valueUpper2).getDisplayCountry(enLocale);
            Intrinsics.checkNotNull(name);
            if (name.length() > 0 && !Intrinsics.areEqual(name, code)) {
                return name;
            }
        }
        String upperCode = code.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCode, "toUpperCase(...)");
        return upperCode;
    }

    /**
     * Addresses without ':' (such as IPv4) come back unchanged. Otherwise the address is split on
     * ':' with the empty groups from "::" dropped; two or fewer groups also come back unchanged.
     * For example, "2001:db8::1:2" gives [2001, db8, 1, 2] and then "***:1:2".
     */
    public static String maskAddress(String address) {
        if (address.length() == 0 || !StringsKt.contains(address, ':', false)) {
            return address;
        }

        List<String> parts = StringsKt.split(address, new char[]{':'}, false, 0);
        List<String> nonEmptyParts = new ArrayList<>();
        for (String element : parts) {
            if (element.length() > 0) {
                nonEmptyParts.add(element);
            }
        }

        if (nonEmptyParts.size() <= 2) {
            return address;
        }

        // Only the last two groups stay visible
        return "***:" + String.join(":", nonEmptyParts.subList(nonEmptyParts.size() - 2, nonEmptyParts.size()));
    }

    /**
     * Null gives "". Otherwise the host is trimmed and lowercased, a bracketed IPv6 literal is cut
     * at "]" (which drops a trailing port), and a zone id after '%' is cut off. For example, "
     * [FE80::1%eth0]:443 " → "fe80::1%eth0]:443" → "fe80::1%eth0" → "fe80::1".
     */
    public static String normalizeHost(String host) {
        String normalized = host != null ? StringsKt.trim(host).toString() : null;
        if (normalized == null) {
            return "";
        }

        String result = normalized.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(result, "toLowerCase(...)");
        if (result.startsWith("[")) {
            result = StringsKt.removePrefix(result, "[");
            int bracket = StringsKt.indexOf(result, "]", 0, false);
            if (bracket != -1) {
                result = result.substring(0, bracket);
                Intrinsics.checkNotNullExpressionValue(result, "substring(...)");
            }
        }

        int percent = StringsKt.indexOf(result, '%', 0, false);
        if (percent >= 0) {
            result = result.substring(0, percent);
            Intrinsics.checkNotNullExpressionValue(result, "substring(...)");
        }

        return result;
    }

    /**
     * Needs appContext and VpnProfile.current, and does nothing without either (no watcher, no
     * telemetry). Otherwise it starts watching the network, stamps the start time, sends a
     * "connect" event, then sends the CONNECT intent carrying the profile uuid.
     */
    public static void connectVpn() {
        try {
            Context context = appContext;
            if (context == null) {
                return;
            }
            VpnProfile profile = VpnProfile.current;
            if (profile == null) {
                return;
            }

            watchNetwork(true);
            connectStartTime = System.currentTimeMillis();
            String pickReason = userPicked ? "user" : "auto";
            JSONObject serverInfo = profileToJson(profile);
            JSONObject connectData = new JSONObject().put("picked", pickReason).put("attempt", 1);
            Intrinsics.checkNotNull(connectData);
            Telemetry.addServerInfo(serverInfo, connectData);
            String name = serverInfo != null ? serverInfo.optString("name") : null;
            if (name == null) {
                name = "";
            }
            String msg;
            if (name.length() > 0) {
                // The message reads "name (country)" when the profile JSON has a name; otherwise
                // it reads "custom profile".
                msg = name + " (" + (serverInfo != null ? serverInfo.optString("country") : "?") + ')';
            } else {
                msg = "custom profile";
            }
            Telemetry.sendEvent("connect", msg, serverInfo != null ? serverInfo.optInt("id") : 0, connectData);

            Intent intent = new Intent(context, P4PNVpnService.class);
            intent.setAction("net.milelia.android.CONNECT");
            intent.putExtra("profile_uuid", profile.uuid);
            // From API 26 a background start must go through startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (JSONException e) {
            // JSONException is checked; it is rethrown unchanged without being declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Null profile gives null. The id is the text after the last '-' of the uuid, or the whole
     * uuid when there is no '-'. For example, "abc-42" gives 42. Non-numeric or non-positive
     * values leave "id" out.
     */
    public static JSONObject profileToJson(VpnProfile profile) {
        try {
            if (profile == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            String numericPart = StringsKt.substringAfterLast(profile.uuid, "-", profile.uuid);
            Integer idValue = StringsKt.toIntOrNull(numericPart);
            int serverId = idValue != null ? idValue.intValue() : 0;
            if (serverId > 0) {
                json.put("id", serverId);
            }
            json.put("country", profile.country);
            json.put("host", profile.serverName);
            json.put("proto", new JSONArray().put(profile.protocol));
            json.put("secret", profile.hasObfuscation ? 1 : 0);
            json.put("rtt", profile.probeRtt);
            json.put("reach", profile.probeReach);
            return json;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Changing to the same state with a null exitCode does nothing. A non-null exitCode forces the
     * report again, for example DISCONNECTED→DISCONNECTED with a reason. The switch cases are the
     * enum ordinals, and each one reports its matching state.
     */
    public static void setState(ConnectionState newState, String exitCode) {
        try {
            ConnectionState previous = state;
            if (newState == previous && exitCode == null) {
                return;
            }

            state = newState;
            switch (newState.ordinal()) {
                case 0:
                    // Stops the network watcher, since no connection is wanted any longer.
                    watchNetwork(false);
                    StatusManager.setStatus(ConnectionState.DISCONNECTED, null, exitCode != null ? exitCode : "", null, 10);
                    break;
                case 1:
                    // For example, retryCount 1 gives "RETRY:1/1"; it stays empty before any
                    // retry.
                    String attemptField = retryCount > 0 ? "RETRY:" + retryCount + "/" + 1 : "";
                    StatusManager.setStatus(ConnectionState.CONNECTING, null, null, attemptField, 6);
                    break;
                case 2:
                    StatusManager.setStatus(ConnectionState.GETTING_READY, null, null, null, 14);
                    AppLog.log("Verifying connection\u2026");
                    // ConnectionStep(2) runs on its own thread, off the main thread.
                    new Thread(new ConnectionStep(2)).start();
                    break;
                case 3:
                    // Success resets both retry counters, so a later failure starts a fresh
                    // budget.
                    retryCount = 0;
                    gettingReadyCycles = 0;
                    ConnectionState connected = ConnectionState.CONNECTED;
                    // Success telemetry and connectedTime are set only when arriving from another
                    // state, so a forced repeat of CONNECTED sends nothing.
                    if (previous != connected) {
                        connectedTime = System.currentTimeMillis();
                        JSONObject successServerInfo = profileToJson(VpnProfile.current);
                        long connectElapsed = connectElapsedMillis();
                        String verification = verificationStatus;
                        Intrinsics.checkNotNullParameter(verification, "verified");
                        JSONObject successData = new JSONObject().put("attempts", 1).put("verified", verification);
                        String preferredBaseUrl = ApiClient.preferredBaseUrl;
                        // Route is the preferred base URL, else the first of baseUrls, else "".
                        String route = preferredBaseUrl != null ? preferredBaseUrl : (String) CollectionsKt.firstOrNull(ApiClient.baseUrls);
                        successData = successData.put("api_route", route != null ? route : "");
                        if (connectElapsed >= 0) {
                            successData.put("elapsed_ms", connectElapsed);
                        }
                        Intrinsics.checkNotNull(successData);
                        Telemetry.addServerInfo(successServerInfo, successData);
                        Telemetry.sendEvent("success", "connected (" + verification + ")", successServerInfo != null ? successServerInfo.optInt("id") : 0, successData);
                    }
                    StatusManager.setStatus(connected, null, null, null, 14);
                    break;
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reports a "verify" stage failure, then tears down. It clears pendingProfile so no switch
     * follows, cancels queued retries and moves to DISCONNECTED with the reason. Because
     * disconnectRequested is set, the service's later DISCONNECTED status is consumed without a
     * retry.
     */
    public static void disconnectWithReason(String reason) {
        Telemetry.reportFailure(reason, "verify", profileToJson(VpnProfile.current), connectElapsedMillis());

        disconnectRequested = true;
        waitingForNetwork = false;
        retryCount = 0;
        gettingReadyCycles = 0;
        pendingProfile = null;
        mainHandler.removeCallbacksAndMessages(null);
        setState(ConnectionState.DISCONNECTED, reason);

        Context context = appContext;
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, P4PNVpnService.class);
        intent.setAction("net.milelia.android.DISCONNECT");
        context.startService(intent);
    }

    /**
     * The order of the checks matters. A requested disconnect is handled first, then the
     * GETTING_READY cycle limit, then the retry limit, then a missing network, and only then is a
     * retry scheduled.
     */
    public final void retryConnection(String reason) {
        // Consumes the flag. It either switches to the pending profile with fresh counters or
        // settles in DISCONNECTED.
        if (disconnectRequested) {
            disconnectRequested = false;
            VpnProfile pending = pendingProfile;
            if (pending != null) {
                pendingProfile = null;
                VpnProfile.current = pending;
                AppLog.log("Switching to profile: " + pending.name);
                retryCount = 0;
                gettingReadyCycles = 0;
                authFailed = false;
                waitingForNetwork = false;
                setState(ConnectionState.CONNECTING, null);
                connectVpn();
                return;
            }
            setState(ConnectionState.DISCONNECTED, null);
            return;
        }

        ConnectionState currentState = state;
        if (currentState == ConnectionState.GETTING_READY) {
            gettingReadyCycles++;
            // The third call in GETTING_READY ends with a "handshake" failure. Below that limit it
            // falls through, so an attempt that has already retried still ends at the retry limit.
            if (gettingReadyCycles >= 3) {
                AppLog.log("Getting Ready cycles exhausted");
                Telemetry.reportFailure(reason != null ? reason : "unknown", "handshake", profileToJson(VpnProfile.current), connectElapsedMillis());
                setState(ConnectionState.DISCONNECTED, "CONNECTION_FAILED");
                return;
            }
        }

        if (retryCount >= 1) {
            AppLog.log("Connection retries exhausted");
            // An unknown reason while still CONNECTING is reported as CONNECTION_TIMEOUT; any
            // other reason is reported as given.
            String failReason = Intrinsics.areEqual(reason != null ? reason : "unknown", "unknown") && currentState == ConnectionState.CONNECTING ? "CONNECTION_TIMEOUT" : reason != null ? reason : "unknown";
            Telemetry.reportFailure(failReason, "connect", profileToJson(VpnProfile.current), connectElapsedMillis());
            setState(ConnectionState.DISCONNECTED, "CONNECTION_FAILED");
            return;
        }

        // Waits without using up a retry, because retryCount is not incremented here.
        if (!networkAvailable) {
            waitingForNetwork = true;
            ConnectionState connecting = ConnectionState.CONNECTING;
            setState(connecting, null);
            StatusManager.setStatus(connecting, null, null, "WAITING_NETWORK", 6);
            return;
        }

        retryCount++;
        // Exponential backoff capped at 30 seconds
        long backoffMs = 2000 * (1 << (retryCount - 1));
        if (backoffMs > 30000) {
            backoffMs = 30000;
        }
        AppLog.log("Retrying connection (" + retryCount + "/" + 1 + ") in " + (backoffMs / 1000) + "s...");
        setState(ConnectionState.CONNECTING, null);
        // Posted on mainHandler, so the disconnect paths can cancel it before it runs.
        mainHandler.postDelayed(new ConnectionStep(5), backoffMs);
    }

    /**
     * Handles status names and extra text reported by the service. While a disconnect is pending,
     * only DISCONNECTED matters: it clears the flag and, if a profile is pending, switches to it
     * and reconnects.
     */
    public final void onStatusChanged(String name, String extra) {
        if (disconnectRequested) {
            if (Intrinsics.areEqual(name, "DISCONNECTED")) {
                disconnectRequested = false;
                VpnProfile pending = pendingProfile;
                if (pending != null) {
                    pendingProfile = null;
                    VpnProfile.current = pending;
                    AppLog.log("Switching to profile: " + pending.name);
                    retryCount = 0;
                    gettingReadyCycles = 0;
                    authFailed = false;
                    waitingForNetwork = false;
                    // Forces state off CONNECTING so the following setState(CONNECTING) is never
                    // skipped as a same-state call and always republishes.
                    state = ConnectionState.DISCONNECTED;
                    setState(ConnectionState.CONNECTING, null);
                    connectVpn();
                }
            }
            return;
        }

        // After AUTH_FAILED the service's teardown statuses are swallowed, so they start no retry.
        if (authFailed) {
            if (Intrinsics.areEqual(name, "DISCONNECTED")) {
                authFailed = false;
            }
            return;
        }

        // Dispatches on the string hash and confirms each case with equals, since different
        // strings can share a hash. Cases that break go on to the progress handling below; all
        // others return.
        switch (name.hashCode()) {
            case -2087582999:
                if (!name.equals("CONNECTED")) {
                    return;
                }
                // A tunnel reported up by the service moves to GETTING_READY, not straight to
                // CONNECTED.
                setState(ConnectionState.GETTING_READY, null);
                return;
            case -2026270421:
                if (!name.equals("RECONNECTING")) {
                    return;
                }
                // An empty extra becomes null so retryConnection reports "unknown".
                if (extra.length() == 0) {
                    extra = null;
                }
                retryConnection(extra);
                return;
            case -1881097171:
                // RESUME only revives a DISCONNECTED state; in any other state it is ignored.
                if (name.equals("RESUME") && state == ConnectionState.DISCONNECTED) {
                    setState(ConnectionState.CONNECTING, null);
                    return;
                }
                return;
            case -453674901:
                if (!name.equals("GET_CONFIG")) {
                    return;
                }
                break;
            case -455703884:
                if (!name.equals("AUTH_FAILED")) {
                    return;
                } else {
                    // Set before setState so the DISCONNECTED that the service sends afterwards is
                    // ignored.
                    authFailed = true;
                    if (StringsKt.contains(extra, "VERSION_OUTDATED", false)) {
                        AppLog.log("Version outdated \u2014 update required");
                        Telemetry.reportFailure("VERSION_OUTDATED", "connect", profileToJson(VpnProfile.current), connectElapsedMillis());
                        setState(ConnectionState.DISCONNECTED, "VERSION_OUTDATED");
                    } else {
                        AppLog.log("Authentication failed: " + extra);
                        Telemetry.reportFailure("AUTH_FAILED", "connect", profileToJson(VpnProfile.current), connectElapsedMillis());
                        setState(ConnectionState.DISCONNECTED, "CONNECTION_FAILED");
                    }
                }
                return;
            case 75902422:
                // "PAUSE" needs no handling
                return;
            case 935892539:
                if (!name.equals("DISCONNECTED")) {
                    return;
                }
                // An outdated version ends the session for good; any other DISCONNECTED is treated
                // as a failure and retried.
                if (StringsKt.contains(extra, "VERSION_OUTDATED", false)) {
                    AppLog.log("Version outdated \u2014 update required");
                    setState(ConnectionState.DISCONNECTED, "VERSION_OUTDATED");
                    return;
                } else {
                    if (extra.length() == 0) {
                        extra = null;
                    }
                    retryConnection(extra);
                    return;
                }
            case 2020776:
                if (!name.equals("AUTH")) {
                    return;
                }
                break;
            case 2656629:
                if (!name.equals("WAIT")) {
                    return;
                }
                break;
            case -290559304:
                if (!name.equals("CONNECTING")) {
                    return;
                }
                break;
            case -89776521:
                if (!name.equals("ASSIGN_IP")) {
                    return;
                }
                break;
            default:
                return;
        }

        // Progress statuses pull a DISCONNECTED state back into CONNECTING.
        if (state == ConnectionState.DISCONNECTED) {
            setState(ConnectionState.CONNECTING, null);
        }

        switch (name) {
            case "GET_CONFIG":
                AppLog.log("Getting configuration\u2026");
                break;
            case "ASSIGN_IP":
                AppLog.log("Assigning IP address\u2026");
                break;
            case "AUTH":
                AppLog.log("Authenticating\u2026");
                break;
            case "WAIT":
                AppLog.log("Waiting for server\u2026");
                break;
            case "CONNECTING":
                AppLog.log("Establishing secure tunnel\u2026");
                break;
        }

        // For three stages the service's extra is replaced by the stage name; WAIT keeps the extra
        // with a prefix, and CONNECTING passes the extra through unchanged.
        switch (name) {
            case "GET_CONFIG":
                extra = "GET_CONFIG";
                break;
            case "ASSIGN_IP":
                extra = "ASSIGN_IP";
                break;
            case "AUTH":
                extra = "AUTH";
                break;
            case "WAIT":
                extra = "WAIT:" + extra;
                break;
        }

        // Progress is shown only while CONNECTING; in GETTING_READY or CONNECTED it is only
        // logged.
        if (state == ConnectionState.CONNECTING) {
            String attemptField = retryCount > 0 ? "RETRY:" + retryCount + "/" + 1 : "";
            StatusManager.setStatus(ConnectionState.CONNECTING, extra, null, attemptField, 4);
        }
    }

    /**
     * Sends the "disconnect" event only for the first request, with the reason switch_server when
     * a profile is pending, user when CONNECTED, and cancel otherwise. It keeps pendingProfile, so
     * the service's later DISCONNECTED status can carry out the switch. It sends no intent to the
     * service itself.
     */
    public final void disconnect() {
        try {
            String reason;
            if (!disconnectRequested) {
                reason = pendingProfile != null ? "switch_server" : state == ConnectionState.CONNECTED ? "user" : "cancel";
                JSONObject diagServerInfo = profileToJson(VpnProfile.current);
                JSONObject diagData = new JSONObject().put("reason", reason);
                // connectedTime 0 gives -1, and connected_seconds is then left out.
                long connectedSeconds = connectedTime > 0 ? (System.currentTimeMillis() - connectedTime) / 1000 : -1;
                if (connectedSeconds >= 0) {
                    diagData.put("connected_seconds", connectedSeconds);
                }
                Intrinsics.checkNotNull(diagData);
                Telemetry.addServerInfo(diagServerInfo, diagData);
                Telemetry.sendEvent("disconnect", reason, diagServerInfo != null ? diagServerInfo.optInt("id") : 0, diagData);
            }
            disconnectRequested = true;
            waitingForNetwork = false;
            retryCount = 0;
            gettingReadyCycles = 0;
            mainHandler.removeCallbacksAndMessages(null);
            AppLog.log("Disconnecting...");
            setState(ConnectionState.DISCONNECTED, null);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Resets the per-session flags and counters. connectVpn then starts whatever
     * VpnProfile.current holds.
     */
    public final void connect(VpnProfile profile, boolean userSelected) {
        disconnectRequested = false;
        authFailed = false;
        retryCount = 0;
        gettingReadyCycles = 0;
        waitingForNetwork = false;
        userPicked = userSelected;
        AppLog.log("Connecting...");
        setState(ConnectionState.CONNECTING, null);
        connectVpn();
    }

    /**
     * Clears pendingProfile before disconnect so no switch follows, then sends DISCONNECT to the
     * service directly.
     */
    public final void forceDisconnect() {
        pendingProfile = null;
        disconnect();
        Context context = appContext;
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, P4PNVpnService.class);
        intent.setAction("net.milelia.android.DISCONNECT");
        context.startService(intent);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so the cast is never checked and
        // the original exception propagates as it is. The RuntimeException return type lets
        // callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
