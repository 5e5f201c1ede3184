package app.tasks.controls;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.tasks.TaskRunner;
import app.vpn.ConnectionController;
import app.vpn.ConnectionState;
import app.vpn.StatusInfo;
import app.vpn.StatusListener;
import app.vpn.StatusManager;

/**
 * The quick-settings tile: while it is shown it follows the connection state (active when
 * connected). Each status change posts TaskRunner kind 10, which calls updateTile(true).
 */
public class VpnTileController extends TileService implements StatusListener {

    @Override
    public void onStartListening() {
        super.onStartListening();
        StatusManager.addListener(this);
    }

    @Override
    public void onStopListening() {
        StatusManager.removeListener(this);
        super.onStopListening();
    }

    @Override
    public void onStatusChanged(StatusInfo statusInfo) {
        ConnectionController.mainHandler.post(new TaskRunner(10, this));
    }

    /** available false shows the tile as unavailable. */
    public final void updateTile(boolean available) {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        tile.setState(!available ? Tile.STATE_UNAVAILABLE
                : StatusManager.status.status == ConnectionState.CONNECTED ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
