/*
 * Immutable value that carries a list of tables, a list of accepted entries and a set of absence
 * scopes. It compares, hashes and prints itself by those three fields in order.
 */
package com.selvero.xyxpos.sync.masterdata;

import java.util.List;
import java.util.Set;

public final class MasterDataGoodsStatusOrdering$Update {
    public final List tables;
    public final Object accepted;
    public final Object absenceScopes;

    /**
     * Stores the references as given, with no copy. All three must be non-null for equals and
     * hashCode to work.
     */
    public MasterDataGoodsStatusOrdering$Update(List tables, List accepted, Set absenceScopes) {
        this.tables = tables;
        this.accepted = accepted;
        this.absenceScopes = absenceScopes;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MasterDataGoodsStatusOrdering$Update)) {
            return false;
        }
        MasterDataGoodsStatusOrdering$Update that = (MasterDataGoodsStatusOrdering$Update) other;
        if (!this.tables.equals(that.tables)) {
            return false;
        }
        // accepted is a List, so equality depends on element order; absenceScopes is a Set, so it
        // does not. For example, [a, b] differs from [b, a].
        if (!this.accepted.equals(that.accepted)) {
            return false;
        }
        return this.absenceScopes.equals(that.absenceScopes);
    }

    public int hashCode() {
        return (((this.tables.hashCode() * 31) + this.accepted.hashCode()) * 31) + this.absenceScopes.hashCode();
    }

    public String toString() {
        return "Update(tables=" + this.tables + ", accepted=" + this.accepted + ", absenceScopes=" + this.absenceScopes + ")";
    }
}
