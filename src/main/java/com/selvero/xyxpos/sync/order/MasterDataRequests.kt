package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import java.util.UUID

/** How a request for the master's data ended. */
enum class MasterDataTransferStatus {
    /** The master's data stands in this device's database. */
    APPLIED,

    /** This device is the master itself, or has no master selected: there is nobody to ask. */
    NOT_NEEDED,

    /** The master could not be reached or its data could not be applied. */
    FAILED,
}

/** The outcome of [requestMasterDataFromMasterIfNeeded], and who it was asked of. */
data class MasterDataRequestResult(
    val status: MasterDataTransferStatus,
    val dispatch: BusinessMessageDispatchResult,
)

/**
 * A replica asks its selected master for the shop's data: the master's authoritative database is
 * pulled and applied here (DatabaseBootstrapExchange, which carries every master-data table, the
 * advertisements and the role permissions), under [currentGuard] or the runtime of [manager] for
 * [token]. A manual store request's receipts ([manualStoreItems]) complete once the data is
 * applied. The master is nobody's replica, so it has nothing to ask.
 */
internal suspend fun OrderSyncTaskService.requestMasterDataFromMasterIfNeeded(
    manager: MasterSlaveSyncManager,
    purpose: MasterDataTransferPurpose,
    requestId: String = UUID.randomUUID().toString(),
    token: ShopDataScopeToken,
    distributionScope: MasterDataDistributionScope? = null,
    currentGuard: DeviceControlRequestContext? = null,
    manualStoreItems: ManualStoreItems? = null,
    mode: MasterDataSyncMode = if (distributionScope != null) MasterDataSyncMode.TABLE_SNAPSHOT else MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE,
): MasterDataRequestResult {
    ShopDataScope.requireUnchanged(token)
    val request = currentGuard ?: requireControlRequestContext(manager, token)
    request.requireCurrent()
    val role = request.readPublishedRole()
    val masterSn = role?.selectedMasterPeer?.profile?.sn
    if (role == null || role.localProfile.isHost != false || masterSn == null) {
        return MasterDataRequestResult(MasterDataTransferStatus.NOT_NEEDED, emptyBusinessMessageDispatchResult())
    }
    CoreLogger.i(
        "OrderSyncTaskService",
        "向主机请求主数据 requestId=$requestId master=$masterSn purpose=${purpose.wireValue} mode=$mode scope=$distributionScope token=$token",
    )
    val applied = pullMasterDatabase(request) == masterSn
    if (applied) {
        manualStoreItems?.let { items ->
            (items.tasks.values + listOfNotNull(items.roleRequestId)).forEach { itemRequestId ->
                manualStoreReceipts.filterKeys { it.requestId == itemRequestId && it.masterSn == masterSn }
                    .values
                    .forEach { receipt -> receipt.complete.complete(Unit) }
            }
        }
    }
    return MasterDataRequestResult(
        if (applied) MasterDataTransferStatus.APPLIED else MasterDataTransferStatus.FAILED,
        BusinessMessageDispatchResult(
            requestId,
            listOf(masterSn),
            if (applied) listOf(masterSn) else emptyList(),
            if (applied) emptyList() else listOf(masterSn),
        ),
    )
}

