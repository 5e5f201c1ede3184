/*
 * Builds the split tunneling screen: onCreate binds the views, restores the saved mode into the
 * switch and toggle group, then wires listeners that write split_tunnel_mode (0 off, 1 bypass, 2
 * only) back to p4pn_prefs. loadApps starts background work through TaskRunner. filterApps narrows
 * the apps field by search text and the show-system flag into the adapter. updateEnabledState
 * keeps the list, search field and hint in step with the switch and the selected mode. A one-time
 * dialog offers usage access, and onResume reloads the list once that access has been granted.
 */
package net.milelia.android.ui

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.vpn.LocaleHelper
import app.ui.handlers.AppItem
import app.ui.handlers.SplitAppAdapter
import app.ui.handlers.SplitTunnelLambda
import app.tasks.TaskRunner
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import ui.binding.ScreenBinding
import net.milelia.android.R

class SplitTunnelingActivity : AppCompatActivity() {
    companion object {
        /**
         * Mode 0 means split tunneling is off.
         */
        private const val defaultMode = 0
    }

    lateinit var binding: ScreenBinding
    private lateinit var adapter: SplitAppAdapter

    /**
     * Public fields without accessors, so the helper objects that receive this activity can read
     * and write them directly.
     */
    @JvmField var showSystemApps = false
    @JvmField var apps = listOf<AppItem>()
    /**
     * Lets onResume skip the resume that directly follows onCreate, which has already started a
     * load.
     */
    private var firstResume = true
    @JvmField var usageChecked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the edge-to-edge window setup is in place before the
        // content view is set.
        enableEdgeToEdge(SystemBarStyle.dark(0xFF1565C0.toInt()))
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_split_tunneling, null, false)
        // Fails like view binding when a required view is missing
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // Only the presence of the two mode buttons is checked here; their ids are later compared
        // against the toggle group's checked id.
        ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnBypass) ?: missing(R.id.btnBypass)
        ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnOnly) ?: missing(R.id.btnOnly)
        val backButton = ViewBindings.findChildViewById<ImageButton>(view, R.id.buttonBack)
            ?: missing(R.id.buttonBack)
        val showSystemBox = ViewBindings.findChildViewById<CheckBox>(view, R.id.checkShowSystem)
            ?: missing(R.id.checkShowSystem)
        val searchField = ViewBindings.findChildViewById<EditText>(view, R.id.editSearch)
            ?: missing(R.id.editSearch)
        val progress = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progressLoading)
            ?: missing(R.id.progressLoading)
        val recycler = ViewBindings.findChildViewById<RecyclerView>(view, R.id.recyclerApps)
            ?: missing(R.id.recyclerApps)
        val enableSwitch = ViewBindings.findChildViewById<MaterialSwitch>(view, R.id.switchEnable)
            ?: missing(R.id.switchEnable)
        val hintView = ViewBindings.findChildViewById<TextView>(view, R.id.textHint)
            ?: missing(R.id.textHint)
        val modeToggle = ViewBindings.findChildViewById<MaterialButtonToggleGroup>(view, R.id.toggleMode)
            ?: missing(R.id.toggleMode)
        // The layout's root must be a LinearLayout; any other root type throws ClassCastException
        // here.
        val root = view as LinearLayout
        binding = ScreenBinding(root, backButton, showSystemBox, searchField, progress, recycler,
            enableSwitch, hintView, modeToggle)
        setContentView(root)
        // Returns the insets unchanged, so the root applies no inset handling of its own.
        binding.rootView.setOnApplyWindowInsetsListener { v, insets -> insets }
        binding.backButton.setOnClickListener { finish() }

        // Each tick saves split_tunnel_excluded.
        adapter = SplitAppAdapter(SplitTunnelLambda(this, 1))
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        val prefs = getSharedPreferences("p4pn_prefs", MODE_PRIVATE)
        // Older prefs without split_tunnel_mode are mapped from the split_tunnel_enabled boolean;
        // for example, key absent and enabled true gives 1, so the switch is on and Bypass is
        // selected.
        val savedMode = if (prefs.contains("split_tunnel_mode"))
            prefs.getInt("split_tunnel_mode", defaultMode)
        else if (prefs.getBoolean("split_tunnel_enabled", false)) 1 else 0
        binding.enableSwitch.isChecked = savedMode != 0
        // Any mode other than 2, including 0, selects Bypass, so the toggle has a button checked
        // even while split tunneling is off.
        binding.modeToggle.check(if (savedMode == 2) R.id.btnOnly else R.id.btnBypass)
        // The UI state is restored before any listener is attached, so restoring it writes nothing
        // back to prefs.
        updateEnabledState(binding.enableSwitch.isChecked)

        // Turning the switch off stores 0; turning it on stores 2 or 1 from the toggle's current
        // selection.
        binding.enableSwitch.setOnCheckedChangeListener { _, checked ->
            updateEnabledState(checked)
            getSharedPreferences("p4pn_prefs", MODE_PRIVATE).edit()
                .putInt("split_tunnel_mode", if (!checked) 0 else
                    if (binding.modeToggle.checkedButtonId == R.id.btnOnly) 2 else 1)
                .apply()
        }
        // The group also reports the button being unchecked, so only the newly checked one is
        // handled, and the mode is saved only while the switch is on so that an off state stays 0.
        binding.modeToggle.addOnButtonCheckedListener { _, checkedId, checked ->
            if (checked && binding.enableSwitch.isChecked) {
                getSharedPreferences("p4pn_prefs", MODE_PRIVATE).edit()
                    .putInt("split_tunnel_mode", if (checkedId == R.id.btnOnly) 2 else 1)
                    .apply()
            }
            // Refreshes the hint text for the new mode even while disabled.
            if (checked) updateEnabledState(binding.enableSwitch.isChecked)
        }
        // Re-filters with the current search text whenever the system-app box changes.
        showSystemBox.setOnCheckedChangeListener { _, checked -> showSystemApps = checked; filterApps(binding.inputField.text.toString()) }
        binding.inputField.addTextChangedListener(SearchWatcher { filterApps(it) })

        loadApps()

        // Asks at most once: usage_access_asked is stored before the dialog shows, so dismissing
        // it or recreating the activity does not prompt again.
        if (!hasUsageAccess()) {
            val sp = getSharedPreferences("p4pn_prefs", MODE_PRIVATE)
            if (!sp.getBoolean("usage_access_asked", false)) {
                sp.edit().putBoolean("usage_access_asked", true).apply()
                AlertDialog.Builder(this).apply {
                    setTitle(R.string.split_usage_title)
                    setMessage(R.string.split_usage_message)
                    setPositiveButton(R.string.split_usage_enable) { _, _ -> startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
                    setNegativeButton(R.string.split_usage_not_now, null)
                    show()
                }
            }
        }
    }

    fun filterApps(query: String) {
        // Matching is a case-insensitive substring test on label or package name; for example, the
        // query " Map " becomes "map" and keeps an app labelled "Maps". A blank query keeps every
        // app that passes the system check.
        val q = query.trim().lowercase()
        val filtered = apps.filter { item ->
            (showSystemApps || !item.isSystem) &&
            (q.isEmpty() || item.label.lowercase().contains(q) || item.packageName.lowercase().contains(q))
        }
        // The adapter's list is replaced in place and then fully rebound.
        adapter.items.clear()
        adapter.items.addAll(filtered)
        adapter.notifyDataSetChanged()
    }

    fun updateEnabledState(enabled: Boolean) {
        // The disabled state dims the list to 40% opacity.
        binding.listView.alpha = if (enabled) 1.0f else 0.4f
        binding.listView.isEnabled = enabled
        // The adapter is rebound only when its flag actually changes, which avoids a full refresh
        // on repeated calls with the same value.
        if (adapter.enabled != enabled) {
            adapter.enabled = enabled
            adapter.notifyDataSetChanged()
        }
        binding.inputField.isEnabled = enabled
        binding.actionButton.isEnabled = enabled
        // The hint follows the selected mode: the Only button gives the only hint, and anything
        // else gives the bypass hint.
        binding.titleView.setText(if (binding.modeToggle.checkedButtonId == R.id.btnOnly) R.string.split_tunneling_hint_only else R.string.split_tunneling_hint_bypass)
    }

    fun hasUsageAccess(): Boolean {
        try {
            val ops = getSystemService(APP_OPS_SERVICE) as AppOpsManager
            // From Q on, unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow; both return
            // a mode rather than throwing for a denied op.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ops.unsafeCheckOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), packageName)
            else
                @Suppress("DEPRECATION") ops.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), packageName)
            // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as no access, as
            // does any exception.
            return mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) { return false }
    }

    private fun loadApps() {
        // The status view is shown before the background thread starts.
        binding.statusView.visibility = View.VISIBLE
        Thread(TaskRunner(3, this)).start()
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped through LocaleHelper before the activity uses it.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase))
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate, which has already loaded the list.
        if (firstResume) { firstResume = false; return }
        // Later resumes, such as a return from the usage access settings, reload the list once
        // access is granted, unless usageChecked is already set.
        if (!usageChecked && hasUsageAccess()) {
            loadApps()
        }
    }
}
