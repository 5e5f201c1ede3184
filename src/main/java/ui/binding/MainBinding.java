/*
 * Finds each widget of the main screen layout once by id and keeps it in a final field, so screen
 * code reads fields instead of repeating lookups. `inflate` builds the layout with no parent and
 * hands the root to the constructor, which performs every lookup in one pass. Callers must attach
 * `rootView` to a window or parent themselves, because nothing here adds it.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.milelia.android.R;

/**
 * Holds view bindings for the main screen layout (activity_main).
 */
public final class MainBinding {
    public final LinearLayout rootView;
    public final TextView titleView;
    public final TextView modeLabel;
    public final Button menuButton;
    public final ProgressBar loadingBar;
    public final TextView errorText;
    public final View loginForm;
    public final EditText usernameInput;
    public final EditText passwordInput;
    public final Button loginButton;
    public final Button accountButton;
    public final View connectPanel;
    public final TextView serverLabel;
    public final TextView profileButton;
    public final TextView serverButton;
    public final TextView statusText;
    public final TextView trafficText;
    public final View swipeTrack;
    public final View swipeHandle;
    public final Button sourceButton;

    /**
     * The cast throws ClassCastException unless the layout's root element is a LinearLayout. Each
     * generic findViewById call takes its type from the field it is assigned to, so an id whose
     * view has another type fails here at construction. An id missing from the layout gives a null
     * field, and that only fails later when the field is used.
     */
    public MainBinding(View root) {
        this.rootView = (LinearLayout) root;
        this.titleView = root.findViewById(R.id.main_title);
        this.modeLabel = root.findViewById(R.id.mode_label);
        this.menuButton = root.findViewById(R.id.menu_button);
        this.loadingBar = root.findViewById(R.id.loading_bar);
        this.errorText = root.findViewById(R.id.error_text);
        this.loginForm = root.findViewById(R.id.login_form);
        this.usernameInput = root.findViewById(R.id.username_input);
        this.passwordInput = root.findViewById(R.id.password_input);
        this.loginButton = root.findViewById(R.id.login_button);
        this.accountButton = root.findViewById(R.id.account_button);
        this.connectPanel = root.findViewById(R.id.connect_panel);
        this.serverLabel = root.findViewById(R.id.server_label);
        this.profileButton = root.findViewById(R.id.profile_button);
        this.serverButton = root.findViewById(R.id.server_button);
        this.statusText = root.findViewById(R.id.status_text);
        this.trafficText = root.findViewById(R.id.traffic_text);
        this.swipeTrack = root.findViewById(R.id.swipe_track);
        this.swipeHandle = root.findViewById(R.id.swipe_handle);
        this.sourceButton = root.findViewById(R.id.source_button);
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root element's layout_ attributes have no parent to build
        // LayoutParams from, so they are not applied until the view is attached. The returned
        // binding's rootView is detached.
        return new MainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
