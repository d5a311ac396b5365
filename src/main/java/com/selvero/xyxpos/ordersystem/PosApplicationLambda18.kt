package com.selvero.xyxpos.ordersystem

import android.app.Activity
import com.selvero.xyxpos.core.base.BaseActivityExternalSyntheticLambda5
import com.selvero.xyxpos.core.data.order.PeerDeviceOnlineStatus
import com.selvero.xyxpos.core.update.CoreAppUpdateSource
import com.selvero.xyxpos.core.update.RxJavaPlugins
import com.selvero.xyxpos.core.update.appUpdateScope
import com.selvero.xyxpos.core.util.OrderUtilLambda4
import com.selvero.xyxpos.ordersystem.device.DeviceAppUpdateTargetCheck
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.setting.SettingActivityExternalSyntheticLambda50
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.jvm.internal.Ref

/**
 * One Function1 shared by several callbacks; [classId] selects which one runs. Kinds constructed: 2
 * (the bridge's peer-online listener PosApplicationLambda0 installs), 4 (the update engine's source,
 * CoreAppUpdateManager.sourceProvider), 12 (opens the settings'
 * device list from the given activity; the master-connection host's device-list action). The
 * other kinds the first commit merged here stand in PosApplicationLambda18SpareBranches (pending/).
 */
class PosApplicationLambda18(val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            2 -> {
                val status = p1 as PeerDeviceOnlineStatus
                return Unit
            }
            4 -> {
                val managedTablet = p1 as Boolean
                val requestFactory = OrderSyncTaskService.captureDeviceControlRequest(null)
                // With no readable master fence this throws
                // IllegalStateException("APP_UPDATE_MASTER_UNKNOWN") before any update source is
                // built.
                val fence = requestFactory.readMasterFence()
                    ?: error("APP_UPDATE_MASTER_UNKNOWN")
                val request = requestFactory.withExecutionValidation(
                    SettingActivityExternalSyntheticLambda50(requestFactory, managedTablet, fence, 4)
                )
                // Both branches share the shop scope and the requireCurrent check. Only a
                // non-managed tablet reads the manifest URL and passes a relay.
                return if (managedTablet) {
                    CoreAppUpdateSource(
                        BaseActivityExternalSyntheticLambda5(request, 19),
                        appUpdateScope(request.token.shopId),
                        null
                    ) { request.requireCurrent() }
                } else {
                    val manifestUrl = RxJavaPlugins.appUpdateManifestUrl()
                    CoreAppUpdateSource(
                        OrderUtilLambda4(request, manifestUrl, Ref.ObjectRef<Any?>(), fence),
                        appUpdateScope(request.token.shopId),
                        DeviceAppUpdateTargetCheck(request, fence)
                    ) { request.requireCurrent() }
                }
            }
            12 -> {
                val host = p1 as Activity
                JumpCenter.dispatch(host, JumpCenter.settingActivityUri("device"), null)
                return Unit
            }
        }
        return Unit
    }
}
