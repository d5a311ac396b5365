/*
 * Reconciles order data fetched from the backend with the rows already stored on the device, and
 * parses backend order JSON into entities. Each merge starts from the remote row and consults a
 * local row only when its keys match (id, orderId and deptId, or id and deptId for desk records
 * and orders). From that row it keeps the facts the device owns, such as creation times, urge
 * state, settlement, review results and payment staff. Goods and package merges take a shouldYield
 * flag: when it is set and a matching local row exists, the result is the local row with only its
 * runtime kitchen fields replaced. The JSON helpers pull goods and package arrays directly or by
 * flattening per-batch details, and throw IllegalArgumentException when a desk record or batch
 * does not belong to the order and shop passed in.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordOrderBindingPolicy
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal

/**
 * Holds no state. Every function works only on its arguments, so calls can be made in any order.
 */
internal object OrderRemoteSnapshotItems {
    /**
     * Values read from an order's JSON by financialFields. Any field is null when its key is
     * absent, except orderMode, which is forced to ONLINE for scan-sourced orders.
     */
    data class FinancialFields(
        val orderMode: String?,
        val additionalFee: BigDecimal?,
        val taxAmount: BigDecimal?,
        val goodsIncome: BigDecimal?,
        val calculate: Boolean?,
        val receptionPay: Boolean?,
        val billingDate: String?
    )

    /**
     * Review outcomes treated as final. mergeDetails trims and uppercases the local status before
     * testing it against this set, but tests the remote status exactly as stored.
     */
    val LOCAL_FINAL_APPROVE_STATUSES = setOf("PASS", "REFUSE", "CANCEL")

    /**
     * A local value wins only when it is non-null and not blank. Otherwise the remote value is
     * returned as is, even if it is null or blank. For example, a local " " with a remote null
     * gives null.
     */
    fun establishedTime(local: String?, remote: String?): String? {
        return local?.takeIf(String::isNotBlank) ?: remote
    }

    fun mergeGoodsLocalTimes(
        remote: OrderGoodsItemEntity,
        local: OrderGoodsItemEntity?,
        shouldYield: Boolean
    ): OrderGoodsItemEntity {
        // A local row whose id is null or whose orderId or deptId differs is treated as absent, so
        // no field falls back to it.
        val matchingLocal = local?.takeIf {
            it.id != null && it.id == remote.id && it.orderId == remote.orderId && it.deptId == remote.deptId
        }
        // True only when the local row has reached the COMPLETED kitchen stage. In that case a
        // non-blank local mealEndTime is kept over the remote one. Otherwise the remote
        // mealEndTime is taken even when it is null.
        val remoteOwnsRuntime = matchingLocal != null &&
            OrderGoodsKdsProcess.fromStorageValue(matchingLocal.kdsProcess) == OrderGoodsKdsProcess.COMPLETED
        val merged = remote.copy(
            specName = remote.specName ?: matchingLocal?.specName,
            createTime = establishedTime(matchingLocal?.createTime, remote.createTime),
            mealEndTime = if (remoteOwnsRuntime) {
                establishedTime(matchingLocal?.mealEndTime, remote.mealEndTime)
            } else {
                remote.mealEndTime
            },
            rushStatus = when {
                remote.rushStatus == true -> true
                matchingLocal?.rushStatus == true -> true
                remote.rushStatus == null -> matchingLocal?.rushStatus
                else -> remote.rushStatus
            },
            rushTime = latestUrgeTime(matchingLocal?.rushTime, remote.rushTime)
        )
        // merged keeps the remote id, orderId and deptId, so this match succeeds exactly when
        // matchingLocal did.
        val matchingMerged = local?.takeIf {
            it.id != null && it.id == merged.id && it.orderId == merged.orderId && it.deptId == merged.deptId
        }
        // Without yielding, or with no local counterpart, the merged remote row is the result.
        if (!shouldYield || matchingMerged == null) {
            return merged
        }
        // Quantities are compared by numeric value, so 2 and 2.00 count as unchanged. The other
        // runtime fields use plain equality.
        val runtimeUnchanged = matchingMerged.serveMeal == merged.serveMeal &&
            matchingMerged.kdsProcess == merged.kdsProcess &&
            matchingMerged.mealEndTime == merged.mealEndTime &&
            matchingMerged.quantity.sameNullableDecimal(merged.quantity) &&
            matchingMerged.mealedCount.sameNullableDecimal(merged.mealedCount) &&
            matchingMerged.refundCount.sameNullableDecimal(merged.refundCount) &&
            matchingMerged.rushStatus == merged.rushStatus &&
            matchingMerged.rushTime == merged.rushTime
        // When nothing differs, the local row is returned untouched with all its other fields.
        // Otherwise only the runtime, urge and update-stamp fields are copied onto it. A null
        // remote update stamp keeps the local one.
        return if (runtimeUnchanged) {
            matchingMerged
        } else {
            matchingMerged.copy(
                serveMeal = merged.serveMeal,
                kdsProcess = merged.kdsProcess,
                mealEndTime = merged.mealEndTime,
                quantity = merged.quantity,
                mealedCount = merged.mealedCount,
                refundCount = merged.refundCount,
                updateBy = merged.updateBy ?: matchingMerged.updateBy,
                updateTime = merged.updateTime ?: matchingMerged.updateTime,
                rushStatus = merged.rushStatus,
                rushTime = merged.rushTime
            )
        }
    }

    // 两者都非空时按数值比较（忽略精度差异），否则按相等比较。
    private fun BigDecimal?.sameNullableDecimal(other: BigDecimal?): Boolean {
        return if (this != null && other != null) compareTo(other) == 0 else this == other
    }

    /**
     * Returns the later of two urge times and treats blank strings as missing.
     */
    private fun latestUrgeTime(localTime: String?, networkTime: String?): String? {
        val normalizedLocal = localTime?.takeIf(String::isNotBlank)
        val normalizedNetwork = networkTime?.takeIf(String::isNotBlank)
        // With no usable local time the network value is returned unnormalised, so a blank network
        // string comes back as blank rather than null.
        if (normalizedLocal == null) return networkTime
        if (normalizedNetwork == null) return normalizedLocal
        // Both times are parsed to milliseconds. If either cannot be parsed, the fallback is a
        // lexicographic comparison of the two strings. Equal milliseconds keep the local time.
        val localMillis = CoreTimeManager.parseStorageDateTimeMillis(normalizedLocal)
        val networkMillis = CoreTimeManager.parseStorageDateTimeMillis(normalizedNetwork)
        return if (localMillis != null && networkMillis != null) {
            if (localMillis >= networkMillis) normalizedLocal else normalizedNetwork
        } else {
            maxOf(normalizedLocal, normalizedNetwork)
        }
    }

    fun mergePaymentLocalFields(
        remote: OrderPaymentEntity,
        local: OrderPaymentEntity?
    ): OrderPaymentEntity {
        val matchingLocal = local?.takeIf {
            it.id != null && it.id == remote.id && it.orderId == remote.orderId && it.deptId == remote.deptId
        }
        val currentRecord = matchingLocal
        // A blank or null remote payNo falls back to the local one.
        val payNo = remote.payNo?.takeIf(String::isNotBlank) ?: currentRecord?.payNo
        // A remote member id always wins. The local one is kept only when the local payment's
        // status is terminal according to PayStatus.isTerminal.
        val vipMemId = remote.vipMemId ?: currentRecord?.vipMemId?.takeIf {
            PayStatus.fromValue(currentRecord.payStatus)?.isTerminal() == true
        }
        // After the local payment reached a terminal status, its non-blank creator is kept over
        // the remote one. Before that, a non-blank remote creator is preferred.
        val authoritativeCreateBy = if (PayStatus.fromValue(currentRecord?.payStatus)?.isTerminal() == true) {
            currentRecord?.createBy?.takeIf(String::isNotBlank) ?: remote.createBy
        } else {
            remote.createBy?.takeIf(String::isNotBlank) ?: currentRecord?.createBy
        }
        // The confirmed-change and refunded fields take the local value whenever it is non-null.
        // The handover id is delegated to XLog.resolveOrderPaymentHandoverId using local presence,
        // both statuses and both handover ids. Staff identity is then merged against the same
        // key-matched local row.
        return remote.copy(
            payNo = payNo,
            qrCode = remote.qrCode?.takeIf(String::isNotBlank) ?: currentRecord?.qrCode,
            createBy = authoritativeCreateBy,
            createTime = establishedTime(currentRecord?.createTime, remote.createTime),
            vipMemId = vipMemId,
            handoverId = XLog.resolveOrderPaymentHandoverId(
                currentRecord != null,
                currentRecord?.payStatus,
                remote.payStatus,
                currentRecord?.handoverId,
                remote.handoverId
            ),
            confirmedChangeAmount = currentRecord?.confirmedChangeAmount ?: remote.confirmedChangeAmount,
            confirmedChangeTime = currentRecord?.confirmedChangeTime ?: remote.confirmedChangeTime,
            refundedAmount = currentRecord?.refundedAmount ?: remote.refundedAmount
        ).mergeStaffIdentity(currentRecord)
    }

    /** Fee rows keep the local creation time, as the goods and package merges do. */
    fun mergeTaxRecordLocalTime(remote: OrderTaxRecordEntity, local: OrderTaxRecordEntity?): OrderTaxRecordEntity {
        val matchingLocal = local?.takeIf {
            it.id != null && it.id == remote.id && it.orderId == remote.orderId && it.deptId == remote.deptId
        }
        return remote.copy(createTime = establishedTime(matchingLocal?.createTime, remote.createTime))
    }

    fun mergeAdditionalRecordLocalTime(
        remote: OrderAdditionalRecordEntity,
        local: OrderAdditionalRecordEntity?
    ): OrderAdditionalRecordEntity {
        // Only createTime comes from a matching local row. Every other field is the remote one.
        val matchingLocal = local?.takeIf {
            it.id != null && it.id == remote.id && it.orderId == remote.orderId && it.deptId == remote.deptId
        }
        return remote.copy(createTime = establishedTime(matchingLocal?.createTime, remote.createTime))
    }

    /**
     * Same flow as mergeGoodsLocalTimes, but with no specName or urge fields. Here quantity,
     * mealedCount and refundCount are compared with plain equality rather than
     * sameNullableDecimal.
     */
    fun mergePackageLocalTimes(
        remote: OrderPackageItemEntity,
        local: OrderPackageItemEntity?,
        shouldYield: Boolean
    ): OrderPackageItemEntity {
        val matchingLocal = local?.takeIf {
            it.id != null && it.id == remote.id && it.orderId == remote.orderId && it.deptId == remote.deptId
        }
        val remoteOwnsRuntime = matchingLocal != null &&
            OrderGoodsKdsProcess.fromStorageValue(matchingLocal.kdsProcess) == OrderGoodsKdsProcess.COMPLETED
        val merged = remote.copy(
            createTime = establishedTime(matchingLocal?.createTime, remote.createTime),
            mealEndTime = if (remoteOwnsRuntime) {
                establishedTime(matchingLocal?.mealEndTime, remote.mealEndTime)
            } else {
                remote.mealEndTime
            }
        )
        val matchingMerged = local?.takeIf {
            it.id != null && it.id == merged.id && it.orderId == merged.orderId && it.deptId == merged.deptId
        }
        if (!shouldYield || matchingMerged == null) {
            return merged
        }
        val runtimeUnchanged = matchingMerged.serveMeal == merged.serveMeal &&
            matchingMerged.kdsProcess == merged.kdsProcess &&
            matchingMerged.mealEndTime == merged.mealEndTime &&
            matchingMerged.quantity == merged.quantity &&
            matchingMerged.mealedCount == merged.mealedCount &&
            matchingMerged.refundCount == merged.refundCount
        return if (runtimeUnchanged) matchingMerged else matchingMerged.copy(
            serveMeal = merged.serveMeal,
            mealEndTime = merged.mealEndTime,
            quantity = merged.quantity,
            mealedCount = merged.mealedCount,
            refundCount = merged.refundCount,
            kdsProcess = merged.kdsProcess,
            updateBy = merged.updateBy ?: matchingMerged.updateBy,
            updateTime = merged.updateTime ?: matchingMerged.updateTime
        )
    }

    fun mergeDeskRecord(
        incoming: DeskRecordEntity,
        local: DeskRecordEntity?,
        shouldYield: Boolean,
        scopeId: String?,
        ownedOrders: List<OrderInfoEntity>
    ): DeskRecordEntity {
        // Desk records are matched on id and deptId only.
        val matchingLocal = local?.takeIf {
            it.id != null && it.id == incoming.id && it.deptId == incoming.deptId
        }
        // A remote status of false means the backend has closed this desk record.
        val remotePresenceClosed = incoming.status == false
        // A local record that is already closed and EMPTY is returned as is, and the incoming data
        // is ignored entirely.
        if (matchingLocal?.status == false && matchingLocal.deskFlowStatus == "EMPTY") {
            return matchingLocal
        }
        // The local record counts as live only if it is runtime-active and the remote has not
        // closed it. Only a live local record supplies orderId and the flow statuses below.
        val currentRecord = matchingLocal?.takeIf {
            it.isRuntimeActive() && !remotePresenceClosed
        }
        // A live local record's orderId is kept when it is positive. Member and staff text come
        // from any matching local row, live or not. orderType prefers the incoming value.
        val merged = incoming.copy(
            orderId = if (currentRecord != null) {
                currentRecord.orderId?.takeIf { it > 0L } ?: incoming.orderId
            } else {
                incoming.orderId
            },
            memberId = matchingLocal?.memberId ?: incoming.memberId,
            memberText = matchingLocal?.memberText ?: incoming.memberText,
            serviceStaffText = matchingLocal?.serviceStaffText ?: incoming.serviceStaffText,
            orderFlowStatus = currentRecord?.orderFlowStatus ?: incoming.orderFlowStatus,
            deskFlowStatus = currentRecord?.deskFlowStatus ?: incoming.deskFlowStatus,
            orderType = incoming.orderType ?: matchingLocal?.orderType
        )
        // The merged record passes through DeskRecordOrderBindingPolicy.normalizeIncoming,
        // together with the matching local row, before any status decision below.
        val normalizedMerged = DeskRecordOrderBindingPolicy.normalizeIncoming(merged, matchingLocal)
        // A remote close wins over everything else: the record becomes closed and EMPTY, and its
        // other merged fields stay.
        if (remotePresenceClosed) {
            return normalizedMerged.copy(
                status = false,
                deskFlowStatus = "EMPTY"
            )
        }
        // When yielding and the incoming record has no desk or the local record is live, the
        // record is settled. closeTime keeps a non-blank value or takes scopeId. For example,
        // incoming deskId 12 with a live local DINING record gives status true and TO_BE_CLEANED.
        // A null incoming deskId gives status false and EMPTY.
        if (shouldYield && (incoming.deskId == null || currentRecord != null)) {
            val confirmedIdle = incoming.deskId == null || matchingLocal?.deskFlowStatus == "EMPTY"
            return normalizedMerged.copy(
                closeTime = normalizedMerged.closeTime?.takeIf { it.isNotBlank() } ?: scopeId,
                status = !confirmedIdle,
                deskFlowStatus = if (confirmedIdle) "EMPTY" else "TO_BE_CLEANED",
                orderFlowStatus = "SETTLE"
            )
        }
        val recordId = normalizedMerged.id
        // An active order is looked for only when the record has an id and is itself
        // runtime-active.
        val activeOrder = if (recordId != null && normalizedMerged.isRuntimeActive()) {
            // Candidates are the owned orders with a positive id, this deskRecordId, and a
            // lifecycle status in the policy's active set.
            val sameRecordOrders = ownedOrders.filter { order ->
                (order.id ?: 0L) > 0L &&
                    order.deskRecordId == recordId &&
                    OrderLifecycleStatus.requireFromStorageValue(order.orderStatus) in
                    DeskRecordOrderBindingPolicy.ACTIVE_ORDER_STATUSES
            }
            if (sameRecordOrders.isEmpty()) {
                null
            } else {
                // The order already bound to the record is preferred. Otherwise the earliest
                // createTime wins, with ties broken by id, and a null createTime sorts first. For
                // example, orders 7 at 10:05 and 5 at 10:00 with no bound id give order 5.
                val boundOrderId = normalizedMerged.orderId?.takeIf { it > 0L }
                sameRecordOrders.firstOrNull { it.id == boundOrderId }
                    ?: sameRecordOrders.minWithOrNull(compareBy<OrderInfoEntity>({ it.createTime }, { it.id }))
            }
        } else {
            null
        }
        // Binding an active order rewrites orderId, sets orderFlowStatus to that order's
        // normalised status value, and marks the desk DINING.
        val boundRecord = if (activeOrder != null && activeOrder.id != null) {
            normalizedMerged.copy(
                orderId = activeOrder.id,
                orderFlowStatus = OrderLifecycleStatus.requireFromStorageValue(activeOrder.orderStatus).storageValue,
                deskFlowStatus = "DINING"
            )
        } else {
            normalizedMerged
        }
        // An open record already awaiting cleaning stays TO_BE_CLEANED, even when an active order
        // was just bound and set it to DINING.
        return if (normalizedMerged.status != false && normalizedMerged.deskFlowStatus == "TO_BE_CLEANED") {
            boundRecord.copy(deskFlowStatus = "TO_BE_CLEANED")
        } else {
            boundRecord
        }
    }

    fun mergeOrderLocalFields(
        incoming: OrderInfoEntity,
        local: OrderInfoEntity?,
        routeDeskId: Long?
    ): OrderInfoEntity {
        // Orders are matched on id and deptId only.
        val matchingLocal = local?.takeIf {
            it.id != null && it.id == incoming.id && it.deptId == incoming.deptId
        }
        // Settlement fields are protected only when the local order is in SETTLE or RETURN.
        val protectFinancialSettlement = matchingLocal != null &&
            OrderLifecycleStatus.requireFromStorageValue(matchingLocal.orderStatus) in setOf(
                OrderLifecycleStatus.SETTLE,
                OrderLifecycleStatus.RETURN
            )
        // The local mode is usable only when the local row has a positive id and deptId and its
        // mode is exactly ONLINE or OFFLINE.
        val localExactMode = matchingLocal
            ?.takeIf {
                val localId = it.id
                val localDeptId = it.deptId
                localId != null && localId > 0L && localDeptId != null && localDeptId > 0L
            }
            ?.orderMode
            ?.takeIf { it == "ONLINE" || it == "OFFLINE" }
        // 本地已结算且结算来源完整的记录，其结算字段优先于接口快照。
        val settledLocal = matchingLocal?.takeIf {
            // For example, a settled local row with autoSettle false and no settleUserId does not
            // qualify, so the incoming settlement fields are used.
            protectFinancialSettlement &&
                !it.settleSource.isNullOrBlank() &&
                it.autoSettle != null &&
                (it.autoSettle == true || it.settleUserId != null)
        }
        // The incoming mode wins unless it is null or blank and a usable local mode exists. For
        // example, incoming "" with local OFFLINE gives OFFLINE.
        val mergedMode = if (!incoming.orderMode.isNullOrBlank() || localExactMode == null) {
            incoming.orderMode
        } else {
            localExactMode
        }
        // Most fields prefer incoming and fall back to local. deskId tries routeDeskId between the
        // two. createTime, handoverId and a non-blank deviceSn prefer local. settleTime prefers
        // local only while settlement is protected.
        return incoming.copy(
            serviceRate = incoming.serviceRate ?: matchingLocal?.serviceRate,
            deskId = incoming.deskId ?: routeDeskId ?: matchingLocal?.deskId,
            deskAreaId = incoming.deskAreaId ?: matchingLocal?.deskAreaId,
            serviceStaffName = incoming.serviceStaffName ?: matchingLocal?.serviceStaffName,
            settleAmount = incoming.settleAmount ?: matchingLocal?.settleAmount,
            settleTime = if (protectFinancialSettlement) {
                establishedTime(matchingLocal?.settleTime, incoming.settleTime)
            } else {
                incoming.settleTime
            },
            createTime = establishedTime(matchingLocal?.createTime, incoming.createTime),
            orderMode = mergedMode,
            handoverId = matchingLocal?.handoverId ?: incoming.handoverId,
            deviceSn = matchingLocal?.deviceSn?.takeIf(String::isNotBlank) ?: incoming.deviceSn,
            autoSettle = settledLocal?.autoSettle ?: incoming.autoSettle ?: matchingLocal?.autoSettle,
            // 自动结算时结算人置空，否则用接口返回的结算人补齐。
            settleUserId = if (settledLocal != null) {
                settledLocal.settleUserId
            } else if (incoming.autoSettle == true) {
                null
            } else {
                incoming.settleUserId ?: matchingLocal?.settleUserId
            },
            settleSource = settledLocal?.settleSource ?: incoming.settleSource ?: matchingLocal?.settleSource,
            locked = incoming.locked ?: matchingLocal?.locked
        )
    }

    /**
     * A source that ShopScanConfigSource maps to SCAN forces ONLINE, whatever orderMode says.
     * Missing keys yield null fields.
     */
    fun financialFields(data: JSONObject): FinancialFields {
        val normalizedOrderSource = data.getString("orderSource")
        val orderMode = data.getString("orderMode")
        val normalizedSourceMode = ShopScanConfigSource.fromValue(normalizedOrderSource) == ShopScanConfigSource.SCAN
        return FinancialFields(
            orderMode = if (normalizedSourceMode) "ONLINE" else orderMode,
            additionalFee = data.getBigDecimal("additionalFee"),
            taxAmount = data.getBigDecimal("taxAmount"),
            goodsIncome = data.getBigDecimal("goodsIncome"),
            calculate = data.getBoolean("calculate"),
            receptionPay = data.getBoolean("receptionPay"),
            billingDate = data.getString("billingDate")
        )
    }

    /**
     * There are three cases. An array under the key is returned as is. A key present with a null
     * value gives an empty array. A missing key falls back to gathering items from the per-batch
     * details, which may return null.
     */
    fun goods(data: JSONObject): JSONArray? {
        return data.getJSONArray("orderGoodsItems")
            ?: if (data.containsKey("orderGoodsItems")) JSONArray() else flattenDetails(data, "orderGoodsItems")
    }

    /**
     * Same three cases as goods, for package items.
     */
    fun packages(data: JSONObject): JSONArray? {
        return data.getJSONArray("orderPackageItems")
            ?: if (data.containsKey("orderPackageItems")) JSONArray() else flattenDetails(data, "orderPackageItems")
    }

    /**
     * A missing details key gives null, meaning nothing is known. A null details value gives an
     * empty array. Child arrays are concatenated in batch order, and null batches or batches
     * without the key are skipped. For example, batches holding [a,b] and [c] give [a,b,c].
     */
    fun flattenDetails(data: JSONObject, childrenKey: String): JSONArray? {
        if (!data.containsKey("details")) return null
        val details = data.getJSONArray("details") ?: return JSONArray()
        val merged = JSONArray()
        for (index in 0 until details.size) {
            details.getJSONObject(index)?.getJSONArray(childrenKey)?.let(merged::addAll)
        }
        return merged
    }

    /**
     * The desk record must carry the order's own id and the given deptId, or
     * IllegalArgumentException is thrown. orderId starts at 0L, which mergeDeskRecord treats as
     * unbound. Times are converted from UTC to the storage format.
     */
    fun deskRecord(json: JSONObject, orderId: Long, deptId: Long, orderType: String?): DeskRecordEntity {
        val recordId = json.getLong("id")
        val recordDeptId = json.getLong("deptId")
        require(recordId != null && recordId == orderId && recordDeptId == deptId) {
            "开桌记录不属于当前订单或门店 recordId=$recordId shopId=$recordDeptId"
        }
        return DeskRecordEntity(
            id = recordId,
            deskId = json.getLong("deskId"),
            dinerNumber = json.getInteger("dinerNumber"),
            orderId = 0L,
            openDeskRemarkText = json.getString("remark"),
            closeTime = CoreTimeManager.utcDateTimeToStorage(json.getString("closeTime")),
            status = json.getBoolean("status"),
            deptId = recordDeptId,
            orderFlowStatus = json.getString("orderFlowStatus"),
            deskFlowStatus = json.getString("deskFlowStatus"),
            orderType = orderType,
            createBy = json.getString("createBy"),
            createTime = CoreTimeManager.utcDateTimeToStorage(json.getString("createTime")),
            updateBy = json.getString("updateBy"),
            updateTime = CoreTimeManager.utcDateTimeToStorage(json.getString("updateTime"))
        )
    }

    /**
     * A missing details array gives an empty list. Each entry must be an object with a positive id
     * and the given orderId and deptId, or IllegalArgumentException is thrown.
     */
    fun details(json: JSONObject, orderId: Long, deptId: Long): List<OrderInfoDetailEntity> {
        val details = json.getJSONArray("details") ?: return emptyList()
        val entities = List(details.size) { index ->
            val detail = details.getJSONObject(index)
                ?: throw IllegalArgumentException("订单批次结构无效 index=$index")
            val detailId = detail.getLong("id")?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("订单批次缺少有效主键 index=$index")
            val detailOrderId = detail.getLong("orderId")
            val detailDeptId = detail.getLong("deptId")
            require(detailOrderId == orderId && detailDeptId == deptId) {
                "订单批次不属于当前订单或门店 detailId=$detailId " +
                    "orderId=$detailOrderId shopId=$detailDeptId"
            }
            OrderInfoDetailEntity(
                id = detailId,
                orderId = detailOrderId,
                source = detail.getString("source"),
                lotNum = detail.getInteger("lotNum"),
                lotTime = CoreTimeManager.utcDateTimeToStorage(detail.getString("lotTime")),
                action = detail.getString("action"),
                remark = detail.getString("remark"),
                approveStatus = (detail.getString("approveStatus") ?: "INIT").let { value ->
                    OrderApprovalStatus.fromValue(value)?.name
                        ?: throw IllegalArgumentException("未知审核状态 value=${detail.getString("approveStatus")}")
                },
                auditName = detail.getString("auditName") ?: "",
                auditTime = CoreTimeManager.utcDateTimeToStorage(detail.getString("auditTime")),
                deptId = detailDeptId,
                createBy = detail.getString("createBy"),
                createTime = CoreTimeManager.utcDateTimeToStorage(detail.getString("createTime")),
                updateBy = detail.getString("updateBy"),
                updateTime = CoreTimeManager.utcDateTimeToStorage(detail.getString("updateTime")),
                sourceSn = detail.getString("sourceSn")
            )
        }
        // Every id is non-null at this point, so the check fails exactly when two batches share an
        // id.
        val detailIds = entities.mapNotNull(OrderInfoDetailEntity::id)
        require(detailIds.distinct().size == entities.size) { "订单批次主键重复" }
        return entities
    }

    fun mergeDetails(
        remote: List<OrderInfoDetailEntity>,
        local: List<OrderInfoDetailEntity>,
        detailIds: Set<Long>,
        shouldYield: Boolean
    ): List<OrderInfoDetailEntity> {
        // The result follows the remote order. A remote row with no local row of the same id is
        // taken as is.
        val localById = local.associateBy(OrderInfoDetailEntity::id)
        val remoteDetailIds = remote.mapNotNullTo(hashSetOf(), OrderInfoDetailEntity::id)
        val merged = remote.map { remoteRecord ->
            val localRecord = localById[remoteRecord.id]
            if (localRecord == null) {
                remoteRecord
            } else {
                val localApprove = localRecord.approveStatus?.trim()?.uppercase()
                // A final local review wins unless yielding while the remote also holds a final
                // status. For example, local PASS with remote INIT keeps PASS, while yielding with
                // remote REFUSE takes the remote review.
                val localOwnsReviewFact = localApprove in LOCAL_FINAL_APPROVE_STATUSES &&
                    !(shouldYield && remoteRecord.approveStatus in LOCAL_FINAL_APPROVE_STATUSES)
                remoteRecord.copy(
                    lotTime = establishedTime(localRecord.lotTime, remoteRecord.lotTime) ?: remoteRecord.lotTime,
                    createTime = establishedTime(localRecord.createTime, remoteRecord.createTime) ?: remoteRecord.createTime,
                    remark = if (localOwnsReviewFact && localApprove in setOf("REFUSE", "CANCEL")) {
                        localRecord.remark
                    } else {
                        remoteRecord.remark
                    },
                    approveStatus = if (localOwnsReviewFact) {
                        localRecord.approveStatus
                    } else {
                        remoteRecord.approveStatus
                    },
                    auditName = if (localOwnsReviewFact) {
                        localRecord.auditName
                    } else {
                        remoteRecord.auditName
                    },
                    auditTime = if (localOwnsReviewFact) {
                        localRecord.auditTime
                    } else {
                        remoteRecord.auditTime
                    },
                    updateBy = if (localOwnsReviewFact) {
                        localRecord.updateBy
                    } else {
                        remoteRecord.updateBy
                    },
                    updateTime = if (localOwnsReviewFact) {
                        localRecord.updateTime
                    } else {
                        remoteRecord.updateTime
                    },
                    sourceSn = localRecord.sourceSn?.takeIf(String::isNotBlank)
                        ?: remoteRecord.sourceSn?.takeIf(String::isNotBlank)
                )
            }
        }
        // Local batches absent from the remote list survive only when their id is in detailIds.
        // They are appended after the remote rows, and any other local-only batch is dropped.
        val locallyOwnedMissing = local.filter { localRecord ->
            localRecord.id in detailIds && localRecord.id !in remoteDetailIds
        }
        return merged + locallyOwnedMissing
    }

    fun kdsProcess(
        serveMeal: Boolean?,
        remoteValue: String?,
        localProcess: OrderGoodsKdsProcess
    ): OrderGoodsKdsProcess {
        // A served meal is always COMPLETED. Otherwise the remote string must equal a storage
        // value exactly, and an unknown or null value keeps the local process.
        if (serveMeal == true) return OrderGoodsKdsProcess.COMPLETED
        return OrderGoodsKdsProcess.entries.firstOrNull { it.storageValue == remoteValue } ?: localProcess
    }
}

/**
 * The staff who collected and refunded a payment are known to the device that took them: a
 * backend row without a staff keeps the local row's staff, and a backend staff without a name or
 * source device takes them from the local row only when it is the same staff.
 */
internal fun OrderPaymentEntity.mergeStaffIdentity(local: OrderPaymentEntity?): OrderPaymentEntity {
    // The local row is matched on id alone. Without a match the receiver is returned unchanged.
    val current = local?.takeIf { it.id != null && it.id == id } ?: return this
    // Both flags require a non-null remote staff id equal to the local one.
    val sameCollectionStaff = collectionStaffId != null && current.collectionStaffId == collectionStaffId
    val sameRefundStaff = refundStaffId != null && current.refundStaffId == refundStaffId
    // When the remote has no collection or refund staff, the local id, name and source device are
    // taken together. For example, remote staff 8 with a blank name and local staff 8 named X
    // gives X, but a local staff 9 gives null.
    return copy(
        collectionStaffId = collectionStaffId ?: current.collectionStaffId,
        collectionStaffName = if (collectionStaffId == null) {
            current.collectionStaffName
        } else {
            collectionStaffName?.takeIf { it.isNotBlank() } ?: current.collectionStaffName.takeIf { sameCollectionStaff }
        },
        collectionSourceSn = if (collectionStaffId == null) {
            current.collectionSourceSn
        } else {
            collectionSourceSn?.takeIf { it.isNotBlank() } ?: current.collectionSourceSn.takeIf { sameCollectionStaff }
        },
        refundStaffId = refundStaffId ?: current.refundStaffId,
        refundStaffName = if (refundStaffId == null) {
            current.refundStaffName
        } else {
            refundStaffName?.takeIf { it.isNotBlank() } ?: current.refundStaffName.takeIf { sameRefundStaff }
        },
        refundSourceSn = if (refundStaffId == null) {
            current.refundSourceSn
        } else {
            refundSourceSn?.takeIf { it.isNotBlank() } ?: current.refundSourceSn.takeIf { sameRefundStaff }
        },
    )
}
