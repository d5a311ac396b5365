/*
 * Holds the state of a single template provider: the revision it expects, a function that reads
 * the current revision, a factory for the template, a lock object and a cached Result.
 */
package com.selvero.xyxpos.sync.masterdata;

import kotlin.Result;
import kotlin.jvm.functions.Function0;

public final class MasterDataSnapshotTemplateProvider {
    public final long expectedRevision;
    /** Reads the current revision (the compiled TableClearSettingsSync$save$3$1 lambda). */
    public final Function0<Long> currentRevision;
    /** Builds this provider's template (the compiled PickupSync$$ExternalSyntheticLambda1). */
    public final Function0<MasterDataSnapshotTemplate> factory;
    /**
     * A new monitor object for each provider, so any synchronization on it stays within this
     * instance.
     */
    public final Object lock = new Object();
    /**
     * Starts as null. It is the only non-final field, so it is the only state that can change
     * after construction.
     */
    public Result cachedResult;

    public MasterDataSnapshotTemplateProvider(long expectedRevision, Function0<Long> currentRevision, Function0<MasterDataSnapshotTemplate> factory) {
        this.expectedRevision = expectedRevision;
        this.currentRevision = currentRevision;
        this.factory = factory;
    }
}
