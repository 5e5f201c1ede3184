/*
 * Covers sign-in, session restore from a saved token, and the identity and directory cache files,
 * against the stub API. Tokens are written straight into p4pn_prefs before launch to set the
 * starting state, and a real token is obtained by posting to /login through ApiClient. writeCache
 * puts identity.p4en and directory.p4en in the files directory so the offline and expiry paths can
 * be reached. Each launch recreates the activity so it reads the current preferences and files.
 */
package net.milelia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ui.handlers.LoginMode;
import app.vpn.ApiClient;
import app.vpn.LoginResult;
import app.vpn.ServerPostRequest;
import net.milelia.android.R;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Jobs 1-3: sign-in, session restore at start, identity and directory with their cache. */
@RunWith(RobolectricTestRunner.class)
public class MainSessionTest extends MainTestBase {
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);
    }

    String error() {
        return activity.binding.errorText.getText().toString();
    }

    @Test
    public void signInChecksFieldsThenPassword() throws Exception {
        launch();
        // With empty fields the error appears without a request being started, so loading stays
        // false.
        activity.binding.loginButton.performClick();
        assertEquals(activity.getString(R.string.enter_email_password), error());
        assertFalse(activity.loading);

        activity.binding.usernameInput.setText("user@example.com");
        activity.binding.passwordInput.setText("wrong");
        // IME done on the password field submits just as the button does; a wrong password leaves
        // no token stored.
        activity.binding.passwordInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> !activity.loading);
        assertEquals(activity.getString(R.string.invalid_email_password), error());
        assertNull(prefs().getString("auth_token", null));

        activity.binding.passwordInput.setText("secret");
        activity.binding.loginButton.performClick();
        waitFor(() -> !activity.loading);
        // Success stores the token, replaces the form with the connect panel, shows the email and
        // clears the password field.
        assertNotNull(prefs().getString("auth_token", null));
        assertTrue(shown(activity.binding.connectPanel));
        assertFalse(shown(activity.binding.loginForm));
        assertEquals("user@example.com", activity.binding.serverLabel.getText().toString());
        assertEquals("", activity.binding.passwordInput.getText().toString());
    }

    @Test
    public void savedTokenRestoresSessionAndFetchesIdentityAndDirectory() throws Exception {
        // A valid token for a second account is fetched from the stub directly, so launch starts
        // from a saved token instead of the form.
        JSONObject body = new JSONObject().put("email", "p4en@example.com").put("password", "secret2");
        String token = ((LoginResult) ApiClient.requestWithFailover("/login", new ServerPostRequest(body, 0))).authToken;
        prefs().edit().putString("auth_token", token).commit();
        launch();
        waitFor(() -> activity.dirData != null);
        assertEquals(LoginMode.SERVER, activity.loginMode);
        assertEquals("p4en@example.com", activity.userEmail);
        assertEquals("127.0.0.1", activity.certData.getString("remote"));
        assertEquals(3, activity.servers.size());
        assertTrue(new File(activity.getFilesDir(), "identity.p4en").exists());
        assertTrue(new File(activity.getFilesDir(), "directory.p4en").exists());
    }

    void writeCache() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The identity cache is a profile with a remote; the directory cache lists one server,
        // Cached, on port 1985, where a probe echo listens.
        FilesKt.writeText(new File(dir, "identity.p4en"), "client\nremote 127.0.0.1 1984 udp\n", Charsets.UTF_8);
        FilesKt.writeText(new File(dir, "directory.p4en"), "{\"servers\":[{\"id\":7,\"name\":\"Cached\",\"host\":\"127.0.0.1\",\"port\":1985}]}", Charsets.UTF_8);
    }

    @Test
    public void expiredTokenLeadsToSignInForm() throws Exception {
        // With no cache, an expired token sends the user to the form and the token is deleted.
        prefs().edit().putString("auth_token", "expired").commit();
        launch();
        waitFor(() -> !activity.loading);
        assertTrue(shown(activity.binding.loginForm));
        assertNull(prefs().getString("auth_token", null));

        // With a cached session the identity fetch meets the expiry instead.
        writeCache();
        prefs().edit().putString("auth_token", "expired").commit();
        launch();
        waitFor(() -> activity.loginMode == LoginMode.NONE);
        assertEquals(activity.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity.binding.loginForm));
    }

    @Test
    public void apiDownUsesCacheOrFallsBackToSignIn() throws Exception {
        // With the API stopped every request fails; with the cache present, the activity runs on
        // the cached directory and labels it offline.
        api.stop();
        writeCache();
        prefs().edit().putString("auth_token", "saved").commit();
        launch();
        waitFor(() -> activity.usingCachedDirectory);
        assertEquals("Cached", activity.servers.get(0).getString("name"));
        assertEquals(activity.getString(R.string.offline_cached), activity.binding.modeLabel.getText().toString());
        assertTrue(shown(activity.binding.connectPanel));

        // Without the directory cache, the same failure falls back to the sign-in form.
        new File(activity.getFilesDir(), "directory.p4en").delete();
        launch();
        waitFor(() -> !activity.loading);
        assertTrue(shown(activity.binding.loginForm));
    }
}
