/*
 * Submits the login from the keyboard. When the editor reports the done action it calls the
 * activity's submitLogin and consumes the event; for any other action it returns false so the
 * default handling runs.
 */
package app.ui.handlers;

import android.view.KeyEvent;
import android.widget.TextView;

import net.milelia.android.ui.MainActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EditorActionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        MainActivity mainActivity = this.activity;
        // 6 is the "done" IME action.
        if (actionId != 6) {
            return false;
        }
        mainActivity.submitLogin();
        return true;
    }
}
