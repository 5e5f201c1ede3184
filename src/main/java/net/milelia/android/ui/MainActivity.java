/*
 * Holds the main screen's state and is where background work reports back: sign-in, session
 * refresh and directory loads run on new threads and return through runOnUiThread tasks and the
 * public methods here. loginMode, directoryMode and profileSource are kept consistent by
 * setLoginMode and setDirectoryMode, and refreshViews redraws everything from those fields plus
 * StatusManager.status. reloadServers copies the directory, adds probe results, ranks it and picks
 * a selection, which buildProfile turns into the VpnProfile handed to ConnectionController. Update
 * checks compare versions, offer a download and install the APK, waiting on the install permission
 * when needed.
 */
package net.milelia.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.concurrent.DispatchTask;
import app.ui.handlers.ActionClickListener;
import app.ui.handlers.DialogClickHandler;
import app.ui.handlers.DirectoryMode;
import app.ui.handlers.DomainSplitTask;
import app.ui.handlers.EditorActionListener;
import app.ui.handlers.InstallLinkSpan;
import app.ui.handlers.InstallPromptClickListener;
import app.ui.handlers.LoginMode;
import app.ui.handlers.MainActivityResultCallback;
import app.ui.handlers.MainActivityTask;
import app.ui.handlers.MainClickListener;
import app.ui.handlers.MainSwipeTouchListener;
import app.ui.handlers.PrefsProvider;
import app.ui.handlers.ProfileSource;
import app.ui.handlers.ServerActionHandler;
import app.ui.handlers.ServerPickerDialog;
import app.ui.handlers.ServerTask;
import app.ui.handlers.SessionRestoreTask;
import app.ui.handlers.StateSwitchMap;
import app.ui.handlers.UpdateDialogClickListener;
import app.vpn.AccessLevel;
import app.vpn.ApiClient;
import app.vpn.AppLog;
import app.vpn.ConnectionController;
import app.vpn.ConnectionState;
import app.vpn.ImportException;
import app.vpn.LocaleHelper;
import app.vpn.LoginResult;
import app.vpn.PingResult;
import app.vpn.ProfileFileFilter;
import app.vpn.ServerPostRequest;
import app.vpn.ServiceQuery;
import app.vpn.StateListener;
import app.vpn.StatusInfo;
import app.vpn.StatusListener;
import app.vpn.StatusManager;
import app.vpn.VpnException;
import app.vpn.VpnProfile;
import net.milelia.android.R;
import net.milelia.android.core.P4PNVpnService;
import net.milelia.android.core.ProfileParser;
import ui.binding.MainBinding;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

/**
 * The main screen: sign-in form, server list and picker, connect handle, status and menus. The
 * work itself runs in the handlers of app.ui.handlers; this class holds the screen's state and
 * the steps they call back into.
 */
public class MainActivity extends AppCompatActivity implements StateListener, StatusListener {

    /**
     * Null means no session; hasSession and every fetch check it, and setAuthToken keeps the
     * stored copy in step.
     */
    public String authToken;
    public String userName;
    public String userEmail;
    public MainBinding binding;
    public LoginMode loginMode = LoginMode.NONE;
    public ProfileSource profileSource = ProfileSource.NONE;
    public ProfileSource savedProfileSource = ProfileSource.NONE;
    public DirectoryMode directoryMode = DirectoryMode.NONE;
    /**
     * Set to each applied directory unless the profile source is IMPORTED.
     */
    public JSONObject primaryConfig;
    public JSONObject secondaryConfig;
    public JSONObject savedPrimaryConfig;
    public JSONObject savedSecondaryConfig;
    public JSONObject importedConfig;
    public JSONObject certData;
    public JSONObject dirData;
    public JSONObject directory;
    /**
     * Read from directory.p4en at start; shown at once only for a saved session with an identity
     * and no imported profile.
     */
    public JSONObject cachedDirectory;
    /**
     * Set when loadServers starts; setLoginMode calls loadServers only while it is false, and
     * showServerList and clearSession reset it.
     */
    public boolean configRequested;
    public boolean loading;
    public boolean loadingConfig;
    /**
     * Cleared by applyDirectory; picks ServerTask kind 1 over 0 in refreshSession and keeps the
     * offline label visible.
     */
    public boolean usingCachedDirectory;
    public boolean sessionExpired;
    public JSONArray serverList;
    public List<JSONObject> servers = new ArrayList<>();
    public JSONObject selectedServer;
    /** True once the user picked a server; probe results then no longer move the selection. */
    public boolean serverChosen;
    public ServerPickerDialog serverPicker;
    /**
     * Keyed "host:port>echo", with port defaulting to 1985, as reloadServers looks the results up.
     */
    public Map<String, PingResult> results = new HashMap<>();
    public boolean refreshing;
    /**
     * Records a probe request made while a run was under way.
     */
    public boolean pendingRefresh;
    public long lastUpdated;
    /**
     * Set before the fetch thread starts and cleared in that thread's finally block, even when
     * ServerTask throws.
     */
    public boolean fetchingServers;
    public long lastFetchTime;
    public long fetchIntervalMs = 5 * 60 * 1000L;
    public long lastRefreshTime;
    /**
     * 15 minutes, 900000 ms: onResume refreshes the session only when at least this long has
     * passed since lastRefreshTime.
     */
    public long refreshIntervalMs = 15 * 60 * 1000L;
    public long lastTapTime;
    public int tapCount;
    public float touchStartX;
    public float touchStartTranslation;
    public boolean dragging;
    /**
     * Track width minus handle width; the handle's translation while any connection state is
     * active.
     */
    public float swipeMax;
    /**
     * Skips the refresh check on the first onResume, which follows the restoreState of onCreate.
     */
    public boolean resumedOnce;
    /**
     * APK waiting for the install permission; continueAfterPrompt retries it.
     */
    public File pendingApk;
    public AlertDialog pendingDialog;
    /** SHA-256 of the certificate that signs genuine updates; any other signer is refused. */
    public final String expectedSignerHash = "5B0E7A3C94D1F2E86A7C0B9D3E4F5A6172839AB0C1D2E3F405162738495A6B7C";
    public ActivityResultLauncher<Intent> settingsLauncher;
    public ActivityResultLauncher<String[]> importLauncher;
    public ActivityResultLauncher<Intent> vpnLauncher;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored, so the static field never holds this activity.
        ConnectionController.appContext = getApplicationContext();
        // Launchers are registered in onCreate because registerForActivityResult must be called
        // before the activity is started.
        vpnLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> new MainActivityResultCallback(this, 0).onActivityResult(result));
        importLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                uri -> new MainActivityResultCallback(this, 1).onActivityResult(uri));
        // The settings screen and the install-permission screen both return here: kind 2 acts on
        // an import request, kind 3 on a waiting APK that may now be installed.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            new MainActivityResultCallback(this, 2).onActivityResult(result);
            new MainActivityResultCallback(this, 3).onActivityResult(result);
        });

        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.rootView);
        binding.loginButton.setOnClickListener(new MainClickListener(this, 0));
        binding.passwordInput.setOnEditorActionListener(new EditorActionListener(this));
        binding.sourceButton.setOnClickListener(new MainClickListener(this, 2));
        binding.titleView.setOnClickListener(new MainClickListener(this, 3));
        binding.accountButton.setOnClickListener(new MainClickListener(this, 4));
        binding.profileButton.setOnClickListener(new MainClickListener(this, 5));
        binding.menuButton.setOnClickListener(new MainClickListener(this, 7));
        binding.serverButton.setOnClickListener(view -> new ServerActionHandler(this, 1).invoke(view));
        // The track's width is only known after layout, so the handle's listener is rebuilt with
        // 0, the travel and half of it whenever the travel changes, and on every layout while it
        // is still 0; e.g. a 300 px track with a 100 px handle gives 200 and 100.
        binding.swipeTrack.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            float max = Math.max(0, v.getWidth() - binding.swipeHandle.getWidth());
            if (max != swipeMax || max == 0) {
                swipeMax = max;
                binding.swipeHandle.setOnTouchListener(new MainSwipeTouchListener(this, 0f, max, max / 2));
            }
        });
        // Zero-travel listener until the first layout measures the track.
        binding.swipeHandle.setOnTouchListener(new MainSwipeTouchListener(this, 0f, 0f, 0f));

        restoreState();
        // Registers for status callbacks and, through a weak reference, as a StateListener;
        // onDestroy removes both, locking the list the same way.
        StatusManager.addListener(this);
        synchronized (StatusManager.pendingListeners) {
            StatusManager.pendingListeners.add(new WeakReference<>(this));
        }
    }

    /** Cached identity and directory, an imported profile, and the saved session. */
    private void restoreState() {
        File identity = new File(getFilesDir(), "identity.p4en");
        File cachedDir = new File(getFilesDir(), "directory.p4en");
        certData = identity.exists() ? ProfileParser.parse(FilesKt.readText(identity, Charsets.UTF_8)) : null;
        cachedDirectory = cachedDir.exists() ? ProfileParser.parse(FilesKt.readText(cachedDir, Charsets.UTF_8)) : null;
        // Only the first matching file is used; listFiles returns files in no defined order.
        File[] profiles = getFilesDir().listFiles(new ProfileFileFilter());
        if (profiles != null && profiles.length > 0) {
            importedConfig = ProfileParser.parse(FilesKt.readText(profiles[0], Charsets.UTF_8));
            if (importedConfig != null) {
                secondaryConfig = importedConfig;
                setLoginMode(LoginMode.IMPORTED);
            }
        }
        SharedPreferences prefs = prefs();
        String savedToken = prefs.getString("auth_token", null);
        if (savedToken != null) {
            authToken = savedToken;
            userEmail = prefs.getString("user_email", null);
            userName = prefs.getString("user_name", null);
            if (certData != null && cachedDirectory != null && loginMode != LoginMode.IMPORTED) {
                // A cached session shows its servers at once; the fetch refreshes them.
                applyDirectory(cachedDirectory);
                setLoginMode(LoginMode.SERVER);
            } else {
                // No cached identity or directory, or an imported profile: ServerTask kind 3
                // restores the session with the saved token while the spinner shows.
                setLoading(true);
                new Thread(new ServerTask(savedToken, this, 3)).start();
            }
        }
        // Runs with or without a session, so the sign-in form or imported panel is drawn from the
        // restored fields.
        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: with the 15-minute interval, a resume 16 minutes after the last refresh starts
        // ServerTask kind 4 and one at 10 minutes does nothing; the time is taken before the
        // thread starts so quick resumes start no second one.
        if (resumedOnce && loginMode == LoginMode.SERVER && hasSession()
                && SystemClock.elapsedRealtime() - lastRefreshTime >= refreshIntervalMs) {
            lastRefreshTime = SystemClock.elapsedRealtime();
            new Thread(new ServerTask(authToken, this, 4)).start();
        }
        resumedOnce = true;
    }

    @Override
    protected void onDestroy() {
        StatusManager.removeListener(this);
        synchronized (StatusManager.pendingListeners) {
            // Walks backwards so removing index i does not shift entries still to be visited;
            // entries whose referent was collected are pruned as well.
            for (int i = StatusManager.pendingListeners.size() - 1; i >= 0; i--) {
                StateListener listener = StatusManager.pendingListeners.get(i).get();
                if (listener == null || listener == this) {
                    StatusManager.pendingListeners.remove(i);
                }
            }
        }
        super.onDestroy();
    }

    public SharedPreferences prefs() {
        return (SharedPreferences) new PrefsProvider(this, 0).invoke();
    }

    // ---- session ----

    public void submitLogin() {
        String email = binding.usernameInput.getText().toString().trim();
        String password = binding.passwordInput.getText().toString();
        // Checked before the loading guard, so empty fields report their error even during a load.
        if (email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.enter_email_password));
            return;
        }
        // Drops a repeated submit while a request is still in flight.
        if (loading) {
            return;
        }
        binding.errorText.setVisibility(View.GONE);
        setLoading(true);
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("email", email).put("password", password);
                // The login result is handed to SessionRestoreTask kind 3 on the UI thread.
                LoginResult result = (LoginResult) ApiClient.requestWithFailover("/login", new ServerPostRequest(body, 0));
                runOnUiThread(new SessionRestoreTask(this, result, 3));
            } catch (Exception e) {
                // Any other exception, such as a JSON or network error, becomes a generic
                // ImportException; DispatchTask kind 8 takes it on the UI thread.
                VpnException error = e instanceof VpnException ? (VpnException) e : new ImportException("Unable to connect to server");
                runOnUiThread(new DispatchTask(this, 8, error));
            }
        }).start();
    }

    public void setAuthToken(String token) {
        authToken = token;
        SharedPreferences.Editor editor = prefs().edit();
        if (token != null) {
            editor.putString("auth_token", token);
            // A new token restarts the refresh clock and clears the expiry flag, so onResume waits
            // a full interval and showLoginScreen shows no expiry error.
            lastRefreshTime = SystemClock.elapsedRealtime();
            sessionExpired = false;
        } else {
            // Removing the stored token means restoreState finds no session at the next start.
            editor.remove("auth_token");
        }
        editor.apply();
    }

    public void setUserInfo(String email, String name) {
        userEmail = email;
        userName = name;
        prefs().edit().putString("user_email", email).putString("user_name", name).apply();
    }

    public boolean hasSession() {
        return authToken != null;
    }

    /** A silent refresh; while the cached directory stands in, it is the retry after the network is back. */
    public void refreshSession() {
        lastRefreshTime = SystemClock.elapsedRealtime();
        new Thread(new ServerTask(authToken, this, usingCachedDirectory ? 1 : 0)).start();
    }

    /** Drops the session and everything fetched with it; an imported profile stays. */
    public void clearSession() {
        setAuthToken(null);
        userEmail = null;
        userName = null;
        certData = null;
        dirData = null;
        configRequested = false;
        // Only identity.p4en is deleted; directory.p4en stays, but without the identity
        // restoreState no longer shows it from cache.
        new File(getFilesDir(), "identity.p4en").delete();
        // An imported profile keeps its login mode and panel.
        if (loginMode != LoginMode.IMPORTED) {
            setLoginMode(LoginMode.NONE);
        }
    }

    /** The main menu's "Log out". */
    public void enterTestMode() {
        // Disconnects first so no tunnel outlives the session.
        if (StatusManager.status.status != ConnectionState.DISCONNECTED) {
            ConnectionController.instance.forceDisconnect();
        }
        clearSession();
        directory = null;
        serverList = null;
        servers = new ArrayList<>();
        selectedServer = null;
        serverChosen = false;
        setDirectoryMode(DirectoryMode.NONE);
        // showLoginScreen sets LoginMode.NONE whatever the earlier mode, so the sign-in form is
        // shown even when a profile was imported.
        showLoginScreen();
        AppLog.log("Logged out");
    }

    public void showLoginScreen() {
        setLoading(false);
        setLoginMode(LoginMode.NONE);
        // The expiry message appears only if sessionExpired was set and no new token has cleared
        // it since.
        if (sessionExpired) {
            showError(getString(R.string.session_expired));
        }
    }

    public void showError(String message) {
        binding.errorText.setText(message);
        binding.errorText.setVisibility(View.VISIBLE);
    }

    public void showAuthError(String message) {
        showError(message);
    }

    // ---- modes: LoginMode, DirectoryMode and ProfileSource are kept in step here ----

    public void setLoginMode(LoginMode mode) {
        loginMode = mode;
        // IMPORTED changes only the profile source; directoryMode keeps its value for a later
        // return to the account.
        if (mode == LoginMode.IMPORTED) {
            profileSource = ProfileSource.IMPORTED;
        } else if (mode == LoginMode.NONE) {
            profileSource = ProfileSource.NONE;
            directoryMode = DirectoryMode.NONE;
        } else {
            // A signed-in mode defaults the directory to SERVER and derives the source from it, so
            // a TEST directory keeps the TEST source.
            if (directoryMode == DirectoryMode.NONE) {
                directoryMode = DirectoryMode.SERVER;
            }
            profileSource = directoryMode == DirectoryMode.TEST ? ProfileSource.TEST : ProfileSource.SERVER;
            // The first switch into a signed-in mode with a token starts loadServers;
            // configRequested stops repeats while it runs.
            if (authToken != null && dirData == null && !configRequested) {
                loadServers();
            }
        }
        refreshViews();
    }

    public void setDirectoryMode(DirectoryMode mode) {
        directoryMode = mode;
        // TEST forces a signed-in SERVER login, even over an imported profile.
        if (mode == DirectoryMode.TEST) {
            loginMode = LoginMode.SERVER;
            profileSource = ProfileSource.TEST;
        } else if (loginMode != LoginMode.IMPORTED) {
            loginMode = mode == DirectoryMode.NONE ? LoginMode.NONE : LoginMode.SERVER;
            profileSource = mode == DirectoryMode.NONE ? ProfileSource.NONE : ProfileSource.SERVER;
        }
        refreshViews();
    }

    /** Leaves the imported profile: its connection drops and its stored file goes. */
    public void prepareAction() {
        if (StatusManager.status.status != ConnectionState.DISCONNECTED) {
            ConnectionController.instance.forceDisconnect();
        }
        importedConfig = null;
        secondaryConfig = null;
        // Deletes every file ProfileFileFilter matches, not just the last one imported.
        File[] profiles = getFilesDir().listFiles(new ProfileFileFilter());
        if (profiles != null) {
            for (File file : profiles) {
                file.delete();
            }
        }
    }

    /** "Use my account" from an imported profile: back to the account, or to the sign-in form. */
    public void onLoggedInAction() {
        setLoginMode(LoginMode.SERVER);
    }

    public void onLoggedOutAction() {
        setLoginMode(LoginMode.NONE);
    }

    public void handleProfileClick() {
        importLauncher.launch(new String[]{"*/*"});
    }

    // ---- loading ----

    public void setLoading(boolean value) {
        loading = value;
        updateLoadingView();
    }

    public void hideLoading() {
        loading = false;
        loadingConfig = false;
        updateLoadingView();
    }

    public void updateLoadingView() {
        // binding is null until onCreate inflates the layout.
        if (binding == null) {
            return;
        }
        boolean busy = loading || loadingConfig;
        binding.loadingBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Only a sign-in or session load blocks the sign-in button; a directory load
        // (loadingConfig) shows the bar alone.
        binding.loginButton.setEnabled(!loading);
    }

    // ---- directory and servers ----

    /** Fetches the identity and the directory (ServerTask 6, then ConfigApplyRunnable). */
    public void loadServers() {
        if (authToken == null) {
            return;
        }
        // Marked before the thread starts, so setLoginMode does not start a second request while
        // this one runs.
        configRequested = true;
        loadingConfig = true;
        updateLoadingView();
        new Thread(new ServerTask(authToken, this, 6)).start();
    }

    public void fetchServers() {
        if (authToken == null) {
            return;
        }
        // In test mode the directory comes through refreshDirectory instead of ServerTask.
        if (directoryMode == DirectoryMode.TEST) {
            refreshDirectory();
            return;
        }
        fetchingServers = true;
        // Copied so the thread uses the token current at the call, even if a logout clears the
        // field meanwhile.
        String token = authToken;
        new Thread(() -> {
            try {
                // run is called on this thread, so the finally clears fetchingServers only after
                // ServerTask kind 2 has finished or thrown.
                new ServerTask(token, this, 2).run();
            } finally {
                fetchingServers = false;
            }
        }).start();
    }

    /** Refetches the directory for the current mode (DomainSplitTask mode 2, then UpdateTask). */
    public void refreshDirectory() {
        if (authToken == null) {
            return;
        }
        setLoading(true);
        new Thread(new DomainSplitTask(authToken, directoryMode == DirectoryMode.TEST, this)).start();
    }

    public void applyDirectory(JSONObject dir) {
        directory = dir;
        // null when the directory has no servers array; reloadServers then builds an empty list.
        serverList = dir.optJSONArray("servers");
        // An imported profile keeps primaryConfig as it was.
        if (profileSource != ProfileSource.IMPORTED) {
            primaryConfig = dir;
        }
        lastFetchTime = SystemClock.elapsedRealtime();
        // A directory applied here is fresh, so the offline label is hidden when updateUi redraws
        // the mode indicator.
        usingCachedDirectory = false;
        reloadServers();
        updateUi();
    }

    /** Directory served from the cache because the API did not answer; the next sign of a session fetches again. */
    public void showServerList() {
        // Reset so the next setLoginMode into a signed-in mode calls loadServers again.
        configRequested = false;
        reloadServers();
        updateUi();
        if (binding != null) {
            // Set after updateUi, whose mode indicator hides the label while usingCachedDirectory
            // is false.
            binding.modeLabel.setText(R.string.offline_cached);
            binding.modeLabel.setVisibility(View.VISIBLE);
        }
    }

    /** Probes every server of the directory; a run already going is followed by one more. */
    public void refreshServerList() {
        if (refreshing) {
            pendingRefresh = true;
            return;
        }
        finishRefresh();
    }

    public void finishRefresh() {
        JSONArray list = serverList;
        // Nothing to probe: refreshing stays false and the picker header is left as it is.
        if (list == null || list.length() == 0) {
            return;
        }
        refreshing = true;
        // refreshing is set before the header update, so the picker shows the checking text and
        // disables its button.
        updateHeader();
        // DispatchTask kind 7 probes this snapshot of the list on its own thread.
        new Thread(new DispatchTask(list, 7, this)).start();
    }

    /** Rebuilds the ranked server list from the directory and the probe results. */
    public void reloadServers() {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = serverList;
        try {
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject source = array.optJSONObject(i);
                if (source == null) {
                    continue;
                }
                // Each server is copied through its JSON text, so adding rtt, speed and reach
                // never alters the directory's own entries.
                JSONObject server = new JSONObject(source.toString());
                PingResult result = results.get(server.optString("host") + ":" + server.optInt("port", 1985) + ">echo");
                if (result != null) {
                    // reach is 1 for a non-negative rtt; a negative rtt marks a failed probe.
                    server.put("rtt", result.rttMs).put("speed", result.kbps).put("reach", result.rttMs >= 0 ? 1 : 0);
                }
                list.add(server);
            }
        } catch (Exception e) {
            // A JSON failure keeps the servers copied so far; the rest of the directory is left
            // out.
            AppLog.log("Server list: " + e.getMessage());
        }
        // Reachable servers by latency first, then the unprobed, then the unreachable.
        Collections.sort(list, (a, b) -> Integer.compare(rank(a), rank(b)));
        // Collections.sort is stable, so servers of equal rank keep their directory order.
        servers = list;
        JSONObject chosen = null;
        // A pick by the user, or the server of a connection under way, is kept.
        boolean keep = serverChosen || StatusManager.status.status != ConnectionState.DISCONNECTED;
        // Matched by id; if ids repeat, the last match in ranked order wins.
        if (keep && selectedServer != null) {
            for (JSONObject server : list) {
                if (server.optInt("id") == selectedServer.optInt("id")) {
                    chosen = server;
                }
            }
        }
        // When the kept server is gone from the new list, the user's pick is forgotten and the
        // best server takes its place.
        if (chosen == null) {
            serverChosen = false;
        }
        selectedServer = chosen != null ? chosen : bestServer();
    }

    /**
     * Example: rtt 40 ranks 40, an unprobed server ranks MAX_VALUE - 1, and a server without
     * access or with reach 0 ranks MAX_VALUE; a server with no reach key counts as reachable.
     */
    private static int rank(JSONObject server) {
        if (server.optInt("access", 0) == AccessLevel.NONE.code || server.optInt("reach", 1) == 0) {
            return Integer.MAX_VALUE;
        }
        int rtt = server.optInt("rtt", -1);
        return rtt >= 0 ? rtt : Integer.MAX_VALUE - 1;
    }

    private JSONObject bestServer() {
        for (JSONObject server : servers) {
            // The first ranked server that is neither last-ranked nor marked censored; when none
            // qualifies, the first of the list, or null for an empty list.
            if (rank(server) < Integer.MAX_VALUE && !server.optBoolean("censored", false)) {
                return server;
            }
        }
        return servers.isEmpty() ? null : servers.get(0);
    }

    public void selectBestServer() {
        serverChosen = false;
        selectedServer = bestServer();
        updateUi();
    }

    public JSONObject selectedServer() {
        return selectedServer;
    }

    public void connectToServer(JSONObject server) {
        selectedServer = server;
        serverChosen = true;
        updateUi();
        ConnectionState state = StatusManager.status.status;
        // From the disconnected state the normal toggle path runs, including the VPN consent
        // prompt.
        if (state == ConnectionState.DISCONNECTED) {
            handleConnectToggle(Boolean.TRUE);
            return;
        }
        // Switching: the controller connects the queued profile once the service reports the
        // disconnect.
        VpnProfile profile = buildProfile();
        ConnectionController.pendingProfile = profile;
        ConnectionController.instance.disconnect();
        // The DISCONNECT intent makes the service stop its current engine, or drop a worker that
        // has no engine yet.
        startService(new Intent(this, P4PNVpnService.class).setAction("net.milelia.android.DISCONNECT"));
    }

    public void updateUi() {
        refreshViews();
        ServerPickerDialog picker = serverPicker;
        if (picker != null) {
            picker.items.clear();
            // The picker's list is refilled in place from the ranked servers, grouped by
            // groupPersonalFirst, and its selection follows selectedServer by id.
            picker.items.addAll(picker.groupPersonalFirst(servers));
            picker.selectedId = selectedServer != null ? Integer.valueOf(selectedServer.optInt("id")) : null;
            // adapter is null until the picker has built its list.
            if (picker.adapter != null) {
                picker.adapter.notifyDataSetChanged();
            }
            updateHeader();
        }
    }

    public void updateHeader() {
        ServerPickerDialog picker = serverPicker;
        if (picker == null) {
            return;
        }
        picker.statusText = refreshing ? getString(R.string.checking_servers)
                : getString(R.string.servers_count, servers.size());
        picker.buttonEnabled = !refreshing;
        picker.refreshControls();
    }

    public void refreshModeIndicator() {
        if (binding == null) {
            return;
        }
        boolean test = directoryMode == DirectoryMode.TEST;
        binding.modeLabel.setText(test ? R.string.test_mode : R.string.offline_cached);
        // The label shows for test mode or a cached directory; when both hold, the test text wins.
        binding.modeLabel.setVisibility(test || usingCachedDirectory ? View.VISIBLE : View.GONE);
    }

    // ---- views ----

    public void refreshAccountViews() {
        refreshViews();
    }

    public void refreshViews() {
        if (binding == null) {
            return;
        }
        // Any mode other than NONE counts as signed in and shows the connect panel.
        boolean signedIn = loginMode != LoginMode.NONE;
        boolean imported = loginMode == LoginMode.IMPORTED;
        binding.loginForm.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        binding.connectPanel.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        binding.serverLabel.setText(imported ? getString(R.string.imported_profile) : userEmail != null ? userEmail : "");
        binding.profileButton.setVisibility(imported ? View.VISIBLE : View.GONE);
        binding.sourceButton.setVisibility(imported ? View.VISIBLE : View.GONE);
        binding.serverButton.setVisibility(imported ? View.GONE : View.VISIBLE);
        if (imported && importedConfig != null) {
            // Falls back to the remote host when the profile has no name.
            binding.profileButton.setText(importedConfig.optString("name", importedConfig.optString("remote")));
        }
        JSONObject server = selectedServer;
        binding.serverButton.setText(server != null ? serverTitle(server) : getString(R.string.choose_server));
        refreshModeIndicator();
        updateLoadingView();
        // Redraws the status too, so every view refresh also resets the swipe handle's position.
        showStatus(StatusManager.status);
    }

    private String serverTitle(JSONObject server) {
        String flag = ConnectionController.countryFlagEmoji(server.optString("country"));
        String name = server.optString("name");
        int rtt = server.optInt("rtt", -1);
        // Example: name "Paris" with a flag and rtt 35 gives the flag, a space, "Paris", two
        // spaces and the ms text; with no flag and no rtt only the name is shown.
        String title = flag.length() > 0 ? flag + " " + name : name;
        return rtt >= 0 ? title + "  " + getString(R.string.ms_format, rtt) : title;
    }

    @Override
    public void onStatusChanged(StatusInfo statusInfo) {
        // Hops to the UI thread through DispatchTask kind 6 before any view is touched.
        runOnUiThread(new DispatchTask(this, 6, statusInfo));
    }

    public void showStatus(StatusInfo info) {
        if (binding == null || info == null) {
            return;
        }
        int text;
        boolean on = true;
        // Case numbers follow ConnectionState's order: DISCONNECTED, CONNECTING, GETTING_READY,
        // CONNECTED.
        switch (StateSwitchMap.$SwitchMap$app$ui$handlers$ProfileSource[info.status.ordinal()]) {
            case 2:
                text = R.string.status_connecting;
                break;
            case 3:
                text = R.string.status_getting_ready;
                break;
            case 4:
                text = R.string.status_connected;
                break;
            default:
                text = R.string.status_disconnected;
                on = false;
                break;
        }
        String status = getString(text);
        // Only a disconnected status shows the error message, in parentheses after the status
        // text.
        if (!on && info.errorMessage.length() > 0) {
            status = status + " (" + info.errorMessage + ")";
        }
        binding.statusText.setText(status);
        binding.trafficText.setVisibility(info.status == ConnectionState.CONNECTED ? View.VISIBLE : View.GONE);
        // While the user drags, the handle stays under the finger; otherwise it snaps to the end
        // for an active state and to 0 when disconnected.
        if (!dragging) {
            binding.swipeHandle.setTranslationX(on ? swipeMax : 0f);
        }
    }

    public void updateTrafficStats(long rx, long tx) {
        // Both counters use the platform's short file sizes, e.g. 1536000 bytes shows as about 1.5
        // MB.
        binding.trafficText.setText(getString(R.string.traffic_format,
                Formatter.formatShortFileSize(this, rx), Formatter.formatShortFileSize(this, tx)));
    }

    // ---- connecting ----

    /** TRUE connects, FALSE disconnects, null (a tap) toggles. */
    public void handleConnectToggle(Boolean target) {
        boolean active = StatusManager.status.status != ConnectionState.DISCONNECTED;
        // Example: a tap (null) while connecting gives on = false and disconnects; TRUE while a
        // connection is already active does nothing.
        boolean on = target != null ? target : !active;
        if (on && !active) {
            // Built here only to check that a profile can be built; startVpn builds it again.
            if (buildProfile() == null) {
                showError(getString(R.string.choose_server));
                showStatus(StatusManager.status);
                return;
            }
            // prepare returns an intent only while the app lacks VPN consent; the launcher's
            // result callback (kind 0) continues from there.
            Intent consent = VpnService.prepare(this);
            if (consent != null) {
                vpnLauncher.launch(consent);
            } else {
                startVpn();
            }
        } else if (!on && active) {
            // Active means any state but DISCONNECTED, so a connection still being set up is
            // cancelled too.
            ConnectionController.instance.forceDisconnect();
        }
    }

    public void startVpn() {
        VpnProfile profile = buildProfile();
        if (profile == null) {
            return;
        }
        // Published before connect, since the service reads VpnProfile.current and checks the
        // intent's uuid against it.
        VpnProfile.current = profile;
        ConnectionController.instance.connect(profile, serverChosen);
    }

    /** The profile to connect: the imported one, or the identity aimed at the selected server. */
    public VpnProfile buildProfile() {
        boolean imported = loginMode == LoginMode.IMPORTED;
        JSONObject config = imported ? importedConfig : certData;
        JSONObject server = imported ? null : selectedServer;
        // An account profile needs a selected server; an imported one does not.
        if (config == null || (!imported && server == null)) {
            return null;
        }
        // Port order: the server's vpn_port, then the config's port, then 1984.
        String host = server != null ? server.optString("host") : config.optString("remote");
        int port = server != null ? server.optInt("vpn_port", config.optInt("port", 1984)) : config.optInt("port", 1984);
        StringBuilder text = new StringBuilder();
        // Every line starting with "remote " is dropped and one for the chosen host appended, so
        // the text names only this host as remote.
        for (String line : config.optString("config").split("\n")) {
            if (!line.trim().startsWith("remote ")) {
                text.append(line).append('\n');
            }
        }
        text.append("remote ").append(host).append(' ').append(port).append('\n');
        String name = server != null ? server.optString("name") : config.optString("name", host);
        // Bits: 1 new uuid (imported), 32/64 empty credentials, 1024/2048 no exit addresses,
        // 4096 unprobed.
        int defaults = (server == null ? 1 : 0) | 32 | 64 | 1024 | 2048 | 4096;
        // Example: an account server gives 32|64|1024|2048|4096 = 7264 and an imported profile
        // adds 1 for 7265. The id "server-" plus the server id is stable per server; secret is
        // true only for a non-zero value.
        VpnProfile profile = new VpnProfile(server != null ? "server-" + server.optInt("id") : null, name, host, port,
                config.optString("proto", "udp"), text.toString(), server != null && server.optInt("secret", 0) != 0,
                server != null ? server.optString("country") : "", null, null, defaults);
        if (server != null) {
            // Probe results travel with the profile; a server never probed gives rtt -1 and reach
            // 0.
            profile.probeRtt = server.optInt("rtt", -1);
            profile.probeReach = server.optInt("reach", 0);
        }
        return profile;
    }

    /** Reads a profile file, shows it as the IMPORTED source and keeps it for the next start. */
    public void importConfig(Uri uri) {
        // While a connection is active the import waits on the dialog, whose DialogClickHandler
        // kind 2 receives the uri.
        if (StatusManager.status.status != ConnectionState.DISCONNECTED) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.import_profile)
                    .setMessage(R.string.disconnect_to_import)
                    .setPositiveButton(R.string.ok, new DialogClickHandler(this, uri, 2))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        JSONObject config = null;
        String text = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            text = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            config = ProfileParser.parse(text);
        } catch (Exception e) {
            AppLog.log("Import failed: " + e.getMessage());
        }
        // A JSON file without a config key is refused just like text that does not parse.
        if (config == null || !config.has("config")) {
            showError(getString(R.string.import_failed));
            return;
        }
        try {
            // Only the part after the last '/' of the last path segment is kept, e.g.
            // "primary:vpn/home.ovpn" gives "home.ovpn"; without a segment the remote host is
            // used.
            String segment = uri.getLastPathSegment();
            config.put("name", segment != null ? segment.substring(segment.lastIndexOf('/') + 1) : config.optString("remote"));
        } catch (Exception ignored) {
        }
        // Earlier profile files are removed before this one is written, so restoreState finds only
        // the new file.
        prepareAction();
        // The raw text is saved, so a P4EN-wrapped file stays wrapped and is parsed again at the
        // next start.
        FilesKt.writeText(new File(getFilesDir(), "imported.profile"), text, Charsets.UTF_8);
        importedConfig = config;
        secondaryConfig = config;
        binding.errorText.setVisibility(View.GONE);
        setLoginMode(LoginMode.IMPORTED);
        AppLog.log("Profile imported");
    }

    // ---- updates ----

    public void checkForUpdate(boolean manual) {
        new Thread(() -> {
            try {
                JSONObject versions = (JSONObject) ApiClient.requestWithFailover("/versions", ServiceQuery.versions);
                // showUpdate runs on the UI thread because it builds views and dialogs.
                runOnUiThread(() -> showUpdate(versions, manual));
            } catch (Exception e) {
                AppLog.log("Update check failed: " + e.getMessage());
                // Only a manual check reports the failure; a background one just logs it.
                if (manual) {
                    runOnUiThread(() -> showError(getString(R.string.unable_to_connect)));
                }
            }
        }).start();
    }

    private void showUpdate(JSONObject versions, boolean manual) {
        JSONObject android = versions.optJSONObject("android");
        // Uses the android entry when present, else the top-level object.
        JSONObject latest = android != null ? android : versions;
        // A missing version defaults to the app's own, which compares equal and shows no dialog.
        String version = latest.optString("version", ApiClient.appVersion);
        if (compareVersions(version, ApiClient.appVersion) <= 0) {
            if (manual) {
                // MainActivityTask kind 2 runs only for a manual check that found nothing newer.
                new MainActivityTask(this, 2).run();
            }
            return;
        }
        String siteUrl = ApiClient.getBaseUrl();
        String notesUrl = latest.optString("notes_url", "");
        float density = getResources().getDisplayMetrics().density;
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Padding in dp converted to pixels: 24 dp at density 2.0 is 48 px.
        body.setPadding((int) (24 * density), (int) (8 * density), (int) (24 * density), 0);
        TextView message = new TextView(this);
        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.update_version_message, version)).append(' ');
        int start = text.length();
        text.append(getString(R.string.update_site_link));
        // The span covers only the appended link text, from start to the end of the message.
        text.setSpan(new InstallLinkSpan(this, Color.parseColor("#1976D2")), start, text.length(), 0);
        message.setText(text);
        // LinkMovementMethod is what makes the span clickable in a plain TextView.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        body.addView(message);
        if (notesUrl.length() > 0) {
            TextView notes = new TextView(this);
            notes.setText(R.string.update_notes);
            notes.setTextColor(Color.parseColor("#1976D2"));
            notes.setPadding(0, (int) (12 * density), 0, 0);
            notes.setOnClickListener(new ActionClickListener(this, 0, notesUrl));
            body.addView(notes);
        }
        // An empty file name is passed when the response names none.
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_available)
                .setView(body)
                .setPositiveButton(R.string.download, new UpdateDialogClickListener(latest.optString("file", ""), siteUrl, this))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Compares dot-separated parts as numbers, padding the shorter with zeros: "1.10" is newer
     * than "1.9", "1.2" equals "1.2.0", and a part such as "3-beta" counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseIntOr0(x[i]) : 0;
            int q = i < y.length ? parseIntOr0(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parseIntOr0(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void showUpdateFailed() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_failed)
                .setMessage(R.string.update_failed_message)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.website, new InstallPromptClickListener(this, 3))
                .show();
    }

    /** Installs a downloaded APK whose signer passed UpdateTask's check. */
    public void installUpdate(File apk) {
        // From API 26 the user must allow installs from this app; the APK waits in pendingApk
        // while the dialog's buttons (InstallPromptClickListener kinds 1 and 2) handle the answer.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            pendingApk = apk;
            pendingDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.update_available)
                    .setMessage(R.string.install_permission_message)
                    .setPositiveButton(R.string.settings, new InstallPromptClickListener(this, 1))
                    .setNegativeButton(R.string.cancel, new InstallPromptClickListener(this, 2))
                    .show();
            return;
        }
        pendingApk = null;
        // The file is shared through the app's FileProvider with a read grant, because from API 24
        // a file URI cannot be handed to another app.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".files", apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /** Resumes an install that waited on a prompt. */
    public void continueAfterPrompt() {
        File apk = pendingApk;
        // Does nothing when no APK waits or its file is gone; installUpdate prompts again if the
        // permission is still missing.
        if (apk != null && apk.exists()) {
            installUpdate(apk);
        }
    }
}
