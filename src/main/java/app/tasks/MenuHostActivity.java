package app.tasks;

import android.app.Activity;

/**
 * An activity whose options menu is rebuilt from a posted task (TaskRunner kind 0 calls
 * invalidateOptionsMenu on it).
 */
public class MenuHostActivity extends Activity {
}
