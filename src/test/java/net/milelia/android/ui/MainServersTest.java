/*
 * Tests server probing and ranking, the server picker sheet and the hidden test directory on
 * MainActivity, using MainTestBase's stub API and its UDP echoes on ports 1985 and 1986. The first
 * test points the stub's event log at a temp file and polls it for the discovery report. The
 * picker test finds rows in the dialog's RecyclerView through row. The tap test steps the
 * Robolectric clock to space taps apart in time.
 */
package net.milelia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.ui.handlers.DirectoryMode;
import app.ui.handlers.ServerPickerDialog;
import app.vpn.ConnectionState;
import app.vpn.StatusManager;
import net.milelia.android.R;

/** Jobs 4, 5 and 10: probes and best server, the picker sheet, the five-tap test directory. */
@RunWith(RobolectricTestRunner.class)
public class MainServersTest extends MainTestBase {

    @Test
    public void probesRankServersSelectBestAndReportDiscovery() throws Exception {
        // The stub writes reported events to this file, which read loads back.
        File events = File.createTempFile("events", ".log");
        api.eventLog = events;
        signedIn();
        JSONObject best = activity.selectedServer();
        // A probed server has a non-negative rtt, and Msk-1, which the picker test shows as
        // unreachable, must not be picked as best.
        assertTrue(best.optInt("rtt", -1) >= 0);
        assertNotEquals("Msk-1", best.getString("name"));
        assertTrue(activity.binding.serverButton.getText().toString().contains(best.getString("name")));
        // The report arrives asynchronously, so the log is polled until it appears, then checked
        // for a count of four servers.
        waitFor(() -> read(events).contains("\"discovery\""));
        assertTrue(read(events).contains("\"4 servers\""));
    }

    /**
     * Returns empty text on any read error, so a poll simply sees no match yet.
     */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /** The picker's row showing the given server name. */
    View row(ServerPickerDialog picker, String name) {
        // Scrolls to the item so its view gets bound, idles the looper so it is laid out, then
        // searches the attached children by label. If several items share the name, the last one
        // is scrolled to. If no attached row matches, it throws AssertionError.
        RecyclerView list = picker.dialog.findViewById(R.id.picker_list);
        for (int i = 0; i < picker.items.size(); i++) {
            if (name.equals(picker.items.get(i).optString("name"))) {
                list.scrollToPosition(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.server_name);
            if (label != null && label.getText().toString().contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void pickerShowsSectionsAndAsksBeforeCensoredServer() throws Exception {
        signedIn();
        activity.binding.serverButton.performClick();
        ServerPickerDialog picker = activity.serverPicker;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.dialog.isShowing());
        String texts = visibleTexts(picker.dialog.getWindow().getDecorView());
        // The header is expected to show the count first, then the Personal servers section.
        assertTrue(texts, texts.startsWith("4 servers\nPersonal servers\n"));
        assertTrue(texts, texts.contains("Other servers"));
        View home = row(picker, "Home");
        // Home shows a measured latency in ms and a 5% load, while Msk-1 shows the unreachable
        // marker.
        assertTrue(((TextView) home.findViewById(R.id.server_latency)).getText().toString().endsWith(" ms"));
        assertEquals("5%", ((TextView) home.findViewById(R.id.server_load_text)).getText().toString());
        assertTrue(shown(row(picker, "Msk-1").findViewById(R.id.server_unreachable)));

        // Refresh sets refreshing and disables the button until probing ends.
        picker.dialog.findViewById(R.id.picker_refresh).performClick();
        assertTrue(activity.refreshing);
        assertFalse(picker.dialog.findViewById(R.id.picker_refresh).isEnabled());
        waitFor(() -> !activity.refreshing);

        // Choosing Msk-1 raises a warning; its neutral button both saves the dismissal flag and
        // goes on to select the server and connect.
        row(picker, "Msk-1").performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.prefs().getBoolean("censored_warning_dismissed", false));
        assertEquals("Msk-1", activity.selectedServer().getString("name"));
        assertEquals(ConnectionState.CONNECTING, StatusManager.status.status);
    }

    @Test
    public void fiveQuickTapsLoadTheTestDirectory() throws Exception {
        signedIn();
        View title = activity.binding.titleView;
        // Each tap comes 1600 ms after the previous one and is counted as a fresh start, which
        // leaves the count at 1.
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1600));
            title.performClick();
        }
        assertEquals(1, activity.tapCount);
        // Four more taps with no clock advance bring the count to five, which loads the test
        // directory of 5 servers labelled TEST.
        for (int i = 0; i < 4; i++) {
            title.performClick();
        }
        waitFor(() -> activity.directoryMode == DirectoryMode.TEST);
        assertEquals(5, activity.servers.size());
        assertEquals("TEST", activity.binding.modeLabel.getText().toString());
    }
}
