/*
 * Performs one of eleven actions picked by kind (cases 0 to 9 plus default), casting first and
 * second to whatever that action needs. Kind 0 is the wrapper SerialExecutor puts around each
 * queued task so that finishing one task starts the next. Kind 7 probes servers on a thread pool
 * and then hands the merged results to the activity by posting a kind 9 task through
 * runOnUiThread. Kinds 3 and 7 hand their outcomes to the main thread rather than touching the UI
 * directly. Checked exceptions from any branch leave run through sneakyThrow.
 */
package app.concurrent;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.google.android.material.button.MaterialButton;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.milelia.android.R;
import net.milelia.android.core.OpenVPN3Client;
import net.milelia.android.core.P4PNVpnService;
import net.milelia.android.ui.DomainSplitActivity;
import net.milelia.android.ui.MainActivity;
import net.milelia.android.ui.SplitTunnelingActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tasks.TaskRunner;
import app.ui.handlers.ProfileSource;
import app.ui.handlers.SplitTunnelLambda;
import app.vpn.ApiClient;
import app.vpn.AppLog;
import app.vpn.ConnectionController;
import app.vpn.ConnectionStep;
import app.vpn.ExportException;
import app.vpn.ImportException;
import app.vpn.ProbeException;
import app.vpn.ProbeTask;
import app.vpn.ServerProbe;
import app.vpn.StatusInfo;
import app.vpn.Telemetry;
import app.vpn.ValidationException;
import app.vpn.VpnException;
import app.vpn.VpnProfile;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

// Runnable whose behaviour is selected by kind; first and second are its captured arguments.
public final class DispatchTask implements Runnable {

    /**
     * Values 0 to 9 each have their own case; any other value falls to the default
     * split-tunnelling branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The argument order (first, kind, second) differs from the field order, e.g. SerialExecutor
     * calls new DispatchTask(this, 0, runnable).
     */
    public DispatchTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        try {
            // Shared fallback: case 9 sends it as the API route when no URL is known, and the
            // default case uses it as the filter text when the input is null.
            String value = "";
            switch (this.kind) {
                case 0:
                    SerialExecutor serialExecutor = (SerialExecutor) this.first;
                    Runnable runnable = (Runnable) this.second;
                    // The finally calls runNext even when the task throws, so the serial queue
                    // keeps moving; the exception still propagates through the outer catch.
                    try {
                        runnable.run();
                        return;
                    } finally {
                        serialExecutor.runNext();
                    }
                case 1:
                    ((ResourcesCompat.FontCallback) this.first).onFontRetrieved((Typeface) this.second);
                    return;
                case 2:
                    ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.first;
                    Context context = (Context) this.second;
                    // Both handlers post to the main looper; on API 28 and later
                    // HandlerCompat.createAsync gives one whose messages are not held back by sync
                    // barriers.
                    Handler createAsync = Build.VERSION.SDK_INT >= 28 ? HandlerCompat.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                    // max is always 1000, so jitter is 0 to 999 and the delay falls between 5000
                    // and 5999 ms, e.g. jitter 250 gives 5250 ms.
                    int max = Math.max(1000, 1);
                    int jitter = new Random().nextInt(max);
                    createAsync.postDelayed(new Constants(context, 1), jitter + 5000);
                    return;
                case 3:
                    P4PNVpnService vpnService = (P4PNVpnService) this.first;
                    VpnProfile vpnProfile = (VpnProfile) this.second;
                    // The flag stays true for the whole attempt; the finally clears it and calls
                    // teardown on success, failure and exception alike.
                    AtomicBoolean atomicBoolean = vpnService.connecting;
                    atomicBoolean.set(true);
                    try {
                        OpenVPN3Client openVPN3Client = new OpenVPN3Client();
                        vpnService.vpnClient = openVPN3Client;
                        // The service is registered as event callback before init and connect, so
                        // it receives events from both calls.
                        openVPN3Client.setEventCallback(vpnService);
                        String buildConfig = vpnProfile.buildConfig();
                        String username = vpnProfile.username;
                        String patchedConfig = vpnService.patchConfig(buildConfig);
                        StringsKt.indexOf(patchedConfig, "<tls-crypt>", 0, false);
                        int closingTagIndex = StringsKt.indexOf(patchedConfig, "</tls-crypt>", 0, false);
                        if (closingTagIndex >= 0) {
                            int start = Math.max(0, closingTagIndex - 20);
                            int end = Math.min(patchedConfig.length(), closingTagIndex + 20);
                            patchedConfig.substring(start, end);
                        }
                        if (openVPN3Client.init(patchedConfig)) {
                            // Credentials are set only for a non-empty username; a null or ""
                            // username skips them and the password is not checked.
                            if (username != null && username.length() > 0) {
                                openVPN3Client.setCredentials(username, vpnProfile.password);
                            }
                            // A non-zero return from connect posts ConnectionStep(1) to the main
                            // thread; a zero return posts nothing here.
                            if (openVPN3Client.connect() != 0) {
                                new Handler(Looper.getMainLooper()).post(new ConnectionStep(1));
                            }
                        } else {
                            // When init returns false, connect is never called and
                            // ConnectionStep(0) is posted instead.
                            new Handler(Looper.getMainLooper()).post(new ConnectionStep(0));
                        }
                    } catch (Exception e) {
                        Log.e("P4PNVpnService", "VPN error", e);
                        // The exception itself is handed to the main thread inside TaskRunner(14,
                        // e) after being logged.
                        new Handler(Looper.getMainLooper()).post(new TaskRunner(14, e));
                    } finally {
                        atomicBoolean.set(false);
                        // teardown also runs after a connect call that returned normally, not only
                        // on errors.
                        vpnService.teardown();
                    }
                    return;
                case 4:
                    String name = (String) this.first;
                    String info = (String) this.second;
                    ConnectionController.instance.onStatusChanged(name, info);
                    return;
                case 5:
                    DomainSplitActivity domainSplitActivity = (DomainSplitActivity) this.first;
                    List list = (List) this.second;
                    MaterialButton actionButton = (MaterialButton) domainSplitActivity.binding.actionButton;
                    SharedPreferences sharedPreferences = domainSplitActivity.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);
                    // A stored "domain_split_mode" int decides (non-zero enables); without it the
                    // "domain_split_enabled" boolean maps to 1 or 0, e.g. mode 0 stored disables
                    // the button even if the boolean is true.
                    actionButton.setEnabled((sharedPreferences.contains("domain_split_mode")
                            ? sharedPreferences.getInt("domain_split_mode", 0)
                            : sharedPreferences.getBoolean("domain_split_enabled", false) ? 1 : 0) != 0);
                    // A null or empty list shows the failure string and leaves the input field
                    // untouched; otherwise the domains are joined one per line and the message is
                    // cleared.
                    if (list == null || list.isEmpty()) {
                        ((TextView) domainSplitActivity.binding.listView).setText(domainSplitActivity.getString(R.string.domain_split_curated_failed));
                        return;
                    } else {
                        domainSplitActivity.binding.inputField.setText(String.join("\n", list));
                        ((TextView) domainSplitActivity.binding.listView).setText("");
                        return;
                    }
                case 6:
                    MainActivity mainActivity = (MainActivity) this.first;
                    StatusInfo statusInfo = (StatusInfo) this.second;
                    mainActivity.showStatus(statusInfo);
                    return;
                case 7:
                    JSONArray base = (JSONArray) this.first;
                    MainActivity probeActivity = (MainActivity) this.second;
                    // One lambda instance is shared by every ProbeTask submitted below.
                    SplitTunnelLambda splitTunnelLambda = new SplitTunnelLambda(probeActivity, 0);
                    // Insertion-ordered map that also drops duplicate host and port pairs.
                    LinkedHashMap linkedHashMap = new LinkedHashMap();
                    int length = base.length();
                    for (int index = 0; index < length; index++) {
                        JSONObject server = base.optJSONObject(index);
                        if (server != null) {
                            // Non-object entries are skipped, and so are hosts that are missing,
                            // since optString then yields "".
                            String host = server.optString("host");
                            if (host.length() != 0) {
                                int secret = server.optInt("secret", 0);
                                int ballast = server.optInt("ballast", 0);
                                // Missing port defaults to 1985; missing secret and ballast
                                // default to 0.
                                int port = server.optInt("port", 1985);
                                StringBuilder sb = new StringBuilder();
                                sb.append(host);
                                sb.append(":");
                                sb.append(port);
                                sb.append(">echo");
                                // Key example: host h with port 443 gives "h:443>echo"; a later
                                // entry with the same host and port is ignored, so the first
                                // entry's secret and ballast win.
                                String key = sb.toString();
                                if (!linkedHashMap.containsKey(key)) {
                                    linkedHashMap.put(key, new ServerProbe(port, secret, ballast, host));
                                }
                            }
                        }
                    }
                    Object results;
                    if (linkedHashMap.isEmpty()) {
                        // With no usable servers, no DNS lookup or thread pool is used, but a kind
                        // 9 task is still posted with the empty map.
                        results = MapsKt.emptyMap();
                    } else {
                        byte[] prefix;
                        // Derive the NAT64 prefix from the AAAA records of ipv4only.arpa (192.0.0.170 / 192.0.0.171)
                        try {
                            InetAddress[] allByName = InetAddress.getAllByName("ipv4only.arpa");
                            ArrayList ipv6Addresses = new ArrayList();
                            for (InetAddress address : allByName) {
                                if (address instanceof Inet6Address) {
                                    ipv6Addresses.add(address);
                                }
                            }
                            ArrayList rawAddresses = new ArrayList(CollectionsKt.collectionSizeOrDefault(ipv6Addresses, 10));
                            for (Object address : ipv6Addresses) {
                                rawAddresses.add(((Inet6Address) address).getAddress());
                            }
                            byte[] match = null;
                            for (Object candidate : rawAddresses) {
                                byte[] bytes = (byte[]) candidate;
                                if (bytes[12] == -64 && bytes[13] == 0 && bytes[14] == 0
                                        && (bytes[15] == -86 || bytes[15] == -85)) {
                                    match = bytes;
                                    break;
                                }
                            }
                            // Keeps the first 12 bytes (a 96-bit prefix) of the first matching
                            // address; null when nothing matches or the lookup throws.
                            prefix = match != null ? Arrays.copyOf(match, 12) : null;
                        } catch (Exception e) {
                            prefix = null;
                        }
                        // Stored in the static field before any probe is submitted.
                        ServerProbe.nat64Prefix = prefix;
                        // Concurrent map because several pool threads write results at once.
                        ConcurrentHashMap probeResults = new ConcurrentHashMap();
                        results = probeResults;
                        int size = linkedHashMap.size();
                        // Pool size is min(8, entries): 3 servers give 3 threads, 20 servers give
                        // 8; entries is at least 1 here.
                        ExecutorService service = Executors.newFixedThreadPool(8 > size ? size : 8);
                        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                            String probeKey = (String) entry.getKey();
                            // The ServerProbe values are handed to ProbeTask as Function0.
                            Function0 probe = (Function0) entry.getValue();
                            service.submit(new ProbeTask(probe, probeResults, probeKey, splitTunnelLambda));
                        }
                        service.shutdown();
                        // Waits up to 30 seconds and ignores the return value, so after a timeout
                        // the map holds only the results written so far. An interrupt escapes
                        // through sneakyThrow.
                        service.awaitTermination(30L, TimeUnit.SECONDS);
                    }
                    // Merging and UI work happen on the UI thread through kind 9.
                    probeActivity.runOnUiThread(new DispatchTask(probeActivity, 9, results));
                    return;
                case 8:
                    MainActivity loginActivity = (MainActivity) this.first;
                    VpnException vpnException = (VpnException) this.second;
                    // Loading is cleared before the message is chosen, including on the path that
                    // throws.
                    loginActivity.setLoading(false);
                    String string;
                    // Each VpnException subtype maps to a message. Any subtype not listed here
                    // throws NoWhenBranchMatchedException.
                    if (vpnException instanceof ProbeException) {
                        string = loginActivity.getString(R.string.invalid_email_password);
                    } else if ((vpnException instanceof ImportException) || (vpnException instanceof ValidationException)) {
                        string = loginActivity.getString(R.string.server_error);
                    } else {
                        if (!(vpnException instanceof ExportException)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        // ExportException shows its own message, falling back to server_error when
                        // that message is null.
                        string = vpnException.getMessage();
                        if (string == null) {
                            string = loginActivity.getString(R.string.server_error);
                        }
                    }
                    loginActivity.showError(string);
                    // The log line carries the same text shown to the user.
                    AppLog.log("Login failed: ".concat(string));
                    return;
                case 9:
                    MainActivity resultActivity = (MainActivity) this.first;
                    Map map = (Map) this.second;
                    // Cleared before finishRefresh so that call can start a new round.
                    resultActivity.refreshing = false;
                    // New results override old ones with the same key in a fresh map, e.g. old
                    // {a:1, b:2} plus new {b:5} gives {a:1, b:5}.
                    HashMap hashMap = new HashMap(resultActivity.results);
                    hashMap.putAll(map);
                    resultActivity.results = hashMap;
                    if (resultActivity.pendingRefresh) {
                        resultActivity.pendingRefresh = false;
                        resultActivity.finishRefresh();
                        // If finishRefresh started another round, lastUpdated, the reload and the
                        // UI update are skipped for this one.
                        if (resultActivity.refreshing) {
                            return;
                        }
                    }
                    // Monotonic time since boot, unaffected by wall-clock changes.
                    resultActivity.lastUpdated = SystemClock.elapsedRealtime();
                    // Only SERVER, IMPORTED and TEST sources reload servers; any other source just
                    // refreshes the UI.
                    if (resultActivity.profileSource == ProfileSource.SERVER || resultActivity.profileSource == ProfileSource.IMPORTED || resultActivity.profileSource == ProfileSource.TEST) {
                        resultActivity.reloadServers();
                    }
                    resultActivity.updateUi();
                    // Telemetry is sent only for the SERVER source with at least one server
                    // loaded.
                    if (resultActivity.profileSource == ProfileSource.SERVER && !resultActivity.servers.isEmpty()) {
                        Iterable<JSONObject> iterable = resultActivity.servers;
                        ArrayList serverEvents = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                        for (JSONObject server : iterable) {
                            // rtt_ms and speed_kbps are -1 when the key is absent; reachable,
                            // access and load default to 0.
                            serverEvents.add(new JSONObject().put("server_id", server.optInt("id")).put("rtt_ms", server.has("rtt") ? server.optInt("rtt") : -1).put("speed_kbps", server.has("speed") ? server.optInt("speed") : -1).put("reachable", server.optInt("reach", 0)).put("access", server.optInt("access", 0)).put("load", server.optInt("load", 0)));
                        }
                        JSONArray serverArray = new JSONArray();
                        Iterator it = serverEvents.iterator();
                        while (it.hasNext()) {
                            serverArray.put((JSONObject) it.next());
                        }
                        JSONObject event = new JSONObject();
                        String route = ApiClient.preferredBaseUrl;
                        // The route is preferredBaseUrl, otherwise the first of baseUrls, otherwise an empty string.
                        if (route != null || (route = (String) CollectionsKt.firstOrNull(ApiClient.baseUrls)) != null) {
                            value = route;
                        }
                        JSONObject put = event.put("api_route", value).put("servers", serverArray);
                        // e.g. four servers give "4 servers".
                        String summary = serverEvents.size() + " servers";
                        Telemetry.sendEvent("discovery", summary, 0, put);
                        return;
                    }
                    return;
                default:
                    SplitTunnelingActivity splitTunnelingActivity = (SplitTunnelingActivity) this.first;
                    ArrayList items = (ArrayList) this.second;
                    // The list is stored first so that filterApps works on the new items.
                    splitTunnelingActivity.apps = items;
                    ((ProgressBar) splitTunnelingActivity.binding.statusView).setVisibility(View.GONE);
                    Editable text = splitTunnelingActivity.binding.inputField.getText();
                    // A null editor text leaves value as "", so filtering then runs with an empty
                    // query.
                    if (text != null) {
                        value = text.toString();
                    }
                    splitTunnelingActivity.filterApps(value);
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (JSONException, InterruptedException) unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
