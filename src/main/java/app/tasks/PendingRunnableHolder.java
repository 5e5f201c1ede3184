package app.tasks;

/**
 * Holds one runnable that TaskRunner kind 1 runs once and then clears.
 */
public class PendingRunnableHolder {

    public Runnable runnable;
}
