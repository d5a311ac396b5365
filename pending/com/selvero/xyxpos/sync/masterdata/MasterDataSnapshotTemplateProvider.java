package com.selvero.xyxpos.sync.masterdata;

import com.selvero.xyxpos.sync.order.TableClearSettingsSync$save$3$1;
import com.selvero.xyxpos.sync.pickup.PickupSync$$ExternalSyntheticLambda1;

import kotlin.Result;

public final class MasterDataSnapshotTemplateProvider {
    public final long expectedRevision;
    public final TableClearSettingsSync$save$3$1 currentRevision;
    public final PickupSync$$ExternalSyntheticLambda1 factory;
    public final Object lock = new Object();
    /**
     * The only non-final field. It stays null until a result is stored. lock is a separate object
     * per provider, so synchronizing on it only contends within this instance.
     */
    public Result cachedResult;

    public MasterDataSnapshotTemplateProvider(long expectedRevision, TableClearSettingsSync$save$3$1 currentRevision, PickupSync$$ExternalSyntheticLambda1 factory) {
        this.expectedRevision = expectedRevision;
        this.currentRevision = currentRevision;
        this.factory = factory;
    }
}
