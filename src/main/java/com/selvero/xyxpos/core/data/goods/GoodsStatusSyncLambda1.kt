/*
 * Runs one of eleven small actions, chosen by classId, each driven only by the single string
 * value. Most branches return Unit. Branch 0 invalidates a goods-status snapshot. Branches 1–3 act
 * on the shared CustomerDisplayManager state, and only when value matches the current display
 * owner. Branches 4–5 set the shop time zone, 6 returns value, and 7 logs a receipt warning.
 * Branch 8 deletes a pending print task under a lock and returns a Boolean, and the remaining
 * branches assert the cached device serial.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.realdata.Logger
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPayload
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplaySettingsStore
import com.selvero.xyxpos.core.data.realdata.RealDataApiService
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.ui.text.CoreText.Resource
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.lang.ref.WeakReference

/**
 * classId and value are fixed at construction, so each invoke repeats the same action. Any classId
 * above 8 falls into the else branch.
 */
class GoodsStatusSyncLambda1(
    private val classId: Int,
    private val value: String?
) : () -> Any?   {
    override fun invoke(): Any? {
        return when(this.classId){
            0->{
                val businessKey = value
                // Creates the real-data API service, then invalidates the goods status snapshot for this key
                CoreNetwork.createService(RealDataApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
                // The key is built by string template, so a null value gives the key
                // "goods_status_null".
                Logger.Builder.invalidateTaskSnapshot(RealDataSyncTask.GOODS_DATA, "goods_status_$businessKey")
                Unit
            }
            1->{
                val owner = value
                // A caller that no longer owns the display does nothing. This keeps a stale owner
                // from resetting a display another owner took over.
                if (CustomerDisplayManager.currentOwner == owner) {
                    CustomerDisplayManager.stoppedOwner = owner
                    // A RESULT payload is not kept after stopping; it becomes a fresh IDLE
                    // payload. Any other mode is kept unchanged.
                    CustomerDisplayManager.lastSourcePayload =
                        CustomerDisplayManager.lastSourcePayload.takeIf { it.mode != CustomerDisplayMode.RESULT }
                            ?: CustomerDisplayPayload(CustomerDisplayMode.IDLE)
                    // The reference is rebound to the application context when one is still
                    // reachable. If the reference is null or already cleared, it is left
                    // untouched.
                    val applicationContext = CustomerDisplayManager.ownerContextReference?.get()?.applicationContext
                    if (applicationContext != null) {
                        CustomerDisplayManager.ownerContextReference = WeakReference(applicationContext)
                    }
                    // With no cached setting, the display falls back to COMBINED_CONTENT.
                    val contentMode = CustomerDisplaySettingsStore.cachedMode
                        ?: CustomerDisplayContentMode.COMBINED_CONTENT
                    // Switches the customer display back to the idle payload
                    val idlePayload = CustomerDisplayPayload(CustomerDisplayMode.IDLE)
                    // This is stored before any branch below runs, because both render and
                    // reconnectPresentation are fed from lastRenderedPayload.
                    CustomerDisplayManager.lastRenderedPayload =
                        CustomerDisplayManager.payloadForMode(contentMode, idlePayload)
                    // Under system mirroring the presentation is dismissed. Otherwise the new
                    // payload is rendered on a showing presentation, or the presentation is
                    // reconnected when it is missing or hidden.
                    if (CustomerDisplayManager.shouldUseSystemMirroring(contentMode, idlePayload)) {
                        CustomerDisplayManager.dismissPresentation(true)
                    } else {
                        val presentation = CustomerDisplayManager.presentation
                        if (presentation != null && presentation.isShowing) {
                            presentation.render(CustomerDisplayManager.lastRenderedPayload)
                        } else {
                            CustomerDisplayManager.reconnectPresentation()
                        }
                    }
                }
                Unit
            }
            2->{
                if (CustomerDisplayManager.currentOwner == value) {
                    // Resume and pause in branch 3 are no-ops when the presentation or its banner
                    // is null.
                    CustomerDisplayManager.presentation?.currentAdBanner?.resume()
                }
                Unit
            }
            3->{
                if (CustomerDisplayManager.currentOwner == value) {
                    CustomerDisplayManager.presentation?.currentAdBanner?.pause()
                }
                Unit
            }
            4->{
                // Null or blank values are ignored here, while branch 5 passes value through
                // unchanged, null included.
                value?.takeIf { it.isNotBlank() }?.let(CoreTimeManager::updateShopTimeZoneId)
                Unit
            }
            5->{
                CoreTimeManager.updateShopTimeZoneId(value)
                Unit
            }
            6->{
               value
            }
            7->{
                CoreLogger.w(
                    "OrderMutationReceipt",
                    "订单命令收据业务摘要不一致，复用原回执 $value"
                )
                Unit
            }
            8->{
                // Locking on the store object serialises the read-modify-write of the shared
                // task_ids set.
                synchronized(PendingPrintTaskStore) {
                    val store = PendingPrintTaskStore
                    val preferences = store.preferences()
                    // The stored set is copied before it is changed, because SharedPreferences
                    // sets must not be modified in place. A missing set becomes an empty mutable
                    // set.
                    val storedTaskIds = preferences.getStringSet("task_ids", emptySet())
                        ?.toMutableSet()
                        ?: mutableSetOf()
                    // This non-local return exits invoke with false when the id is not stored, and
                    // nothing is written.
                    if (!storedTaskIds.remove(value)) return false

                    // One synchronous edit drops the id from task_ids and removes its own entry.
                    // For example, value "42" removes key "task_42".
                    val committed = preferences.edit()
                        .putStringSet("task_ids", storedTaskIds)
                        .remove("task_" + value)
                        .commit()
                    // Pending tasks are refreshed only after a successful commit. A failed commit
                    // throws CoreOperationException with the print-delete message.
                    if (committed) {
                        store.refreshPendingTasks()
                    }
                    if (!committed) {
                        throw CoreOperationException(
                            Resource(R.string.core_action_print_delete, emptyList<Any>()),
                            null
                        )
                    }
                    true
                }
            }
            9->{
                // check throws IllegalStateException with this message when the cached serial
                // differs from value. The else branch does the same with Kotlin's default message.
                check(DeviceIdentifierUtils.cachedDeviceSn() == value) {
                    "设备绑定身份已变化，请重试"
                }
            }
            else->{
                check(DeviceIdentifierUtils.cachedDeviceSn() == value)
            }
        }
    }
}
