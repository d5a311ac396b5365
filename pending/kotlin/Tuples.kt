@file:JvmName("AppTuplesKt")

package kotlin

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject as FastJsonObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PaymentCreationPurpose
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldPhase
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.packageinstall.CoreApkSignerIdentity
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.usb.UsbPrinterDeviceInfo
import com.selvero.xyxpos.core.ui.battery.CoreBatteryState
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageRouteResolver
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery

import java.math.BigDecimal
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.text.requiresPersistentDelivery
import kotlin.text.resolveBusinessMessageTargetSns
import kotlin.text.shouldRelayIncomingBusinessMessage
import kotlin.time.Duration
import kotlin.time.DurationUnit

import okio.AsyncTimeout

import org.json.JSONObject

@Volatile
@JvmField
var requireAllowed: (() -> Unit)? = null


@Composable
fun CoreBatteryIndicator(
    modifier: Modifier,
    state: CoreBatteryState,
    outlineColor: Color,
    lowColor: Color = Color(0xFFF75A36),
    fillColor: Color = Color(0xFF49C69D),
    lowThreshold: Int = 20
) {
    Canvas(modifier) {
        // With no level, nothing is drawn, not even the outline.
        val batteryLevel = state.level ?: return@Canvas
        val lineWidth = 1.5.dp.toPx()
        val capWidth = 2.dp.toPx()
        val bodyWidth = size.width - capWidth
        drawRoundRect(
            outlineColor,
            topLeft = Offset(lineWidth / 2, lineWidth / 2),
            size = Size(bodyWidth - lineWidth, size.height - lineWidth),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(lineWidth)
        )
        drawRect(
            outlineColor,
            topLeft = Offset(bodyWidth, size.height * 0.3f),
            size = Size(capWidth, size.height * 0.4f)
        )
        val barInset = lineWidth * 2
        // The width uses a clamped level, but the low colour compares the raw level. For example,
        // level 50 fills half the width inside the 3 dp insets.
        val barWidth = (bodyWidth - barInset * 2) * (batteryLevel.coerceIn(0, 100) / 100f)
        drawRect(
            if (batteryLevel <= lowThreshold) lowColor else fillColor,
            topLeft = Offset(barInset, barInset),
            size = Size(barWidth, size.height - barInset * 2)
        )
    }
}

fun addMillisWithoutOverflow(millis: Long, otherMillis: Long): Long {
    // When both values are finite, the sum is clamped, so 4611686018427387900 + 10 gives
    // 4611686018427387903.
    if (millis != 4611686018427387903L && millis != -4611686018427387903L) {
        if (otherMillis != 4611686018427387903L && otherMillis != -4611686018427387903L) {
            return (millis + otherMillis).coerceIn(-4611686018427387903L, 4611686018427387903L)
        }
        // A finite value plus an infinite one gives that infinity.
        return otherMillis
    }
    // Infinite plus a finite value or an infinity of the same sign stays as is
    if (-4611686018427387903L < otherMillis && otherMillis < 4611686018427387903L || (otherMillis xor millis) >= 0L) {
        return millis
    }
    return 9223372036854759646L
}

fun applyIndependentRows(
    rows: List<Map<String, Any?>>,
    keyOf: (Map<String, Any?>) -> String,
    apply: (Map<String, Any?>) -> Unit,
    recordFailure: (List<Map<String, Any?>>, Exception) -> Unit
) {
    // A row whose key cannot be computed is reported on its own. Every other row is grouped by
    // key, keeping the order in which keys first appear.
    rows
        .mapNotNull { row ->
            try {
                keyOf(row) to row
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (exception: Exception) {
                recordFailure(listOf(row), exception)
                null
            }
        }
        .groupBy({ it.first }, { it.second })
        .values
        .mapNotNull { groupedRows ->
            try {
                // When two or more rows share a key, none of them is applied, and the whole group
                // goes to recordFailure.
                require(groupedRows.size == 1) { "库存主数据包含重复目标" }
                apply(groupedRows.single())
                Unit
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (exception: Exception) {
                recordFailure(groupedRows, exception)
                null
            }
        }
}


@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
@Throws(InterruptedException::class)
fun awaitTimeout(): AsyncTimeout? {
    // wait() needs the AsyncTimeout class monitor, so callers must hold it.
    val node = AsyncTimeout.head!!.next
    if (node == null) {
        val startNs = System.nanoTime()
        (AsyncTimeout::class.java as java.lang.Object).wait(AsyncTimeout.IDLE_TIMEOUT_MILLIS)
        return if (AsyncTimeout.head!!.next == null && System.nanoTime() - startNs >= AsyncTimeout.IDLE_TIMEOUT_NANOS) {
            // head is returned as the marker for an idle timeout, not as a timed-out node.
            AsyncTimeout.head // The idle timeout elapsed.
        } else {
            null // The call was either signalled or spuriously woken.
        }
    }

    // A remaining 2500000 ns becomes wait(2, 500000).
    val waitNanos = node.timeoutAt - System.nanoTime()
    if (waitNanos > 0L) {
        // Wait until the timeout elapsed.
        val waitMillis = waitNanos / 1000000L
        (AsyncTimeout::class.java as java.lang.Object).wait(waitMillis, (waitNanos - waitMillis * 1000000L).toInt())
        return null
    }

    // The head of the queue has timed out. Remove 'node' and dispatch its timeout callback.
    AsyncTimeout.head!!.next = node.next
    node.next = null
    return node
}


@OptIn(ExperimentalStdlibApi::class)
fun create(firstKey: Long, secondKey: Long, sourceSn: String, reference: String?, body: String): String {
    // MapSortField makes the hash independent of key order in body. WriteMapNullValue keeps null
    // fields, so {"a":null} and {} hash differently. The same five inputs always give the same id.
    val canonical = JSON.toJSONString(
        listOf(
            firstKey,
            secondKey,
            sourceSn,
            reference,
            JSON.parseObject(body)
        ),
        SerializerFeature.MapSortField,
        SerializerFeature.WriteMapNullValue
    )
    val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
    // 32 digest bytes become 64 hex characters after the prefix.
    return "member-recharge-" + digest.toHexString()
}

@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // Compiled suspend lambdas create their continuation directly. Any other lambda is wrapped in
    // a small state machine.
    if (this is BaseContinuationImpl) {
        return create(receiver, completion)
    }
    val context = completion.context
    return if (context === EmptyCoroutineContext) {
        createCoroutineUninterceptedFromSuspend3(completion, receiver, this as Function2<Any?, Any?, Any?>)
    } else {
        createCoroutineUninterceptedFromSuspend4(completion, context, this as Function2<Any?, Any?, Any?>, receiver)
    }
}

fun JSONObject.decodeCoreRiskHold(holdId: Long): PaymentCreationRiskHold {
    val orderId = getLong("orderId")
    requirePositive(orderId)
    val clientRequestId = getString("clientRequestId")
    clientRequestId.requireNotBlank()
    val orderRevision = getLong("orderRevision")
    require(orderRevision >= 0L) { "支付风险锁订单修订不能小于零" }
    val amount = BigDecimal(getString("amount"))
    // An unknown source or purpose value throws NoSuchElementException, and an unknown phase
    // throws IllegalArgumentException.
    val source = PaymentRequestSource.entries.first { it.value == getString("source") }
    val purpose = PaymentCreationPurpose.entries.first { it.value == getString("purpose") }
    val requestFingerprint = getString("requestFingerprint")
    val phase = PaymentCreationRiskHoldPhase.valueOf(getString("phase"))
    // An absent key and an explicit null, as written by encodeCoreRiskHold, both give null.
    val remotePaymentId = if (!isNull("remotePaymentId") && has("remotePaymentId")) {
        getLong("remotePaymentId")
    } else {
        null
    }
    return PaymentCreationRiskHold(
        holdId,
        orderId,
        clientRequestId,
        orderRevision,
        amount,
        source,
        purpose,
        requestFingerprint,
        phase,
        remotePaymentId
    )
}

/**
 * Keys and enum names must match encodePaymentRequest.
 */
fun JSONObject.decodePaymentRequest(): OrderPaymentSessionRequest {
    val frozenOrderRevision = getInt("frozenOrderRevision")
    require(frozenOrderRevision >= 0) { "支付租约冻结订单版本无效" }
    val frozenOrder = OrderPaymentMutationSnapshot(frozenOrderRevision, getString("canonicalRemainingAmount"))
    val requestedAmount = getString("requestedAmount")
    val amountMode = getString("amountMode").let(OrderPaymentRequestAmountMode::valueOf)
    val currencyScale = getInt("currencyScale")
    val currencyCalculation = getString("currencyCalculation").let(ShopCurrencyCalculation::valueOf)
    val requestedMinorUnit = getLong("requestedMinorUnit")
    val remainingMinorUnit = getLong("remainingMinorUnit")
    return OrderPaymentSessionRequest(
        frozenOrder,
        requestedAmount,
        amountMode,
        currencyScale,
        currencyCalculation,
        requestedMinorUnit,
        remainingMinorUnit
    )
}

// Millisecond durations are stored with the lowest bit set
fun durationOfMillis(normalMillis: Long): Duration = Duration((normalMillis shl 1) + 1L)

/**
 * holdId is not written, and the decoder takes it as a parameter. toPlainString keeps the amount
 * free of exponent notation.
 */
fun encodeCoreRiskHold(hold: PaymentCreationRiskHold): JSONObject {
    return JSONObject().put("orderId", hold.orderId)
        .put("clientRequestId", hold.clientRequestId)
        .put("orderRevision", hold.orderRevision)
        .put("amount", hold.amount.toPlainString())
        .put("source", hold.source.value)
        .put("purpose", hold.purpose.value)
        .put("requestFingerprint", hold.requestFingerprint)
        .put("phase", hold.phase.name)
        .put("remotePaymentId", hold.remotePaymentId ?: JSONObject.NULL)
}

fun encodePaymentRequest(request: OrderPaymentSessionRequest): JSONObject {
    return JSONObject()
        .put("frozenOrderRevision", request.frozenOrder.orderRevision)
        .put("canonicalRemainingAmount", request.frozenOrder.canonicalRemainingAmount)
        .put("requestedAmount", request.requestedAmount)
        .put("amountMode", request.amountMode.name)
        .put("currencyScale", request.currencyScale)
        .put("currencyCalculation", request.currencyCalculation.name)
        .put("requestedMinorUnit", request.requestedMinorUnit)
        .put("remainingMinorUnit", request.remainingMinorUnit)
}

/**
 * Each entry is the lowercase hex SHA-256 of one certificate, and identical certificates collapse
 * into one entry.
 */
fun Array<Signature>.fingerprints(): Set<String> =
    map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("", transform = { "%02x".format(it) })
    }.toSet()


fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() ?: this

fun isPrinter(device: UsbPrinterDeviceInfo): Boolean {
    val manufacturerName = device.manufacturerName
    val productName = device.productName
    // A device is a printer if it reports the printer class or is given a known output type.
    // Otherwise the names and vendor ids below are checked.
    if (device.printerClass ||
        outputType(productName, manufacturerName, device.ieee1284DeviceId) != PrinterOutputType.UNKNOWN
    ) return true
    val text = "${productName.orEmpty()} ${manufacturerName.orEmpty()}"
    if (Regex("""(?i)\b(?:printer|thermal|label|receipt|sprt|xprinter|gprinter)\b|打印|列印""").containsMatchIn(text)) return true
    val vendorId = device.vendorId
    return vendorId == 0x6868 || vendorId == 0x4B43 && device.productId == 0x3538
}

fun SettingSection.localSnapshotParts(): List<SettingLocalSnapshotPart> =
    when (ordinal) {
        0 -> listOf(SettingLocalSnapshotPart.SYSTEM)
        1 -> listOf(
            SettingLocalSnapshotPart.SYSTEM,
            SettingLocalSnapshotPart.BUSINESS_FLOW,
            SettingLocalSnapshotPart.BUSINESS_PREFERENCES,
            SettingLocalSnapshotPart.TABLE_AREA
        )
        2 -> listOf(
            SettingLocalSnapshotPart.SYSTEM,
            SettingLocalSnapshotPart.KDS_TIMEOUT,
            SettingLocalSnapshotPart.KDS_STATION
        )
        5 -> listOf(SettingLocalSnapshotPart.CASH_DRAWER)
        9 -> listOf(SettingLocalSnapshotPart.CUSTOMER_DISPLAY)
        10 -> listOf(SettingLocalSnapshotPart.ABOUT)
        else -> emptyList()
    }

/**
 * An absent key, an explicit null and a blank string all give null.
 */
fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key) || !has(key)) null else getString(key).takeIf { it.isNotBlank() }

fun outputType(
    product: String?,
    manufacturer: String?,
    deviceId: String?
): PrinterOutputType {
    // This parses "KEY:value;" pairs, for example "MFG:X;CMD:ESC/POS;MDL:Y". Keys are uppercased,
    // and a field with no colon or an empty key is dropped.
    val fields = deviceId.orEmpty()
        .split(';')
        .mapNotNull { field ->
            val separator = field.indexOf(':')
            if (separator < 1) {
                null
            } else {
                field.substring(0, separator).trim().uppercase(Locale.ROOT) to field.substring(separator + 1).trim()
            }
        }
        .toMap()
    val commands = fields["CMD"] ?: fields["COMMAND SET"]
    val identity = listOf(product, fields["MDL"], fields["MODEL"])
        .filterNotNull()
        .joinToString(" ")
        .uppercase(Locale.ROOT)
    val labelIdentity = Regex("""(?i)(?:\blabel\b|标签|標籤|\btspl2?\b)""").containsMatchIn(identity)
    // Order matters. Once any non-blank command set is reported, the model-name rules below it are
    // never reached.
    return when {
        // identity is uppercased, so the regexes without (?i) still match lowercase input.
        Regex("""\bTM[ -]?(?:L90|L100)\b""").containsMatchIn(identity) -> PrinterOutputType.UNKNOWN
        commands != null && Regex("""(?i)\bTSPL2?\b""").containsMatchIn(commands) ->
            if (Regex("""(?i)\bESC\b""").containsMatchIn(commands)) PrinterOutputType.UNKNOWN else PrinterOutputType.LABEL
        commands != null && Regex("""(?i)ESC[ /_-]?POS""").containsMatchIn(commands) ->
            if (labelIdentity) PrinterOutputType.UNKNOWN else PrinterOutputType.RECEIPT
        commands != null && commands.isNotBlank() -> PrinterOutputType.UNKNOWN
        Regex("""\bTSPL2?\b""").containsMatchIn(identity) -> PrinterOutputType.LABEL
        labelIdentity -> PrinterOutputType.UNKNOWN
        Regex("""\b(?:TM|EU)[ -]?(?:M30(?:II|III)?(?:-H|-S|-SL|-NT)?|T20(?:II|III|IV|X)?|T88(?:IV|V|VI|VII))\b""").containsMatchIn(identity) -> PrinterOutputType.RECEIPT
        Regex("""\bRP(?:80|802|803|804|807|808|809|811|815|820|850)\b""").containsMatchIn(identity) -> PrinterOutputType.RECEIPT
        Regex("""\b(?:XP[ -]?Q(?:200|800)|GP[ -]?(?:58130IIC|U80300I|L80250II))\b""").containsMatchIn(identity) -> PrinterOutputType.RECEIPT
        else -> {
            // The manufacturer is consulted only in this last fallback.
            val combined = "$identity ${manufacturer.orEmpty()}".uppercase(Locale.ROOT)
            if (Regex("""\bRECEIPT\b|小票|ESC[ /_-]?POS|\bPOS[- ](?:58|80)\b|\bRP58\b""").containsMatchIn(combined)) PrinterOutputType.RECEIPT else PrinterOutputType.UNKNOWN
        }
    }
}

fun requirePositive(value: Long) {
    require(value > 0L) { "支付租约消息数字字段必须大于零" }
}

fun String.requireNotBlank() {
    require(isNotBlank()) { "支付租约消息字段不能为空" }
}

fun resolve(context: Context): String {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
    }
    val versionName = packageInfo.versionName.orEmpty().trim()
    // This throws IllegalStateException when the name is blank or the code is not positive.
    check(versionName.isNotEmpty() && versionCode > 0L) {
        "安装包版本无效 package=${context.packageName} name=$versionName code=$versionCode"
    }
    return "$versionName.$versionCode"
}

fun BusinessMessage.resolveBusinessReplayTargetSns(
    allSnsSet: Set<String>,
    connectedTerminalSns: List<String>,
    snapshotExcludesPrimaryTerminal: Boolean?
): List<String> {
    val fallbackTargetSns = resolveBusinessMessageTargetSns(
        this,
        connectedTerminalSns,
        emptyList(),
        BusinessMessageRouteResolver,
        snapshotExcludesPrimaryTerminal
    )
    // An explicit false, a type that is not persistent or not relayed, or an empty known set all
    // keep plain routing.
    if (snapshotExcludesPrimaryTerminal == false ||
        !requiresPersistentDelivery(type) ||
        !shouldRelayIncomingBusinessMessage(type) ||
        allSnsSet.isEmpty()
    ) {
        return fallbackTargetSns
    }
    if (type in ReplicaSnapshotDelivery.coveredTypes) {
        // Types covered by replica snapshots are only replayed to known terminals
        return fallbackTargetSns.filter(allSnsSet::contains)
    }
    // Targets are re-resolved as if addressed to every known terminal. Plain routing results come
    // first and duplicates are dropped.
    val originTargetSns = resolveBusinessMessageTargetSns(
        copy(targetSns = allSnsSet),
        connectedTerminalSns,
        emptyList(),
        BusinessMessageRouteResolver,
        true
    )
    return (fallbackTargetSns + originTargetSns).distinct()
}

@Suppress("DEPRECATION")
fun PackageInfo.signerIdentity(): CoreApkSignerIdentity {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // A null signingInfo gives empty fingerprint sets.
        val signingInfo: SigningInfo? = signingInfo
        val multipleSigners = signingInfo != null && signingInfo.hasMultipleSigners()
        val contentSigners = (signingInfo?.apkContentsSigners ?: emptyArray()).fingerprints()
        // With several signers, content signers are used as the required set. A single signer is
        // checked against its signing certificate history instead.
        val requiredSigners = if (multipleSigners) {
            contentSigners
        } else {
            (signingInfo?.signingCertificateHistory ?: emptyArray()).fingerprints()
        }
        return CoreApkSignerIdentity(contentSigners, requiredSigners, multipleSigners)
    }
    // Before API 28 the signatures array is used for both sets. Because fingerprints are a set,
    // duplicate certificates do not count as several signers.
    val signers = (signatures ?: emptyArray()).fingerprints()
    return CoreApkSignerIdentity(signers, signers, signers.size > 1)
}

/**
 * The getXValue calls give 0 or false for missing keys, while getLong and getInteger keep null.
 */
fun FastJsonObject.ticket(): DiningQueueTicket = DiningQueueTicket(
    getString("id"),
    getLongValue("shopId"),
    getLongValue("queueId"),
    getString("queueName"),
    getString("number"),
    getIntValue("guests"),
    getString("phone"),
    getLongValue("issuedAt"),
    getBooleanValue("selfService"),
    getString("status"),
    getLongValue("position"),
    getIntValue("calls"),
    getLong("closedAt"),
    getLong("deskId"),
    getString("deskName"),
    getLong("deskRecordId"),
    getIntValue("issuedAhead"),
    getInteger("issuedAvailableDeskCount")
)

public infix fun <A, B> A.to(that: B): Pair<A, B> = Pair(this, that)

fun Long.toDuration(unit: DurationUnit): Duration {
    val sourceTimeUnit = unit.timeUnit
    val nanosTimeUnit = DurationUnit.NANOSECONDS.timeUnit
    // Largest value of this unit that still fits into the nanosecond range
    val maxInUnit = sourceTimeUnit.convert(4611686018426999999L, nanosTimeUnit)
    if (-maxInUnit <= this && this <= maxInUnit) {
        // Nanosecond durations keep the lowest bit clear, so 3 seconds becomes 3000000000 ns and
        // is stored as 6000000000.
        return Duration(nanosTimeUnit.convert(this, sourceTimeUnit) shl 1)
    }
    val millisUnit = DurationUnit.MILLISECONDS
    // Units of a millisecond or coarser that overflow the nanosecond range are stored as saturated
    // milliseconds.
    if (unit >= millisUnit) {
        val sign = java.lang.Long.signum(this).toLong()
        // Long.MIN_VALUE is nudged up by one so Math.abs cannot overflow back to a negative value.
        var magnitude = Math.abs(if (this < -9223372036854775807L) -9223372036854775807L else this)
        val millisMultiplier = when (unit) {
            DurationUnit.MILLISECONDS -> 1L
            DurationUnit.SECONDS -> 1000L
            DurationUnit.MINUTES -> 60000L
            DurationUnit.HOURS -> 3600000L
            DurationUnit.DAYS -> 86400000L
            else -> throw IllegalStateException("Wrong unit for millisMultiplier: $unit")
        }
        // Multiply, saturating at the largest millisecond value
        if (magnitude != 0L) {
            if (magnitude == 1L) {
                magnitude = if (millisMultiplier <= 4611686018427387903L) millisMultiplier else 4611686018427387903L
            } else if (millisMultiplier == 1L) {
                if (magnitude > 4611686018427387903L) {
                    magnitude = 4611686018427387903L
                }
            } else {
                // The sum of both bit lengths bounds the product: below 63 it fits within
                // ±4611686018427387903, at 63 it fits in a Long but may exceed that bound, above
                // 63 it surely exceeds it. For example, 200000000 days has 28 bits and 86400000
                // has 27, so 55 bits means a direct multiply.
                val bits = 128 - java.lang.Long.numberOfLeadingZeros(magnitude) -
                    java.lang.Long.numberOfLeadingZeros(millisMultiplier)
                if (bits < 63) {
                    magnitude *= millisMultiplier
                } else if (bits <= 63) {
                    magnitude *= millisMultiplier
                    if (magnitude > 4611686018427387903L) {
                        magnitude = 4611686018427387903L
                    }
                } else {
                    magnitude = 4611686018427387903L
                }
            }
        }
        return durationOfMillis(sign * magnitude)
    }
    // Nanosecond and microsecond values outside the nanosecond range are truncated to milliseconds
    // and then clamped.
    return durationOfMillis(
        millisUnit.timeUnit.convert(this, sourceTimeUnit).coerceIn(-4611686018427387903L, 4611686018427387903L)
    )
}


@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).wrapWithContinuationImpl(receiver: R, completion: Continuation<T>): Any? {
    val coroutineContext = completion.context
    val wrapped = if (coroutineContext === EmptyCoroutineContext)
        createSimpleCoroutineForSuspendFunction1(completion)
    else
        createSimpleCoroutineForSuspendFunction2(completion, coroutineContext)
    // The return value is whatever the lambda returns, including the suspension marker.
    return (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, wrapped)
}

@Composable
fun CoreText.resolve(): String {
    return when (this) {
        is CoreText.Raw -> value
        is CoreText.Resource -> {
            // Nested CoreText is resolved recursively, and null arguments become empty strings.
            val resolvedArguments = arguments.map { argument ->
                when (argument) {
                    is CoreText -> argument.resolve()
                    null -> ""
                    else -> argument
                }
            }.toTypedArray()
            stringResource(id, *resolvedArguments)
        }
    }
}

fun CoreText.resolve(context: Context): String {
    return when (this) {
        is CoreText.Raw -> value
        is CoreText.Resource -> {
            val resolvedArguments = arguments
                .map { argument ->
                    when (argument) {
                        is CoreText -> argument.resolve(context)
                        null -> ""
                        else -> argument
                    }
                }
                .toTypedArray()
            context.getString(id, *resolvedArguments)
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun createSimpleCoroutineForSuspendFunction1(
    uncompletion: Continuation<*>
): BaseContinuationImpl = object : ContinuationImpl(uncompletion as Continuation<Any?>) {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow() // just rethrow exception if it is there
        return null // do nothing
    }
}

@Suppress("UNCHECKED_CAST")
private fun createSimpleCoroutineForSuspendFunction2(
    uncompletion: Continuation<*>,
    coroutineContext: CoroutineContext
): BaseContinuationImpl = object : ContinuationImpl(uncompletion as Continuation<Any?>, coroutineContext) {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow() // just rethrow exception if it is there
        return null // do nothing
    }
}

@Suppress("UNCHECKED_CAST")
private fun createCoroutineUninterceptedFromSuspend3(completion: Continuation<*>, receiver: Any?, function: Function2<Any?, Any?, Any?>): Continuation<Unit> =
    object : ContinuationImpl(completion as Continuation<Any?>, EmptyCoroutineContext) {
        private var label = 0
        // Label 0 starts the function, label 1 passes its result through, and any later resume is
        // an error.
        override fun invokeSuspend(result: Result<Any?>): Any? =
            when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow() // Rethrow exception if trying to start with exception
                    function(receiver, this)
                }
                1 -> {
                    label = 2
                    result.getOrThrow() // this is the result if the uncompletion resumed normally
                }
                else -> error("This coroutine had already completed")
            }
    }

@Suppress("UNCHECKED_CAST")
private fun createCoroutineUninterceptedFromSuspend4(completion: Continuation<*>, coroutineContext: CoroutineContext, function: Function2<Any?, Any?, Any?>, receiver: Any?): Continuation<Unit> =
    object : ContinuationImpl(completion as Continuation<Any?>, coroutineContext) {
        private var label = 0
        override fun invokeSuspend(result: Result<Any?>): Any? =
            when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow() // Rethrow exception if trying to start with exception
                    function(receiver, this)
                }
                1 -> {
                    label = 2
                    result.getOrThrow() // this is the result if the uncompletion resumed normally
                }
                else -> error("This coroutine had already completed")
            }
    }
