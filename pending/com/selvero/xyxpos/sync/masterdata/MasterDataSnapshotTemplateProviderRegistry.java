package com.selvero.xyxpos.sync.masterdata;

import com.selvero.xyxpos.sync.order.TableClearSettingsSync$save$3$1;
import com.selvero.xyxpos.sync.pickup.PickupSync$$ExternalSyntheticLambda11;

import java.util.LinkedHashMap;

public final class MasterDataSnapshotTemplateProviderRegistry {
    public final long expectedRevision;
    public final TableClearSettingsSync$save$3$1 currentRevision;
    public final PickupSync$$ExternalSyntheticLambda11 factory;
    /**
     * A separate monitor per registry instance. Synchronizing on it does not block other
     * registries.
     */
    public final Object lock = new Object();
    /**
     * Starts empty. LinkedHashMap iterates in insertion order but is not synchronized itself.
     */
    public final LinkedHashMap providers = new LinkedHashMap();

    public MasterDataSnapshotTemplateProviderRegistry(long expectedRevision, TableClearSettingsSync$save$3$1 currentRevision, PickupSync$$ExternalSyntheticLambda11 factory) {
        this.expectedRevision = expectedRevision;
        this.currentRevision = currentRevision;
        this.factory = factory;
    }
}
