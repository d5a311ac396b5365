package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Sends the device-purpose changes recorded for a shop ([DeviceTypeUploadStore]): while any are
 * pending, the full device list with its types goes to the backend
 * ([DeviceRemoteRepository.uploadFullDeviceList]), and the records of the devices it carried are
 * acknowledged. A list the repository did not send (null) leaves every record pending.
 */
internal object DeviceTypeUploader {
    suspend fun flush(context: Context, token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        val pending = DeviceTypeUploadStore.read(context, token).records
        if (pending.isEmpty()) return
        val uploaded = DeviceRemoteRepository.uploadFullDeviceList(context) ?: return
        val sent = pending.filter { record ->
            DeviceUploadIdentity(record.getString("sn").orEmpty(), record.getLongValue("deviceId")) in uploaded
        }
        if (sent.isNotEmpty()) {
            DeviceTypeUploadStore.acknowledge(context, token, sent)
        }
    }
}
