package app.vpn;

/**
 * Marks a screen that takes traffic samples; StatsNotifier reaches the listeners registered in
 * StatusManager.pendingListeners.
 */
public interface StateListener {
}
