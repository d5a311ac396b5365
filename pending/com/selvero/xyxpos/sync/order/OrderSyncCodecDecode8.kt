/*
 * Routes one argument to one of several handlers, chosen by a fixed classId, so that a single
 * function-reference type can serve the order JSON decoding, dining-queue screen, settings screen,
 * master-slave sync and snapshot-registry callbacks. Each branch casts p0 and, where needed, the
 * bound receiver to its expected type, then either returns a built value or starts work and
 * returns Unit. Most UI branches hand longer work to a coroutine started through
 * Trace.launchIsolated$default on the activity's lifecycleScope. They also change activity fields
 * first, so that later calls see the updated state.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.order.localSnapshotParts
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.compose.runtime.RecomposerRecompositionRunner2
import androidx.lifecycle.lifecycleScope
import androidx.startup.StartupException
import com.selvero.xyxpos.sync.core.Trace

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.DiningQueueActivity
import com.selvero.xyxpos.pos.diningqueue.DiningQueueInput
import com.selvero.xyxpos.pos.diningqueue.DiningQueuePrompt
import com.selvero.xyxpos.pos.diningqueue.DiningQueueVoice
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.setting.SettingActivity
import com.selvero.xyxpos.setting.SettingActivityLoadKdsStalls1
import com.selvero.xyxpos.setting.bean.SettingDeviceTypeSwitchResult
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSnapshotTemplateProvider
import com.selvero.xyxpos.sync.masterdata.MasterDataSnapshotTemplateProviderRegistry
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.pickup.PickupSyncExternalSyntheticLambda1
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize13
import com.hjq.toast.Toaster

import java.math.BigDecimal

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.InternalCompletionHandler
import kotlinx.coroutines.flow.FlowKtShareKtLaunchSharing1
import com.selvero.xyxpos.sync.order.syncLong
import com.selvero.xyxpos.sync.order.syncLongValue

/**
 * classId is fixed at construction and selects the branch that every invoke call runs. The
 * constructor arguments before it are passed unchanged to FunctionReferenceImpl, which supplies
 * the receiver that the branches cast.
 */
class OrderSyncCodecDecode8(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, extra: Int, val classId: Int) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags, extra), Function1<Any?, Any?> {
    /**
     * A mismatch between classId and the runtime types of p0 or receiver ends in a
     * ClassCastException from the casts inside the branch. Every classId not listed below falls
     * through to the completion-handler branch.
     */
    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            0 -> {
                val json = p0 as JSONObject
                // id is read with syncLongValue, while every other numeric id in this branch uses
                // syncLong, so the two helpers may treat a missing key differently.
                val id = syncLongValue(json, "id")
                val orderId = syncLong(json, "orderId")
                val recordId = syncLong(json, "recordId")
                // fastjson's getString and getBigDecimal return null for an absent key, so text
                // and amount fields can be null in the built record.
                val orderSn = json.getString("orderSn")
                val goodsId = syncLong(json, "goodsId")
                val goodsSnapshotId = syncLong(json, "goodsSnapshotId")
                val operationQuantity = json.getBigDecimal("operationQuantity")
                val processType = json.getString("processType")
                val operationSource = json.getString("operationSource")
                val createBy = json.getString("createBy")
                val createTime = json.getString("createTime")
                val description = json.getString("description")
                val sourceDeskName = json.getString("sourceDeskName")
                val targetDeskName = json.getString("targetDeskName")
                val deptId = syncLong(json, "deptId")
                val operatorId = syncLong(json, "operatorId")
                val operatorName = json.getString("operatorName")
                val authorizerId = syncLong(json, "authorizerId")
                val authorizerName = json.getString("authorizerName")
                val authorizationTime = json.getString("authorizationTime")
                val orderAmount = json.getBigDecimal("orderAmount")
                val impactAmount = json.getBigDecimal("impactAmount")
                val beforeAmount = json.getBigDecimal("beforeAmount")
                val afterAmount = json.getBigDecimal("afterAmount")
                val reasonId = syncLong(json, "reasonId")
                val reasonType = json.getString("reasonType")
                val reasonText = json.getString("reasonText")
                val reasonRemark = json.getString("reasonRemark")
                val orderType = json.getString("orderType")
                val settleTime = json.getString("settleTime")
                val businessDate = json.getString("businessDate")
                // The arguments are positional and grouped by type rather than by read order: all
                // Long ids first, then the strings, then the five BigDecimals. sourceDeskName and
                // targetDeskName come after businessDate. Adding a field means inserting it in the
                // matching slot of OrderSyncProcess.
                OrderSyncProcess(id, orderId, recordId, goodsId, goodsSnapshotId, deptId, operatorId, authorizerId, reasonId,
                        orderSn, processType, operationSource, createBy, createTime, description, operatorName,
                        authorizerName, authorizationTime, reasonType, reasonText, reasonRemark, orderType, settleTime,
                        businessDate, sourceDeskName, targetDeskName, operationQuantity, orderAmount, impactAmount,
                        beforeAmount, afterAmount)
            }

            1 -> {
                val prompt = p0 as DiningQueuePrompt
                val activity = receiver as DiningQueueActivity
                // The prompt itself is not stored here; it and the activity are passed into the
                // object given to activity.mutate, which decides what changes.
                activity.mutate(SettingActivityLoadKdsStalls1(prompt, activity, null, 13))
                Unit
            }

            2 -> {
                val ticket = p0 as DiningQueueTicket
                val activity = receiver as DiningQueueActivity
                val token = activity.token
                // Without a token the ticket is silently dropped. No coroutine starts and no
                // message is shown.
                if (token != null) {
                    val config = activity.page.config
                    val terminalReceiptShopInfo = activity.terminalReceiptShopInfo
                    // The page config and receipt shop info are read now, on the calling thread.
                    // The coroutine therefore works with the values current when the ticket
                    // arrived.
                    Trace.`launchIsolated$default`(activity.lifecycleScope, null,
                            RecomposerRecompositionRunner2(token, ticket, config, terminalReceiptShopInfo, activity, null, 19), 3)
                }
                Unit
            }

            3 -> {
                val voice = p0 as DiningQueueVoice
                val activity = receiver as DiningQueueActivity
                val token = activity.token
                // Like the ticket branch, a voice request is ignored while the activity has no
                // token.
                if (token != null) {
                    Trace.`launchIsolated$default`(activity.lifecycleScope, null,
                            SettingActivityLoadKdsStalls1(activity, token, voice, null, 16), 3)
                }
                Unit
            }

            4 -> {
                val input = p0 as DiningQueueInput
                val guests = input.guests
                val activity = receiver as DiningQueueActivity
                val previous = activity.input
                // The new input is stored unconditionally, before any check, so it also replaces
                // the old input when no warning follows.
                activity.input = input
                if (activity.selfService && previous.guests != guests) {
                    val config = activity.page.config
                    if (config != null && (activity.page.snapshot.accepting && !config.groups.isEmpty())) {
                        // A non-numeric or empty guest text gives null and skips the warning. For
                        // example, guests "8" with groupForIssue(8, true) null, after a previous
                        // "3" that matched a group, warns. A previous "7" that also had no group
                        // stays quiet. A previous "" counts as 0 and warns.
                        val count = guests.toIntOrNull()
                        if (count != null && count > 0 && config.groupForIssue(count, true) == null) {
                            val previousCount = previous.guests.toIntOrNull() ?: 0
                            // Warn only when the guest count newly stops matching a queue group
                            if (previousCount <= 0 || config.groupForIssue(previousCount, true) != null) {
                                CoreProminentNoticeManager.showWarning(activity.getString(R.string.queue_no_match))
                            }
                        }
                    }
                }
                Unit
            }

            5 -> {
                val settings = p0 as KdsTimeoutSettings
                val activity = receiver as SettingActivity
                Trace.`launchIsolated$default`(activity.lifecycleScope, null,
                        PickupSyncInitialize13(activity, settings, null, 3), 3)
                Unit
            }

            6 -> {
                val decimal = p0 as BigDecimal
                val activity = receiver as SettingActivity
                // cashInitialAmountSubmitting works as a guard: it is set to true before the
                // launch, so repeated calls return early while that flag stays true.
                if (PosStaffSession.isLoginEstablishedInCurrentProcess() && !activity.cashInitialAmountSubmitting) {
                    val target = activity.cashInitialAmountTarget
                    // compareTo is used rather than equals, so a zero written with any scale, such
                    // as 0.00, is accepted. Negative amounts and a missing target are ignored.
                    if (target != null && decimal.compareTo(BigDecimal.ZERO) >= 0) {
                        activity.cashInitialAmountSubmitting = true
                        Trace.`launchIsolated$default`(activity.lifecycleScope, null,
                                FlowKtShareKtLaunchSharing1(activity, target, decimal, null, 1), 3)
                    }
                }
                Unit
            }

            7 -> {
                val result = p0 as SettingDeviceTypeSwitchResult
                val activity = receiver as SettingActivity
                // The switch flags are cleared before navigation, so if the activation route fails
                // the reloaded page no longer shows a switch in progress.
                activity.deviceTypeSwitchInProgress = false
                activity.shopDeviceTypeSwitchTarget = null
                Toaster.show(activity.getString(R.string.setting_device_type_switched,
                        activity.getString(result.targetOption.titleResId)))
                val bundle = Bundle()
                bundle.putBoolean("com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT", true)
                val uri = Uri.parse("pos://activation:8686/activation")
                // Both flags start the activation screen in a new task that replaces the current
                // one. The bundle flag skips the activation check there. A non-null error from
                // errorOrNull keeps the user on this screen, shows the failure toast and reloads
                // the device page.
                if (JumpCenter.errorOrNull(JumpCenter.dispatchWithFlags(activity, uri, bundle,
                                Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_CLEAR_TASK)) != null) {
                    Toaster.show(activity.getString(R.string.setting_device_type_reinitialize_failed))
                    activity.loadShopDevicePage()
                }
                Unit
            }

            8 -> {
                val task = p0 as RealDataSyncTask
                val activity = receiver as SettingActivity
                val items = activity.storeConfigurationSyncState.items
                // Only tasks that FAILED or TIMED_OUT can be retried. A task that is waiting,
                // running or done is left untouched.
                if (items[task] == StoreConfigurationSyncStatus.FAILED
                        || items[task] == StoreConfigurationSyncStatus.TIMED_OUT) {
                    val storeConfigurationSyncState = activity.storeConfigurationSyncState
                    val status = StoreConfigurationSyncStatus.WAITING
                    // Adding the pair to the map replaces the task's old status, so the new UI
                    // state shows it as WAITING while keeping every other item.
                    activity.storeConfigurationSyncState =
                            StoreConfigurationSyncUiState(storeConfigurationSyncState.items + Pair(task, status))
                    val storeConfigurationSyncJob = activity.storeConfigurationSyncJob
                    if (storeConfigurationSyncJob != null && storeConfigurationSyncJob.isActive) {
                        // A sync is already running; queue the task for retry afterwards
                        activity.storeConfigurationSyncRetries.add(task)
                    } else {
                        // The new job is stored so that a retry arriving while it runs sees it as
                        // active and is queued instead of starting a second job.
                        activity.storeConfigurationSyncJob = Trace.`launchIsolated$default`(activity.lifecycleScope, null,
                                SettingActivityLoadKdsStalls1(setOf(task), activity, null, 22), 3)
                    }
                }
                Unit
            }

            9 -> {
                val section = p0 as SettingSection
                val activity = receiver as SettingActivity
                // The printer section can be opened only when receipt printing may be managed.
                // Otherwise the click is ignored and the selection stays as it was.
                if (section != SettingSection.PRINTER || activity.canManagePrinter(PrinterOutputType.RECEIPT)) {
                    if (activity.selectedSection == section) {
                        // Reselecting a section only reloads it when one of its local parts failed
                        val parts = localSnapshotParts(section)
                        if (parts.any { part -> activity.localContentStates[part]?.failed == true }) {
                            activity.refreshSelectedSection(section)
                        }
                    } else {
                        // The selection is set before the refresh, so refreshSelectedSection runs
                        // with the new section already current.
                        activity.selectedSection = section
                        activity.refreshSelectedSection(section)
                    }
                }
                Unit
            }

            10 -> {
                val config = p0 as SettingScreenConfig
                val activity = receiver as SettingActivity
                // The mapping depends on SettingScreenConfig's declaration order: ordinal 0 gives
                // combined content, 1 gives ad only and 2 gives order only. Reordering or adding
                // constants changes this, and any further ordinal throws StartupException.
                val mode = when (config.ordinal) {
                    0 -> CustomerDisplayContentMode.COMBINED_CONTENT
                    1 -> CustomerDisplayContentMode.AD_ONLY
                    2 -> CustomerDisplayContentMode.ORDER_ONLY
                    else -> throw StartupException(false)
                }
                // The chosen mode is stored on the activity before the coroutine that applies it
                // starts.
                activity.customerDisplayMode = mode
                Trace.`launchIsolated$default`(activity.lifecycleScope, null,
                        PickupSyncInitialize13(activity, mode, null, 2), 3)
                Unit
            }

            11 -> {
                val state = p0 as SettingShopDeviceUiState
                val activity = receiver as SettingActivity
                // While the shop-device page is loading the tap is ignored, so no master-switch
                // target is set from a stale list.
                if (!activity.shopDevicePageUiState.loading) {
                    activity.shopDeviceMasterSwitchTarget = state
                }
                Unit
            }

            12 -> {
                val state = p0 as SettingShopDeviceUiState
                val activity = receiver as SettingActivity
                // A device with an unbind already pending cannot be chosen for deletion, and
                // nothing is chosen during loading.
                if (!activity.shopDevicePageUiState.loading && !state.unbindPending) {
                    activity.shopDeviceDeleteTarget = state
                }
                Unit
            }

            13 -> {
                (receiver as MasterSlaveSyncManager).dispatchIncomingMessage(p0 as SyncMessage)
                Unit
            }

            14 -> {
                (receiver as MasterSlaveSyncManager).registerTransportDiscoveredPeer(p0 as SyncPeer)
                Unit
            }

            15 -> {
                (receiver as MasterSlaveSyncManager).dispatchIncomingMessage(p0 as SyncMessage)
                Unit
            }

            16 -> {
                (receiver as MasterSlaveSyncManager).registerTransportDiscoveredPeer(p0 as SyncPeer)
                Unit
            }

            17 -> {
                (receiver as MasterSlaveSyncManager).dispatchIncomingMessage(p0 as SyncMessage)
                Unit
            }

            // This branch returns a Boolean: whether the bound set contains the given string.
            18 -> (receiver as Set<*>).contains(p0 as String)

            19 -> {
                val scope = p0 as MasterDataDistributionScope
                val registry = receiver as MasterDataSnapshotTemplateProviderRegistry
                // The registry lock guards only the providers map. getOrPut ensures that at most
                // one provider exists per scope, and it captures the registry's expected and
                // current revision at creation time.
                val provider = synchronized(registry.lock) {
                    registry.providers.getOrPut(scope) {
                        MasterDataSnapshotTemplateProvider(registry.expectedRevision, registry.currentRevision,
                                PickupSyncExternalSyntheticLambda1(registry, 8, scope))
                    }
                }
                // Building happens under the provider's own lock, so callers for different scopes
                // do not block one another while a template is built.
                synchronized(provider.lock) {
                    // The snapshot is built once; the revision must not change before or while building it
                    val cachedResult = provider.cachedResult
                    val result = if (cachedResult != null) {
                        cachedResult
                    } else {
                        // The revision is checked both before and after calling the factory. A
                        // change at either point turns into an IllegalStateException caught below,
                        // so a template built across a revision change is never returned.
                        val built = try {
                            if (provider.currentRevision.invoke().toLong() != provider.expectedRevision) {
                                throw IllegalStateException("\u4e3b\u6570\u636e\u5e7f\u64ad\u5feb\u7167\u6784\u5efa\u524d\u4fee\u8ba2\u5df2\u53d8\u5316")
                            }
                            val template = provider.factory.invoke()
                            if (provider.currentRevision.invoke().toLong() != provider.expectedRevision) {
                                throw IllegalStateException("\u4e3b\u6570\u636e\u5e7f\u64ad\u5feb\u7167\u6784\u5efa\u671f\u95f4\u4fee\u8ba2\u5df2\u53d8\u5316")
                            }
                            Result.success(template)
                        } catch (e: Throwable) {
                            Result.failure(e)
                        }
                        // Failures are cached as well as successes. After one failed build, every
                        // later call for this provider rethrows the same exception instead of
                        // trying again.
                        provider.cachedResult = built
                        built
                    }
                    // getOrThrow returns the cached template or rethrows the stored exception to
                    // the caller.
                    result.getOrThrow()
                }
            }

            else -> {
                (receiver as InternalCompletionHandler).invoke(p0 as Throwable?)
                Unit
            }
        }
    }
}
