/*
 * Turns a one-argument callback into one of several actions, picked by the classId given at
 * construction. The actions build an app-update source, open a resource that is streamed from the
 * master device, or open the device settings page. Any kind that has no branch, or that has
 * nothing to return, gives back Unit. The resource branch must run off the main thread, blocks
 * twice on IO work and checks the shop scope again before it uses the results.
 */
package com.selvero.xyxpos.ordersystem

import android.app.Activity
import android.os.Looper
import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.ordersystem.device.DevicePublicResourceRelay.MasterResourceInputStream
import com.selvero.xyxpos.setting.SettingActivityLoadKdsStalls1
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize11
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
 * CoreAppUpdateManager.sourceProvider), 13 (opens a public resource from the master: the download
 * manager's core.download.RxJavaPlugins.open), 12 (opens the settings'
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
                // A missing master fence ends update setup with an IllegalStateException carrying
                // APP_UPDATE_MASTER_UNKNOWN, so no source is built.
                val fence = requestFactory.readMasterFence()
                    ?: error("APP_UPDATE_MASTER_UNKNOWN")
                val request = requestFactory.withExecutionValidation(
                    SettingActivityExternalSyntheticLambda50(requestFactory, managedTablet, fence, 4)
                )
                // Both sources are scoped to the request token's shopId and call
                // request.requireCurrent(). Only the non-managed source fetches a manifest URL and
                // adds a DeviceAppUpdateTargetCheck; the managed one passes null there.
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
            13 -> {
                val payloadKey = p1 as String
                // With no captured shop token, null is returned and no request is made.
                val scope = ShopDataScope.captureTokenOrNull() ?: return null
                val runtime = OrderSyncTaskService.currentLocalRuntimeState()
                // When this device is itself the ready host for the same shop, null is returned
                // and nothing is fetched from a master.
                if (runtime?.isHost == true && runtime.roleReady && runtime.shopId == scope.shopId) {
                    return null
                }
                // This check comes before the runBlocking calls below, which would otherwise block
                // the UI thread.
                if (Looper.myLooper() == Looper.getMainLooper()) throw IOException("RESOURCE_REQUEST_ON_MAIN")
                // Only an exact true counts as connected; a null or false state throws.
                if (OrderSyncBridge.masterCommunicationConnectedState.value != true) throw IOException("MASTER_UNAVAILABLE")
                val token = OrderSyncTaskService.captureDeviceControlRequest(scope)
                // The master base URL is fetched by blocking on Dispatchers.IO, and a null URL is
                // reported as MASTER_UNAVAILABLE.
                val masterBaseUrl = runBlocking(Dispatchers.IO, PickupSyncInitialize11<String?>(2, null, 16))
                    ?: throw IOException("MASTER_UNAVAILABLE")
                val prepared = runBlocking(
                    Dispatchers.IO,
                    SettingActivityLoadKdsStalls1(masterBaseUrl, payloadKey, token, null, 9)
                ) as JSONObject
                // The captured scope is checked again after both blocking calls and before any of
                // their results are used.
                ShopDataScope.requireUnchanged(scope)
                // getLong and getString throw JSONException if either field is missing.
                val length = prepared.getLong("length")
                val sha256 = prepared.getString("sha256")
                // Length must be 1 byte..1 GiB and the digest a 64-char hex SHA-256.
                check(length in 1L..1073741824L && sha256.length == 64)
                // The stream is given the same length and digest that passed the check above. For
                // example, a length of 0 or 1073741825 never reaches this point.
                return CorePublicResource(
                    MasterResourceInputStream(masterBaseUrl, payloadKey, length, sha256, token, "RESOURCE_CHUNK", 0L, true),
                    length,
                    @Suppress("UNCHECKED_CAST") (FlowTraceUiLambda(5) as () -> Unit)
                )
            }
            12 -> {
                val host = p1 as Activity
                // Opens the settings page through JumpCenter, using the "device" section URI and
                // no extra argument.
                JumpCenter.dispatch(host, JumpCenter.settingActivityUri("device"), null)
                return Unit
            }
        }
        // Kinds 2 and 12, and any classId without a branch, end here or return Unit themselves.
        return Unit
    }
}
