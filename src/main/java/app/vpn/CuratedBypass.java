/*
 * Value type pairing a list of recommended entries with a map from a key to its own list of
 * entries. equals and hashCode both cover the two fields, so two instances built from equal
 * collections compare equal.
 */
package app.vpn;

import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class CuratedBypass {

    public final Map<String, List<String>> sites;
    public final List<String> recommended;

    public CuratedBypass(List<String> recommended, Map<String, List<String>> sites) {
        this.sites = sites;
        this.recommended = recommended;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CuratedBypass)) return false;
        CuratedBypass that = (CuratedBypass) other;
        if (!Intrinsics.areEqual(this.sites, that.sites)) return false;
        return Intrinsics.areEqual(this.recommended, that.recommended);
    }

    @Override
    public final int hashCode() {
        // Unlike equals, which accepts nulls through Intrinsics.areEqual, this throws
        // NullPointerException when either field is null.
        int hash = this.sites.hashCode();
        hash = hash * 31 + this.recommended.hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        return "CuratedBypass(sites=" + this.sites + ", recommended=" + this.recommended + ")";
    }
}
