/*
 * Holds the inputs for building templates per distribution scope: an expected revision, a
 * current-revision reader, a factory that maps a scope to a template, a lock, and a map of
 * providers.
 */
package com.selvero.xyxpos.sync.masterdata;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class MasterDataSnapshotTemplateProviderRegistry {
    public final long expectedRevision;
    /** Reads the current revision (the compiled TableClearSettingsSync$save$3$1 lambda). */
    public final Function0<Long> currentRevision;
    /** Builds the template of one scope (the compiled PickupSync$$ExternalSyntheticLambda11). */
    public final Function1<MasterDataDistributionScope, MasterDataSnapshotTemplate> factory;
    /**
     * A separate monitor for each registry instance.
     */
    public final Object lock = new Object();
    /**
     * Raw LinkedHashMap that starts empty and keeps insertion order. Its key and value types are
     * not declared here.
     */
    public final LinkedHashMap providers = new LinkedHashMap();

    public MasterDataSnapshotTemplateProviderRegistry(long expectedRevision, Function0<Long> currentRevision, Function1<MasterDataDistributionScope, MasterDataSnapshotTemplate> factory) {
        this.expectedRevision = expectedRevision;
        this.currentRevision = currentRevision;
        this.factory = factory;
    }
}
