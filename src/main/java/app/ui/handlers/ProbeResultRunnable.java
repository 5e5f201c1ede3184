package app.ui.handlers;

import java.util.HashMap;

import app.vpn.PingResult;
import net.milelia.android.ui.MainActivity;

/** Hands one probe result to the activity as it arrives (the full map follows later). */
public final class ProbeResultRunnable implements Runnable {
    public final MainActivity activity;
    public final String key;
    public final PingResult result;

    public ProbeResultRunnable(MainActivity activity, String key, PingResult result) {
        this.activity = activity;
        this.key = key;
        this.result = result;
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
