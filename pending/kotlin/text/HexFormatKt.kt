@file:JvmName("AppHexFormatKt")

/*
 * Gathers loosely related helpers for a point-of-sale app, and they share no state. The Compose
 * pieces at the top render a staff-authorization user picker, auto-sized selection text and
 * keyword-highlighted names. The goods dictionary mappers turn raw rows into entities, and each
 * one checks the shop and the id before it reads any field. Response parsing runs from parse to
 * requireSuccess to requireBooleanSuccess, and each step adds a stricter check. Business-message
 * routing resolves target sns from peers and message type, then dispatches sends and collects
 * per-target results. Locale, resource and version helpers wrap Android configuration APIs.
 */
package kotlin.text

import com.selvero.xyxpos.core.data.order.boolean
import android.app.LocaleManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.TypedArray
import android.database.sqlite.SQLiteException
import android.graphics.drawable.Drawable
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.UiApplier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.GoodsUnitEntity
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierProjection
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreApiBusinessException
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.CoreParsedResponse
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.CoreStaffAuthorizationUserUiState
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.message.BusinessMessageRouteResolver
import com.selvero.xyxpos.sync.message.BusinessMessageTargetSendResult
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseState
import com.selvero.xyxpos.core.network.Preconditions
import com.printer.sdk.utils.XLog

import io.reactivex.plugins.RxJavaPlugins

import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

/**
 * Forces full width and passes everything to CoreAutoSizeText with the ACTION role, with fixed
 * values 1 and 0 in the slots around maxLines. maxLines is clamped to at least 1, so a caller
 * passing 0 or -2 still gets one line.
 */
@Composable
fun CoreEqualWidthSelectionText(
    text: String,
    modifier: Modifier = Modifier,
    minSize: TextUnit,
    maxSize: TextUnit,
    stepSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.Center,
    maxLines: Int = 3,
    style: TextStyle = TextStyle.Default
) {
    CoreAutoSizeText(
        text,
        modifier.fillMaxWidth(),
        minSize,
        maxSize,
        stepSize,
        fontWeight,
        textAlign,
        1,
        if (maxLines >= 1) maxLines else 1,
        0,
        style,
        CoreAutoSizeTextRole.ACTION
    )
}

/**
 * The caller owns all state. The keyword is passed in and edits are reported through
 * onKeywordChange, so the field only updates when the caller feeds the new keyword back. One
 * PermissionUserCard is rendered per user, in list order.
 */
@Composable
fun CoreStaffAuthorizationUserDialog(
    keyword: String,
    users: List<CoreStaffAuthorizationUserUiState>,
    selectedSn: String?,
    onKeywordChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSelectUser: (CoreStaffAuthorizationUserUiState) -> Unit
) {
    // remember keeps the same FocusRequester across recompositions, so the modifier below stays
    // attached to one requester.
    val searchFocusRequester = remember { FocusRequester() }
    // The controller can be null when no software keyboard is available, which is why hide() is
    // called with a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    Preconditions.CoreAuthorizationDialogFrame(onDismiss) {
        Column(modifier = Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = keyword,
                onValueChange = onKeywordChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(searchFocusRequester),
                singleLine = true
            )
            // A null selectedSn is turned into an empty string, because the card's parameter is
            // non-null.
            users.forEach { user ->
                PermissionUserCard(user, selectedSn.orEmpty()) {
                    // Hiding the keyboard before handing the user back keeps the soft keyboard
                    // from staying open over whatever the selection leads to.
                    keyboardController?.hide()
                    onSelectUser(user)
                }
            }
        }
    }
}

/**
 * Draws a full-width, clickable rounded surface holding the user's name on one line, with an
 * ellipsis when it is too long. A null state shows empty text instead of failing.
 */
@Composable
fun PermissionUserCard(
    state: CoreStaffAuthorizationUserUiState?,
    selectedSn: String,
    onClick: () -> Unit
) {
    // The corner radius goes through the sdp helper, so it scales the same way as the app's other
    // dimensions.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.sdp()),
        color = Color(0xFFF4F4F5)
    ) {
        Text(
            text = state?.name.orEmpty(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// 含非 ASCII 字符或字母时视为区分大小写
private fun isCaseSensitive(value: String): Boolean {
    for (c in value) {
        if (c >= '\u0080' || Character.isLetter(c)) {
            return true
        }
    }
    return false
}

/**
 * Splits the text into plain runs and coloured match runs, searching case-insensitively. Matched
 * characters keep the text's own casing. For example, text "Alice Lee" with keyword " li " trims
 * to "li" and matches at index 1, giving "A" + coloured "li" + "ce Lee".
 */
fun buildPermissionHighlightedText(
    text: String,
    keyword: String
): AnnotatedString {
    // Trimming means stray spaces typed into the search field still allow matches.
    val normalizedKeyword = keyword.trim()
    // This guard is required. An empty keyword would match at every start index and advance start
    // by zero, so the loop would never end.
    if (normalizedKeyword.isBlank() || text.isBlank()) {
        return AnnotatedString(text)
    }
    return buildAnnotatedString {
        var start = 0
        while (start < text.length) {
            // ignoreCase makes "LI" find "li", while the appended substring below still comes from
            // the original text.
            val matchIndex = text.indexOf(normalizedKeyword, startIndex = start, ignoreCase = true)
            if (matchIndex < 0) {
                append(text.substring(start))
                break
            }
            append(text.substring(start, matchIndex))
            withStyle(SpanStyle(color = Color(0xFFFF690A))) {
                append(text.substring(matchIndex, matchIndex + normalizedKeyword.length))
            }
            // Jumping past the whole match keeps matches from overlapping. For "aaa" with keyword
            // "aa", only the first two characters are highlighted.
            start = matchIndex + normalizedKeyword.length
        }
    }
}

/**
 * The shop check runs first, so a row from another shop fails before any field is read. shopId is
 * taken from the argument, not the row, and the other fields are read through Preconditions
 * helpers by key name.
 */
fun category(row: Map<String, Any?>, shopId: Long): GoodsCategoryEntity {
    row.requireShop(shopId)
    return GoodsCategoryEntity(
        id = row.requiredId(),
        pid = Preconditions.long(row, "pid"),
        name = Preconditions.text(row, "name"),
        status = Preconditions.boolean(row, "status"),
        sort = Preconditions.integer(row, "sort"),
        level = Preconditions.integer(row, "level"),
        shopId = shopId
    )
}

/**
 * Needs at least one selector; an empty vararg throws IllegalArgumentException. compareValuesBy
 * tries the selectors in order and returns the first non-zero result.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun <T> compareBy(vararg selectors: (T) -> Comparable<*>?): Comparator<T> {
    require(selectors.size > 0)
    return Comparator { a, b -> compareValuesBy(a, b, *selectors) }
}

/**
 * Identical references, including two nulls, compare equal, and a null always sorts before a
 * non-null value.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun compareValues(a: Comparable<Any?>?, b: Comparable<Any?>?): Int {
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    return a.compareTo(b)
}

/**
 * Reads the fields with the strict JSONObject getters, so a missing action, ticketId, guests,
 * phone, selfService or id throws JSONException. Only confirmedQueueClear is optional and defaults
 * to false. action must exactly match an enum constant name, or valueOf throws
 * IllegalArgumentException.
 */
fun decode(body: JSONObject): DiningQueueCommand {
    val action = DiningQueueCommandAction.valueOf(body.getString("action"))
    val ticketId = body.getString("ticketId")
    val guests = body.getInt("guests")
    val phone = body.getString("phone")
    val selfService = body.getBoolean("selfService")
    val id = body.getString("id")
    val confirmedQueueClear = body.optBoolean("confirmedQueueClear")
    return DiningQueueCommand(
        action,
        ticketId,
        guests,
        phone,
        selfService,
        id,
        confirmedQueueClear
    ).also {
        // Parsing the id and formatting it back must reproduce the exact input, so only canonical
        // lower-case UUID text passes. An upper-case UUID parses but fails this check. An empty
        // ticketId is accepted without a check.
        require(UUID.fromString(id).toString() == id)
        require(ticketId.isEmpty() || UUID.fromString(ticketId).toString() == ticketId)
    }
}

/**
 * Returns one result per target in the same order as targetSns, because map followed by awaitAll
 * keeps positions. The helper turns ordinary send failures into false results, so one failing
 * target does not abort the others.
 */
internal fun dispatchBusinessMessageTargets(
    targetSns: List<String>,
    contextFunction: (String) -> String,
    sendFunction: (String) -> Boolean
): List<BusinessMessageTargetSendResult> {
    // An empty list or a single target is sent on the calling thread, with no coroutine setup.
    if (targetSns.size <= 1) {
        return targetSns.map { targetSn ->
            dispatchBusinessMessageTargetsSendTarget(
                sendFunction = sendFunction,
                contextFunction = contextFunction,
                targetSn = targetSn
            )
        }
    }

    // runBlocking holds the caller's thread until every concurrent send on the IO dispatcher has
    // finished.
    return runBlocking {
        targetSns.map { targetSn ->
            async(Dispatchers.IO) {
                dispatchBusinessMessageTargetsSendTarget(
                    sendFunction = sendFunction,
                    contextFunction = contextFunction,
                    targetSn = targetSn
                )
            }
        }.awaitAll()
    }
}

/**
 * A send that returns normally reports its own Boolean. CancellationException is rethrown, so
 * cancelling the surrounding runBlocking still stops the sends. Any other exception is logged and
 * becomes a false result.
 */
private fun dispatchBusinessMessageTargetsSendTarget(
    sendFunction: (String) -> Boolean,
    contextFunction: (String) -> String,
    targetSn: String
): BusinessMessageTargetSendResult {
    return try {
        BusinessMessageTargetSendResult(targetSn, sendFunction(targetSn))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // contextFunction runs only on failure. If it throws too, its error is attached as
        // suppressed to the send error and a fixed placeholder takes its place in the log.
        val targetContext = try {
            contextFunction(targetSn)
        } catch (contextError: Exception) {
            error.addSuppressed(contextError)
            "failure_context_unavailable"
        }
        // The log entry holds the sn, the context text and the full stack trace of the send error,
        // including any suppressed context error.
        CoreErrorLogStore.create(
            "business_target_failed",
            "sn=$targetSn $targetContext failure=${error.stackTraceToString()}",
            false
        )
        BusinessMessageTargetSendResult(targetSn, false)
    }
}


/**
 * A resource reference is resolved through AppCompatResources first. getResourceId returns 0 when
 * the attribute is not a reference. The TypedArray's own value is used for inline values and
 * whenever AppCompatResources returns null.
 */
fun getColorStateList(
    context: Context,
    attributes: TypedArray,
    index: Int
): ColorStateList? {
    if (attributes.hasValue(index)) {
        val resId = attributes.getResourceId(index, 0)
        if (resId != 0) {
            AppCompatResources.getColorStateList(context, resId)?.let {
                return it
            }
        }
    }
    return attributes.getColorStateList(index)
}

/**
 * Uses the same order as getColorStateList: an AppCompatResources lookup by resource id first,
 * then the TypedArray's own drawable.
 */
fun getDrawable(context: Context, attributes: TypedArray, index: Int): Drawable? {
    if (attributes.hasValue(index)) {
        val resourceId = attributes.getResourceId(index, 0)
        if (resourceId != 0) {
            AppCompatResources.getDrawable(context, resourceId)?.let { return it }
        }
    }
    return attributes.getDrawable(index)
}



/**
 * Follows the same shop-then-id checks as the other mappers. The audit fields are looked up under
 * both the snake_case and camelCase key names, so rows from either naming style map the same way.
 */
fun ingredientCategory(
    row: Map<String, Any?>,
    l: Long
): GoodsIngredientCategoryEntity {
    row.requireShop(l)
    return GoodsIngredientCategoryEntity(
        id = row.requiredId(),
        name = Preconditions.text(row, "name"),
        shopId = l,
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime")
    )
}

/**
 * Walks the cause chain and returns true only if some link is a transport failure and no link is
 * disqualifying. For example, an IOException caused by an SQLiteException first sets result, then
 * returns false when it reaches the SQLiteException.
 */
internal fun isBackendTransportFailure(error: Exception): Boolean {
    var current: Throwable? = error
    // An identity-based set makes visited.add return false when the same Throwable object comes
    // back, which ends the loop on cyclic cause chains.
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var result = false
    while (current != null && visited.add(current)) {
        when (current) {
            is CancellationException,
            is SQLiteException,
            is CoreApiBusinessException -> return false
            is CoreNetworkException -> {
                // Only CONNECT and TIMEOUT network errors count as transport failures. Any other
                // network error type rejects the whole chain at once.
                if (current.errorType !in setOf(CoreNetworkErrorType.CONNECT, CoreNetworkErrorType.TIMEOUT)) {
                    return false
                }
                result = true
            }

            is IOException,
            is TimeoutException -> result = true
        }
        current = current.cause
    }
    return result
}

/**
 * A font scale of 1.3 or more returns true, so 1.3 does and 1.15 does not.
 */
fun Context.isFontScaleAtLeast1_3() =
    resources.configuration.fontScale >= 1.3f

/**
 * The label type and name are read as text, and createBy and createTime accept both camelCase and
 * snake_case keys. The shop and id rules from requireShop and requiredId apply first.
 */
fun label(
    row: Map<String, Any?>,
    shopId: Long
): GoodsLabelEntity {
    row.requireShop(shopId)
    return GoodsLabelEntity(
        id = row.requiredId(),
        type = Preconditions.text(row, "type"),
        name = Preconditions.text(row, "name"),
        shopId = shopId,
        createBy = Preconditions.text(row, "createBy", "create_by"),
        createTime = Preconditions.text(row, "createTime", "create_time")
    )
}

/**
 * This overload always uses the synchronized implementation.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)

/**
 * The larger of b and c is found first, then compared with a. For (1, 5, 3), larger is 5 and 5 is
 * returned. On ties b wins over c, and a wins over larger.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun <T : Comparable<T>> maxOf(a: T, b: T, c: T): T {
    val larger = if (b < c) c else b
    return if (a >= larger) a else larger
}

/**
 * On a tie the first argument is returned.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun <T : Comparable<T>> minOf(a: T, b: T): T = if (a <= b) a else b

fun practiceCategory(
    row: Map<String, Any?>,
    shopId: Long
): GoodsPracticeCategoryEntity {
    row.requireShop(shopId)
    return GoodsPracticeCategoryEntity(
        id = row.requiredId(),
        name = Preconditions.text(row, "name").orEmpty(),
        sort = Preconditions.integer(row, "sort"),
        shopId = shopId,
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime")
    )
}

/**
 * Runs one control transfer with fixed request parameters and a 250 ms timeout into the caller's
 * buffer. It logs the device, vid, pid, config, interface, requested length, returned count and
 * the received bytes as hex, then returns the raw count.
 */
@OptIn(ExperimentalStdlibApi::class)
private fun readQuery(
    usbProbeConnection: UsbDeviceConnection,
    config: Int, interfaceId: Int, device: UsbDevice, usBbuf: ByteArray
): Int {
    val getDeviceIdLength = usbProbeConnection.controlTransfer(
        /* requestType = */ 161,
        /* request = */ 0,
        /* value = */ config,
        /* index = */ interfaceId,
        /* buffer = */ usBbuf,
        /* length = */ usBbuf.size,
        /* timeout = */ 250
    )

    // The count is clamped to the buffer bounds before hex formatting. A negative transfer result
    // such as -1 gives an empty hex string instead of an invalid range.
    val prettyPrefix = usBbuf.toHexString(
        startIndex = 0,
        endIndex = getDeviceIdLength.coerceIn(0, usBbuf.size),
        format = HexFormat.Default
    )

    CoreLogger.i(
        "UsbPrinterIdentity",
        "GET_DEVICE_ID device=" + device.deviceName +
                " vid=" + device.vendorId +
                " pid=" + device.productId +
                " config=" + config +
                " interface=" + interfaceId +
                " requested=" + usBbuf.size +
                " received=" + getDeviceIdLength +
                " raw=" + prettyPrefix
    )
    return getDeviceIdLength
}

/**
 * Returns true for every type except the listed pickup, credential, reset, bootstrap, heartbeat,
 * acknowledgement and device-management types. Any new enum constant therefore counts as
 * referencing the generation unless it is added here.
 */
fun BusinessMessageType.referencesBusinessDatabaseGeneration(): Boolean =
    this !in setOf(
        BusinessMessageType.PICKUP_REQUEST,
        BusinessMessageType.PICKUP_RESPONSE,
        BusinessMessageType.PICKUP_CALL,
        BusinessMessageType.SHOP_SYNC_CREDENTIALS,
        BusinessMessageType.BUSINESS_DATA_RESET,
        BusinessMessageType.DATABASE_BOOTSTRAP,
        BusinessMessageType.DEVICE_HEARTBEAT,
        BusinessMessageType.DEVICE_HEARTBEAT_ACK,
        BusinessMessageType.BUSINESS_MESSAGE_ACK,
        BusinessMessageType.DEVICE_LIST_CHANGED,
        BusinessMessageType.DEVICE_UNBOUND,
        BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST,
        BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT
    )

/**
 * shopId must be positive and equal the row's deptId or dept_id value. shopId 0 always fails, and
 * a row with deptId 12 passes only for shopId 12. A row without a readable dept value compares
 * unequal and fails.
 */
private fun Map<String, Any?>.requireShop(shopId: Long) {
    require(shopId > 0L && Preconditions.long(this, "deptId", "dept_id") == shopId) {
        "商品字典店铺不匹配 expected=$shopId"
    }
}

/**
 * A missing, unreadable, zero or negative id throws IllegalArgumentException. The message quotes
 * the raw id value to help find the bad row.
 */
private fun Map<String, Any?>.requiredId(): Long =
    Preconditions.long(this, "id")?.takeIf { it > 0L } ?: throw IllegalArgumentException(
        "商品字典身份缺失或无效 id=${Preconditions.value(this, "id")}"
    )

/**
 * These types reach the persistent-outbox peers as well as the shop replica peers in
 * resolveBusinessMessageTargetSns.
 */
internal fun BusinessMessageType.requiresPersistentDelivery(): Boolean =
    this in setOf(
        BusinessMessageType.PICKUP_FACT,
        BusinessMessageType.DINING_QUEUE_CHANGED,
        BusinessMessageType.DEVICE_UNBOUND,
        BusinessMessageType.TABLE_STATUS_CHANGED,
        BusinessMessageType.KDS_ORDER_EVENT,
        BusinessMessageType.KDS_STATE_CHANGED,
        BusinessMessageType.ORDER_REMARK_CHANGED,
        BusinessMessageType.INVENTORY_CHANGED,
        BusinessMessageType.GOODS_CHANGED,
        BusinessMessageType.ORDER_PAYMENT_RESULT,
        BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
        BusinessMessageType.HANDOVER_CHANGED,
        BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
        BusinessMessageType.MEMBER_RECHARGE_CHANGED,
        BusinessMessageType.ORDER_AUDIT_REQUEST,
        BusinessMessageType.ORDER_AUDIT_RESULT,
        BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
        BusinessMessageType.HELD_ORDER_DELETED,
        BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
        BusinessMessageType.BUSINESS_DATA_RESET
    )

/**
 * Every type here is also in requiresPersistentDelivery. DEVICE_UNBOUND, TABLE_STATUS_CHANGED,
 * KDS_ORDER_EVENT, ORDER_REMARK_CHANGED, TABLE_CLEAR_SETTINGS_CHANGED and MEMBER_RECHARGE_CHANGED
 * are persistent but not synchronous.
 */
fun BusinessMessageType.requiresSynchronousOutboxPersistence(): Boolean =
    this in setOf(
        BusinessMessageType.PICKUP_FACT,
        BusinessMessageType.DINING_QUEUE_CHANGED,
        BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
        BusinessMessageType.KDS_STATE_CHANGED,
        BusinessMessageType.ORDER_PAYMENT_RESULT,
        BusinessMessageType.INVENTORY_CHANGED,
        BusinessMessageType.GOODS_CHANGED,
        BusinessMessageType.HANDOVER_CHANGED,
        BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
        BusinessMessageType.ORDER_AUDIT_REQUEST,
        BusinessMessageType.ORDER_AUDIT_RESULT,
        BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
        BusinessMessageType.HELD_ORDER_DELETED,
        BusinessMessageType.BUSINESS_DATA_RESET
    )

fun resolve(context: Context): String {
    val pm = context.packageManager
    var packageInfo: PackageInfo? = null
    try {
        // API 33 and later use the PackageInfoFlags overload; older versions use the int-flags
        // overload.
        packageInfo = if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0L)
            )
        } else {
            pm.getPackageInfo(context.packageName, 0)
        }
    } catch (_: PackageManager.NameNotFoundException) {
    }
    val name = (packageInfo?.versionName ?: "").takeIf { it.isNotBlank() } ?: "--"
    val code = packageInfo?.let {
        // longVersionCode exists from API 28. Earlier versions read the int versionCode and widen
        // it to Long.
        if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong()
    } ?: 0L
    // Both values are fixed literals, so the blank fallback to "--" only matters if they are
    // changed to empty text.
    val env = "PROD".trim().ifBlank { "--" }
    val channel = "OUV".trim().ifBlank { "--" }
    val version = buildString {
        append('V').append(name)
        if (code > 0L) {
            append('.').append(code)
        }
    }
    return "$version-$env-$channel"
}

/**
 * 按消息类型与对端资料解析业务消息的目标 sn，保留输入顺序并按 sn 去重。
 */
internal fun resolveBusinessMessageTargetSns(
    message: BusinessMessage,
    localShopReplicaPeers: List<SyncPeer>,
    localPersistentOutboxPeers: List<SyncPeer>,
    routeResolver: BusinessMessageRouteResolver,
    localIsHost: Boolean? = null
): List<String> {
    val explicitTargets = message.targetSns
    // distinctBy keeps the first peer for each sn. A replica peer is added before an outbox peer,
    // so it wins when both share an sn.
    val ledgerPeers = buildList {
        addAll(localShopReplicaPeers)
        if (message.type.requiresPersistentDelivery()) {
            addAll(localPersistentOutboxPeers)
        }
    }.filter { peer ->
        // 只保留可接收业务消息、同环境且店铺兼容的对端
        XLog.canReceiveBusinessMessages(peer.profile) &&
            peer.profile.environment == CoreSyncEnvironment.current &&
            XLog.isBusinessShopCompatible(message.shopId, peer.profile.shopId)
    }.distinctBy { it.profile.sn }
    // These broadcast types go to every eligible ledger peer, narrowed to the explicit targets
    // when any are given. The result follows ledger order, not the order of targetSns.
    if (message.type == BusinessMessageType.DEVICE_LIST_CHANGED ||
        message.type == BusinessMessageType.DEVICE_UNBOUND ||
        message.type == BusinessMessageType.DEVICE_HEARTBEAT ||
        message.type == BusinessMessageType.BUSINESS_DATA_RESET
    ) {
        val allTargets = ledgerPeers.map { it.profile.sn }
        return if (explicitTargets.isEmpty()) {
            allTargets
        } else {
            allTargets.filter { it in explicitTargets }
        }
    }
    // Acknowledgements and credentials only go to sns that were named explicitly and are in the
    // ledger. An empty targetSns gives an empty list.
    if (message.type == BusinessMessageType.DEVICE_HEARTBEAT_ACK ||
        message.type == BusinessMessageType.BUSINESS_MESSAGE_ACK ||
        message.type == BusinessMessageType.SHOP_SYNC_CREDENTIALS
    ) {
        val ledgerSns = ledgerPeers.mapTo(LinkedHashSet()) { it.profile.sn }
        return explicitTargets.filter { it in ledgerSns }
    }
    // Only an explicit false selects the single-host path. A null localIsHost is handled the same
    // way as true. With no eligible host peer, the result is empty.
    if (localIsHost == false) {
        // 本机不是主控时，只发送给排序后的第一个主控候选。
        return ledgerPeers
            .filter { it.profile.isHost == true }
            .sortedWith(compareByDescending<SyncPeer> { it.profile.deviceType }.thenBy { it.profile.sn })
            .take(1)
            .map { it.profile.sn }
    }
    // Explicit targets win over endpoint routing, but only sns that passed the ledger filters are
    // kept.
    val ledgerSns = ledgerPeers.mapTo(LinkedHashSet()) { it.profile.sn }
    if (explicitTargets.isNotEmpty()) {
        return explicitTargets.filter { it in ledgerSns }
    }
    // 未指定目标端点时，按消息类型在枚举中的序号选择默认接收端点。
    val replicaEndpoints = if (message.targetEndpoints.isNotEmpty()) {
        message.targetEndpoints
    } else {
        // Routing depends on each type's ordinal, so reordering or inserting BusinessMessageType
        // constants silently changes the endpoints. An ordinal with no branch throws
        // NoWhenBranchMatchedException.
        when (message.type.ordinal) {
            // An empty endpoint set means only the host rule at the end of this function can pick
            // a peer.
            0, 1, 4, 13, 14, 16, 17, 18, 25, 26, 27, 28, 29, 43, 44, 46, 48 -> emptySet()
            2, 7, 12, 15, 20, 21, 32, 33, 34, 45, 47 -> BusinessMessageRouteResolver.businessReplicaEndpoints
            3 -> setOf(BusinessMessageEndpoint.POS, BusinessMessageEndpoint.DINING_QUEUE)
            5 -> BusinessMessageRouteResolver.tableStatusEndpoints
            6, 8, 31 -> setOf(BusinessMessageEndpoint.POS)
            9 -> setOf(
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.H5,
                BusinessMessageEndpoint.KDS
            )
            10, 11 -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS
            )
            19 -> setOf(BusinessMessageEndpoint.KDS)
            22, 30 -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.SELF_ORDER
            )
            23, 24 -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS,
                BusinessMessageEndpoint.H5,
                BusinessMessageEndpoint.AD_DISPLAY,
                BusinessMessageEndpoint.DINING_QUEUE,
                BusinessMessageEndpoint.UNKNOWN
            )
            35, 36, 37, 38, 39, 40, 41, 42 -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS,
                BusinessMessageEndpoint.AD_DISPLAY,
                BusinessMessageEndpoint.UNKNOWN
            )
            else -> throw NoWhenBranchMatchedException()
        }
    }
    // A dining-queue device is always treated as DINING_QUEUE. Otherwise the route is read from
    // extras in the order businessEndpoint, endpoint, deviceRole and matched case-insensitively to
    // an enum name, so "kds" maps to KDS. An unmatched or absent value falls back to
    // RxJavaPlugins.toBusinessEndpoint.
    return ledgerPeers.filter { peer ->
        val profile = peer.profile
        val location = peer.location
        val endpoint = if (profile.deviceType == SyncDeviceType.DINING_QUEUE) {
            BusinessMessageEndpoint.DINING_QUEUE
        } else {
            val rawRoute = location.extras["businessEndpoint"]
                ?: location.extras["endpoint"]
                ?: location.extras["deviceRole"]
            if (rawRoute != null) {
                BusinessMessageEndpoint.entries.firstOrNull { it.name.equals(rawRoute, ignoreCase = true) }
                    ?: RxJavaPlugins.toBusinessEndpoint(profile.deviceType)
            } else {
                RxJavaPlugins.toBusinessEndpoint(profile.deviceType)
            }
        }
        // Host peers also receive table-status and payment-result messages, even when their
        // endpoint is not in the set.
        endpoint in replicaEndpoints ||
            (
                (
                    message.type == BusinessMessageType.TABLE_STATUS_CHANGED ||
                        message.type == BusinessMessageType.TABLE_STATUS_SYNC_REQUEST ||
                        message.type == BusinessMessageType.ORDER_PAYMENT_RESULT
                    ) &&
                    profile.isHost == true
                )
    }.map { it.profile.sn }
}

/**
 * The push and host steps always run, and the approvals and master-data steps run only with an
 * order hub. They run concurrently and wait for each other inside coroutineScope. Each failure is
 * reported to isolatedRecordsAction with its step name. After all steps finish, the failures are
 * rethrown together as one SyncIsolatedRecordsException.
 */
suspend fun runServingMasterChangeActions(
    hasOrderHub: Boolean,
    defaultState: () -> Unit,
    stopPushCenterAction: suspend () -> Unit,
    resetHostSyncStateAction: suspend () -> Unit,
    cleanOrderSyncRecordsAction: suspend () -> Unit,
    releaseSyncReadinessAction: suspend () -> Unit,
    isolatedRecordsAction: (String, Exception) -> Unit
) {
    // defaultState runs once here and again at the start of every step, so it runs 1 + steps
    // times: 5 with an order hub, 3 without.
    defaultState.invoke()
    val actions = mutableListOf(
        "push" to stopPushCenterAction,
        "host" to resetHostSyncStateAction
    )
    if (hasOrderHub) {
        actions.add("approvals" to cleanOrderSyncRecordsAction)
        actions.add("masterData" to releaseSyncReadinessAction)
    }
    // The list is synchronized because the launched steps may add failures from different threads,
    // depending on the caller's dispatcher.
    val sharedIsolatedRecords = Collections.synchronizedList(mutableListOf<Exception>())
    val steps = actions.map { (name, action) ->
        name to suspend {
            defaultState.invoke()
            action()
        }
    }
    val onIsolatedRecord: (String, Exception) -> Unit = { name, error ->
        sharedIsolatedRecords.add(error)
        isolatedRecordsAction(name, error)
    }
    // 各动作并行执行，失败只记录，不中断其余动作
    coroutineScope {
        steps.forEach { (name, step) ->
            launch {
                try {
                    step()
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it cancels the whole scope instead of being
                    // counted as an isolated record.
                    throw error
                } catch (error: Exception) {
                    onIsolatedRecord(name, error)
                }
            }
        }
    }
    // The first failure is the first one to finish, not the first step in list order. The
    // remaining failures are attached as suppressed exceptions.
    if (sharedIsolatedRecords.isNotEmpty()) {
        val first = sharedIsolatedRecords.first()
        val failure = SyncIsolatedRecordsException(
            message = "同步存在未完成的独立记录 count=${sharedIsolatedRecords.size}",
            cause = first
        )
        sharedIsolatedRecords.drop(1).forEach(failure::addSuppressed)
        throw failure
    }
}



/**
 * Defers only the first attempt of a master-data request within 15 s of its first receipt.
 * Received at 1000 and attempted at 10000 gives a difference of 9000, so the call is deferred.
 * Attempted at 20000, or with initialReceivedAt 0, it is not.
 */
internal fun shouldDeferInitialMasterDataRequestReplay(
    type: BusinessMessageType,
    attempt: Int,
    initialReceivedAt: Long,
    attemptedAt: Long
): Boolean {
    return type == BusinessMessageType.MASTER_DATA_SYNC_REQUEST &&
        attempt == 0 &&
        initialReceivedAt > 0L &&
        attemptedAt >= initialReceivedAt &&
        attemptedAt - initialReceivedAt < 15000L
}

internal fun BusinessMessage.shouldHandleBusinessMessageLocally(localSn: String): Boolean {
    val explicitTargets = targetSns
    if (explicitTargets.isEmpty()) {
        // 未指定目标 sn 时由本机处理
        return true
    }
    // Both sides are trimmed, so " A1 " matches "A1". A blank localSn never matches once explicit
    // targets exist.
    return localSn.trim().takeIf(String::isNotEmpty)
        ?.let { normalizedLocalSn -> explicitTargets.any { it.trim() == normalizedLocalSn } }
        ?: false
}

/**
 * Every incoming type is relayed except the listed sync, unbind, inventory, reset and credential
 * types.
 */
fun shouldRelayIncomingBusinessMessage(type: BusinessMessageType): Boolean =
    type !in setOf(
        BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
        BusinessMessageType.MANUAL_STORE_SYNC_REQUEST,
        BusinessMessageType.DEVICE_UNBOUND,
        BusinessMessageType.INVENTORY_CHANGED,
        BusinessMessageType.BUSINESS_DATA_RESET,
        BusinessMessageType.SHOP_SYNC_CREDENTIALS
    )

/**
 * The name and audit fields are read under the same shop and id rules as the other dictionary
 * mappers.
 */
fun specification(
    row: Map<String, Any?>,
    l: Long
): GoodsSpecificationEntity {
    row.requireShop(l)
    return GoodsSpecificationEntity(
        id = row.requiredId(),
        name = Preconditions.text(row, "name"),
        shopId = l,
        createBy = Preconditions.text(row, "create_by", "createBy"),
        createTime = Preconditions.text(row, "create_time", "createTime")
    )
}

/**
 * A risk hold takes priority for the holder, but the session id comes from the hold whenever a
 * hold exists, even a null one, with no fallback to the lease. creationOutcomeUnknown is true
 * exactly when a hold is present. The lease expiry always comes from the lease, and all request
 * fields are null without a payment request.
 */
private fun OrderPaymentSessionLeaseState.toMutationBarrierProjection(): OrderPaymentMutationBarrierProjection {
    val request = paymentRequest
    val hold = riskHold
    val currentLease = lease
    return OrderPaymentMutationBarrierProjection(
        shopId = shopId,
        orderId = orderId,
        orderVersion = version,
        holderSn = hold?.holderSn ?: currentLease?.holderSn,
        sessionId = if (hold != null) hold.sessionId else currentLease?.sessionId,
        leaseExpiresAtMillis = currentLease?.expiresAtMillis,
        paymentRequest = request?.frozenOrder,
        creationOutcomeUnknown = hold != null,
        requestFingerprint = hold?.requestFingerprint,
        clientRequestId = hold?.clientRequestId,
        requestedAmount = request?.requestedAmount,
        requestedAmountMode = request?.amountMode,
        requestedCurrencyScale = request?.currencyScale,
        requestedCurrencyCalculation = request?.currencyCalculation,
        requestedMinorUnit = request?.requestedMinorUnit,
        remainingMinorUnit = request?.remainingMinorUnit,
        ambiguousRemotePaymentId = hold?.remotePaymentId
    )
}

/**
 * A null array gives an empty set. Entries are trimmed, blank ones are dropped, and duplicates
 * collapse because the result is a set.
 */
private fun JSONArray?.toStringSet(): Set<String> {
    if (this == null) return emptySet()
    val array = this
    return buildSet {
        for (index in 0 until array.length()) {
            array.optString(index)
                .trim()
                .takeIf(String::isNotBlank)
                ?.let { add(it) }
        }
    }
}

/**
 * Only the name is read besides id and shop, after the same shop and id checks.
 */
fun unit(
    row: Map<String, Any?>,
    l: Long
): GoodsUnitEntity {
    row.requireShop(l)
    return GoodsUnitEntity(
        id = row.requiredId(),
        shopId = l,
        name = Preconditions.text(row, "name")
    )
}


/**
 * Each thread-safety mode maps to one implementation, and the when must cover every
 * LazyThreadSafetyMode value.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
public fun <T> lazy(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> = when (mode) {
    LazyThreadSafetyMode.SYNCHRONIZED -> SynchronizedLazyImpl(initializer)
    LazyThreadSafetyMode.PUBLICATION -> SafePublicationLazyImpl(initializer)
    LazyThreadSafetyMode.NONE -> UnsafeLazyImpl(initializer)
}

/**
 * Requires applier.current to be a TypedArray, since the cast throws otherwise. It uses the same
 * resource-id-first lookup as the TypedArray overload, but falls back to the applier's own
 * getColorStateList.
 */
fun getColorStateList(
    context: Context,
    applier: UiApplier,
    index: Int
): ColorStateList? {
    val attributes = applier.current as TypedArray
    if (attributes.hasValue(index)) {
        val resId = attributes.getResourceId(index, 0)
        if (resId != 0) {
            AppCompatResources.getColorStateList(context, resId)?.let {
                return it
            }
        }
    }
    return applier.getColorStateList(index)
}
