/*
 * Covers connecting and disconnecting through MainActivity's swipe handle, and importing a profile
 * from a file, on top of MainTestBase's stub API and probe echoes. Touches reach the handle as
 * synthetic MotionEvents. VPN consent is controlled through ShadowVpnService's prepare result. The
 * service's side is played by calling ConnectionController and StatusManager directly. status
 * drains the main looper before reading, so text updates posted by those calls are visible to the
 * assertions.
 */
package net.milelia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowVpnService;

import app.ui.handlers.LoginMode;
import app.vpn.ConnectionController;
import app.vpn.ConnectionState;
import app.vpn.StatusManager;
import app.vpn.VpnProfile;
import net.milelia.android.R;

/** Jobs 6 and 7: connect and disconnect from the handle, status and traffic; profile import. */
@RunWith(RobolectricTestRunner.class)
public class MainConnectTest extends MainTestBase {

    /**
     * Builds a single-pointer event at x with y 10 and zero timestamps, dispatches it, and
     * recycles it because obtain draws from a shared pool.
     */
    void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    String status() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.binding.statusText.getText().toString();
    }

    @Test
    public void tapAsksConsentThenConnectsAndSwipeDisconnects() throws Exception {
        signedIn();
        View handle = activity.binding.swipeHandle;
        // A non-null prepare result means consent is still needed, so a tap should launch that
        // intent for a result instead of connecting.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        // A down and an up at the same x count as a tap.
        touch(handle, MotionEvent.ACTION_DOWN, 0);
        touch(handle, MotionEvent.ACTION_UP, 0);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.net.vpn.CONSENT", consent.getAction());
        // The prepare result is cleared before answering, so consent is no longer required when
        // the OK result arrives.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(ConnectionState.CONNECTING, StatusManager.status.status);
        // The connect request goes to a service with the app's CONNECT action, and the current
        // profile names the selected server's host.
        assertEquals("net.milelia.android.CONNECT", shadowOf(activity.getApplication()).getNextStartedService().getAction());
        assertEquals(activity.selectedServer().getString("host"), VpnProfile.current.serverName);
        assertEquals(activity.getString(R.string.status_connecting), status());

        // The service reports the tunnel up and its traffic.
        ConnectionController.setState(ConnectionState.CONNECTED, null);
        assertEquals(activity.getString(R.string.status_connected), status());
        // The two counts are 3 × 1024 × 1024 bytes and 1024 bytes; the traffic text is expected to
        // contain MB.
        StatusManager.updateTraffic(3 * 1024 * 1024, 1024);
        status();
        assertTrue(activity.binding.trafficText.getText().toString().contains("MB"));
        // While connected, the handle rests at swipeMax, within 0.1 px.
        assertEquals(activity.swipeMax, handle.getTranslationX(), 0.1f);

        // Grabbing the handle where it rests and dragging it back to x 5 is expected to act as a
        // disconnect swipe.
        touch(handle, MotionEvent.ACTION_DOWN, activity.swipeMax);
        touch(handle, MotionEvent.ACTION_MOVE, 5);
        touch(handle, MotionEvent.ACTION_UP, 5);
        assertEquals(ConnectionState.DISCONNECTED, StatusManager.status.status);
        assertEquals(activity.getString(R.string.status_disconnected), status());
    }

    /** The account menu's "Import profile", the system's file picker answering with uri. */
    void importFile(String uri, String text) {
        // Item 2 of the account menu is Import profile; its listener is called directly through
        // the shadow popup.
        activity.binding.accountButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The contents are registered under uri before the result is returned, so the activity can
        // open the file through its content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(text.getBytes()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void importedProfileBecomesTheConnectableSource() throws Exception {
        launch();
        // A file that holds no profile must show the import error.
        importFile("content://docs/notes.txt", "hello");
        assertEquals(activity.getString(R.string.import_failed), activity.binding.errorText.getText().toString());

        // A minimal profile with a remote becomes the imported login source and is labelled with
        // the file name. A tap then connects with it without asking consent, because the base
        // class leaves the prepare result null.
        importFile("content://docs/home.ovpn", "client\ndev tun\nremote 127.0.0.1 1984 udp\n");
        assertEquals(LoginMode.IMPORTED, activity.loginMode);
        assertEquals("home.ovpn", activity.binding.profileButton.getText().toString());
        assertTrue(shown(activity.binding.connectPanel));
        touch(activity.binding.swipeHandle, MotionEvent.ACTION_DOWN, 0);
        touch(activity.binding.swipeHandle, MotionEvent.ACTION_UP, 0);
        assertEquals(ConnectionState.CONNECTING, StatusManager.status.status);
        assertTrue(VpnProfile.current.buildConfig().contains("remote 127.0.0.1 1984"));
    }
}
