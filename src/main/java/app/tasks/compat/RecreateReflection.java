package app.tasks.compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Reflection handles used to relaunch an activity below API 28 (TaskRunner kind 4). Each handle
 * is null when the platform does not have it.
 */
public final class RecreateReflection {

    public static final Handler handler = new Handler(Looper.getMainLooper());
    // Activity.mToken: the activity's token.
    public static final Field tokenField = field("mToken");
    // Activity.mMainThread: the activity thread that relaunches it.
    public static final Field clientField = field("mMainThread");
    public static final Field tokens = tokenField;
    public static final Field records = clientField;
    // ActivityThread.requestRelaunchActivity, looked up on O and O_MR1 only.
    public static final Method method = relaunchMethod();

    private RecreateReflection() {
    }

    private static Field field(String name) {
        try {
            Field f = Activity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable th) {
            return null;
        }
    }

    private static Method relaunchMethod() {
        if (Build.VERSION.SDK_INT != 26 && Build.VERSION.SDK_INT != 27) {
            return null;
        }
        try {
            Method m = Class.forName("android.app.ActivityThread").getDeclaredMethod("requestRelaunchActivity",
                    IBinder.class, List.class, List.class, int.class, boolean.class, Configuration.class,
                    Configuration.class, boolean.class, boolean.class);
            m.setAccessible(true);
            return m;
        } catch (Throwable th) {
            return null;
        }
    }
}
