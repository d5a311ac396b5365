package com.hjq.toast

import com.selvero.xyxpos.core.network.requireSuccess
import android.content.Context
import android.os.Build
import android.view.ViewGroup
import android.widget.Toast
import androidx.collection.internal.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collection.mutableVectorOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.isHidden
import androidx.compose.ui.scrollcapture.ScrollCaptureCandidate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.AndroidFontLoader
import androidx.compose.ui.text.font.AndroidFontResolveInterceptor
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontWeightAdjustmentHelperApi31
import androidx.compose.ui.text.intersect
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWrapper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.ui.AdFileSyncDialogContent
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayMedia
import com.selvero.xyxpos.core.data.businesstime.OrderBillingDateCalculator
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedItem
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.goods.GoodsStatusTargetType
import com.selvero.xyxpos.core.data.order.CompletedPaymentLocalConfirmation
import com.selvero.xyxpos.core.data.order.OrderBackendAcknowledgementEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderReportSubmitResult
import com.selvero.xyxpos.core.data.order.OrderReportSyncResult
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntent
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentConflictReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentDecision
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentDecisionType
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.sync.syncFailureLogParts
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.media.CoreSelfBanner
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.CoreResponseParser
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.ordersystem.PosApplication
import com.hjq.toast.config.IToastInterceptor
import com.hjq.toast.config.IToastStrategy
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext

abstract class Toaster {
    companion object {
        @JvmField
        var _arrowDropDown: ImageVector? = null

        @JvmField
        var _usb: ImageVector? = null

        /**
         * Supplies the current term for a scope. requireTerm treats an unset supplier or a null or
         * blank result as unavailable.
         */
        @Volatile
        @JvmField
        var currentTerm: ((ShopDataScopeToken) -> String?)? = null

        @JvmField
        var sApplication: PosApplication? = null

        @JvmField
        var sDebugMode: Boolean? = null

        @JvmField
        var sToastInterceptor: IToastInterceptor? = null

        @JvmField
        var sToastStrategy: IToastStrategy? = null

        @JvmField
        var sToastStyle: Lock? = null

        @JvmField
        var sTryHiddenSuppressLayout: Boolean = true

        @Volatile
        @JvmField
        var submit: ((Any) -> Unit)? = null

        @Composable
        @JvmStatic
        fun AdFileSyncDialog(state: AdFileSyncUiState, onDismiss: () -> Unit) {
            CoreDialogContentScope(460.0f) {
                AdFileSyncDialogContent(state, onDismiss)
            }
        }

        @Composable
        @JvmStatic
        fun AdFileSyncDialogWindowContent(state: AdFileSyncUiState, onDismiss: () -> Unit) {
            val background = DialogBackground.ColorBackground(Color.White)
            BaseDialog(
                onDismiss,
                config = BaseDialogConfig(0L, true, false, false, 460.0f, null, 0.0f, 0.0f, 18.0f, background),
            ) {
                AdFileSyncDialogContent(state, onDismiss)
            }
        }

        @Composable
        @JvmStatic
        fun Dialog(
            onDismissRequest: () -> Unit,
            properties: DialogProperties,
            content: @Composable () -> Unit,
        ) {
            val view = LocalView.current
            val density = LocalDensity.current
            val layoutDirection = LocalLayoutDirection.current
            val composition = rememberCompositionContext()
            // rememberUpdatedState lets a new content lambda reach the existing dialog without
            // recreating it.
            val currentContent by rememberUpdatedState(content)
            // rememberSaveable keeps the same dialog id when the state is saved and restored.
            val dialogId = rememberSaveable { UUID.randomUUID() }
            // The window is rebuilt only when the view or density changes. Other parameter changes
            // go through updateParameters below.
            val dialog = remember(view, density) {
                DialogWrapper(onDismissRequest, properties, view, layoutDirection, density, dialogId).apply {
                    dialogLayout.setContent(composition) { currentContent() }
                }
            }
            // The dialog is shown on entering composition and dismissed on leaving it or when the
            // instance is replaced.
            DisposableEffect(dialog) {
                dialog.show()
                onDispose { dialog.dismiss() }
            }
            // This runs after every successful recomposition and pushes the latest callback,
            // properties and layout direction.
            SideEffect {
                dialog.updateParameters(onDismissRequest, properties, layoutDirection)
            }
        }

        /**
         * Example: offset (10, 20) and size (30, 40) give left 10, top 20, right 40, bottom 60.
         */
        @JvmStatic
        fun Rect(offset: Offset, size: Size): Rect =
            Rect(offset.x, offset.y, offset.x + size.width, offset.y + size.height)

        /**
         * Example: shop 7 with goodsId 42 gives "goods_status_snapshot:7:absent:<type
         * name>:goods:42". A null goodsId drops the ":goods:42" suffix, leaving one key for the
         * whole type.
         */
        @JvmStatic
        fun absenceKey(type: GoodsStatusTargetType, scopeToken: ShopDataScopeToken, goodsId: Long?): String =
            "goods_status_snapshot:${scopeToken.shopId}:absent:${type.name}${goodsId?.let { ":goods:$it" }.orEmpty()}"

        @JvmStatic
        fun absentAtOrAfter(
            type: GoodsStatusTargetType,
            scopeToken: ShopDataScopeToken,
            version: GoodsStatusSnapshotVersion,
            goodsId: Long?
        ): Boolean {
            validate(scopeToken, version)
            val stored = CoreDatabaseManager.database.coreKeyValueDao()
                .getByKey(absenceKey(type, scopeToken, goodsId))?.value?.let(::decode)
            // A stored version from another term never counts, so after a term change the entry is
            // treated as absent.
            return stored != null && stored.term == version.term && stored.sequence >= version.sequence
        }

        @Composable
        @JvmStatic
        fun DialogLayout(modifier: Modifier, content: @Composable () -> Unit) {
            // Stacks all children at the top-left corner.
            Layout(content = content, modifier = modifier) { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints) }
                // With no children the layout takes the minimum constraints; otherwise it is as
                // large as the largest child in each dimension.
                val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
                val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
                layout(width, height) {
                    placeables.forEach { it.placeRelative(0, 0) }
                }
            }
        }

        /**
         * Places a popup of length size along one axis next to anchor. Without rtlAligned it
         * prefers ending at the anchor; with rtlAligned it prefers starting there. Example: anchor
         * 400, size 300, window 1000, not rtlAligned gives 100.
         */
        @JvmStatic
        fun alignPopupAxis(
            anchor: Int,
            size: Int,
            windowSize: Int,
            rtlAligned: Boolean,
        ): Int {
            // A popup at least as long as the window is pinned to one edge and overflows the
            // other. Example: size 1200 in a 1000 window gives -200 when not rtlAligned.
            if (size >= windowSize) {
                return if (rtlAligned) 0 else windowSize - size
            }
            val fitsPreferredSide = if (rtlAligned) windowSize - size > anchor else size <= anchor
            if (fitsPreferredSide) {
                return if (rtlAligned) anchor else anchor - size
            }
            // The preferred side does not fit, so the popup is pinned to a window edge.
            val fitsOtherSide = if (rtlAligned) size > anchor else windowSize - size <= anchor
            if (fitsOtherSide) {
                return if (rtlAligned) windowSize - size else 0
            }
            // Only the other side of the anchor fits. Example: anchor 100, size 300, window 1000,
            // not rtlAligned gives 100.
            return if (rtlAligned) anchor - size else anchor
        }

        @JvmStatic
        fun autoTableClearExecuteAtMillis(
            autoTableClearMinutes: Int,
            createTime: String?,
            updateTime: Long
        ): Long {
            // Falls back to updateTime when createTime is missing or unparsable.
            val baseTime = CoreTimeManager.parseStorageDateTimeMillis(createTime) ?: updateTime
            val minutes = autoTableClearMinutes.coerceAtLeast(0)
            // Minutes become a Long before multiplying, so large counts do not overflow Int.
            // Negative minutes count as 0. Example: 30 minutes adds 1,800,000 ms.
            return minutes.toLong().times(60_000L) + baseTime
        }

        @JvmStatic
        internal fun checkElementIndex(index: Int, size: Int) {
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }

        @JvmStatic
        internal fun checkPositionIndex(index: Int, size: Int) {
            // index == size is allowed as the insertion position after the last element.
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }

        @JvmStatic
        internal fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            // Bounds are checked before order. Example: size 5 with fromIndex 3 and toIndex 2
            // gives IllegalArgumentException, while toIndex 6 gives IndexOutOfBoundsException.
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        @Composable
        @JvmStatic
        fun <T> collectAsStateWithLifecycle(flow: StateFlow<T>): MutableState<T> {
            val lifecycle = LocalLifecycleOwner.current.lifecycle
            val minActiveState = Lifecycle.State.STARTED
            val context = EmptyCoroutineContext
            // The state starts from the flow's current value, so the first frame already has data.
            // Collection runs only while the lifecycle is at least STARTED and restarts each time
            // it returns there.
            val state = remember { mutableStateOf(flow.value) }
            LaunchedEffect(flow, lifecycle, minActiveState, context) {
                lifecycle.repeatOnLifecycle(minActiveState) {
                    withContext(context) {
                        flow.collect { state.value = it }
                    }
                }
            }
            return state
        }

        @JvmStatic
        fun confirmedVoidDeletionTime(
            deptId: Long,
            orderId: Long,
            revision: Int?,
            acknowledgement: OrderBackendAcknowledgementEntity?
        ): Long? {
            // A null revision matches a stored revision of 0, the same default
            // voidBackendAcknowledgement stores. A non-positive confirmation time means not
            // confirmed.
            if (acknowledgement == null || acknowledgement.deptId != deptId || acknowledgement.orderId != orderId ||
                acknowledgement.revision != (revision ?: 0) || acknowledgement.confirmedAtMillis <= 0L
            ) return null
            return acknowledgement.confirmedAtMillis
        }

        @JvmStatic
        fun create(items: List<CustomerDisplayMedia>): ArrayList<CoreSelfBanner.BannerItem> {
            val banners = ArrayList<CoreSelfBanner.BannerItem>()
            for (media in items) {
                // Media with a blank uri are dropped. A blank key falls back to the trimmed uri as
                // id; previewUri may end up empty.
                val uri = media.uri.trim().takeIf { it.isNotBlank() } ?: continue
                val id = if (media.key.isBlank()) uri else media.key
                val previewUri = media.previewUri.trim()
                banners.add(CoreSelfBanner.BannerItem(id, uri, previewUri, media.isVideo, media.durationSeconds))
            }
            return banners
        }

        @JvmStatic
        fun createFontFamilyResolver(context: Context): FontFamilyResolverImpl {
            val loader = AndroidFontLoader(context)
            // Before API 31 no font weight adjustment is applied.
            val fontWeightAdjustment = if (Build.VERSION.SDK_INT >= 31) {
                FontWeightAdjustmentHelperApi31.fontWeightAdjustment(context)
            } else {
                0
            }
            return FontFamilyResolverImpl(loader, AndroidFontResolveInterceptor(fontWeightAdjustment))
        }

        @JvmStatic
        fun decode(json: String): GoodsStatusSnapshotVersion {
            val root = JSON.parseObject(json)
            // Assigning the platform-typed result to a non-null String makes a missing term throw
            // here, before the require below. A missing sequence reads as 0 and fails the require.
            val term: String = root.getString("term")
            val sequence = root.getLongValue("sequence")
            val version = GoodsStatusSnapshotVersion(sequence, term)
            require(term.isNotBlank() && sequence > 0) { "GOODS_STATUS_VERSION_INVALID" }
            return version
        }

        /**
         * States only move forward. SUCCEEDED, EXPIRED and CANCELED are terminal, and CANCELED is
         * reachable from every non-terminal state, so the graph has no cycles.
         */
        @JvmStatic
        fun directNextStates(state: PaymentCreationIntentState): Set<PaymentCreationIntentState> {
            return when (state) {
                PaymentCreationIntentState.PREPARED -> setOf(
                    PaymentCreationIntentState.REQUESTING,
                    PaymentCreationIntentState.CANCELED
                )
                PaymentCreationIntentState.REQUESTING -> setOf(
                    PaymentCreationIntentState.REMOTE_BOUND,
                    PaymentCreationIntentState.CANCELED
                )
                PaymentCreationIntentState.REMOTE_BOUND -> setOf(
                    PaymentCreationIntentState.SUCCEEDED,
                    PaymentCreationIntentState.EXPIRED,
                    PaymentCreationIntentState.CANCELED
                )
                PaymentCreationIntentState.SUCCEEDED,
                PaymentCreationIntentState.EXPIRED,
                PaymentCreationIntentState.CANCELED -> emptySet()
            }
        }

        @JvmStatic
        fun hasConfirmedPaymentReversalRemainder(plan: JSONObject): Boolean {
            val requests = plan.getJSONArray("requests")?.toList() ?: return false
            // completed must leave at least one request done and at least one still pending. An
            // empty or single-request plan gives an empty range and returns false. Example: with
            // four requests and completed = 2, requests[1] is checked as the cancel and
            // requests[2..3] as the remainder.
            val completed = plan.getIntValue("completed")
                .takeIf { it in 1..(requests.size - 1) } ?: return false
            val cancel = requests[completed - 1] as? JSONObject ?: return false
            if (cancel.getString("kind") != "PAYMENT_CANCEL") return false
            val shopId = plan.getLongValue("shopId")
            val orderId = cancel.getLongValue("orderId")
            // The plan's shop id must be positive and equal the cancel's shop id, and the cancel
            // needs positive order and payment ids.
            if (shopId <= 0L || orderId <= 0L || cancel.getLongValue("shopId") != shopId ||
                cancel.getLongValue("paymentId") <= 0L
            ) return false
            // Every pending request after the cancel must be an ORDER for the cancel's order id.
            return requests.subList(completed, requests.size).all { request ->
                val order = request as? JSONObject
                order != null && order.getString("kind") == "ORDER" && order.getLongValue("orderId") == orderId
            }
        }

        @JvmStatic
        fun hasLinks(text: AnnotatedString): Boolean {
            val length = text.text.length
            val annotations = text.annotations ?: return false
            for (i in 0 until annotations.size) {
                val range = annotations[i]
                // Only link annotations that overlap the text's own range count.
                if (range.item is LinkAnnotation && intersect(0, length, range.start, range.end)) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun isAlreadyAccepted(
            item: GoodsStatusChangedItem,
            scopeToken: ShopDataScopeToken,
            version: GoodsStatusSnapshotVersion
        ): Boolean {
            validate(scopeToken, version)
            val stored = CoreDatabaseManager.database.coreKeyValueDao().getByKey(key(item, scopeToken))
                ?.value?.let(::decode)
            // An item counts as accepted only within the same term and at an equal or higher
            // sequence, so a replayed older sequence reports true.
            return stored != null && stored.term == version.term && stored.sequence >= version.sequence
        }

        /**
         * This key shares the "goods_status_snapshot:<shopId>:" prefix with the absence and
         * sequence keys in the same key-value table.
         */
        @JvmStatic
        fun key(item: GoodsStatusChangedItem, scopeToken: ShopDataScopeToken): String =
            "goods_status_snapshot:${scopeToken.shopId}:${item.targetType.name}:${item.targetId}"

        @JvmStatic
        fun modulate(alpha: Float, color: Color): Color {
            // NaN, or an alpha of 1 or more, leaves the color unchanged. Example: 0.5 on a color
            // with alpha 0.8 gives 0.4.
            if (!alpha.isNaN() && alpha < 1.0f) {
                return color.copy(alpha = color.alpha * alpha)
            }
            return color
        }

        @JvmStatic
        fun next(
            items: ArrayList<GoodsStatusChangedItem>,
            scopeToken: ShopDataScopeToken,
            expectedTerm: String
        ): GoodsStatusSnapshotVersion {
            // The term is read again and must equal the caller's expected term, so a sequence is
            // never allocated under a term that changed since the caller read it.
            requireTerm(scopeToken).let { currentTerm -> check(currentTerm == expectedTerm) { "MASTER_CHANGED" } }
            val dao = CoreDatabaseManager.database.coreKeyValueDao()
            val sequenceKey = "goods_status_snapshot:${scopeToken.shopId}:sequence"
            // A stored sequence from another term is ignored, so numbering restarts at 1 with each
            // new term.
            val current = dao.getByKey(sequenceKey)
                ?.value?.let(::decode)
                ?.takeIf { it.term == expectedTerm }
                ?.sequence ?: 0L
            // This stops the increment below from overflowing Long.MAX_VALUE.
            check(current >= 0L && current < Long.MAX_VALUE) { "GOODS_STATUS_SEQUENCE_INVALID" }
            val version = GoodsStatusSnapshotVersion(current + 1L, expectedTerm)
            // The new sequence is stored before the items are recorded, and each record call
            // validates the term again.
            dao.insertOrReplace(CoreKeyValueEntity(sequenceKey, JSON.toJSONString(version)))
            items.forEach { record(it, scopeToken, version) }
            return version
        }

        @JvmStatic
        fun nextLocalMutationTime(authorizedAtMillis: Long, records: List<DeskRecordEntity>): String {
            // The result is the later of authorizedAtMillis and one millisecond after the newest
            // parsable record time, so it sorts strictly after every record. Example: authorized
            // 1000 with records at 999 and 1000 gives 1001.
            var minimum = authorizedAtMillis
            // updateTime is preferred, then createTime. Records with neither parsable are skipped.
            records.forEach { record ->
                val currentMillis = CoreTimeManager.parseStorageDateTimeMillis(
                    record.updateTime?.takeIf { it.isNotBlank() } ?: record.createTime?.takeIf { it.isNotBlank() }
                ) ?: return@forEach
                if (currentMillis >= minimum) {
                    check(currentMillis < Long.MAX_VALUE) { "桌台记录更新时间已达到上限" }
                    minimum = currentMillis + 1L
                }
            }

            return CoreDateTimeFormatter.formatInTimeZone(
                Date(minimum),
                "yyyy-MM-dd HH:mm:ss.SSS",
                CoreTimeManager.utcTimeZone,
                Locale.US,
                false
            )
        }

        @JvmStatic
        fun parse(rawBody: String): OrderReportSubmitResult {
            val response = com.selvero.xyxpos.core.network.parse(rawBody)
            val msg = response.msg
            val data = response.body.getJSONObject("data")
            val resultName = (data?.getString("result") ?: "").trim().takeIf { it.isNotBlank() }
            // A blank result counts as missing, but an unrecognised name is a parse error even in
            // a failed response.
            val result = resultName?.let { name ->
                OrderReportSyncResult.entries.firstOrNull { it.name == name }
                    ?: throw CoreNetworkException(
                        CoreNetworkErrorType.PARSE,
                        "\u8ba2\u5355\u540c\u6b65\u54cd\u5e94\u7f3a\u5c11\u6709\u6548 result"
                    )
            }
            // CONFLICT is returned whatever the success flag says, and FAILED only from an
            // unsuccessful response. Any other unsuccessful response goes to requireSuccess.
            if (result == OrderReportSyncResult.CONFLICT) {
                return toSubmitResult(data, result, msg)
            }
            if (!response.success) {
                if (result == OrderReportSyncResult.FAILED) {
                    return toSubmitResult(data, result, msg)
                }
                requireSuccess(rawBody)
            }
            // A successful response must carry a result.
            if (result == null) {
                throw CoreNetworkException(
                    CoreNetworkErrorType.PARSE,
                    "\u8ba2\u5355\u540c\u6b65\u54cd\u5e94\u7f3a\u5c11\u6709\u6548 result"
                )
            }
            return toSubmitResult(data, result, msg)
        }


        @JvmStatic
        fun payloadFingerprint(body: JSONObject): String {
            // Sorted keys make the hash independent of field insertion order. Writing nulls keeps
            // an explicit null field distinct from an absent one.
            val json = JSON.toJSONString(body, SerializerFeature.MapSortField, SerializerFeature.WriteMapNullValue)
            val digest = MessageDigest.getInstance("SHA-256").digest(json.toByteArray(Charsets.UTF_8))
            val builder = StringBuilder(digest.size * 2)
            // Each byte becomes two lowercase hex digits, high nibble first, so the result is
            // always 64 characters.
            for (b in digest) {
                builder.append("0123456789abcdef"[(b.toInt() and 0xff) ushr 4])
                builder.append("0123456789abcdef"[b.toInt() and 0xf])
            }
            return builder.toString()
        }

        @JvmStatic
        fun record(
            item: GoodsStatusChangedItem,
            scopeToken: ShopDataScopeToken,
            version: GoodsStatusSnapshotVersion
        ) {
            validate(scopeToken, version)
            CoreDatabaseManager.database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(key(item, scopeToken), JSON.toJSONString(version))
            )
        }

        @JvmStatic
        fun recordAbsence(
            type: GoodsStatusTargetType,
            scopeToken: ShopDataScopeToken,
            version: GoodsStatusSnapshotVersion,
            goodsId: Long?
        ) {
            // The stored absence version only moves forward within a term; an older or equal
            // version leaves the row unchanged.
            if (!absentAtOrAfter(type, scopeToken, version, goodsId)) {
                CoreDatabaseManager.database.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(
                        absenceKey(type, scopeToken, goodsId),
                        JSON.toJSONString(version)
                    )
                )
            }
        }

        @JvmStatic
        fun requireObjectArray(array: JSONArray?, name: String): ArrayList<JSONObject> {
            if (array == null) {
                throw IllegalArgumentException("${name}\u6570\u7ec4\u7f3a\u5931")
            }
            val items: List<Any?> = array
            val result = ArrayList<JSONObject>(items.size)
            for (index in 0 until items.size) {
                // Any element that is not a JSON object, including null, rejects the whole array
                // and reports its index.
                val item = items[index] as? JSONObject
                    ?: throw IllegalArgumentException("${name}\u7ed3\u6784\u65e0\u6548 index=$index")
                result.add(item)
            }
            return result
        }

        @JvmStatic
        fun requireTerm(scopeToken: ShopDataScopeToken): String {
            // The scope check comes first. An unset supplier, a null term and a blank term all
            // give "MASTER_UNAVAILABLE".
            ShopDataScope.requireUnchanged(scopeToken)
            return currentTerm?.invoke(scopeToken)?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        }

        @JvmStatic
        fun requireValidCompletedPaymentLocalConfirmation(confirmation: CompletedPaymentLocalConfirmation) {
            val amountMinorUnit = confirmation.amountMinorUnit
            val canonicalAmount = confirmation.canonicalAmount
            require(confirmation.shopId > 0L && confirmation.orderId > 0L && confirmation.paymentId > 0L) {
                "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u6807\u8bb0\u7f3a\u5c11\u5e97\u94fa\u3001\u8ba2\u5355\u6216\u652f\u4ed8\u8eab\u4efd"
            }
            // Whitespace around the amount is rejected outright.
            require(canonicalAmount == canonicalAmount.trim()) {
                "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u91d1\u989d\u683c\u5f0f\u65e0\u6548"
            }
            val amount = canonicalAmount.toBigDecimalOrNull()
            require(amount != null && amount.signum() > 0) {
                "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u91d1\u989d\u5fc5\u987b\u5927\u4e8e\u96f6"
            }
            val normalized = if (amount.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else amount.stripTrailingZeros()
            // Only the canonical plain form passes: "12.5" and "10" pass, while "12.50", "+5" and
            // "1E+1" fail.
            require(normalized.toPlainString() == canonicalAmount) {
                "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u91d1\u989d\u4e0d\u662f\u89c4\u8303\u5341\u8fdb\u5236"
            }
            val currencyScale = confirmation.currencyScale
            // The currency scale must be 0 to 3 and the frozen minor-unit amount positive. The
            // amount must then convert to exactly that minor-unit value.
            require(currencyScale >= 0 && currencyScale < 4 && amountMinorUnit > 0L) {
                "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u51bb\u7ed3\u5e01\u79cd\u89c4\u5219\u65e0\u6548"
            }
            require(
                CoreMoneyFormatter.toMinorUnit(amount, currencyScale, confirmation.currencyCalculation) == amountMinorUnit
            ) {
                "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u91d1\u989d\u4e0e\u51bb\u7ed3\u6700\u5c0f\u8d27\u5e01\u5355\u4f4d\u4e0d\u4e00\u81f4"
            }
            require(confirmation.payTime.isNotBlank()) {
                "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a"
            }
            require(confirmation.actor.isNotBlank()) {
                "\u652f\u4ed8\u9996\u6b21\u786e\u8ba4\u64cd\u4f5c\u4eba\u4e0d\u80fd\u4e3a\u7a7a"
            }
        }

        @JvmStatic
        fun resolve(scopeToken: ShopDataScopeToken, billingDate: String?, createTime: String?): String? {
            val shopId = scopeToken.shopId
            ShopDataScope.requireUnchanged(scopeToken)
            // A non-blank stored billing date is returned as is, before any shop or business-time
            // data is loaded.
            billingDate?.takeIf { it.isNotBlank() }?.let { return it }
            val createdAtMillis = CoreTimeManager.parseStorageDateTimeMillis(createTime)
            val shopInfo = ShopInfoManager.loadShopInfo()?.takeIf { it.id == shopId }
            // The scope is rechecked after every load, not only once at the start, so data read
            // across a shop change is not combined.
            ShopDataScope.requireUnchanged(scopeToken)
            val snapshot = ShopBusinessTimeRepository.loadCachedSnapshot(scopeToken)
            ShopDataScope.requireUnchanged(scopeToken)
            val timeZoneId = shopInfo?.timeZone?.trim()
            val timeZone = TimeZone.getTimeZone(CoreTimeManager.resolveTimeZoneId(timeZoneId))
            // The zone is valid only if the trimmed id equals the id of the zone finally obtained.
            // An id that resolution replaced, or one TimeZone.getTimeZone does not recognise (it
            // falls back to GMT), fails this test.
            val timeZoneValid = timeZoneId != null && timeZoneId.isNotBlank() && timeZoneId == timeZone.id
            ShopDataScope.requireUnchanged(scopeToken)
            // Without a creation time, matching shop info, a cached business-time snapshot and a
            // valid zone, no date is computed. The gap is logged and null returned.
            if (createdAtMillis != null && shopInfo != null && snapshot != null && timeZoneValid) {
                return OrderBillingDateCalculator.calculate(createdAtMillis, snapshot.details, timeZone)
            }
            CoreLogger.w(
                "OrderBillingDate",
                "\u8425\u4e1a\u65e5\u6682\u672a\u751f\u6210 shopId=$shopId createTime=$createTime" +
                    " shopLoaded=${shopInfo != null} timeZone=$timeZoneId businessTimeLoaded=${snapshot != null}"
            )
            return null
        }

        /** Must run once, in Application.onCreate, before any toast is shown. */
        @JvmStatic
        fun init(application: PosApplication) {
            sApplication = application
            sToastStrategy = ToastStrategy().also { it.registerStrategy(application) }
        }

        @JvmStatic
        fun setInterceptor(interceptor: IToastInterceptor?) {
            sToastInterceptor = interceptor
        }

        @JvmStatic
        fun show(text: CharSequence?) {
            val params = ToastParams()
            // -1: no fixed duration yet
            params.duration = -1
            params.text = text
            // Initialization is checked before the empty-text return, so calling show before setup
            // throws even for empty text.
            check(sApplication != null) { "Toaster has not been initialized" }
            if (text.isNullOrEmpty()) return
            if (params.strategy == null) {
                params.strategy = sToastStrategy
            }
            if (params.interceptor == null) {
                if (sToastInterceptor == null) {
                    // A no-op interceptor is created once and stored globally, so later calls
                    // reuse it.
                    sToastInterceptor = object : IToastInterceptor {
                        override fun intercept(params: ToastParams): Boolean = false
                    }
                }
                params.interceptor = sToastInterceptor
            }
            if (params.style == null) {
                params.style = sToastStyle
            }
            params.interceptor!!.intercept(params)
            // 如果时长为自定义时，那么就判断文本的长度决定 Toast 的显示时长
            if (params.duration == -1) {
                // Example: 21 or more characters give LENGTH_LONG; 20 or fewer give LENGTH_SHORT.
                params.duration =
                    if (params.text!!.length > 20) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            }
            // The strategy must be a ToastStrategy; the cast fails for any other IToastStrategy or
            // for a null strategy.
            val strategy = params.strategy as ToastStrategy
            // Display is posted with a 100 ms delay, so show returns before the toast appears.
            ToastStrategy.HANDLER.postDelayed(strategy.ShowRunnable(params), 100)
        }

        @JvmStatic
        fun suppressLayout(group: ViewGroup, suppress: Boolean) {
            if (Build.VERSION.SDK_INT >= 29) {
                group.suppressLayout(suppress)
            } else if (sTryHiddenSuppressLayout) {
                // Below API 29 the method is hidden; stop trying once it turns out to be missing.
                try {
                    group.suppressLayout(suppress)
                } catch (e: NoSuchMethodError) {
                    // The flag is global; once the hidden method is missing it is never tried
                    // again.
                    sTryHiddenSuppressLayout = false
                }
            }
        }

        @JvmStatic
        fun toSubmitResult(
            data: JSONObject?,
            result: OrderReportSyncResult?,
            fallbackMessage: String?
        ): OrderReportSubmitResult {
            val orderSn = data?.getString("orderSn") ?: ""
            val message = data?.getString("message") ?: ""
            // A blank message in data falls back to the response message.
            return OrderReportSubmitResult(orderSn, result, if (message.isNotBlank()) message else fallbackMessage)
        }

        @JvmStatic
        fun transition(
            from: PaymentCreationIntent,
            to: PaymentCreationIntent
        ): PaymentCreationIntentDecision {
            // Checks run in a fixed order: attempt identity, then the order binding, then the
            // remote payment id, then the state. The first conflict found is the reason reported.
            if (from.attemptId != to.attemptId) {
                return PaymentCreationIntentDecision(
                    PaymentCreationIntentDecisionType.CONFLICT,
                    from,
                    PaymentCreationIntentConflictReason.ATTEMPT_ID_CONFLICT
                )
            }
            // The amount uses compareTo rather than equals, so amounts that differ only in scale,
            // such as 10.0 and 10.00, still count as the same binding.
            if (
                from.shopId != to.shopId ||
                from.orderId != to.orderId ||
                from.orderRevision != to.orderRevision ||
                from.amount.compareTo(to.amount) != 0
            ) {
                return PaymentCreationIntentDecision(
                    PaymentCreationIntentDecisionType.CONFLICT,
                    from,
                    PaymentCreationIntentConflictReason.ATTEMPT_BINDING_MISMATCH
                )
            }
            val directTransition = directNextStates(from.state).contains(to.state)
            val sameState = from.state == to.state
            // True when the incoming state is the stored one or lies before it (the stored state is reachable from it).
            var alreadyReached = true
            if (!sameState) {
                alreadyReached = false
                // Breadth-first search forward from the incoming state. If it reaches the stored
                // state, the incoming update is older than what is stored. Example: stored
                // REMOTE_BOUND with incoming REQUESTING is a replay. Stored CANCELED with incoming
                // SUCCEEDED finds nothing and ends as ILLEGAL_STATE_TRANSITION.
                val visited = linkedSetOf(to.state)
                val pending = ArrayDeque<PaymentCreationIntentState>()
                pending.add(to.state)
                search@ while (pending.isNotEmpty()) {
                    val current = pending.removeFirst()
                    for (next in directNextStates(current)) {
                        if (next == from.state) {
                            alreadyReached = true
                            break@search
                        }
                        if (visited.add(next)) pending.add(next)
                    }
                }
            }
            val fromRemotePaymentId = from.remotePaymentId
            val toRemotePaymentId = to.remotePaymentId
            // Rules for the remote payment id: two non-null ids must match. An id may first appear
            // only on a direct step into REMOTE_BOUND. A stored id may be missing from the
            // incoming intent only when that intent replays a state already reached.
            val remoteBindingConflict = if (fromRemotePaymentId != null && toRemotePaymentId != null) {
                fromRemotePaymentId != toRemotePaymentId
            } else if (fromRemotePaymentId == null && toRemotePaymentId != null) {
                !directTransition || to.state != PaymentCreationIntentState.REMOTE_BOUND
            } else if (fromRemotePaymentId != null && toRemotePaymentId == null) {
                !alreadyReached
            } else {
                false
            }
            if (remoteBindingConflict) {
                return PaymentCreationIntentDecision(
                    PaymentCreationIntentDecisionType.CONFLICT,
                    from,
                    PaymentCreationIntentConflictReason.REMOTE_PAYMENT_BINDING_MISMATCH
                )
            }
            // A replay keeps and returns the stored intent, not the incoming one.
            if (sameState || alreadyReached) {
                return PaymentCreationIntentDecision(PaymentCreationIntentDecisionType.IDEMPOTENT_REPLAY, from, null)
            }
            return if (directTransition) {
                PaymentCreationIntentDecision(PaymentCreationIntentDecisionType.APPLIED, to, null)
            } else {
                PaymentCreationIntentDecision(
                    PaymentCreationIntentDecisionType.CONFLICT,
                    from,
                    PaymentCreationIntentConflictReason.ILLEGAL_STATE_TRANSITION
                )
            }
        }

        /**
         * A malformed version fails with IllegalArgumentException and a term change with
         * IllegalStateException ("MASTER_CHANGED"). requireTerm may throw first.
         */
        @JvmStatic
        fun validate(scopeToken: ShopDataScopeToken, version: GoodsStatusSnapshotVersion) {
            require(version.term.isNotBlank() && version.sequence > 0) { "GOODS_STATUS_VERSION_INVALID" }
            check(requireTerm(scopeToken) == version.term) { "MASTER_CHANGED" }
        }

        @JvmStatic
        fun visitScrollCaptureCandidates(
            node: SemanticsNode,
            depth: Int,
            visitor: (ScrollCaptureCandidate) -> Unit,
        ) {
            // Depth-first walk with an explicit stack. Children are appended in order and popped
            // from the end, so the last child is visited first.
            val worklist = mutableVectorOf<SemanticsNode>()
            var nextChildren = node.getChildren(false, false)
            while (true) {
                worklist.addAll(worklist.size, nextChildren)
                while (true) {
                    if (worklist.size == 0) return
                    val child = worklist.removeAt(worklist.size - 1)
                    val config = child.unmergedConfig

                    // Hidden, disabled or empty nodes are skipped together with their subtrees.
                    if (child.isHidden || SemanticsProperties.Disabled in config) continue
                    val coords = child.findCoordinatorToGetBounds()
                        ?: error("Expected semantics node to have a coordinator.")
                    val bounds = coords.boundsInWindow().roundToIntRect()
                    if (bounds.left >= bounds.right || bounds.top >= bounds.bottom) continue

                    val scrollAction = if (SemanticsActions.ScrollByOffset in config) {
                        config[SemanticsActions.ScrollByOffset]
                    } else {
                        null
                    }
                    val scrollAxisRange = if (SemanticsProperties.VerticalScrollAxisRange in config) {
                        config[SemanticsProperties.VerticalScrollAxisRange]
                    } else {
                        null
                    }
                    // Only nodes that can scroll by offset and have a positive vertical range
                    // count.
                    if (scrollAction != null &&
                        scrollAxisRange != null &&
                        scrollAxisRange.maxValue() > 0f
                    ) {
                        // A candidate's children are not pushed here; depth grows by one only
                        // through the recursive call.
                        visitor(ScrollCaptureCandidate(child, depth + 1, bounds, coords))
                        // Nested scrollables inside this one are found by the recursive call.
                        visitScrollCaptureCandidates(child, depth + 1, visitor)
                        continue
                    }
                    // A non-candidate node's children are pushed at the same depth before popping
                    // continues.
                    nextChildren = child.getChildren(false, false)
                    break
                }
            }
        }

        @JvmStatic
        fun voidBackendAcknowledgement(
            deptId: Long,
            orderId: Long,
            revision: Int?,
            success: Boolean?,
            confirmedAtMillis: Long
        ): OrderBackendAcknowledgementEntity? {
            // Invalid ids throw, while an unsuccessful or unconfirmed result simply yields null.
            require(deptId > 0L && orderId > 0L)
            if (success != true || confirmedAtMillis <= 0L) return null
            val checkedRevision = revision ?: 0
            require(checkedRevision >= 0)
            return OrderBackendAcknowledgementEntity(deptId, orderId, checkedRevision, confirmedAtMillis)
        }
    }
}
