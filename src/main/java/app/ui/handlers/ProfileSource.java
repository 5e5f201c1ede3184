package app.ui.handlers;

/**
 * Where the active profile comes from: none, the server directory, an imported file or the test
 * directory.
 */
public enum ProfileSource {
    NONE,
    SERVER,
    IMPORTED,
    TEST
}
