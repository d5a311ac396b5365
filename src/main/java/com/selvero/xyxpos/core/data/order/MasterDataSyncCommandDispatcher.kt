package com.selvero.xyxpos.core.data.order

import android.app.Application
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

/**
 * The master-data and device commands that OrderSyncBridge forwards to the LAN sync: store
 * configuration and advertisement requests, master switch, and the local device's name and type.
 */
interface MasterDataSyncCommandDispatcher {
    val application: Application

    /** Runs the manual store configuration sync with the caller's context as its origin. */
    suspend fun syncStoreConfiguration(
        tasks: Set<RealDataSyncTask?>,
        callerContext: CoroutineContext,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit,
    )

    suspend fun requestHostAdvertisements(): List<String>?

    suspend fun switchMasterDevice(reason: String): CoreBusinessMessageDispatchResult?

    suspend fun updateLocalDeviceDisplayName(
        displayName: String,
        scopeToken: ShopDataScopeToken,
        reason: String,
    ): CoreBusinessMessageDispatchResult?

    suspend fun switchLocalDeviceType(
        deviceTypeValue: String,
        scopeToken: ShopDataScopeToken,
        reason: String,
    ): CoreBusinessMessageDispatchResult?

    suspend fun requestLatestDeskDataFromMaster(): CoreBusinessMessageDispatchResult?
}
