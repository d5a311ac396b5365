/*
 * Maps a fixed classId to one action and returns its result through invoke(), so a single class
 * can serve as many different no-argument callbacks. Some ids build a fresh object or state
 * holder, some read a current value from the shop, token or order-sync stores, and some only log,
 * register a listener or clear a cache and yield Unit. Apart from classId no state is kept between
 * calls, so each invoke repeats its action.
 */
package com.selvero.xyxpos.setting

import android.content.SharedPreferences
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.LocalShopRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.ordersystem.device.DeviceDirectorySnapshot
import com.selvero.xyxpos.ordersystem.device.DeviceMasterSwitchCoordinator
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.Triple
import kotlin.Unit
import org.json.JSONObject

/**
 * Spare copy of SettingActivityLambda0 as the first commit merged it (every kind). The class in use keeps
 * the kinds its callers construct (1, 2, else); the other kinds come back with their callers.
 *
 * Each classId selects one fixed action. Some actions return a value and some only act and return
 * Unit; ids not listed fall through to reading the pending print tasks.
 */
class SettingActivityLambda0SpareBranches(
    val classId: Int
) : () -> Any? {

    // The first argument is ignored.
    constructor(unused: Any?, classId: Int) : this(classId)

    override fun invoke(): Any? {
        // Ids with no branch, such as 8, 11, 16, 17, any value above 28 and any negative value,
        // take the else branch and read the pending print tasks.
        return when (classId) {
            0 -> LocalShopRepository()
            1 -> OrderSyncTaskService.currentLocalSn()
            2 -> OrderSyncTaskService.currentLocalDeviceType()?.toBackendDeviceType()
            3 -> {
                // Each invoke adds another listener; invoking id 3 twice registers two, and each
                // of them runs both refresh calls on a language change.
                LanguageManager.languageChangedListeners.add {
                    PosApplication.get().refreshKeepAliveForLanguageChange()
                    WeightScaleConnectManager.get(PosApplication.get()).refreshForLanguageChanged()
                }
                Unit
            }
            4 -> Unit
            5 -> Unit
            // Id 6 gives no value; every call throws.
            6 -> throw NullPointerException()
            7 -> CoreAccessTokenStore.accessTokenState.value
            9 -> Unit
            10 -> null
            12 -> Unit
            13 -> {
                CoreLogger.w(
                    "DeviceLocalUploadManager",
                    "设备用途本轮结束，保留待办等待后续同步或重连"
                )
                Unit
            }
            14 -> {
                CoreLogger.w(
                    "DeviceLocalUploadManager",
                    "设备解绑本轮结束，保留待办等待后续同步或重连"
                )
                Unit
            }
            15 -> {
                CoreLogger.w(
                    "DeviceLocalUploadManager",
                    "已确认解绑清理本轮结束，保留待办"
                )
                Unit
            }
            18 -> ShopDataScope.captureTokenOrNull()
            19 -> ShopDataScope.captureToken()
            20 -> Unit
            21 -> ShopDataScope.currentShopIdOrNull()
            22 -> CoreAccessTokenStore.clearAccessToken()
            23 -> {
                OrderSyncBridge.notifySettlementConfigChanged()
                Unit
            }
            24 -> mutableFloatStateOf(1f)
            25 -> mutableStateOf<PrinterConfigDialogUiState?>(null)
            26 -> mutableStateOf(false)
            27 -> Unit
            // The assignment is the branch's value, so id 28 returns Unit after the cache is set
            // to null.
            28 -> { SettingShopDeviceRepository.cachedDevices = null }
            else -> synchronized(PendingPrintTaskStore) {
                PendingPrintTaskStore.refreshPendingTasks()
                PendingPrintTaskStore.pendingTasks.value
            }
        }
    }
}
