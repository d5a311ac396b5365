/*
 * Packs many small callbacks into one Function0, so one class can serve many call sites. The
 * constructor pairs a captured object with an integer action id, and invoke() switches on that id.
 * Each branch casts the captured object to the type it expects, then either runs a side effect and
 * returns Unit or returns a computed value. Instances keep no state beyond the two fields, but
 * several branches read or write shared singletons. The constructor does not check the captured
 * object, so one that does not match its id's branch fails only when invoke() runs.
 */
package com.selvero.xyxpos.core.base

import android.app.Activity
import android.app.Application

import androidx.activity.ComponentDialog
import androidx.compose.runtime.mutableStateOf
import androidx.room.util.CursorUtil
import androidx.startup.StartupException

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.asm.MethodWriter
import com.elvishew.xlog.Logger.Builder
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPayload
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.handover.HandoverCommandSource
import com.selvero.xyxpos.core.data.handover.HandoverRecoveryRecord
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenSource
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutationAction
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderSyncBundleBatchLoadResult
import com.selvero.xyxpos.core.data.realdata.RealDataApiService
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.print.persistence.QueuedPrintTask
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.storage.CoreStorageSpaceWarning
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.dialog.CoreActionDialog
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.core.update.CoreAppUpdateStartGate
import com.selvero.xyxpos.core.update.CoreAppUpdateStartIdentity
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceDeactivationCleanupResult
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.DeviceTopologyUploadOrigin
import com.selvero.xyxpos.sync.core.LanSyncTransportTimedAction

import io.reactivex.Single

import java.io.Closeable

import com.selvero.xyxpos.core.network.CollectionsKt__IterablesKt
import kotlin.collections.IndexedValue
import com.selvero.xyxpos.core.print.execute.Duration

import kotlinx.coroutines.Job

import okhttp3.ResponseBody
import okhttp3.internal.connection.RealCall

/**
 * Shared no-argument callback; [actionId] selects which action runs on [captured].
 */
class BaseActivityActionLambda(
    @JvmField val captured: Any?,
    @JvmField val actionId: Int
) : Function0<Any?> {

    /**
     * The result is typed Any?, so callers must cast it back to what their branch returns.
     * Side-effect branches return Unit, and ids outside 0 through 28 reach the final else branch.
     */
    override fun invoke(): Any? {
        when (actionId) {
            0 -> {
                (captured as CoreStorageSpaceWarning).onDismiss()
                return Unit
            }
            1 -> {
                val payload = captured as CustomerDisplayPayload
                val mode = payload.mode
                // The two member modes render directly. Every other mode renders only if its
                // ordinal is 0 through 7, so a mode with ordinal 8 or higher throws
                // StartupException instead of rendering.
                if (mode != CustomerDisplayMode.MEMBER_INFO && mode != CustomerDisplayMode.MEMBER_SCAN_LOGIN) {
                    when (mode.ordinal) {
                        0, 1, 2, 3, 4, 5, 6, 7 -> CustomerDisplayManager.renderSourceOnMain(payload)
                        else -> throw StartupException(false)
                    }
                } else {
                    CustomerDisplayManager.renderSourceOnMain(payload)
                }
                return Unit
            }
            2 -> {
                ((captured as IndexedValue<*>).value as Function0<*>).invoke()
                return Unit
            }
            3 -> {
                val source = captured as HandoverCommandSource
                // Copies just the device id and serial into a new open-source object; nothing else
                // from the command source carries over.
                return HandoverShiftOpenSource(source.deviceId, source.deviceSn)
            }
            4 -> return "record=" + CursorUtil.encode(captured as HandoverRecoveryRecord)
            5 -> {
                val mutation = captured as ConfirmedLocalMutationAction
                // The start time is read before the execution gate is entered. It is handed to the
                // timed action together with the mutation and the constant 1.
                val nanoTime = System.nanoTime()
                val trace = CoreErrorLogStore.current()
                // No event is logged when there is no current trace.
                trace?.event("mutation.lock_wait.begin", "")
                val executionGate = ConfirmedLocalMutation.executionGate
                val timedAction = LanSyncTransportTimedAction(nanoTime, mutation, 1)
                // Wraps the gate and the timed action in a pair lambda with action id 16 and runs
                // it under the gate's withLifecycle. Whatever that returns is passed back
                // unchanged.
                return executionGate.withLifecycle(BaseActivityPairLambda(executionGate, 16, timedAction))
            }
            6 -> return captured as OrderSyncBundleBatchLoadResult
            7 -> return (captured as MasterBusinessHandoffIdentity).toString()
            8 -> {
                val context = captured as OrderMutationCommitContext
                // Validation runs first. If it throws, the write-authority check is never reached.
                context.validateExecution.invoke()
                GoodsInventoryWriteAuthorityRegistry.requireCurrent(context.writeAuthority)
                return Unit
            }
            9 -> {
                val single = captured as Single<*>
                val closeable = CollectionsKt__IterablesKt.blockingGetNetwork(single) as Closeable
                // use closes the response body even when string() throws, and the full body text
                // is the result.
                return closeable.use { (it as ResponseBody).string() }
            }
            10 -> {
                captured as RealDataApiService
                Builder.invalidateTaskSnapshot(RealDataSyncTask.SHOP_SETTING, "cash-denomination-refresh")
                return Unit
            }
            11 -> return captured as JSONArray
            12 -> {
                val job = captured as Job?
                if (job != null && !job.isActive) {
                    throw job.getCancellationException()
                }
                return Unit
            }
            // Returns a fresh Compose state seeded with the enum constant's name, not the enum
            // itself.
            13 -> return mutableStateOf((captured as AppLanguage).name)
            14 -> return ((captured as MethodWriter).next as RealCall).isCanceled()
            15 -> {
                (captured as ComponentDialog).dismiss()
                return Unit
            }
            16 -> {
                // Replaces whatever config PickupLocalSettings.voice held before with the captured
                // one.
                PickupLocalSettings.voice = captured as PickupScreenConfig
                return Unit
            }
            17 -> {
                // Logs under the CorePrintCoordinator tag, appending the printer config through
                // its string form.
                CoreLogger.i(
                    "CorePrintCoordinator",
                    "\u5df2\u53d1\u9001\u6253\u5370\u673a\u5f00\u94b1\u7bb1\u6307\u4ee4 device="
                        + (captured as PrinterDeviceConfig)
                )
                return Unit
            }
            18 -> {
                captured as Duration.Companion
                Duration.Companion.closeConnection()
                return Unit
            }
            19 -> {
                val task = captured as QueuedPrintTask
                // Holding the PrintQueueTaskStore monitor serializes this enqueue with any other
                // code that locks the same object. The enqueue result is returned.
                return synchronized(PrintQueueTaskStore) {
                    PrintQueueTaskStore.enqueueInCurrentScope(task)
                }
            }
            20 -> return (captured as CoreAuthorizedOperation).active
            21 -> {
                val activity = captured as Activity
                // If no openDeviceList handler is set, the safe call skips it and the branch does
                // nothing.
                CoreMasterConnection.openDeviceList?.invoke(activity)
                return Unit
            }
            22 -> {
                (captured as CoreActionDialog).cancel()
                return Unit
            }
            // contentToString lists the element values, so keys "a" and 1 give "ComposeEffect
            // keys=[a, 1]".
            23 -> return "ComposeEffect keys=" + (captured as Array<*>).contentToString()
            24 -> {
                val application = captured as Application
                // Comparing with true makes a null state count the same as false. The update check
                // therefore runs only when the state is exactly true.
                if (OrderSyncBridge.localHostState.value == true) {
                    CoreAppUpdateManager.check(application, true)
                }
                return Unit
            }
            25 -> {
                CoreAppUpdateStartGate.start(captured as CoreAppUpdateStartIdentity)
                return Unit
            }
            26 -> return (captured as DeviceDeactivationCleanupResult).completed
            27 -> {
                val info = captured as DeviceRemoteInfo
                // If the cached serial differs from the remote info's serial, an
                // IllegalStateException is thrown. When they match, the branch returns Unit.
                if (DeviceIdentifierUtils.cachedDeviceSn() != info.sn) {
                    throw IllegalStateException("\u8bbe\u5907\u7ed1\u5b9a\u8eab\u4efd\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u8bd5")
                }
                return Unit
            }
            28 -> {
                (captured as DeviceTopologyUploadOrigin).requireCurrent()
                return Unit
            }
            else -> {
                val snapshot = captured as PosShiftSessionSnapshot
                // Catches every id not listed above, including negative ones. It returns the cash
                // reserve loaded for the snapshot's shift id.
                return ShiftCashStore.loadCashReserve(snapshot.shiftId)
            }
        }
    }
}
