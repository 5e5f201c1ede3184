package app.ui.handlers;

import app.vpn.AccessLevel;

/** Entries of the AccessLevel enum. */
public abstract class AccessLevels {

    /**
     * This is built from values() in declaration order, so a lookup by code takes the first level
     * whose code matches.
     */
    public static final m2.a_2 accessLevels = d2.l_2.T(AccessLevel.values());
}
