package app.ui.handlers;

/**
 * Which directory the server list shows: none, the account's directory or the test directory.
 */
public enum DirectoryMode {
    NONE,
    SERVER,
    TEST
}
