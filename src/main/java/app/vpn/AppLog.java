package app.vpn;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log: one timestamped line per call, appended to filesDir/p4pn.log (the file the
 * log viewer reads) once ConnectionController.appContext is set, and always to logcat.
 */
public final class AppLog {
    public static File logFile;

    public static synchronized void log(String message) {
        Log.i("P4PN", message);
        Context context = ConnectionController.appContext;
        if (logFile == null && context != null) {
            logFile = new File(context.getFilesDir(), "p4pn.log");
        }
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            out.write((time + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("P4PN", "Log write failed: " + e.getMessage());
        }
    }
}
