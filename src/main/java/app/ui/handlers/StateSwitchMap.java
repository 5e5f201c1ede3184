/*
 * Builds two lookup tables once, when the class loads, mapping enum ordinals to 1-based case
 * numbers for ProfileSource and ConnectionState. Each table is sized by its enum's value count,
 * and each entry is stored inside its own try block that catches NoSuchFieldError. Only one of the
 * two tables is kept in the static field.
 */
package app.ui.handlers;

import app.vpn.ConnectionState;

public abstract class StateSwitchMap {
    /**
     * Indexed by a ConnectionState ordinal: 0 gives 1, 1 gives 2, 2 gives 3 and 3 gives 4. Any
     * further ordinal reads 0.
     */
    public static final int[] $SwitchMap$app$ui$handlers$ProfileSource;

    static {
        // Entries that are never written keep the default 0.
        int[] profileSourceMap = new int[ProfileSource.values().length];
        try {
            profileSourceMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ProfileSource source = ProfileSource.NONE;
            profileSourceMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ProfileSource source = ProfileSource.NONE;
            profileSourceMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ProfileSource source = ProfileSource.NONE;
            profileSourceMap[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        // Filled the same way as the profile-source table, ordinal n to n + 1 for the first four
        // ordinals.
        int[] connectionStateMap = new int[ConnectionState.values().length];
        try {
            connectionStateMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionState state = ConnectionState.DISCONNECTED;
            connectionStateMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionState state = ConnectionState.DISCONNECTED;
            connectionStateMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionState state = ConnectionState.DISCONNECTED;
            connectionStateMap[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        // Only the connection-state table is published.
        $SwitchMap$app$ui$handlers$ProfileSource = connectionStateMap;
    }
}
