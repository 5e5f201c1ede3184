/*
 * Exposes AccessLevel's constants as a Kotlin EnumEntries list, built once when the class loads.
 */
package app.ui.handlers;

import app.vpn.AccessLevel;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Entries of the AccessLevel enum. */
public abstract class AccessLevels {

    public static final EnumEntries accessLevels = EnumEntriesKt.enumEntries(AccessLevel.values());
}
