/*
 * Before each test, the base starts a stub HTTP API on a free port and UDP echoes on 1985 and
 * 1986, and makes the API the only base URL. It also resets the static state held in ApiClient,
 * StatusManager, ConnectionController, VpnProfile and AppLog. After each test it tears down the
 * activity, stops the stubs and restores the base URLs captured when the test instance was built.
 * Tests call launch, signIn or signedIn, each building on the one before, and use waitFor to wait
 * out the handlers' background threads.
 */
package net.milelia.android.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.ApiClient;
import app.vpn.AppLog;
import app.vpn.ConnectionController;
import app.vpn.ConnectionState;
import app.vpn.StatusInfo;
import app.vpn.StatusManager;
import app.vpn.VpnProfile;
import stubs.ApiServer;
import stubs.UdpEcho;

/** Stub API and probe echoes on 127.0.0.1, and the main screen launched the way the system does. */
abstract class MainTestBase {
    ApiServer api;
    UdpEcho[] echoes;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Copied when the instance is built, before startStubs clears the list, so stopStubs can
     * restore the configured addresses.
     */
    final java.util.List<String> savedBaseUrls = new java.util.ArrayList<>(ApiClient.baseUrls);

    @Before
    public void startStubs() throws Exception {
        api = ApiServer.start(0);
        // Fixed ports; the cached directory in MainSessionTest points its server at 1985.
        echoes = new UdpEcho[]{UdpEcho.start(1985), UdpEcho.start(1986)};
        ApiClient.baseUrls.clear();
        ApiClient.baseUrls.add(api.baseUrl());
        ApiClient.preferredBaseUrl = null;
        // These statics outlive a single test, so each one is reset before the next test starts.
        StatusManager.status = new StatusInfo();
        ConnectionController.state = ConnectionState.DISCONNECTED;
        ConnectionController.networkWatcher = null;
        VpnProfile.current = null;
        AppLog.logFile = null;
        // VPN permission granted earlier; the consent test asks for it again.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopStubs() {
        // Pause, stop and destroy run in order so the activity's lifecycle cleanup takes place.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Some tests stop the API themselves; an exception from stopping it again is ignored.
        try {
            api.stop();
        } catch (RuntimeException alreadyStopped) {
        }
        for (UdpEcho echo : echoes) {
            echo.stop();
        }
        ApiClient.baseUrls.clear();
        ApiClient.baseUrls.addAll(savedBaseUrls);
        ApiClient.preferredBaseUrl = null;
    }

    /**
     * A previous activity is destroyed first, so a test can relaunch after changing prefs or
     * files; setup runs create, start and resume.
     */
    MainActivity launch() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Runs the main looper until cond holds, while the handlers' threads work. */
    void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The deadline is 20 seconds. Each round idles the main looper so posted results land,
        // checks cond, then sleeps 20 ms to let background threads make progress.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    MainActivity signIn(String email, String password) throws InterruptedException {
        launch();
        activity.binding.usernameInput.setText(email);
        activity.binding.passwordInput.setText(password);
        activity.binding.loginButton.performClick();
        waitFor(() -> !activity.loading);
        return activity;
    }

    /** Signed in with certificate, directory and probe results in place. */
    MainActivity signedIn() throws InterruptedException {
        signIn("user@example.com", "secret");
        // loading ending isn't enough on its own; the wait also needs the directory, the end of
        // refreshing and at least one probe result.
        waitFor(() -> activity.dirData != null && !activity.refreshing && !activity.results.isEmpty());
        return activity;
    }

    static boolean shown(View view) {
        return view.isShown();
    }

    /** The texts of the visible views, one per line. */
    static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        // Depth-first recursion puts texts in view-tree order and skips empty texts. Children of a
        // hidden group are still visited, but isShown excludes them because it checks the
        // ancestors too.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
