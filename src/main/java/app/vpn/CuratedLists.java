/*
 * Holds a pair of CuratedBypass lists, black and white, with value semantics: equals and hashCode
 * use both fields, and toString prints them.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class CuratedLists {

    public final CuratedBypass blackList;

    public final CuratedBypass whiteList;

    public CuratedLists(CuratedBypass blackList, CuratedBypass whiteList) {
        this.blackList = blackList;
        this.whiteList = whiteList;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof CuratedLists)) {
            return false;
        } else {
            CuratedLists other = (CuratedLists) obj;
            if (!Intrinsics.areEqual(this.blackList, other.blackList)) {
                return false;
            } else if (!Intrinsics.areEqual(this.whiteList, other.whiteList)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public int hashCode() {
        // Combines both field hashes with multiplier 31, consistent with equals comparing the same
        // two fields.
        return (this.blackList.hashCode() * 31) + this.whiteList.hashCode();
    }

    public String toString() {
        return "CuratedLists(black=" + this.blackList + ", white=" + this.whiteList + ")";
    }
}
