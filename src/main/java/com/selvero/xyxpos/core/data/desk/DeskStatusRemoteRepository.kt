/*
 * Reports a desk's use status to the server on the calling thread and returns whether the server
 * accepted it. The method first checks whether this device may send at all. That needs the shop's
 * inventory write authority to be ServingMaster and the host-provider hook not to answer false;
 * otherwise it logs and returns false without touching the network. Occupied states must carry a
 * matching open-desk record, and any record present selects the call that sends it as JSON. The
 * call blocks for up to ten seconds, and the shop scope is checked again after the reply.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.network.requireBooleanSuccess
import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.network.CoreNetwork
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.TimeUnit

object DeskStatusRemoteRepository {

    private val apiService: DeskStatusApiService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        CoreNetwork.createService(DeskStatusApiService::class.java)
    }

    internal fun changeDeskStatusInCurrentThread(
        entity: DeskInfoEntity,
        useStatus: DeskStatusEnum,
        deskRecord: DeskRecordEntity?,
    ): Boolean {
        val resolvedShopId = ShopDataScope.resolveIncomingShopId(entity.deptId)
        // A null isHostProvider hook passes this test, since only an explicit false fails it.
        val gatewayRequired = GoodsInventoryWriteAuthorityRegistry.currentAuthority(resolvedShopId).let { authority ->
            OrderSyncBridge.isHostProvider?.invoke() != false &&
                authority is GoodsInventoryWriteAuthority.ServingMaster
        }
        if (!gatewayRequired) {
            CoreLogger.w(
                "mDeskStatus",
                "桌台状态保留待上报 deskId=${entity.id} reason=FENCED_DESK_STATUS_GATEWAY_REQUIRED",
            )
            // False here means the change was never sent, not that the server refused it.
            return false
        }
        // Only USING and DINING demand a record; other statuses may still pass one and then take
        // the record path below.
        val requiresRecord = useStatus in setOf(DeskStatusEnum.USING, DeskStatusEnum.DINING)
        if (requiresRecord && deskRecord == null) {
            throw IllegalArgumentException("占用状态上报缺少开桌记录")
        }
        deskRecord?.let { record ->
            val recordId = record.id
            val recordDeskId = record.deskId
            // The record must have a positive id and belong to this desk, otherwise require throws
            // IllegalArgumentException before any request is made.
            require(recordId != null && recordId > 0L) { "开桌记录缺少有效记录编号" }
            require(recordDeskId == entity.id) {
                "开桌记录与桌台不匹配：deskId=${entity.id}, recordDeskId=$recordDeskId"
            }
            ShopDataScope.resolveIncomingShopId(record.deptId)
        }
        val response = if (deskRecord == null) {
            apiService.changeDeskStatus(
                entity.id,
                useStatus.remoteValue,
            )
        } else {
            apiService.changeDeskStatusWithRecord(
                entity.id,
                useStatus.remoteValue,
                JSONObject().apply {
                    put("id", deskRecord.id)
                    put("deskId", deskRecord.deskId)
                    put("dinerNumber", deskRecord.dinerNumber)
                    put("remark", deskRecord.openDeskRemarkText)
                    put("closeTime", deskRecord.closeTime)
                    put("status", deskRecord.status)
                    put("deptId", deskRecord.deptId)
                    put("createBy", deskRecord.createBy)
                    put("createTime", deskRecord.createTime)
                    put("updateBy", deskRecord.updateBy)
                    put("updateTime", deskRecord.updateTime)
                },
            )
        }.timeout(10, TimeUnit.SECONDS)
            .blockingGetNetwork()
            .use { body ->
                requireBooleanSuccess(body.string())
            }
        // Runs after the blocking call so the shop resolved at the start is checked again once the
        // reply has arrived.
        ShopDataScope.requireUnchanged(resolvedShopId)
        CoreLogger.i(
            "mDeskStatus",
            "桌台状态上报返回 deskId=${entity.id} useStatus=${useStatus.remoteValue} " +
                "recordId=${deskRecord?.id} code=${response.code} success=${response.success} " +
                "ok=${response.ok} msg=${response.msg}",
        )
        // Only the success flag decides the result; code, ok and msg are just logged.
        return response.success
    }
}
