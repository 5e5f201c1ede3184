package z0;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

/** HandlerCompat. */
public final class h_2 {
    public static Handler a(Looper looper) {
        return HandlerCompat.createAsync(looper);
    }
}
