/*
 * Private suspend helpers that read the activation entry inputs for an ActivationActivity: the
 * cached activation flag with the resolved network environment, the locally assigned device type,
 * and the device binding.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore

/**
 * The cached flag is nullable, so a missing cache stays distinct from false.
 */
private suspend fun entrySnapshotPair(activity: ActivationActivity): Pair<Boolean?, String> =
    CorePreferenceCache.getCachedActivationActive(activity) to CoreNetworkEnvironmentController.resolve(
        activity,
    )

private suspend fun entrySnapshotAssignedDeviceType(activity: ActivationActivity) =
    ActivationRepository.loadLocalAssignedDeviceType(activity)

/**
 * 读取 Activity 的设备绑定。
 */
private suspend fun entrySnapshotDeviceBinding(activity: ActivationActivity) =
    DeviceBindingStore.load(activity)
