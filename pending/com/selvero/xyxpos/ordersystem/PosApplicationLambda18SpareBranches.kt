/*
 * A single-argument function whose behaviour is chosen by classId. Each branch casts p1 to the
 * type it expects, so a wrong argument type throws ClassCastException. Branches reset speech
 * playback on a language change, map a currency name to a symbol, gate OkHttp requests to the
 * token path, run a relogin callback, log failed device uploads, or pull single fields from
 * devices, dining queue rows and map entries. Ids 2 and 12 run PosApplicationLambda18 with the
 * same id. Side-effect branches return Unit.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.update.appUpdateScope
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.os.SystemClock

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsConfiguration

import com.selvero.xyxpos.core.base.BaseActivityExternalSyntheticLambda5
import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PeerDeviceOnlineStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreOnlineDeviceInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueGroup
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.CoreLoggerInit211
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.network.EndpointBusinessPath
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.update.CoreAppUpdateSource
import com.selvero.xyxpos.core.util.OrderUtilLambda4
import com.selvero.xyxpos.ordersystem.device.DeviceAppUpdateRelayExternalSyntheticLambda5
import com.selvero.xyxpos.ordersystem.device.DevicePublicResourceRelay.MasterResourceInputStream
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.setting.SettingActivityExternalSyntheticLambda50
import com.selvero.xyxpos.setting.SettingActivityLoadKdsStalls1
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.pickup.PickupSyncInitialize11

import com.selvero.xyxpos.core.update.RxJavaPlugins

import java.io.IOException
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.Request

import org.json.JSONObject

// Spare copy of PosApplicationLambda18 as the first commit merged it; kinds 2 and 12 are not
// repeated here: they stand in PosApplicationLambda18, which the branches for them below call.
class PosApplicationLambda18SpareBranches(val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // There are no branches for 4 or 13, so those ids, like any id above 28, reach the else
        // branch and cast p1 to BluetoothDevice.
        when (classId) {
            0 -> {
                val language = p1 as AppLanguage
                // Every generation counter is bumped before queued and pending work is dropped, so
                // anything compared against the old generation sees it as stale.
                AruzeSpeechManager.playbackGeneration.incrementAndGet()
                // The queue has its own generation, separate from the manager-wide
                // playbackGeneration. Both are bumped before the channel is drained.
                val playbackQueue = AruzeSpeechManager.playbackQueue
                playbackQueue.generation.incrementAndGet()
                // Drain every queued item without suspending.
                while (!playbackQueue.channel.tryReceive().isFailure) {
                }
                // The system TTS generation is bumped even when no session exists.
                val systemTts = AruzeSpeechManager.systemTts
                systemTts.generation.incrementAndGet()
                val session = systemTts.session
                if (session != null) {
                    // Completing ready with -1 and each pending entry with false releases anything
                    // waiting on this session, so nothing is left hanging across the language
                    // switch.
                    session.ready.complete(-1)
                    session.pending.values.forEach { it.complete(false) }
                }
                // The new language is handed on only after the old playback state has been
                // cleared.
                AruzeSpeechManager.scope.launch(block = CoreLoggerInit211(language, null, 6))
                return Unit
            }
            1 -> {
                // A null name becomes an empty string. Lowercasing with Locale.ROOT keeps the
                // matching independent of the device locale.
                val currencySymbol = p1 as String?
                val normalized = currencySymbol.orEmpty().trim().lowercase(Locale.ROOT)
                // Checks run top to bottom and the first substring hit wins. For example, " US
                // Dollar " normalizes to "us dollar" and gives "$", while "Renminbi Yuan" gives
                // "¥". Blank or unmatched names give null.
                return if (normalized.isBlank()) {
                    null
                } else when {
                    "rupiah" in normalized || "印尼" in normalized -> "Rp"
                    "renminbi" in normalized || "yuan" in normalized || "人民币" in normalized -> "¥"
                    "dollar" in normalized || "美元" in normalized -> "$"
                    "euro" in normalized || "欧元" in normalized -> "€"
                    "baht" in normalized || "泰铢" in normalized -> "฿"
                    "dong" in normalized || "越南盾" in normalized -> "₫"
                    "ruble" in normalized || "卢布" in normalized -> "₽"
                    else -> null
                }
            }
            // Delegates with the same classId, so this branch returns whatever that class returns
            // for id 2.
            2 -> return PosApplicationLambda18(classId).invoke(p1)
            3 -> {
                val throwable = p1 as Throwable
                // This may be null when the throwable has no cause.
                return throwable.cause
            }
            5 -> {
                val request = p1 as Request
                // skippedAuthRefreshRequest holds the request URL; it is used for the path
                // fallback and in the log and exception text.
                val skippedAuthRefreshRequest = request.url
                // The EndpointBusinessPath tag's path takes precedence over the URL path. Only
                // "/auth/oauth2/token" is let through; every other request is logged and rejected.
                val tokenWriterRequest = (request.tag(EndpointBusinessPath::class.java)?.encodedPath ?: skippedAuthRefreshRequest.encodedPath) == "/auth/oauth2/token"
                // The token and runtime state are read only for the log line, and a null token is
                // logged as null.
                val targetDomain = ShopDataScope.captureTokenOrNull()
                val localState = OrderSyncTaskService.currentLocalRuntimeState()
                // Example: a URL path of "/auth/oauth2/token" tagged with an EndpointBusinessPath
                // of "/orders" is rejected, because the tag wins. The exception text still shows
                // the URL path.
                if (!tokenWriterRequest) {
                    val logMessage = "后台请求主机资格不满足 method=${request.method} url=$skippedAuthRefreshRequest token=$targetDomain runtime=$localState"
                    CoreLogger.e("DeviceBackendAuthority", logMessage, null)
                    throw IOException("BACKEND_REQUIRES_MASTER path=${skippedAuthRefreshRequest.encodedPath}")
                }
                return Unit
            }
            6 -> {
                // The cast is unchecked, and the callback runs synchronously on the calling thread
                // before Unit is returned.
                val onRelogin = p1 as () -> Unit
                onRelogin()
                return Unit
            }
            7 -> {
                val deviceInfo = p1 as CoreDeviceRuntimeInfo
                // Only surrounding whitespace is removed; an empty ipText stays empty.
                return deviceInfo.ipText.trim()
            }
            8 -> {
                val shopId = p1 as String
                // A blank or whitespace-only id gives false, so this works as a filter predicate.
                return shopId.isNotBlank()
            }
            9 -> {
                val throwable = p1 as Exception
                // This branch and the two after it only log the exception under their own messages
                // and return Unit; the error is not rethrown.
                CoreLogger.e("DeviceLocalUploadManager", "设备用途上报失败，保留待办", throwable)
                return Unit
            }
            10 -> {
                val throwable = p1 as Exception
                CoreLogger.e("DeviceLocalUploadManager", "设备解绑补报失败，保留待办", throwable)
                return Unit
            }
            11 -> {
                val throwable = p1 as Exception
                CoreLogger.e("DeviceLocalUploadManager", "已确认解绑清理失败，保留待办", throwable)
                return Unit
            }
            12 -> return PosApplicationLambda18(classId).invoke(p1)
            14 -> {
                val device = p1 as CoreOnlineDeviceInfo
                // A blank serial gives false here, and branch 15 returns the serial itself, so the
                // two can pair as a filter and a key.
                return device.sn.isNotBlank()
            }
            15 -> {
                val device = p1 as CoreOnlineDeviceInfo
                return device.sn
            }
            16 -> {
                // The configuration is left unchanged. The cast only enforces the argument type,
                // which also holds for branches 21 and 22.
                val properties = p1 as SemanticsConfiguration
                return Unit
            }
            17 -> {
                val capacity = p1 as Int
                // Returns the same Int unchanged.
                return capacity
            }
            18 -> {
                val shopId = p1 as String
                // This gives the first character, or an empty string when shopId is empty.
                return shopId.take(1)
            }
            19 -> {
                val onlineStatus = p1 as Map.Entry<*, *>
                // The entry key is cast to Long?, so a null key gives 0L; a key of another type
                // throws ClassCastException.
                val receivedAtMillis = onlineStatus.key as Long?
                return receivedAtMillis ?: 0L
            }
            20 -> {
                val branchId = p1 as DiningQueueDesk
                // Branches 20 and 27 both return the desk id unchanged.
                return branchId.id
            }
            21 -> {
                val orderId = p1 as SemanticsConfiguration
                return Unit
            }
            22 -> {
                val groupId = p1 as DrawScope
                return Unit
            }
            23 -> {
                val printerAddress = p1 as Long
                // The input is ignored. uptimeMillis is monotonic but does not advance during deep
                // sleep, so it is only good for measuring intervals.
                return SystemClock.uptimeMillis()
            }
            24 -> {
                val idempotencyKey = p1 as DiningQueueTicket
                return idempotencyKey.id
            }
            25 -> {
                val deviceName = p1 as DiningQueueTicket
                // Every ticket maps to the same constant, whatever its contents.
                return "ticket"
            }
            26 -> {
                val businessDate = p1 as DiningQueueGroup
                return businessDate.id
            }
            27 -> {
                val itemBranchId = p1 as DiningQueueDesk
                return itemBranchId.id
            }
            28 -> {
                // On Android 12 and later, reading the name without the BLUETOOTH_CONNECT
                // permission throws SecurityException instead of returning null.
                val device = p1 as BluetoothDevice
                // 按默认值链取值：左操作数非 null 就用它，否则执行 ?: 右侧表达式求值（支持短路、可多级链）。
                return device.name ?: ""
            }
            else -> { // Lambda #29
                val device = p1 as BluetoothDevice
                // Returns the hardware address string unchanged; ids with no branch of their own
                // also arrive here.
                return device.address
            }
        }
    }
}
