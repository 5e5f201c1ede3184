package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;

import net.milelia.android.ui.DomainSplitActivity;
import net.milelia.android.ui.SplitTunnelingActivity;

/** Dialog button handler: confirms the domain split dialog or opens the usage access settings. */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int which;

    public final androidx.appcompat.app.AppCompatActivity activity;

    public DialogClickListener(androidx.appcompat.app.AppCompatActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    /**
     * A which of 0 confirms replacing the domain split text with the recommended list, whichever
     * button was pressed. Any other
     * value opens the usage access settings.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int button) {
        int which = this.which;
        androidx.appcompat.app.AppCompatActivity activity = this.activity;
        switch (which) {
            case 0:
                DomainSplitActivity domainActivity = (DomainSplitActivity) activity;
                domainActivity.replaceInput();
                return;
            default:
                SplitTunnelingActivity splitTunnelingActivity = (SplitTunnelingActivity) activity;
                // Any exception from startActivity is swallowed, for example when no activity
                // handles the settings intent, so the click never crashes.
                try {
                    splitTunnelingActivity.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                    return;
                } catch (Exception ignored) {
                    return;
                }
        }
    }
}
