/*
 * Robolectric tests for SplitTunnelingActivity's app list and split-tunnel preferences. Before
 * each test, four fake packages are installed through the shadow package manager, one of them
 * flagged as a system app. The saved exclusion set is seeded with an installed package and an
 * uninstalled one. Each test then starts the activity through load(), which waits for the list to
 * fill. The tests read the adapter's items, filtered to the fake packages, to check sort order,
 * search, the system-app filter and pruning. They also check the usage-access prompt and the
 * values written under split_tunnel_mode and split_tunnel_excluded.
 */
package net.milelia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.handlers.AppItem;
import app.ui.handlers.SplitAppAdapter;
import net.milelia.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class SplitTunnelingActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file the activity uses; tests seed it before load() and read back what the
     * activity saved.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);

    @Before
    public void installApps() {
        install("com.example.zeta", "Zeta", 0);
        install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", 0);
        install("com.example.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        // "gone" was excluded once and has been uninstalled since.
        prefs.edit().putStringSet("split_tunnel_excluded",
                new HashSet<>(Arrays.asList("com.example.zeta", "com.example.gone"))).commit();
    }

    /**
     * nonLocalizedLabel gives each fake app its label without any string resources, and flags
     * decides whether it counts as a system app.
     */
    private void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Sets the GET_USAGE_STATS app op for this app's own uid and package, which decides whether
     * the activity may sort by usage or must ask for access.
     */
    private void usageAccess(int mode) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private SplitTunnelingActivity load() throws InterruptedException {
        SplitTunnelingActivity a = Robolectric.setupActivity(SplitTunnelingActivity.class);
        // The list fills asynchronously. The loop idles the main looper every 10 ms, for at most
        // 400 rounds (about 4 s), so posted results get delivered. It returns even if the list is
        // still empty, and the asserts then report the failure.
        for (int i = 0; i < 400 && a.apps.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    private static List<String> shown(SplitTunnelingActivity a) {
        List<String> labels = new ArrayList<>();
        for (Object item : adapter(a).items) {
            // Only packages under the test prefix are kept, so any other installed package, such
            // as the app itself, cannot change the asserted order.
            if (((AppItem) item).packageName.startsWith("com.example.")) labels.add(((AppItem) item).label);
        }
        return labels;
    }

    private static SplitAppAdapter adapter(SplitTunnelingActivity a) {
        return (SplitAppAdapter) ((RecyclerView) a.findViewById(R.id.recyclerApps)).getAdapter();
    }

    @Test
    public void loadsExcludedFirstThenByLabelPrunesUninstalledAndAsksUsageAccessOnce() throws Exception {
        // With access ignored there is no usage data to sort by. The expected order is therefore
        // the excluded Zeta first, then Alpha and Beta by label, with the system app Sys hidden.
        usageAccess(AppOpsManager.MODE_IGNORED);
        SplitTunnelingActivity a = load();
        assertEquals(Arrays.asList("Zeta", "Alpha", "Beta"), shown(a));
        // The saved set must lose com.example.gone, which is no longer installed, and keep
        // com.example.zeta.
        assertEquals(new HashSet<>(Arrays.asList("com.example.zeta")), prefs.getStringSet("split_tunnel_excluded", null));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's click handling before the started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        // A second activity is loaded; the latest dialog staying the same object shows the
        // usage-access prompt is not shown again.
        load();
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sortsByThirtyDayUsageWhenGranted() throws Exception {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Beta's stats cover the last day, with one hour in the foreground, which lies inside the
        // thirty-day window the activity reads.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName("com.example.beta").setFirstTimeStamp(now - 86_400_000L)
                        .setLastTimeStamp(now - 1000).setTotalTimeInForeground(3_600_000L).build());
        SplitTunnelingActivity a = load();
        assertTrue(a.usageChecked);
        // Beta now sorts ahead of Alpha by usage, but the excluded Zeta still comes first.
        assertEquals(Arrays.asList("Zeta", "Beta", "Alpha"), shown(a));
    }

    @Test
    public void searchAndSystemAppsFilterTheList() throws Exception {
        SplitTunnelingActivity a = load();
        // " ALP " matching Alpha shows the query is trimmed and compared without regard to case.
        a.binding.inputField.setText(" ALP ");
        assertEquals(Arrays.asList("Alpha"), shown(a));
        // "example" occurs in no label, only in the package names, so all non-system fake apps
        // match until the checkbox adds Sys.
        a.binding.inputField.setText("example");
        ((CheckBox) a.findViewById(R.id.checkShowSystem)).setChecked(true);
        assertEquals(Arrays.asList("Zeta", "Alpha", "Beta", "Sys"), shown(a));
    }

    @Test
    public void switchAndModeSaveSplitTunnelMode() throws Exception {
        SplitTunnelingActivity a = load();
        a.binding.enableSwitch.setChecked(true);
        // Turning the switch on saves mode 1; choosing btnOnly saves 2 and changes the title to
        // the "only" hint; turning it off saves 0.
        assertEquals(1, prefs.getInt("split_tunnel_mode", -1));
        a.binding.modeToggle.check(R.id.btnOnly);
        assertEquals(2, prefs.getInt("split_tunnel_mode", -1));
        assertEquals(a.getString(R.string.split_tunneling_hint_only), a.binding.titleView.getText().toString());
        a.binding.enableSwitch.setChecked(false);
        assertEquals(0, prefs.getInt("split_tunnel_mode", -1));
    }

    @Test
    public void tickingAnAppSavesItsExclusion() throws Exception {
        SplitTunnelingActivity a = load();
        // Splitting is switched on first, so the row click below happens in the enabled state.
        a.binding.enableSwitch.setChecked(true);
        RecyclerView list = a.findViewById(R.id.recyclerApps);
        RecyclerView.ViewHolder row = adapter(a).createViewHolder(list, 0);
        // Alpha's position depends on the sort, so its index is looked up; a holder is created and
        // bound to it directly, without needing the list to lay out rows.
        int alpha = 0;
        while (!((AppItem) adapter(a).items.get(alpha)).label.equals("Alpha")) alpha++;
        adapter(a).bindViewHolder(row, alpha);
        // The click adds com.example.alpha to the saved set while the earlier exclusion,
        // com.example.zeta, stays.
        row.itemView.performClick();
        assertEquals(new HashSet<>(Arrays.asList("com.example.zeta", "com.example.alpha")),
                prefs.getStringSet("split_tunnel_excluded", null));
    }
}
