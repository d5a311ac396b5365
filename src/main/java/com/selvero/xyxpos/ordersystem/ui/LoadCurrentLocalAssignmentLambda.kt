/*
 * Reads the device use saved locally for the current shop on the IO dispatcher, or returns null
 * when there is no shop token or offline continuation is refused.
 */
package com.selvero.xyxpos.ordersystem.ui

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.activation.ActivationRepository
import com.selvero.xyxpos.sync.model.SyncDeviceType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取当前店铺在本地保存的设备用途；无店铺或不可离线继续时返回 null。
 */
internal suspend fun PermissionActivity.loadCurrentLocalAssignment(): SyncDeviceType? =
    withContext(Dispatchers.IO) {
        val dataToken = ShopDataScope.captureTokenOrNull() ?: return@withContext null
        if (!ActivationRepository.canContinueOffline(this@loadCurrentLocalAssignment)) {
            return@withContext null
        }
        val type = ActivationRepository.loadLocalAssignedDeviceType(this@loadCurrentLocalAssignment)
        // Re-checks the token captured before the read, so the returned type belongs to the shop
        // scope that was current when loading began.
        ShopDataScope.requireUnchanged(dataToken)
        type
    }
