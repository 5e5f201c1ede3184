package app.concurrent;

/**
 * Receives a numeric result that ResultLambda hands to the UI thread.
 */
public interface ResultLauncher {

    void launch(int result);
}
