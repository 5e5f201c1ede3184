package r0;

import java.util.HashMap;

import app.ui.handlers.ProfileSource;
import app.vpn.PingResult;
import net.milelia.android.ui.MainActivity;

/** Hands one probe result to the activity as it arrives (the full map follows later). */
public final class n_2 implements Runnable {
    public final MainActivity activity;
    public final String key;
    public final PingResult result;
    public final int kind;

    public n_2(MainActivity activity, String key, PingResult result, int kind) {
        this.activity = activity;
        this.key = key;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A copy replaces the map, as with the full delivery, so a map read elsewhere is never
        // changed in place.
        HashMap results = new HashMap(activity.results);
        results.put(this.key, this.result);
        activity.results = results;
        if (activity.profileSource == ProfileSource.SERVER || activity.profileSource == ProfileSource.IMPORTED || activity.profileSource == ProfileSource.TEST) {
            activity.reloadServers();
        }
        activity.updateUi();
    }
}
