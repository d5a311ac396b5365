/*
 * Immutable value that carries a list of tables and two maps, candidates and scopes. It compares,
 * hashes and prints itself by all three fields in that order.
 */
package com.selvero.xyxpos.sync.masterdata;

import java.util.List;
import java.util.Map;

public final class MasterDataCatalogOrdering$Update {
    public final List tables;
    public final Object candidates;
    public final Object scopes;

    /**
     * Keeps the given references without copying or null checks. The maps are held in Object-typed
     * fields, so readers get them back as Object. Every field must be non-null, or equals and
     * hashCode throw NullPointerException.
     */
    public MasterDataCatalogOrdering$Update(List tables, Map candidates, Map scopes) {
        this.tables = tables;
        this.candidates = candidates;
        this.scopes = scopes;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MasterDataCatalogOrdering$Update)) {
            return false;
        }
        MasterDataCatalogOrdering$Update that = (MasterDataCatalogOrdering$Update) other;
        if (!this.tables.equals(that.tables)) {
            return false;
        }
        if (!this.candidates.equals(that.candidates)) {
            return false;
        }
        return this.scopes.equals(that.scopes);
    }

    public int hashCode() {
        // Combines the field hashes with the multiplier 31: field hashes 1, 2 and 3 give
        // (1*31+2)*31+3 = 1026.
        return (((this.tables.hashCode() * 31) + this.candidates.hashCode()) * 31) + this.scopes.hashCode();
    }

    public String toString() {
        return "Update(tables=" + this.tables + ", candidates=" + this.candidates + ", scopes=" + this.scopes + ")";
    }
}
