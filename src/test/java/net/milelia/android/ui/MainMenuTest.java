/*
 * Exercises the main screen's popup menu and the account menu against the stub API. choose opens a
 * menu by clicking its anchor, then invokes the listener for an item id through ShadowPopupMenu.
 * dialogText and nextView wait for the dialog or ACTION_VIEW intent that the choice produces. The
 * update test rebuilds the stub's data and file directory via system properties and restarts the
 * API. It then supplies a foreign signer through the shadow package manager, so the downloaded
 * file is rejected and removed.
 */
package net.milelia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.vpn.ApiClient;
import net.milelia.android.R;
import stubs.ApiServer;

/** Jobs 8 and 9: the main menu (settings, log, updates, account, about, log out) and the account menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends MainTestBase {

    /**
     * Clicking the anchor creates the menu; the listener then receives the item found by id, as it
     * would on a tap of that item.
     */
    void choose(View anchor, int id) {
        anchor.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /**
     * Waits for a dialog that is showing, then collects the visible texts of its whole window.
     */
    String dialogText() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * The one-element array lets the lambda both poll and keep the intent. getNextStartedActivity
     * removes each intent it returns, so only the first intent found is kept and checked.
     */
    Intent nextView() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0];
    }

    @Test
    public void mainMenuItems() throws Exception {
        signedIn();
        View menu = activity.binding.menuButton;
        // Item 1 opens SettingsActivity for a result; returning start_import true must lead on to
        // the document picker.
        choose(menu, 1);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("start_import", true));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Items 2 to 4 each open a dialog: the log holding the sign-in entry, the about text with
        // the version, and the update check finding nothing newer. Each dialog is dismissed, so
        // the next wait only passes once a new dialog is showing.
        choose(menu, 2);
        assertTrue(dialogText().contains("Login successful"));
        ShadowDialog.getLatestDialog().dismiss();
        choose(menu, 3);
        assertTrue(dialogText().contains("Version 1.0.299"));
        ShadowDialog.getLatestDialog().dismiss();
        choose(menu, 4);
        assertTrue(dialogText().contains(activity.getString(R.string.no_updates_available)));

        // Item 6 opens the account page with a query parameter t.
        choose(menu, 6);
        assertTrue(nextView().getDataString().startsWith(api.baseUrl() + "/account.php?t="));

        // Item 5 logs out: the sign-in form returns and the saved token is removed.
        choose(menu, 5);
        assertTrue(shown(activity.binding.loginForm));
        assertNull(activity.prefs().getString("auth_token", null));
    }

    @Test
    public void updateIsDownloadedThenRefusedForItsSigner() throws Exception {
        // A temp directory serves as the stub's site: an APK of 4096 zero bytes, and a copy of
        // stubs/data.json that announces 1.0.300.
        File dir = Files.createTempDirectory("site").toFile();
        Files.write(new File(dir, "p4pn-1.0.300.apk").toPath(), new byte[4096]);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath())));
        data.put("versions", new JSONObject().put("android", new JSONObject().put("version", "1.0.300")
                .put("file", "p4pn-1.0.300.apk").put("notes_url", "https://notes.example/1.0.300")));
        File dataFile = new File(dir, "data.json");
        Files.write(dataFile.toPath(), data.toString().getBytes());
        // After these properties are set, the stub is restarted on a new port, and that port
        // replaces the first API address.
        System.setProperty("p4pn.stub.data", dataFile.getPath());
        System.setProperty("p4pn.stub.files", dir.getPath());
        api.stop();
        api = ApiServer.start(0);
        ApiClient.baseUrls.set(0, api.baseUrl());

        launch();
        choose(activity.binding.menuButton, 4);
        assertTrue(dialogText().contains("Version 1.0.300 is available."));
        // The system reports the downloaded APK as signed by some other certificate.
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        PackageInfo archive = new PackageInfo();
        archive.signingInfo = signingInfo;
        // The archive info is registered for the cache path where the download is expected, before
        // the download is started.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
                new File(activity.getCacheDir(), "p4pn-1.0.300.apk").getAbsolutePath(), archive);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog titled with the update failure. The properties are then cleared, the
        // file must be gone, and the log must record both the mismatch and the rejection.
        waitFor(() -> activity.getString(R.string.update_failed).equals(title(ShadowDialog.getLatestDialog())));
        System.clearProperty("p4pn.stub.data");
        System.clearProperty("p4pn.stub.files");
        assertFalse(new File(activity.getCacheDir(), "p4pn-1.0.300.apk").exists());
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "p4pn.log").toPath()));
        assertTrue(log, log.contains("Update signer mismatch: ") && log.contains("Update rejected: signature check failed"));
    }

    /**
     * Returns an empty string when there is no dialog or no title view, so the waitFor comparison
     * stays false until the failure dialog appears.
     */
    static String title(Dialog dialog) {
        TextView title = dialog == null ? null : dialog.findViewById(R.id.alertTitle);
        return title != null ? title.getText().toString() : "";
    }

    @Test
    public void accountMenuOpensPagesAndFilePicker() throws Exception {
        launch();
        // Account items 1 and 3 open the register and forgot-password pages on the API's base URL;
        // item 2 opens the document picker.
        choose(activity.binding.accountButton, 1);
        assertEquals(api.baseUrl() + "/register.php", nextView().getDataString());
        choose(activity.binding.accountButton, 3);
        assertEquals(api.baseUrl() + "/forgot-password.php", nextView().getDataString());
        choose(activity.binding.accountButton, 2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
