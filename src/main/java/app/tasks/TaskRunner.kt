/*
 * Runs one of several small deferred actions, chosen by the integer kind, after casting target to
 * the type that action needs, so one Runnable class can be posted for many purposes. Most branches
 * act on UI objects: menu invalidation, activity recreation, soft keyboard, tile and popup
 * refresh. Others send an event payload, report a disconnect, notify status listeners, or build
 * the split tunneling app list. The cast is unchecked, so pairing a kind with the wrong target
 * type throws ClassCastException when run. Any kind not matched explicitly, including 3 and 6
 * through 9, goes to the split tunneling branch.
 */
package app.tasks

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.concurrent.DispatchTask
import app.tasks.compat.RecreateLifecycleCallbacks
import app.tasks.compat.RecreateReflection
import app.tasks.controls.DropdownPopupController
import app.tasks.controls.VpnTileController
import app.tasks.runnables.PostedRecreate
import app.ui.handlers.AppItem
import app.vpn.ApiClient
import app.vpn.ConnectionController
import app.vpn.ServerPostRequest
import app.vpn.StatusInfo
import app.vpn.StatusManager
import com.google.android.material.textfield.TextInputLayout
import net.milelia.android.ui.SplitTunnelingActivity
import org.json.JSONObject

class TaskRunner(val kind: Int, val target: Any): java.lang.Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val a = target as MenuHostActivity
                a.invalidateOptionsMenu()
            }
            1 -> {
                val a = target as PendingRunnableHolder
                // The held runnable is cleared only after it returns, so posting the same holder
                // again does nothing until a new runnable is stored.
                if (a.runnable != null) {
                    a.runnable!!.run()
                    a.runnable = null
                }
            }
            2 -> {
                val a = target as ViewRefresher
                ViewRefresher.refresh(a)
            }
            4 -> {
                val a = target as Activity
                if (a.isFinishing) return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    a.recreate()
                    return
                }
                // Below API 28 the relaunch goes through the activity thread via reflection; any failure falls back to recreate()
                val isO =
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
                val f = RecreateReflection.method
                // Reflection is tried only when the needed members were found: on O and O_MR1 the
                // relaunch method must exist, and on every version at least one of the token or
                // client fields must be present.
                if ((!isO || f != null) && (RecreateReflection.tokenField != null || RecreateReflection.clientField != null)) {
                    try {
                        val h = RecreateReflection.tokens.get(a)
                        val obj = RecreateReflection.records.get(a)
                        // If either the token or the record is null, control falls through to the
                        // plain recreate() at the end.
                        if (h != null && obj != null) {
                            val application = a.application
                            val f1 = RecreateLifecycleCallbacks(a)
                            // The callback is registered on the application before the relaunch,
                            // and the same instance is passed to both posted PostedRecreate tasks.
                            application.registerActivityLifecycleCallbacks(f1)
                            val g = RecreateReflection.handler
                            g.post(PostedRecreate(f1, h, 1))
                            try {
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                                    // The reflected method is invoked on the record with the token
                                    // h, nulls, a zero and false flags.
                                    f!!.invoke(obj, h, null as Any?, null as Any?, 0, false, null as Any?, null as Any?, false, false)
                                } else {
                                    a.recreate()
                                }
                            } finally {
                                // Because this post sits in finally, the second PostedRecreate
                                // with the application and the callback is posted even when invoke
                                // or recreate throws.
                                g.post(PostedRecreate(application, f1, 2))
                            }
                            // Returning here keeps the fallback recreate() below from running a
                            // second time.
                            return
                        }
                    } catch (th: Throwable) {
                        // Ignored
                    }
                }
                // Reached when the reflected members are missing, the token or record is null, or
                // any throwable was caught above.
                a.recreate()
            }
            5 -> {
                val b = target as View
                val imm =
                    b.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Flags 0 request no special show behaviour; the keyboard appears only if this
                // view is the one the input method is serving.
                imm.showSoftInput(b, 0)
            }
            10 -> {
                val a = target as VpnTileController
                a.updateTile(true)
            }
            11 -> {
                val a3 = target as DropdownPopupController
                val g = a3.popup.isPopupShowing
                a3.updatePopup(g)
                // The popup state is read once and used for both the update and lastShowing, so
                // the two agree for this run.
                a3.lastShowing = g
            }
            12 -> {
                val b = target as TextInputLayout
                // editText is asserted non-null, so a layout without an EditText child throws
                // here.
                b.editText!!.requestLayout()
            }
            13 -> {
                val payload = target as JSONObject
                try {
                    // Any exception from the send is caught, so a failed event post does not
                    // escape run().
                    ApiClient.requestWithFailover("/event", ServerPostRequest(payload, 1))
                } catch (ex: Exception) {
                    ex.message
                }
            }
            14 -> {
                val e = target as Exception
                // A null message becomes "Unknown error", so the status change always carries
                // text.
                ConnectionController.instance.onStatusChanged("DISCONNECTED", e.message ?: "Unknown error")
            }
            15 -> {
                val i = target as StatusInfo
                synchronized(StatusManager.listeners) {
                    // Iteration holds the listeners lock, so code that synchronizes on the same
                    // list cannot change it during the loop; the null-safe call skips cleared
                    // references.
                    for (ref in StatusManager.listeners) {
                        ref.get()?.onStatusChanged(i)
                    }
                }
            }
            else -> {
                val a = target as SplitTunnelingActivity
                val pm = a.packageManager
                val prefs = a.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE)
                // A missing set reads as empty; copying into a HashSet gives fast membership
                // checks below.
                val saved = (prefs.getStringSet("split_tunnel_excluded", emptySet()) ?: emptySet()).toHashSet()

                val launcherIntent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
                val launcherPackages = pm.queryIntentActivities(launcherIntent, 0)
                    .map { it.activityInfo.packageName }
                    .toHashSet()

                val allApps = pm.getInstalledApplications(0)
                val myPkg = a.packageName

                val appList = allApps
                    .filter { it.packageName != myPkg }
                    .map {
                        val hasLauncher = it.packageName in launcherPackages
                        AppItem(
                            it.packageName,
                            pm.getApplicationLabel(it).toString(),
                            pm.getApplicationIcon(it),
                            (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0 && !hasLauncher,
                            it.packageName in saved
                        )
                    }

                // Drop excluded packages that are no longer installed
                val sharedPrefs = a.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE)
                val saveValidateExcluded = (sharedPrefs.getStringSet("split_tunnel_excluded", emptySet()) ?: emptySet()).toHashSet()
                val installedPackages = allApps.map { it.packageName }.toHashSet()
                val validated = HashSet<String>()
                for (pkg in saveValidateExcluded) {
                    if (pkg in installedPackages) validated.add(pkg)
                }
                // The set is rewritten only when entries were dropped: saved {a,b,c} with c
                // uninstalled gives {a,b}, sizes 2 and 3 differ, so the set is saved again.
                if (validated.size != saveValidateExcluded.size) {
                    sharedPrefs.edit().putStringSet("split_tunnel_excluded", validated.toHashSet()).apply()
                }

                // 计算使用时长，用于排序
                a.usageChecked = a.hasUsageAccess()

                val usageMap: Map<String, Long> = if (a.hasUsageAccess()) {
                    try {
                        val usm = a.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                        val endTime = System.currentTimeMillis()
                        // The arithmetic is done in Long: 1000*60*60*24*30 = 2,592,000,000 ms,
                        // which is more than Int can hold, giving a 30-day window.
                        val startTime = endTime - (1000L * 60 * 60 * 24 * 30)
                        val stats = usm.queryAndAggregateUsageStats(startTime, endTime)
                        // Only foreground time in ms is kept per package; any failure yields an
                        // empty map, so sorting falls back to selection and label.
                        stats.mapValues { it.value.totalTimeInForeground }
                    } catch (e: Exception) {
                        emptyMap()
                    }
                } else {
                    emptyMap()
                }

                // Example: checked apps come first; among unchecked apps with 5,000 ms and 0 ms of
                // use, the 5,000 ms one comes first; ties in usage are ordered by label, ignoring
                // case.
                val sorted = appList.sortedWith(
                    compareBy<AppItem>(
                        { !it.excluded },                              // 已勾选排前面
                        { -(usageMap[it.packageName] ?: 0L) }            // 使用时长倒序
                    ).thenBy(String.CASE_INSENSITIVE_ORDER) { it.label } // 字母字序
                )
                // An ArrayList copy of the sorted list is passed to runOnUiThread, wrapped in
                // DispatchTask with code 10 and the activity.
                a.runOnUiThread(DispatchTask(a, 10, ArrayList(sorted)))
            }
        }
    }

}
