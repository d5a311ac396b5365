package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.order.MasterDataSyncCommandDispatcher
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.ordersystem.realdata.ManualStoreConfigurationSync
import kotlin.coroutines.CoroutineContext

/**
 * The master-data commands the order sync bridge hands to the application: the ad request to the
 * master, the master switch, and the local device's name, type and desk data, run through
 * [DeviceSwitchHandler]. The bridge hands the page's device SN, the scope and the new value on in that order.
 */
internal class PosApplicationOnCreate294(override val application: PosApplication) : MasterDataSyncCommandDispatcher {
    private val switchHandler = DeviceSwitchHandler(application)

    override suspend fun syncStoreConfiguration(
        tasks: Set<RealDataSyncTask?>,
        callerContext: CoroutineContext,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit,
    ) = ManualStoreConfigurationSync.run(application, tasks, callerContext, onProgress)

    /** The serial numbers of the devices that answered the ad request. */
    override suspend fun requestHostAdvertisements(): List<String> =
        ManualStoreConfigurationSync.requestHostAdvertisements().successSns

    override suspend fun switchMasterDevice(reason: String): CoreBusinessMessageDispatchResult =
        switchHandler.switchMasterDevice(reason)

    override suspend fun updateLocalDeviceDisplayName(
        displayName: String,
        scopeToken: ShopDataScopeToken,
        reason: String,
    ): CoreBusinessMessageDispatchResult = switchHandler.updateLocalDeviceDisplayName(displayName, scopeToken, reason)

    override suspend fun switchLocalDeviceType(
        deviceTypeValue: String,
        scopeToken: ShopDataScopeToken,
        reason: String,
    ): CoreBusinessMessageDispatchResult = switchHandler.switchLocalDeviceType(deviceTypeValue, scopeToken, reason)

    override suspend fun requestLatestDeskDataFromMaster(): CoreBusinessMessageDispatchResult =
        switchHandler.requestLatestDeskDataFromMaster()
}
