package app.ui.handlers;

/**
 * How the user is signed in: not at all, with a server account or with an imported profile.
 */
public enum LoginMode {
    NONE,
    SERVER,
    IMPORTED
}
