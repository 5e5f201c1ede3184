/*
 * Server base address paired with an insecure flag; apiUrl derives the API address, and equality
 * and hashing cover both fields.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class EndpointCandidate {
    public final String base;
    // Always false for candidates built here
    public final boolean insecure;

    public EndpointCandidate(String base) {
        this.base = base;
        this.insecure = false;
    }

    public final String apiUrl() {
        return this.base + "/api";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof EndpointCandidate)) return false;
        EndpointCandidate that = (EndpointCandidate) other;
        if (!Intrinsics.areEqual(this.base, that.base)) return false;
        return this.insecure == that.insecure;
    }

    @Override
    public final int hashCode() {
        // A null base throws NullPointerException here, though equals would accept it.
        int hash = this.base.hashCode();
        hash = hash * 31 + Boolean.hashCode(this.insecure);
        return hash;
    }

    @Override
    public final String toString() {
        return "Candidate(base=" + this.base + ", insecure=" + this.insecure + ")";
    }
}
