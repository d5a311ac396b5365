/*
 * Handles a device unbind request for the current shop and fetches one page of member balance
 * records. delete checks that the request names the current shop and a non-blank SN, returns an
 * empty result when that SN is already in the unbind store, and runs only the local member cleanup
 * when the device is missing locally or has no backend id. Otherwise it records the unbind and
 * schedules the pending local device upload. Both methods capture a ShopDataScope token first and
 * pass it to requireUnchanged after their lookups or network call.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import android.content.Context

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.member.MemberBalanceRecordEntity
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceUnbindRequest
import com.selvero.xyxpos.core.device.CoreDeviceUnbindResult
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.ordersystem.advertisement.R

import java.util.concurrent.CancellationException

object DeviceUnbindCoordinator {
    suspend fun delete(
        context: Context,
        request: CoreDeviceUnbindRequest
    ): CoreDeviceUnbindResult {
        return try {
            val appContext = context.applicationContext
            val expectedShopId = ShopDataScope.requireCurrentShopId()
            // A mismatch throws IllegalArgumentException, which the catch below turns into a
            // failed result.
            require(request.shopId == expectedShopId) {
                "解绑设备店铺不一致：expected=$expectedShopId, actual=${request.shopId}"
            }
            // The token is captured before the local reads, so requireUnchanged below detects a
            // shop switch that happens during them.
            val scopeToken = ShopDataScope.captureToken()
            val targetSn = request.sn.also {
                require(it.isNotBlank()) { "解绑设备缺少 SN" }
            }
            val existingRecord = CoreDeviceUnbindStore.read(appContext, expectedShopId)
                .any { it.getString("sn") == targetSn }
            // If the SN is already in the unbind store, the call returns the default result, so
            // repeating it records nothing twice.
            if (existingRecord) return CoreDeviceUnbindResult()
            // When no local device has this SN, only the local member cleanup runs, and then the
            // default result is returned.
            val target = DeviceDirectoryRepository.loadLocalDevices()
                .firstOrNull { it.sn == request.sn }
                ?: return DeviceLocalMemberCleanup.remove(appContext, scopeToken, targetSn).let { CoreDeviceUnbindResult() }
            val backendId = target.deviceId
            // A null request deviceId skips this check, while a different one means the local
            // directory no longer matches the caller's view.
            request.deviceId?.let { expectedId ->
                check(backendId == expectedId) { "目标设备 ID 已变化，请刷新后重试" }
            }
            ShopDataScope.requireUnchanged(scopeToken)
            if (target.unbindPending) return CoreDeviceUnbindResult()
            // Only a device with a backend id is recorded and queued for upload, and only that
            // case returns true with an empty message.
            if (backendId != null) {
                CoreDeviceUnbindStore.record(appContext, expectedShopId, target)
                DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(appContext)
                CoreDeviceUnbindResult(true, "")
            } else {
                DeviceLocalMemberCleanup.remove(appContext, scopeToken, target.sn)
                CoreDeviceUnbindResult()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops instead of receiving a
            // failed result.
            throw error
        } catch (error: Throwable) {
            CoreLogger.e("DeviceUnbind", "设备解绑失败 request=$request", error)
            CoreDeviceUnbindResult(
                false,
                requestFailureTextOrNull(error)?.resolve(context)
                    ?: context.getString(R.string.app_sync_operation_failed),
            )
        }
    }

    suspend fun fetchMemberBalanceRecords(
        current: Int,
        size: Int,
        memberId: Long?,
        type: String?,
        payNo: String?,
        clientFlowNo: String?,
        action: String?
    ): List<MemberBalanceRecordEntity> {
        val scopeToken = ShopDataScope.captureToken()
        val currentShopId = scopeToken.shopId

        // Page values below 1 are clamped, so current 0 and size -5 request page 1 of size 1.
        val safePageNum = if (current < 1) 1 else current
        val safePageSize = if (size < 1) 1 else size
        val body = MemberRemoteRepository.apiService
            .getMemberBalanceList(
                safePageNum,
                safePageSize,
                memberId,
                type?.trim()?.takeIf { it.isNotBlank() },
                payNo?.trim()?.takeIf { it.isNotBlank() },
                clientFlowNo?.trim()?.takeIf { it.isNotBlank() },
                action?.trim()?.takeIf { it.isNotBlank() }
            )
            .awaitNetworkText()
        ShopDataScope.requireUnchanged(scopeToken)
        val parsed = requireSuccess(body)
        val json = parsed.body
        // A missing data object or records array throws here, and unlike delete, this method lets
        // errors propagate.
        val records = ((json.get("data") as? JSONObject)?.get("records") as? JSONArray)
            ?: throw IllegalArgumentException("会员流水分页响应缺少 data.records body=$json")
        val result = (0 until records.size).mapNotNull { index ->
            val item = records.getJSONObject(index) ?: return@mapNotNull null
            val id = MemberRemoteRepository.longValue(item, "id") ?: return@mapNotNull null
            val memberJson = item.getJSONObject("memUser")
            // A deptId that is present but not a number becomes 0, which the check below never
            // accepts, so that record is dropped.
            val rawDeptId = item.get("deptId")?.let { it.toString().toLongOrNull() ?: 0L }
            // Records of another shop are dropped; a missing deptId counts as the current shop.
            val deptId = when {
                // A non-positive current shop id drops every record.
                currentShopId <= 0L -> null
                rawDeptId == null -> currentShopId
                rawDeptId > 0L && rawDeptId == currentShopId -> rawDeptId
                else -> null
            } ?: return@mapNotNull null
            MemberBalanceRecordEntity(
                deptId,
                id,
                MemberRemoteRepository.longValue(item, "mid"),
                MemberRemoteRepository.stringValue(item, "createBy"),
                MemberRemoteRepository.stringValue(item, "createTime"),
                MemberRemoteRepository.stringValue(item, "source"),
                MemberRemoteRepository.stringValue(item, "payNo"),
                MemberRemoteRepository.stringValue(item, "action"),
                MemberRemoteRepository.stringValue(item, "type"),
                MemberRemoteRepository.decimalValue(item, "amount"),
                MemberRemoteRepository.stringValue(item, "remark"),
                MemberRemoteRepository.stringValue(item, "shopName"),
                memberJson?.let { value ->
                    MemberRemoteRepository.toMemUserEntity(value, currentShopId)
                },
                MemberRemoteRepository.stringValue(item, "balanceBucket")
            )
        }
        // The log shows the caller's raw current and size, not the clamped values.
        CoreLogger.i(
            "mMember",
            "会员交易明细返回 code=${parsed.code} ok=${parsed.ok} success=${parsed.success} " +
                "current=$current size=$size vipId=${memberId ?: 0L} " +
                "type=${type.orEmpty()} action=${action.orEmpty()} count=${result.size}"
        )
        return result
    }

}
