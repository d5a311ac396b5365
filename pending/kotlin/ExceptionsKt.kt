@file:JvmName("AppExceptionsKt")

package kotlin

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteFullException
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxTargetRejection
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreApiBusinessException
import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor
import com.selvero.xyxpos.core.print.model.LabelSizeSpec
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import com.selvero.xyxpos.core.print.usb.UsbPrinterDeviceInfo
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import com.selvero.xyxpos.core.network.Preconditions

import java.io.InterruptedIOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLException

import kotlin.internal.PlatformImplementations.ReflectThrowable
import kotlin.internal.jdk7.JDK7PlatformImplementations.ReflectSdkVersion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import okhttp3.MultipartBody

import org.json.JSONObject

import retrofit2.HttpException

public fun stackTraceToString(e: Throwable): String {
    val sw = StringWriter()
    val writer = PrintWriter(sw)
    e.printStackTrace(writer)
    writer.flush()
    return sw.toString()
}

public fun splitNetworkLogMessage(maxBytes: Int, message: String): List<String> {
    if (message.isEmpty()) return listOf("")
    val safeMax = if (maxBytes < 256) 256 else maxBytes
    val chunks = mutableListOf<String>()
    var start = 0
    while (start < message.length) {
        while (start < message.length && message[start] == '\n') start++
        if (start >= message.length) break
        var end = -1
        var bytes = 0
        var i = start
        while (i < message.length) {
            val cp = Character.codePointAt(message, i)
            val charLen = Character.charCount(cp)
            val cpBytes = when {
                cp <= 0x7F -> 1
                cp <= 0x7FF -> 2
                cp <= 0xFFFF -> 3
                else -> 4
            }
            if (bytes + cpBytes > safeMax) break
            bytes += cpBytes
            if (cp == '\n'.code) end = i
            i += charLen
        }
        if (i >= message.length) {
            end = message.length
        } else if (end <= start) {
            end = run {
                if (i > start) i else {
                    val cp2 = Character.codePointAt(message, start)
                    start + Character.charCount(cp2)
                }
            }
        }
        chunks.add(message.substring(start, end))
        start = end
    }
    return chunks
}

public fun binding(
    shopId: Long,
    type: PrinterSceneType,
    documentTypes: List<PrinterDocumentType>,
): PrinterSceneBinding {
    val bindingId = if (shopId == 0L) 0L else type.ordinal.plus(1) * 100L + shopId
    return PrinterSceneBinding(
        id = bindingId,
        shopId = shopId,
        sceneType = type,
        dispatchPolicy = PrintDispatchPolicy.ALL,
        documentRules = documentTypes.mapIndexed { index, documentType ->
            PrinterDocumentRule(
                id = if (bindingId == 0L) 0L else (bindingId + index + 10),
                bindingId = bindingId,
                documentType = documentType,
                enabled = true,
                copyCount = 1,
                sortOrder = index,
            )
        },
    )
}

public fun bindings(
    shopId: Long,
    type: BackendDeviceType,
    output: PrinterOutputType,
): List<PrinterSceneBinding> {
    return when (output) {
        PrinterOutputType.RECEIPT -> when (type) {
            BackendDeviceType.KITCHEN_PRINTER -> listOf(
                binding(
                    shopId = shopId,
                    type = PrinterSceneType.KITCHEN,
                    documentTypes = listOf(
                        PrinterDocumentType.KITCHEN,
                        PrinterDocumentType.KITCHEN_CANCEL,
                        PrinterDocumentType.KITCHEN_DINNER_CANCEL,
                        PrinterDocumentType.KDS_SINGLE_GOODS,
                        PrinterDocumentType.KDS_GOODS_LIST,
                    ),
                ),
            )
            BackendDeviceType.CASHIER -> listOf(
                binding(
                    shopId = shopId,
                    type = PrinterSceneType.CASHIER,
                    documentTypes = listOf(
                        PrinterDocumentType.CUSTOMER,
                        PrinterDocumentType.BILL,
                        PrinterDocumentType.REFUND,
                        PrinterDocumentType.CANCEL,
                        PrinterDocumentType.PRE_CHECK,
                        PrinterDocumentType.HANDOVER,
                        PrinterDocumentType.TABLE_TRANSFER,
                        PrinterDocumentType.MERGE_ORDERS,
                        PrinterDocumentType.MEMBER_ACTION,
                        PrinterDocumentType.DINING_QUEUE,
                    ),
                ),
            )
            BackendDeviceType.TAKEAWAY_AGGREGATION -> listOf(
                binding(
                    shopId = shopId,
                    type = PrinterSceneType.CASHIER,
                    documentTypes = listOf(
                        PrinterDocumentType.CUSTOMER,
                        PrinterDocumentType.BILL,
                        PrinterDocumentType.REFUND,
                        PrinterDocumentType.CANCEL,
                        PrinterDocumentType.PRE_CHECK,
                    ),
                ),
            )
            BackendDeviceType.DINING_QUEUE_DEVICE -> listOf(
                binding(
                    shopId = shopId,
                    type = PrinterSceneType.CASHIER,
                    documentTypes = listOf(
                        PrinterDocumentType.DINING_QUEUE,
                    ),
                ),
            )
            BackendDeviceType.LABEL_PRINTER,
            BackendDeviceType.TOGO_TAG_PRINTER -> emptyList()
        }
        PrinterOutputType.LABEL -> if (type == BackendDeviceType.CASHIER) {
            listOf(
                binding(
                    shopId = shopId,
                    type = PrinterSceneType.LABEL,
                    documentTypes = listOf(PrinterDocumentType.LABEL_GOODS),
                ),
            )
        } else {
            emptyList()
        }
        else -> emptyList()
    }
}

public fun create(
    device: UsbPrinterDeviceInfo,
    type: BackendDeviceType,
): PrinterDeviceConfig? {
    val name = device.productName
    val output = outputType(
        productName = name,
        manufacturerName = device.manufacturerName,
        ieee1284DeviceId = device.ieee1284DeviceId,
    )
    val shopId = 8_800_000_000_000L + (device.vendorId.toLong() shl 16 or device.productId.toLong()) * 10_000L
    val rules = bindings(shopId, type, output)
    if (rules.isEmpty()) return null
    val displayName = name.orEmpty().takeIf { it.isNotBlank() }
        ?: "USB ${device.vendorId}:${device.productId}"
    return PrinterDeviceConfig(
        id = shopId,
        name = displayName,
        isDefault = true,
        outputType = output,
        connection = PrinterConnectionConfig.Usb(
            vendorId = device.vendorId,
            productId = device.productId,
            productName = name,
            usbIdentifier = device.rawIdentifier,
        ),
        hardware = when (output) {
            PrinterOutputType.LABEL -> PrinterHardwareSpec.Label(
                LabelSizeSpec(0.0f, 40, 60),
                null,
                null,
                0.0f,
            )
            else -> PrinterHardwareSpec.Receipt(
                width = ReceiptPaperWidth.WIDTH_58,
                font = PaperFont.MEDIUM,
                autoCut = true,
                commandPrintEnabled = true,
            )
        },
        bindings = rules,
        deviceTypeValue = type.value,
    )
}

@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
public fun Throwable.addSuppressed(exception: Throwable) {
    if (this !== exception) {
        val sdkVersion = ReflectSdkVersion.sdkVersion
        if (sdkVersion != null && sdkVersion < 19) {
            ReflectThrowable.addSuppressed?.invoke(this, exception)
            return
        } else {
            (this as java.lang.Throwable).addSuppressed(exception)
        }
    }
}

public fun resetRange(
    from: Int,
    to: Int,
    array: Array<Any?>,
) {
    for (index in from until to) {
        array[index] = null
    }
}

public fun subarrayContentToString(
    array: Array<out Any?>,
    offset: Int,
    length: Int,
    thisCollection: AbstractMutableList<*>,
): String {
    val sb = StringBuilder(length * 3 + 2)
    sb.append("[")
    for (i in 0 until length) {
        if (i > 0) {
            sb.append(", ")
        }
        val element = array[offset + i]
        if (element === thisCollection) {
            sb.append("(this Collection)")
        } else {
            sb.append(element)
        }
    }
    sb.append("]")
    return sb.toString()
}

public fun decodeTerminalMetadataStrict(encoded: String?): List<SyncOutboxTargetRejection>? {
    if (encoded.isNullOrBlank()) return null
    val trimmed = encoded.trim()
    if (!(trimmed.startsWith("{") && trimmed.contains("\"format\"") && trimmed.contains("target_rejections_v1"))) return null
    val root = runCatching {
        JSON.parseObject(trimmed)
    }.getOrElse { error ->
        throw IllegalArgumentException("Outbox terminal rejection metadata is corrupted", error)
    }
    require(root.getString("format") == "target_rejections_v1") {
        "Outbox terminal rejection format is invalid"
    }
    val items = root.getJSONArray("rejections")
        ?: throw IllegalArgumentException("Outbox terminal rejection items are missing")
    val rejections = items.mapIndexed { index, value ->
        val item = value as? com.alibaba.fastjson.JSONObject ?: throw IllegalArgumentException(
            "Outbox terminal rejection item is invalid index=$index",
        )
        val target = (item.getString("targetSn") ?: "").trim()
        val code = (item.getString("errorCode") ?: "").trim()
        require(target.isNotBlank()) { "Outbox terminal rejection target is blank index=$index" }
        require(code.isNotBlank()) { "Outbox terminal rejection code is blank index=$index" }
        val message = item.getString("message") ?: ""
        val timestamp = item.getLong("rejectedAtMillis")?.takeIf { it >= 0L }
            ?: throw IllegalArgumentException("Outbox terminal rejection timestamp is invalid index=$index")
        SyncOutboxTargetRejection(
            targetSn = target,
            errorCode = code,
            message = message,
            rejectedAtMillis = timestamp,
        )
    }
    require(rejections.map { it.targetSn }.distinct().size == rejections.size) {
        "Outbox terminal rejection contains duplicate targets"
    }
    return rejections
}

/**
 * Lenient decoding: unreadable metadata yields no rejections, and a record that needs review
 * without any rejection gets a synthetic local one.
 */
public fun decodeFailClosed(
    fallbackRejectedAtMillis: Long,
    state: String,
    encoded: String?,
): List<SyncOutboxTargetRejection> {
    val rejections: List<SyncOutboxTargetRejection> = if (encoded.isNullOrBlank()) {
        emptyList()
    } else {
        runCatching<List<SyncOutboxTargetRejection>> {
            val root = JSON.parseObject(encoded)
            if (root.getString("format") != "target_rejections_v1") {
                emptyList()
            } else {
                val items = root.getJSONArray("rejections")?.let { array ->
                    (0 until array.size).map { index -> array[index] }
                }.orEmpty()
                items.mapNotNull { value ->
                    val item = value as? com.alibaba.fastjson.JSONObject ?: return@mapNotNull null
                    val target = (item.getString("targetSn") ?: "").trim()
                    if (target.isBlank()) return@mapNotNull null
                    SyncOutboxTargetRejection(
                        targetSn = target,
                        errorCode = item.getString("errorCode") ?: "",
                        message = item.getString("message") ?: "",
                        rejectedAtMillis = item.getLongValue("rejectedAtMillis").coerceAtLeast(0L),
                    )
                }.distinctBy { rejection -> rejection.targetSn }
            }
        }.getOrDefault(emptyList())
    }
    if (rejections.isEmpty() && state == "NEEDS_REVIEW") {
        return listOf(
            SyncOutboxTargetRejection(
                targetSn = "__local_outbox__",
                errorCode = "OUTBOX_REJECTION_METADATA_INVALID",
                message = "terminal rejection metadata is missing or corrupted",
                rejectedAtMillis = fallbackRejectedAtMillis.coerceAtLeast(0L),
            ),
        )
    }
    return rejections
}

public fun encode(rejections: List<SyncOutboxTargetRejection>): String {
    val items = JSONArray()
    rejections.asSequence()
        .filter { rejection -> rejection.targetSn.isNotBlank() }
        .distinctBy { rejection -> rejection.targetSn }
        .sortedByDescending { rejection -> rejection.rejectedAtMillis }
        .forEach { rejection ->
            val item = com.alibaba.fastjson.JSONObject(true)
            item.put("targetSn", rejection.targetSn)
            item.put("errorCode", rejection.errorCode)
            item.put("message", rejection.message)
            item.put("rejectedAtMillis", rejection.rejectedAtMillis)
            items.add(item)
        }
    val root = com.alibaba.fastjson.JSONObject(true)
    root.put("format", "target_rejections_v1")
    root.put("rejections", items)
    return root.toJSONString()
}





public fun resolve(context: Context, attribute: Int): TypedValue? {
    val value = TypedValue()
    return if (context.theme.resolveAttribute(attribute, value, true)) value else null
}

public fun resolveOrThrow(
    context: Context,
    attr: Int,
    errorMessageName: String,
): Int {
    val resolvedValue = resolve(context, attr)
    if (resolvedValue == null) {
        throw IllegalArgumentException(
            String.format(
                "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                errorMessageName,
                context.getResources().getResourceName(attr),
            )
        )
    }
    return resolvedValue.data
}

public fun stop(context: Context) {
    val appContext = context.applicationContext
    CoreServerPushConnectionMonitor.updateMqttConnected()
    CoreServerPushConnectionMonitor.updateAliPushConnected()
    RealDataMqttRefreshService.peerDeviceStatuses.clear()
    val clearedAliPushDeviceSn = RealDataMqttRefreshService.aliPushBoundDeviceSn
    RealDataMqttRefreshService.aliPushBoundDeviceSn = ""
    CoreServerPushConnectionMonitor.updateAliPushConnected()
    if (RealDataMqttRefreshService.aliPushRegistered.get() && clearedAliPushDeviceSn.isNotBlank()) {
        runCatching { PushServiceFactory.getCloudPushService() }
            .onFailure { error ->
                CoreLogger.w("RealDataMqttRefreshService", "get ali push service for unbind failed: ${error.message.orEmpty()}")
            }
            .getOrNull()
            ?.takeIf { clearedAliPushDeviceSn.isNotBlank() }
            ?.let { pushService ->
                runCatching {
                    pushService.unbindAccount(object : CommonCallback {
                        override fun onSuccess(response: String?) = Unit

                        override fun onFailed(errorCode: String?, errorMessage: String?) {
                            CoreLogger.w(
                                "RealDataMqttRefreshService",
                                "ali push account unbind failed: $clearedAliPushDeviceSn $errorCode $errorMessage",
                            )
                        }
                    })
                }.onFailure { error ->
                    CoreLogger.w("RealDataMqttRefreshService", "ali push account unbind exception: ${error.message.orEmpty()}")
                }
            }
    }
    val shouldUnbindService = synchronized(RealDataMqttRefreshService.bindingLock) {
        RealDataMqttRefreshService.bindingRequested.also {
            RealDataMqttRefreshService.bindingRequested = false
        }
    }
    if (shouldUnbindService) {
        runCatching {
            appContext.unbindService(RealDataMqttRefreshService.serviceConnection)
        }.onFailure { error ->
            CoreLogger.w("RealDataMqttRefreshService", "unbind real data push service failed: ${error.message.orEmpty()}")
        }
    }
    runCatching {
        appContext.stopService(Intent(appContext, RealDataMqttRefreshService::class.java))
    }.onFailure { error ->
        CoreLogger.w("RealDataMqttRefreshService", "stop real data mqtt service failed: ${error.message}")
    }
}

public fun requestFailureTextOrNull(error: Throwable?): CoreText? {
    // Walk the cause chain once, stopping at any cycle.
    val chain = ArrayList<Throwable>()
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var current = error
    while (current != null && visited.add(current)) {
        chain.add(current)
        current = current.cause
    }
    if (chain.isEmpty() || chain.any { throwable ->
        throwable is CancellationException
    }) {
        return null
    }
    for (throwable in chain) {
        when (throwable) {
            is CoreOperationException -> return throwable.userText
            is SQLiteFullException -> return CoreText.Resource(R.string.core_action_storage_full)
            is SQLiteDatabaseLockedException -> return CoreText.Resource(R.string.core_action_storage_busy)
            is SQLiteDatabaseCorruptException -> return CoreText.Resource(R.string.core_action_storage_corrupt)
            is SSLException -> return CoreText.Resource(R.string.core_request_secure_connection_failed)
            is HttpException -> return requestFailureTextOrNull(Preconditions.handle(throwable))
            is JSONException -> return CoreText.Resource(R.string.core_request_response_unreadable)
            is CoreApiBusinessException -> {
                val businessText = throwable.userText
                if (businessText != null) {
                    return businessText
                }
                val message = throwable.message
                if (!message.isNullOrBlank()) {
                    return CoreText.Raw(message)
                }
                return CoreText.Resource(R.string.core_base_request_failed)
            }
            is CoreNetworkException -> {
                val code = throwable.code
                val networkText = throwable.userText
                if (networkText != null) {
                    return networkText
                }
                // Branches follow the declaration order of the network error type.
                when (throwable.errorType.ordinal) {
                    0 -> return CoreText.Resource(R.string.core_request_cannot_connect)
                    1 -> return CoreText.Resource(R.string.core_base_request_timeout)
                    2 -> {
                        val serverMessage = throwable.serverMessage
                        if (!serverMessage.isNullOrBlank()) {
                            return CoreText.Raw(serverMessage)
                        }
                        return when (code) {
                            401, 402, 424 -> CoreText.Resource(R.string.core_request_sign_in_again)
                            403 -> CoreText.Resource(R.string.core_request_permission_denied)
                            else -> CoreText.Resource(R.string.core_request_service_failed, code?.toString().orEmpty())
                        }
                    }
                    3 -> {
                        val message = throwable.message
                        return if (!message.isNullOrBlank()) {
                            CoreText.Raw(message)
                        } else {
                            CoreText.Resource(R.string.core_base_request_failed)
                        }
                    }
                    4 -> return CoreText.Resource(R.string.core_request_response_unreadable)
                    5, 6 -> continue
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            is SocketTimeoutException, is TimeoutException -> return CoreText.Resource(R.string.core_base_request_timeout)
            is InterruptedIOException -> if (throwable.message == "timeout") {
                return CoreText.Resource(R.string.core_base_request_timeout)
            }
            is UnknownHostException, is ConnectException -> return CoreText.Resource(R.string.core_request_cannot_connect)
            else -> {
            }
        }
    }
    return null
}

public fun requireShop(
    row: Map<String, Any?>,
    shopId: Long,
) {
    require(shopId > 0L && Preconditions.long_(row, "deptId", "dept_id") == shopId) { "商品行店铺不匹配 expected=$shopId" }
}

public fun packageRelation(
    row: Map<String, Any?>,
    shopId: Long,
): AssPackageGoodsEntity {
    requireShop(row, shopId)
    return AssPackageGoodsEntity(
        id = requiredId(row),
        shopId = shopId,
        packageId = Preconditions.long_(row, "packageId", "package_id"),
        goodsId = Preconditions.long_(row, "goodsId", "goods_id"),
        quantity = Preconditions.integer(row, "quantity"),
        subtotal = Preconditions.decimal(row, "price"),
        goodsName = Preconditions.text(row, "goodsName", "goods_name"),
        stallId = Preconditions.long_(row, "stallId", "stall_id"),
    )
}

public fun practiceRelation(
    row: Map<String, Any?>,
    shopId: Long,
): AssGoodsPracticeEntity {
    requireShop(row, shopId)
    return AssGoodsPracticeEntity(
        id = requiredId(row),
        shopId = shopId,
        goodsId = requiredId(row, "goods_id", "goodsId"),
        practiceId = requiredId(row, "practice_id", "practiceId"),
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime"),
    )
}

public fun labelRelation(
    row: Map<String, Any?>,
    shopId: Long,
): AssGoodsLabelEntity {
    requireShop(row, shopId)
    return AssGoodsLabelEntity(
        shopId = shopId,
        goodsId = requiredId(row, "goodsId", "goods_id"),
        labelId = requiredId(row, "labelId", "label_id"),
        labelName = Preconditions.text(row, "labelName", "label_name"),
    )
}

public fun equals(c1: Char, c2: Char, ignoreCase: Boolean): Boolean {
    if (c1 == c2) {
        return true
    }
    if (!ignoreCase) {
        return false
    }
    val u1 = c1.uppercaseChar()
    val u2 = c2.uppercaseChar()
    if (u1 == u2) {
        return true
    }
    return u1.lowercaseChar() == u2.lowercaseChar()
}

public fun isWhitespace(c: Char): Boolean {
    return Character.isWhitespace(c) || Character.isSpaceChar(c)
}

public fun checkRadix(radix: Int) {
    if (radix !in 2..36) {
        throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
    }
}

public fun androidLog(level: Int, message: String, t: Throwable?) {
    val logLevel = if (level == Log.WARN) Log.WARN else Log.DEBUG
    var logMessage = message
    if (t != null) {
        logMessage = logMessage + "\n" + Log.getStackTraceString(t)
    }
    // Split by line, then by the maximum length Logcat accepts per entry.
    var i = 0
    val length = logMessage.length
    while (i < length) {
        var newline = logMessage.indexOf('\n', i)
        newline = if (newline != -1) newline else length
        do {
            val end = minOf(newline, i + 4000)
            Log.println(logLevel, "OkHttp", logMessage.substring(i, end))
            i = end
        } while (i < newline)
        i++
    }
}

public fun appUpdateScope(shopId: Long): String {
    require(shopId > 0L)
    return JSONObject()
        .put("shopId", shopId)
        .put("environment", "PROD")
        .put("country", "OUV")
        .toString()
}


public fun requiredId(
    row: Map<String, Any?>,
    vararg keys: String = arrayOf("id"),
): Long {
    return Preconditions.long_(row, *keys)?.takeIf { value ->
        value > 0L
    } ?: throw IllegalArgumentException(
        "商品身份缺失或无效 field=${keys.first()} value=${Preconditions.value(row, *keys)}",
    )
}

public fun practice(
    row: Map<String, Any?>,
    shopId: Long,
): GoodsPracticeEntity {
    requireShop(row, shopId)
    return GoodsPracticeEntity(
        id = requiredId(row),
        name = Preconditions.text(row, "name").orEmpty(),
        categoryId = Preconditions.long_(row, "category_id", "categoryId") ?: 0L,
        categoryName = Preconditions.text(row, "category_name", "categoryName"),
        priceType = Preconditions.text(row, "price_type", "priceType").orEmpty(),
        price = Preconditions.decimal(row, "price"),
        status = Preconditions.boolean_(row, "status"),
        shopId = shopId,
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime"),
        updateBy = Preconditions.text(row, "update_by", "updateBy"),
        updateTime = Preconditions.text(row, "update_time", "updateTime"),
    )
}

public fun ingredient(
    row: Map<String, Any?>,
    shopId: Long,
): GoodsIngredientEntity {
    requireShop(row, shopId)
    return GoodsIngredientEntity(
        id = requiredId(row),
        name = Preconditions.text(row, "name").orEmpty(),
        categoryId = Preconditions.long_(row, "category_id", "categoryId") ?: 0L,
        categoryName = Preconditions.text(row, "category_name", "categoryName"),
        price = Preconditions.decimal(row, "price"),
        costPrice = Preconditions.decimal(row, "cost_price", "costPrice"),
        remark = Preconditions.text(row, "remark"),
        stallId = Preconditions.long_(row, "stallId", "stall_id"),
        tempPriceChange = Preconditions.boolean_(row, "temp_price_change", "tempPriceChange"),
        manualDiscount = Preconditions.boolean_(row, "manual_discount", "manualDiscount"),
        status = Preconditions.boolean_(row, "status"),
        image = Preconditions.text(row, "image"),
        shopId = shopId,
        stockStrategy = Preconditions.text(row, "stock_strategy", "stockStrategy"),
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime"),
        updateBy = Preconditions.text(row, "update_by", "updateBy"),
        updateTime = Preconditions.text(row, "update_time", "updateTime"),
    )
}

public fun ingredientRelation(
    row: Map<String, Any?>,
    shopId: Long,
): AssGoodsIngredientEntity {
    requireShop(row, shopId)
    return AssGoodsIngredientEntity(
        id = requiredId(row),
        shopId = shopId,
        goodsId = requiredId(row, "goods_id", "goodsId"),
        ingredientId = requiredId(row, "ingredient_id", "ingredientId"),
        maxCount = Preconditions.integer(row, "max_count", "maxCount"),
    )
}

public fun goods(
    row: Map<String, Any?>,
    shopId: Long,
): GoodsInfoEntity {
    requireShop(row, shopId)
    return GoodsInfoEntity(
        id = requiredId(row),
        categoryId = Preconditions.long_(row, "categoryId", "category_id"),
        cover = Preconditions.text(row, "cover"),
        name = Preconditions.text(row, "name"),
        code = Preconditions.text(row, "code"),
        price = Preconditions.decimal(row, "price"),
        taxes = Preconditions.decimal(row, "taxes"),
        vipPrice = Preconditions.decimal(row, "vip_price", "vipPrice"),
        discountStatus = Preconditions.boolean_(row, "discount_status", "discountStatus"),
        discountRate = Preconditions.integer(row, "discount_rate", "discountRate"),
        unitId = Preconditions.long_(row, "unitId", "unit_id"),
        stallId = Preconditions.long_(row, "stallId", "stall_id"),
        status = Preconditions.boolean_(row, "status"),
        hasSpecification = Preconditions.boolean_(row, "has_specification", "hasSpecification"),
        hasIngredient = Preconditions.boolean_(row, "has_ingredient", "hasIngredient"),
        ingredientLimit = Preconditions.boolean_(row, "ingredient_limit", "ingredientLimit"),
        hasPractice = Preconditions.boolean_(row, "has_practice", "hasPractice"),
        requiredPractice = Preconditions.boolean_(row, "required_practice", "requiredPractice"),
        practiceMultiple = Preconditions.boolean_(row, "practice_multiple", "practiceMultiple"),
        weightDishes = Preconditions.boolean_(row, "weight_dishes", "weightDishes"),
        exclusive = Preconditions.boolean_(row, "exclusive"),
        remark = Preconditions.text(row, "remark"),
        makeTime = Preconditions.integer(row, "make_time", "makeTime"),
        ingredientMaxCount = Preconditions.integer(row, "ingredient_max_count", "ingredientMaxCount"),
        dateRange = Preconditions.text(row, "date_range", "dateRange"),
        weekRange = Preconditions.text(row, "week_range", "weekRange"),
        timeRange = Preconditions.text(row, "time_range", "timeRange"),
        tempPriceChange = Preconditions.boolean_(row, "temp_price_change", "tempPriceChange"),
        usedDiscount = Preconditions.boolean_(row, "used_discount", "usedDiscount"),
        minCount = Preconditions.integer(row, "min_count", "minCount"),
        incrementCount = Preconditions.integer(row, "increment_count", "incrementCount"),
        description = Preconditions.text(row, "description"),
        stockStrategy = Preconditions.text(row, "stock_strategy", "stockStrategy"),
        shopId = shopId,
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime"),
        updateBy = Preconditions.text(row, "update_by", "updateBy"),
        updateTime = Preconditions.text(row, "update_time", "updateTime"),
    )
}

public fun goodsPackage(
    row: Map<String, Any?>,
    shopId: Long,
): GoodsPackageEntity {
    requireShop(row, shopId)
    return GoodsPackageEntity(
        id = requiredId(row),
        cover = Preconditions.text(row, "cover"),
        code = Preconditions.text(row, "code"),
        name = Preconditions.text(row, "name"),
        status = Preconditions.boolean_(row, "status"),
        price = Preconditions.decimal(row, "price"),
        categoryId = Preconditions.long_(row, "categoryId", "category_id"),
        description = Preconditions.text(row, "description"),
        stockStrategy = Preconditions.text(row, "stockStrategy", "stock_strategy"),
        shopId = shopId,
        createBy = Preconditions.text(row, "createBy", "create_by"),
        createTime = Preconditions.text(row, "createTime", "create_time"),
    )
}

@OptIn(ExperimentalStdlibApi::class)
@Throws(NoSuchAlgorithmException::class)
public fun create(
    shopId: Long,
    deptId: Long,
    sourceSn: String,
    body: String,
): String {
    val normalizedBody = JSON.toJSONString(
        JSON.parseObject(body),
        SerializerFeature.MapSortField,
        SerializerFeature.WriteMapNullValue,
    )
    val payload = JSON.toJSONString(
        listOf(
            shopId,
            deptId,
            sourceSn,
            normalizedBody,
        ),
    )
    val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())
    return "handover-${digest.toHexString()}"
}

public fun create(
    shopId: Long,
    sourceSn: String,
    messageId: String,
): String {
    require(shopId > 0L) { "业务消息 Inbox 缺少有效店铺" }
    require(sourceSn.isNotBlank()) { "业务消息 Inbox 缺少来源设备" }
    require(messageId.isNotBlank()) { "业务消息 Inbox 缺少 messageId" }
    val payload = JSON.toJSONString(listOf(shopId, sourceSn, messageId))
    val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(StandardCharsets.UTF_8))
    val identity = buildString(digest.size * 2) {
        digest.forEach { byte ->
            append("0123456789abcdef"[(byte.toInt() and 0xff) ushr 4])
            append("0123456789abcdef"[byte.toInt() and 0x0f])
        }
    }
    return "business_inbox:$identity"
}

public suspend fun executePaymentCreationWithSessionCleanup(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    sessionId: String,
    sourceSn: String,
    builder: MultipartBody.Builder,
    execute: suspend () -> Any?,
): Any? {
    try {
        return execute()
    } catch (error: Throwable) {
        try {
            withContext(NonCancellable + Dispatchers.IO) {
                builder.cleanupFailedPaymentCreation(
                    database = database,
                    token = token,
                    paymentId = orderId,
                    failure = error,
                    sessionId = sessionId,
                    sourceSn = sourceSn,
                )
            }
        } catch (cleanupError: Throwable) {
            if (cleanupError !== error) {
                error.addSuppressed(cleanupError)
            }
            CoreLogger.e(
                "PaymentCreationSession",
                "创建失败后的租约收尾异常 token=$token orderId=$orderId sessionId=$sessionId sourceSn=$sourceSn",
                cleanupError,
            )
        }
        throw error
    }
}

/**
 * Lays the items out in rows of [columns] equally wide cells; a short last row is padded
 * with empty cells so every cell keeps the same width.
 */
@Composable
public fun <T> CoreEqualWidthSelectionGrid(
    items: List<T>,
    columns: Int,
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp?,
    verticalSpacing: Dp? = null,
    itemContent: @Composable (item: T, modifier: Modifier) -> Unit,
) {
    if (items.isEmpty()) return
    val safeColumns = if (columns < 1) 1 else columns
    val horizontal = horizontalSpacing ?: 12.dp
    val vertical = verticalSpacing ?: 12.dp
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(vertical),
        horizontalAlignment = Alignment.Start,
    ) {
        items.chunked(safeColumns).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(horizontal),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { item ->
                    itemContent(item, Modifier.weight(1f).fillMaxHeight())
                }
                repeat(safeColumns - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}
