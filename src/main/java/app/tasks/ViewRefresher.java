package app.tasks;

import android.view.View;

/**
 * Redraws the view it holds when TaskRunner kind 2 runs for it.
 */
public class ViewRefresher {

    public View view;

    public ViewRefresher(View view) {
        this.view = view;
    }

    // A holder with no view is left alone.
    public static void refresh(ViewRefresher refresher) {
        if (refresher.view != null) {
            refresher.view.invalidate();
        }
    }
}
