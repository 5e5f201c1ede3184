/*
 * Drives DomainSplitActivity under Robolectric through the shared preferences file p4pn_prefs,
 * where the activity keeps a mode number and two domain texts: domain_split_text is shown in mode
 * 1 and domain_split_text_white in mode 2. Each test seeds those preferences through open before
 * the activity is created, so the screen starts from a known saved state. Tests that fetch the
 * recommended list point ApiClient at a local stub ApiServer, or at a loopback port with nothing
 * on it. Background work is polled with await, and saving is checked through the resolved address
 * sets the activity writes back to the same file.
 */
package net.milelia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.vpn.ApiClient;
import net.milelia.android.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DomainSplitActivityTest {
    /**
     * The same file the activity reads, so a test can both seed values and inspect what the
     * activity stores.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);
    /**
     * Set only by tests that need the stub API and null otherwise, which is why stopServer checks
     * it.
     */
    private ApiServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Makes base the only address ApiClient will try, and clears preferredBaseUrl so no earlier
     * choice carries over between tests.
     */
    private void useApi(String base) {
        ApiClient.preferredBaseUrl = null;
        ApiClient.baseUrls.clear();
        ApiClient.baseUrls.add(base);
    }

    /**
     * Polls up to 500 times at 10 ms intervals, about five seconds in all, and idles the main
     * looper after each sleep so results posted from background threads get delivered. On timeout
     * it returns quietly, and the assertions that follow report the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * commit writes synchronously, so the values are stored before setupActivity runs creation and
     * the activity reads them on start.
     */
    private DomainSplitActivity open(int mode) {
        prefs.edit().putInt("domain_split_mode", mode).putString("domain_split_text", "bypass.example")
                .putString("domain_split_text_white", "only.example").commit();
        return Robolectric.setupActivity(DomainSplitActivity.class);
    }

    private static String text(DomainSplitActivity a) {
        return a.binding.inputField.getText().toString();
    }

    @Test
    public void showsTextOfSavedModeAndToggleSwitchesTextAndMode() {
        // Mode 2 shows the second text and the only-hint title, with the switch on.
        DomainSplitActivity a = open(2);
        assertEquals("only.example", text(a));
        assertTrue(a.binding.enableSwitch.isChecked());
        assertEquals(a.getString(R.string.domain_split_hint_only), a.binding.titleView.getText().toString());
        // Picking bypass swaps in the mode-1 text and saves mode 1 immediately; turning the switch
        // off then saves mode 0 and disables editing.
        a.binding.modeToggle.check(R.id.btnBypass);
        assertEquals("bypass.example", text(a));
        assertEquals(1, prefs.getInt("domain_split_mode", -1));
        a.binding.enableSwitch.setChecked(false);
        assertEquals(0, prefs.getInt("domain_split_mode", -1));
        assertFalse(a.binding.inputField.isEnabled());
    }

    @Test
    public void replaceAsksFirstThenFillsRecommendedList() throws Exception {
        // Port 0 lets the stub pick a free port, and baseUrl reports the port it got.
        server = ApiServer.start(0);
        useApi(server.baseUrl());
        DomainSplitActivity a = open(1);
        // With text already present, replacing asks for confirmation first; the positive button
        // starts the fetch, and the field changes only when the list arrives.
        a.binding.actionButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !text(a).equals("bypass.example"));
        // The stub's recommended domains are expected one per line, with the button enabled again
        // once the fetch ends.
        assertEquals("bank.example\nnews.example", text(a));
        assertTrue(a.binding.actionButton.isEnabled());
        assertFalse(a.isFinishing());
    }

    @Test
    public void replaceWithoutCuratedListShowsFailure() throws Exception {
        // Nothing is expected to listen on loopback port 1, so the fetch fails.
        useApi("http://127.0.0.1:1");
        DomainSplitActivity a = open(1);
        // With an empty field, no confirmation dialog is clicked here; the click is expected to go
        // straight to the fetch.
        a.binding.inputField.setText("");
        a.binding.actionButton.performClick();
        TextView status = (TextView) a.binding.listView;
        await(() -> status.length() > 0);
        assertEquals(a.getString(R.string.domain_split_curated_failed), status.getText().toString());
        // The failed fetch must leave the field as it was.
        assertEquals("", text(a));
    }

    @Test
    public void clearEmptiesFieldAndStatusAndBackKeepsSavedText() {
        DomainSplitActivity a = open(1);
        ((TextView) a.binding.listView).setText("status");
        // statusView clears both the field and the status text; back then finishes without saving,
        // so the stored text stays unchanged.
        a.binding.statusView.performClick();
        assertEquals("", text(a));
        assertEquals("", ((TextView) a.binding.listView).getText().toString());
        a.binding.backButton.performClick();
        assertTrue(a.isFinishing());
        assertEquals("bypass.example", prefs.getString("domain_split_text", null));
    }

    @Test
    public void saveStoresTextResolvesItAndFinishes() throws Exception {
        DomainSplitActivity a = open(1);
        // Mixed input: a bare address, a comment line starting with #, a blank line and a CIDR
        // range.
        a.binding.inputField.setText("10.0.0.1\n# note\n\n192.168.1.0/24");
        a.findViewById(R.id.buttonSave).performClick();
        assertTrue(a.isFinishing());
        assertEquals("10.0.0.1\n# note\n\n192.168.1.0/24", prefs.getString("domain_split_text", null));
        // The raw text is stored before finishing, but resolution completes later, so the resolved
        // set is polled for. The expected set shows the comment and blank lines dropped and the
        // bare address widened to /32.
        await(() -> prefs.contains("domain_split_resolved"));
        assertEquals(new HashSet<>(Arrays.asList("10.0.0.1/32", "192.168.1.0/24")),
                prefs.getStringSet("domain_split_resolved", null));
    }

    @Test
    public void savingEmptyTextStoresNoAddresses() throws Exception {
        // A stale resolved set for mode 2 is stored first, so the test can see it replaced by an
        // empty set rather than left in place.
        prefs.edit().putStringSet("domain_split_resolved_white", Collections.singleton("10.0.0.1/32")).commit();
        DomainSplitActivity a = open(2);
        a.binding.inputField.setText("");
        // Called directly rather than through the save button.
        a.saveAndFinish();
        await(() -> prefs.getStringSet("domain_split_resolved_white", null).isEmpty());
        assertEquals(Collections.emptySet(), prefs.getStringSet("domain_split_resolved_white", null));
    }
}
