/*
 * Checks a request to change this device's backend type and sends it on the IO dispatcher. The SN
 * must match the cached hardware SN. The type code must be a known BackendDeviceType, and the
 * device id must be positive. A host may only target CASHIER. Any failed check throws
 * IllegalStateException before anything is sent.
 */
package com.selvero.xyxpos.core.data.device

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

object CoreCurrentDeviceTypeManager {
    suspend fun submitDeviceType(
        expectedSn: String,
        targetTypeCode: String,
        deviceId: Long,
        isHost: Boolean,
        expectedShopToken: ShopDataScopeToken
    ) {
        withContext(Dispatchers.IO) {
            // 后端 request 里的 sn 就是设备 SN，页面传入值必须来自当前硬件序列号。
            val currentSn = expectedSn.takeIf { sn ->
                sn.isNotBlank() && sn.equals(DeviceIdentifierUtils.cachedDeviceSn(), ignoreCase = true)
            } ?: throw IllegalStateException("页面设备 SN 尚未由硬件确认")

            // 请求使用枚举 code。
            BackendDeviceType.fromValue(targetTypeCode)
                ?: throw IllegalStateException("目标设备类型无效")
            if (deviceId <= 0L) {
                throw IllegalStateException("本机设备 ID 缺失")
            }
            // A host device may only move to CASHIER; any other target is rejected.
            if (isHost && targetTypeCode != "CASHIER") {
                throw IllegalStateException("请先将其他 POS 设为主机")
            }
            // The shop token is checked before and after the request, so a shop switch during the
            // call still ends in failure.
            ShopDataScope.requireUnchanged(expectedShopToken)
            // Each call sends a fresh random requestId.
            CoreDeviceOnlineStore.requestLocalDeviceTypeChange(
                body = JSONObject()
                    .fluentPut("requestId", UUID.randomUUID().toString())
                    .fluentPut("shopId", expectedShopToken.shopId)
                    .fluentPut("deviceId", deviceId)
                    .fluentPut("sn", currentSn)
                    .fluentPut("targetType", targetTypeCode)
                    .toJSONString(),
                shopDataToken = expectedShopToken
            )
            ShopDataScope.requireUnchanged(expectedShopToken)
        }
    }
}
