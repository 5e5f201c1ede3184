/*
 * Streams a file from the API base URL into dest on the calling thread, posting the whole download
 * percentage to the progress dialog through runOnUiThread. The connection is disconnected in a
 * finally block whatever happens. Any exception, including a non-200 status turned into a
 * ValidationException, is logged and leaves success false. UpdateTask is scheduled on the UI
 * thread on both outcomes.
 */
package app.vpn;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import app.ui.handlers.UpdateTask;
import net.milelia.android.R;
import net.milelia.android.ui.MainActivity;

/**
 * Downloads the update file from the web base into dest on its own thread, showing the percentage
 * in the progress dialog, then hands the outcome to UpdateTask (kind 1) on the UI thread.
 */
public final class UiTaskRunnable implements Runnable {
    public final String fileName;
    public final File dest;
    public final MainActivity activity;
    public final AlertDialog progressDialog;

    public UiTaskRunnable(String fileName, File dest, MainActivity activity, AlertDialog progressDialog) {
        this.fileName = fileName;
        this.dest = dest;
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        boolean success = false;
        try {
            HttpURLConnection connection = ApiClient.openConnection(ApiClient.getBaseUrl() + "/" + fileName, false);
            try {
                if (connection.getResponseCode() != 200) {
                    throw new ValidationException("HTTP " + connection.getResponseCode());
                }
                // getContentLength gives -1 when the server sends no length; total is then not
                // positive, the percentage stays 0 and no progress message is ever posted.
                long total = connection.getContentLength();
                long done = 0;
                // Starts at 0, so nothing is posted until the first whole percent is reached.
                int shown = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Worked in long so done * 100 cannot overflow on large files, e.g. 4096
                        // of 8192 bytes gives 50.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // Only a change in the whole percentage posts to the UI, so at most about
                        // a hundred messages go out instead of one per 8 KB buffer.
                        if (percent != shown) {
                            shown = percent;
                            String text = activity.getString(R.string.downloading_update, percent);
                            activity.runOnUiThread(() -> progressDialog.setMessage(text));
                        }
                    }
                }
                success = true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            AppLog.log("Update download failed: " + e.getMessage());
        }
        // Runs after a failure too; UpdateTask receives the success flag and dest along with the
        // dialog.
        activity.runOnUiThread(new UpdateTask(progressDialog, success, activity, dest));
    }
}
