/*
 * A one-argument callback whose behavior is chosen by which. With which 0 it takes a server JSON
 * object and connects to it. For servers marked censored it first shows a warning dialog, unless
 * that warning was dismissed earlier. With any other which it opens the server picker, but only
 * when the server list is not empty. It closes a picker that is already showing and may start a
 * server fetch or session refresh whose interval has elapsed. It then builds a ServerPickerDialog
 * with a new which-0 handler as its server callback, wires its list, footer and refresh button,
 * and shows it.
 */
package app.ui.handlers;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import net.milelia.android.R;
import net.milelia.android.ui.MainActivity;
import net.milelia.android.ui.MaxHeightRecyclerView;

import org.json.JSONObject;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Server picker actions: connects to a chosen server (asking first for censored ones) or opens the server picker sheet. */
public final class ServerActionHandler extends Lambda implements Function1 {

    /**
     * 0 selects the connect path; every other value selects the open-picker path.
     */
    public final int which;

    public final MainActivity activity;

    public ServerActionHandler(MainActivity mainActivity, int which) {
        super(1);
        this.which = which;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object arg) {
        Unit unit = Unit.INSTANCE;
        int which = this.which;
        MainActivity mainActivity = this.activity;
        switch (which) {
            case 0:
                JSONObject server = (JSONObject) arg;
                Intrinsics.checkNotNullParameter(server, "server");
                mainActivity.getClass();
                // Connects directly when the server has no true censored flag or the warning was
                // already dismissed; both lookups default to false when the key is missing.
                if (!server.optBoolean("censored", false) || mainActivity.prefs().getBoolean("censored_warning_dismissed", false)) {
                    mainActivity.connectToServer(server);
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                    String title = mainActivity.getString(R.string.ru_warning_title);
                    dialogBuilder.setTitle(title);
                    dialogBuilder.setMessage(mainActivity.getString(R.string.ru_warning_message));
                    // Both button handlers get the same server. Cancel has no listener, so it only
                    // closes the dialog.
                    dialogBuilder.setPositiveButton(R.string.connect, new DialogClickHandler(mainActivity, server, 0));
                    DialogClickHandler dontAskHandler = new DialogClickHandler(mainActivity, server, 1);
                    dialogBuilder.setNeutralButton(R.string.ru_warning_dont_ask, dontAskHandler);
                    dialogBuilder.setNegativeButton(R.string.cancel, null);
                    dialogBuilder.show();
                }
                return unit;
            default:
                // The tapped view is not used; the picker is built entirely from the activity's
                // state.
                View view = (View) arg;
                // With no servers loaded, the tap does nothing, not even a fetch.
                if (!mainActivity.servers.isEmpty()) {
                    ServerPickerDialog currentPicker = mainActivity.serverPicker;
                    // Dismissing an open picker first avoids stacking two sheets, and that
                    // dismissal also fires the old picker's dismiss listener.
                    if (currentPicker != null && currentPicker.dialog.isShowing()) {
                        currentPicker.dialog.dismiss();
                    }
                    boolean imported = mainActivity.loginMode == LoginMode.IMPORTED;
                    // A fetch starts only when none is in flight and either no fetch has happened
                    // yet (time 0) or more than fetchIntervalMs of elapsed realtime has passed.
                    // Example: with a 60000 ms interval and the last fetch at 100000, a tap at
                    // 160001 fetches and a tap at 160000 does not.
                    if (!mainActivity.fetchingServers && (mainActivity.lastFetchTime == 0 || SystemClock.elapsedRealtime() - mainActivity.lastFetchTime > mainActivity.fetchIntervalMs)) {
                        mainActivity.fetchServers();
                    }
                    // The session check uses >= where the fetch check uses >. It is skipped for
                    // imported logins and when there is no session.
                    if (!imported && mainActivity.hasSession() && (mainActivity.lastRefreshTime == 0 || SystemClock.elapsedRealtime() - mainActivity.lastRefreshTime >= mainActivity.refreshIntervalMs)) {
                        mainActivity.refreshSession();
                    }
                    JSONObject selectedServer;
                    // The selected id is the current server's id, or null when no server is
                    // selected.
                    ServerPickerDialog picker = new ServerPickerDialog(mainActivity, mainActivity.servers, (selectedServer = mainActivity.selectedServer()) != null ? Integer.valueOf(selectedServer.optInt("id")) : null, new ServerActionHandler(mainActivity, 0), new PrefsProvider(mainActivity, 1));
                    // Set before the dismiss listener is attached below; that listener runs
                    // whatever pendingChoice holds when the sheet closes.
                    picker.pendingChoice = new ClearSelectionAction(mainActivity, picker);
                    mainActivity.serverPicker = picker;
                    mainActivity.updateHeader();
                    Context context = picker.context;
                    View sheetView = LayoutInflater.from(context).inflate(R.layout.dialog_server_picker, null);
                    MaxHeightRecyclerView maxHeightRecyclerView = (MaxHeightRecyclerView) sheetView.findViewById(R.id.picker_list);
                    maxHeightRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                    RecyclerView.ItemAnimator itemAnimator = maxHeightRecyclerView.getItemAnimator();
                    SimpleItemAnimator simpleItemAnimator = itemAnimator instanceof SimpleItemAnimator ? (SimpleItemAnimator) itemAnimator : null;
                    if (simpleItemAnimator != null) {
                        // Turning off change animations stops rows from cross-fading when they are
                        // rebound with new data.
                        simpleItemAnimator.setSupportsChangeAnimations(false);
                    }
                    ServerListAdapter serverListAdapter = new ServerListAdapter(picker);
                    picker.adapter = serverListAdapter;
                    maxHeightRecyclerView.setAdapter(serverListAdapter);
                    float density = context.getResources().getDisplayMetrics().density;
                    int rawPx = (int) (66 * density);
                    int rawPx2 = (int) (8 * density);
                    // At most eight rows, capped at 55% of the screen height
                    int min = Math.min((rawPx * 8) + rawPx2, (int) (context.getResources().getDisplayMetrics().heightPixels * 0.55f));
                    // Example at density 2.0 on a screen 2000 px tall: rows of 132 px and padding
                    // of 16 px give 1072, which is below 1100, so the cap is 1072 px.
                    maxHeightRecyclerView.setMaxHeightPx(min);
                    picker.titleView = (TextView) sheetView.findViewById(R.id.picker_footer);
                    ImageButton imageButton = (ImageButton) sheetView.findViewById(R.id.picker_refresh);
                    picker.actionButton = imageButton;
                    if (imageButton != null) {
                        imageButton.setOnClickListener(new RefreshClickListener(picker));
                    }
                    picker.refreshControls();
                    picker.dialog.setOnDismissListener(new PickerDismissListener(picker));
                    // The listeners and content are set before show(), so the show listener can
                    // find the sheet container and expand it.
                    picker.dialog.setContentView(sheetView);
                    picker.dialog.setOnShowListener(new BottomSheetShowListener(picker));
                    picker.dialog.show();
                }
                return unit;
        }
    }
}
