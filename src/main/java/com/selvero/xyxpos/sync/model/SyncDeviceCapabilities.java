/*
 * CURRENT is a fixed set of three device capabilities: device directory, device type change and
 * database bootstrap.
 */
package com.selvero.xyxpos.sync.model;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class SyncDeviceCapabilities {
    public static final Set<SyncDeviceCapability> CURRENT = ArraysKt.toSet(new SyncDeviceCapability[]{SyncDeviceCapability.DEVICE_DIRECTORY_V1, SyncDeviceCapability.DEVICE_TYPE_CHANGE_V2, SyncDeviceCapability.DATABASE_BOOTSTRAP_V3});
}
