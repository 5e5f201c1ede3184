/*
 * Robolectric tests for SettingsActivity, covering four things. They check that its rows show the
 * saved language and split-tunnel settings in the saved language, and that those labels follow
 * preference changes only while the screen is resumed. They check that the language menu, the
 * screen rows and the back button start the right screens or finish with the right result. They
 * also check that toggling LAN access saves the switch state and shows a toast only while
 * StatusManager reports a connection. Each test writes shared preferences or the static connection
 * status itself, and the @After hook resets that status.
 */
package net.milelia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.PopupMenu;

import app.vpn.ConnectionState;
import app.vpn.StatusInfo;
import app.vpn.StatusManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Opens the same preferences file the activity reads, so a test can seed values before setup
     * and read back what the activity saved.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);
    }

    /**
     * StatusManager.status is static and lanRowSavesSwitchAndHintsOnlyWhileConnected sets it to
     * CONNECTED; a fresh StatusInfo keeps that state from leaking into later tests.
     */
    @After
    public void disconnect() {
        StatusManager.status = new StatusInfo();
    }

    @Test
    public void showsLanguageAndStatesInChosenLanguageAndFollowsPrefsWhileShown() {
        // The values are committed before setup() so the activity reads them on its first pass:
        // mode 2 must show the Russian "only" label, and domain split on must show its Russian
        // label.
        prefs().edit().putString("language", "ru").putInt("split_tunnel_mode", 2)
                .putBoolean("domain_split_enabled", true).putBoolean("lan_access", true).commit();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        assertEquals("Русский", a.binding.languageValue.getText().toString());
        assertEquals("Только", a.binding.splitValue.getText().toString());
        assertEquals("В обход", a.binding.domainValue.getText().toString());
        assertTrue(a.binding.toggleSwitch.isChecked());
        // Changing the mode to 0 while the activity is resumed must relabel the row at once, which
        // shows the activity follows preference changes while shown.
        prefs().edit().putInt("split_tunnel_mode", 0).commit();
        assertEquals("Выкл.", a.binding.splitValue.getText().toString());
        // After pause, the change to mode 1 must leave the label at its mode-0 text, so updates
        // stop while the screen is not in front.
        c.pause();
        prefs().edit().putInt("split_tunnel_mode", 1).commit();
        assertEquals("Выкл.", a.binding.splitValue.getText().toString());
    }

    @Test
    public void languageMenuSavesChoiceAndRelaunchesOnlyOnChange() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        a.binding.languageRow.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 stands for the language already in effect, so picking it must start nothing; item
        // 0 is Russian and must be saved and trigger a relaunch.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(0));
        assertEquals("ru", prefs().getString("language", null));
        Intent relaunch = shadowOf(a).getNextStartedActivity();
        assertEquals("net.milelia.android.ui.MainActivity", relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the relaunch intent, and the settings screen
        // must finish, so the new language applies to the whole task.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void rowsOpenScreensAndImportReturnsRequest() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        a.binding.splitRow.performClick();
        assertEquals(SplitTunnelingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.binding.domainRow.performClick();
        assertEquals(DomainSplitActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.binding.importRow.performClick();
        // The import row returns to the caller with RESULT_OK and a start_import extra instead of
        // opening a screen.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("start_import", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backFinishesWithoutResult() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        a.binding.backButton.performClick();
        assertTrue(a.isFinishing());
        // No result is set on back, so the code stays at the Activity default, RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void lanRowSavesSwitchAndHintsOnlyWhileConnected() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        // With the default disconnected status, the first click flips lan_access from its default
        // false to true and shows no toast.
        a.binding.lanRow.performClick();
        assertTrue(prefs().getBoolean("lan_access", false));
        assertNull(ShadowToast.getLatestToast());
        // Only the CONNECTED state matters to this test; the other constructor arguments are empty
        // strings, zeros and false.
        StatusManager.status = new StatusInfo(ConnectionState.CONNECTED, "", "", "", "", 0, "", "", 0L, 0L,
                false, "", "", "");
        a.binding.lanRow.performClick();
        // The second click flips the switch back to false, and because a connection is reported it
        // now shows the apply hint.
        assertFalse(prefs().getBoolean("lan_access", true));
        assertEquals(a.getString(net.milelia.android.R.string.split_tunneling_apply_hint),
                ShadowToast.getTextOfLatestToast());
    }
}
