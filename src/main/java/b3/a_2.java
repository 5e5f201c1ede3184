package b3;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** ContextCompat. */
public final class a_2 {
    public static void j(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
