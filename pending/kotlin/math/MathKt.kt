@file:JvmName("AppMathKt")

package kotlin.math

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.contextmenu.ContextMenuState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.selection.HandleHeight
import androidx.compose.foundation.text.selection.HandleImageCache
import androidx.compose.foundation.text.selection.HandlePositionProvider
import androidx.compose.foundation.text.selection.HandleWidth
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.OffsetProvider
import androidx.compose.foundation.text.selection.SelectionHandleAnchor
import androidx.compose.foundation.text.selection.SelectionHandleInfo
import androidx.compose.foundation.text.selection.SelectionHandleInfoKey
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.ResourceFont
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.concurrent.futures.AbstractResolvableFuture
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.bean.AdScreenUiState
import com.selvero.xyxpos.ad.ui.AdBannerScreenContent
import com.selvero.xyxpos.ad.ui.AdFileSyncDialog
import com.selvero.xyxpos.ad.ui.AdPickupBoardContent
import com.selvero.xyxpos.ad.ui.AdPortraitQueueContent
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshot
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.order.AutoTableClearSettlementDecision
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMealCompletionPolicy
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderProcessUploadBoundaryEntity
import com.selvero.xyxpos.core.data.order.OrderReportMarkResult
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentCreationAttemptRecord
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentState
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldStatus
import com.selvero.xyxpos.core.data.reset.committedPublicationStep
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.order.OrderPaymentResultDurabilityPolicy
import java.lang.reflect.Field
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException

@Volatile
var coordinator: OrderPaymentResultDurabilityPolicy? = null

@Volatile
var validateMasterSwitch: Any? = null

/**
 * This always loads the pickup_lexend font asynchronously.
 */
fun Font(weight: FontWeight, variationSettings: FontVariation.Settings): Font =
    ResourceFont(
        resId = R.font.pickup_lexend,
        weight = weight,
        variationSettings = variationSettings,
        loadingStrategy = FontLoadingStrategy.Async,
    )

/**
 * Loading blocks by default, with no variation settings.
 */
fun Font(
    resId: Int,
    weight: FontWeight,
    loadingStrategy: FontLoadingStrategy = FontLoadingStrategy.Blocking,
): Font =
    ResourceFont(
        resId = resId,
        weight = weight,
        variationSettings = FontVariation.Settings(),
        loadingStrategy = loadingStrategy,
    )

@Composable
internal fun HandlePopup(
    positionProvider: OffsetProvider,
    handleReferencePoint: Alignment,
    content: @Composable () -> Unit,
) {
    val popupPositionProvider = remember(handleReferencePoint, positionProvider) {
        HandlePositionProvider(handleReferencePoint, positionProvider)
    }
    // The popup never takes focus, and with clipping off the handle may extend past the window
    // edges.
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = null,
        properties = PopupProperties(
            focusable = false,
            securePolicy = SecureFlagPolicy.Inherit,
            clippingEnabled = false,
        ),
        content = content,
    )
}

/**
 * All four corners get the same radius.
 */
fun RoundRect(left: Float, top: Float, right: Float, bottom: Float, cornerRadius: CornerRadius): RoundRect {
    val radius = CornerRadius(cornerRadius.x, cornerRadius.y)
    return RoundRect(left, top, right, bottom, radius, radius, radius, radius)
}

@Composable
internal fun SelectionHandle(
    offsetProvider: OffsetProvider,
    isStartHandle: Boolean,
    direction: ResolvedTextDirection,
    handlesCrossed: Boolean,
    minTouchTargetSize: DpSize = DpSize.Unspecified,
    lineHeight: Float,
    modifier: Modifier,
) {
    // Crossed handles swap sides. An uncrossed start handle in LTR text points left and hangs from
    // its top-right corner.
    val isHandleLtrDirection =
        direction == ResolvedTextDirection.Ltr && !handlesCrossed ||
            direction == ResolvedTextDirection.Rtl && handlesCrossed
    val isLeft = if (isStartHandle) isHandleLtrDirection else !isHandleLtrDirection
    // The handle hangs from the corner opposite to the side it points to.
    val handleReferencePoint = if (isLeft) AbsoluteAlignment.TopRight else AbsoluteAlignment.TopLeft
    // The position is read each time semantics are built, not once at composition.
    val semanticsProperties = remember<SemanticsPropertyReceiver.() -> Unit>(offsetProvider, isStartHandle, isLeft) {
        {
            val position = offsetProvider.provide()
            this[SelectionHandleInfoKey] = SelectionHandleInfo(
                handle = if (isStartHandle) Handle.SelectionStart else Handle.SelectionEnd,
                position = position,
                anchor = if (isLeft) SelectionHandleAnchor.Left else SelectionHandleAnchor.Right,
                visible = position.isSpecified,
            )
        }
    }
    val semanticsModifier = modifier.semantics(mergeDescendants = false, properties = semanticsProperties)
    val viewConfiguration = LocalViewConfiguration.current
    HandlePopup(offsetProvider, handleReferencePoint) {
        // The caller's view configuration is provided again for the handle content inside the
        // popup.
        CompositionLocalProvider(LocalViewConfiguration provides viewConfiguration) {
            SelectionHandleIcon(
                modifier = if (minTouchTargetSize.isSpecified) {
                    semanticsModifier.requiredSizeIn(
                        minWidth = minTouchTargetSize.width,
                        minHeight = minTouchTargetSize.height,
                    )
                } else {
                    semanticsModifier
                },
                iconVisible = { offsetProvider.provide().isSpecified },
                isLeft = isLeft,
            )
        }
    }
}

@Composable
internal fun SelectionHandleIcon(modifier: Modifier, iconVisible: () -> Boolean, isLeft: Boolean) {
    Spacer(
        modifier
            .size(HandleWidth, HandleHeight)
            .composed {
                val handleColor = LocalTextSelectionColors.current.handleColor
                Modifier.drawWithCache {
                    // The radius is half the handle width.
                    val handleImage = createHandleImage(size.width / 2f)
                    val colorFilter = ColorFilter.tint(handleColor)
                    onDrawWithContent {
                        drawContent()
                        if (iconVisible()) {
                            if (isLeft) {
                                // A left handle is the same image mirrored horizontally.
                                scale(scaleX = -1f, scaleY = 1f) {
                                    drawImage(image = handleImage, colorFilter = colorFilter)
                                }
                            } else {
                                drawImage(image = handleImage, colorFilter = colorFilter)
                            }
                        }
                    }
                }
            },
    )
}

/**
 * Zero of any scale becomes 0 with scale 0, and other decimals lose trailing zeros. So 1.50
 * becomes 1.5 and 0.000 becomes 0. BigDecimal equality counts the scale, so without this 1.5 and
 * 1.50 differ. Listed entities get the same treatment on their decimal fields, and any other value
 * is returned unchanged.
 */
internal fun normalized(value: Any?): Any? {
    return when (value) {
        is BigDecimal -> if (value.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.stripTrailingZeros()
        is GoodsInfoEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            taxes = value.taxes?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            vipPrice = value.vipPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is GoodsPackageEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )
        is GoodsPracticeEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )
        is GoodsIngredientEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            costPrice = value.costPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is AssGoodsSpecificationEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            vipPrice = value.vipPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            costPrice = value.costPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is AssPackageGoodsEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is GoodsInventoryEntity -> value.copy(
            count = value.count?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            deductCount = value.deductCount?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            remainToday = value.remainToday?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            dailyLimit = value.dailyLimit?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is OrderGoodsItemEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            discountPrice = value.discountPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            vipPrice = value.vipPrice?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            quantity = value.quantity?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            mealedCount = value.mealedCount?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            refundCount = value.refundCount?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            practiceAmount = value.practiceAmount?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
            ingredientAmount = value.ingredientAmount?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )

        is OrderPackageItemEntity -> value.copy(
            price = value.price?.let { if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros() },
        )
        is GoodsInventorySnapshot -> value.copy(
            setCount = if (value.setCount.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.setCount.stripTrailingZeros(),
            remainToday = if (value.remainToday.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.remainToday.stripTrailingZeros(),
        )

        is MemberRechargeRecordEntity -> value.copy(
            amount = if (value.amount.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.amount.stripTrailingZeros(),
        )

        else -> value
    }
}

/**
 * A rejected attempt may be dropped only if it was canceled, its risk hold was released because
 * the remote request was rejected, and no remote payment id or remote payment exists.
 */
internal fun PaymentCreationAttemptRecord.canDiscardRejectedAttempt(): Boolean =
    intent.state == PaymentCreationIntentState.CANCELED &&
        riskHoldStatus == PaymentCreationRiskHoldStatus.RELEASED &&
        riskHoldClearance?.reason == PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED &&
        intent.remotePaymentId == null &&
        remotePayment == null

internal fun activeReceipts(receipts: List<OrderPaymentEntity>): List<OrderPaymentEntity> {
    // A refund record's targetId names the paid receipt it refunds. For example, paid receipt 7
    // plus a refund with targetId 7 leaves receipt 7 inactive.
    val refundedReceiptIds = receipts
        .filter { PayStatus.fromValue(it.payStatus) == PayStatus.REFUND }
        .mapNotNull { it.targetId }
        .toSet()
    // Only PAID receipts count, and an unrecognized status never counts.
    return receipts.filter {
        PayStatus.fromValue(it.payStatus) == PayStatus.PAID &&
            it.id !in refundedReceiptIds
    }
}

internal fun canPass(
    tableOrder: OrderInfoEntity?,
    flowConfig: OrderFlowConfigEntity?,
    payments: List<OrderPaymentEntity>,
): Boolean {
    // Orders that need no prepayment always pass.
    if (!requiresPrepayment(tableOrder, flowConfig)) return true
    // Missing ids or amounts fail, as do a negative payAmount or an actualAmount below payAmount.
    if (tableOrder?.id == null ||
        tableOrder.deptId == null ||
        tableOrder.payAmount == null ||
        tableOrder.actualAmount == null ||
        tableOrder.payAmount < BigDecimal.ZERO ||
        tableOrder.actualAmount < tableOrder.payAmount
    ) return false
    // Nothing to prepay passes without any receipt.
    if (tableOrder.payAmount.signum() == BigDecimal.ZERO.signum()) return true
    // At least one active receipt of the same dept and order is needed. Receipt amounts are not
    // compared with payAmount.
    return activeReceipts(
        payments.filter {
            it.deptId == tableOrder.deptId &&
                it.orderId == tableOrder.id
        },
    ).isNotEmpty()
}

fun ContextMenuState.close() {
    status = ContextMenuState.Status.Closed
}

/**
 * Shop 42 gives "confirmed_mutation_cache_refresh:42". A shopId of zero or less throws
 * IllegalArgumentException.
 */
fun confirmedMutationCacheRefreshKey(shopId: Long): String {
    require(shopId > 0L)
    return "confirmed_mutation_cache_refresh:$shopId"
}

/** Draws a filled quarter-square plus circle into a shared alpha bitmap used as the handle shape. */
internal fun CacheDrawScope.createHandleImage(radius: Float): ImageBitmap {
    // The edge is the diameter rounded up, e.g. radius 11.3 gives ceil 12, so edge 24.
    val edge = ceil(radius).toInt() * 2
    var imageBitmap = HandleImageCache.imageBitmap
    var canvas = HandleImageCache.canvas
    var drawScope = HandleImageCache.canvasDrawScope
    // The cached bitmap is shared and only ever grows. A smaller radius reuses the larger bitmap
    // and draws only into its top-left part.
    if (imageBitmap == null || canvas == null || edge > imageBitmap.width || edge > imageBitmap.height) {
        imageBitmap = ImageBitmap(width = edge, height = edge, config = ImageBitmapConfig.Alpha8)
        HandleImageCache.imageBitmap = imageBitmap
        canvas = Canvas(imageBitmap)
        HandleImageCache.canvas = canvas
    }
    if (drawScope == null) {
        drawScope = CanvasDrawScope()
        HandleImageCache.canvasDrawScope = drawScope
    }
    drawScope.draw(
        this,
        layoutDirection,
        canvas,
        Size(imageBitmap.width.toFloat(), imageBitmap.height.toFloat()),
    ) {
        // The shared bitmap still holds the previous drawing, so it is cleared first.
        drawRect(color = Color.Black, size = size, blendMode = BlendMode.Clear)
        // The quarter square fills the top-left quadrant, which gives the handle its pointed
        // corner. Only alpha is kept in an Alpha8 bitmap.
        drawRect(color = Color(0xFF000000), size = Size(radius, radius))
        drawCircle(color = Color(0xFF000000), radius = radius, center = Offset(radius, radius))
    }
    // The same bitmap object is returned to every caller, and later calls redraw it.
    return imageBitmap
}

private var _check: ImageVector? = null

private var _checkCircle: ImageVector? = null

val Check: ImageVector
    get() {
        if (_check != null) {
            return _check!!
        }
        // The icon is built on first access and reused after that.
        _check = materialIcon(name = "Filled.Check") {
            materialPath {
                moveTo(9.0f, 16.17f)
                lineTo(4.83f, 12.0f)
                lineToRelative(-1.42f, 1.41f)
                lineTo(9.0f, 19.0f)
                lineTo(21.0f, 7.0f)
                lineToRelative(-1.41f, -1.41f)
                close()
            }
        }
        return _check!!
    }

internal fun SemanticsConfiguration.getOrNull(key: SemanticsPropertyKey<*>): Any? =
    props.get(key)

internal fun isLocallyCompleted(
    expectedDeptId: Long,
    expectedOrderId: Long,
    expectedPaymentId: Long,
    payment: OrderPaymentEntity?,
): Boolean {
    val actual = payment ?: return false
    // A missing or non-terminal payment reports false before any identity check.
    if (PayStatus.fromValue(actual.payStatus)?.isTerminal != true) return false
    // A terminal payment whose dept, order or payment id differs throws IllegalArgumentException
    // instead of returning false.
    require(
        expectedDeptId > 0L &&
            expectedOrderId > 0L &&
            expectedPaymentId > 0L &&
            actual.deptId == expectedDeptId &&
            actual.orderId == expectedOrderId &&
            actual.id == expectedPaymentId,
    ) { "已完成支付重放的店铺、订单或支付身份冲突" }
    return true
}

/**
 * True when all four corners share the same radius and that radius is circular
 * (its x and y values are identical).
 */
internal val RoundRect.isSimple: Boolean
    get() = topLeftCornerRadius.x.toRawBits() == topLeftCornerRadius.y.toRawBits() &&
        topLeftCornerRadius == topRightCornerRadius &&
        topLeftCornerRadius == bottomRightCornerRadius &&
        topLeftCornerRadius == bottomLeftCornerRadius

fun <Original, Saveable> listSaver(
    save: SaverScope.(value: Original) -> List<Saveable>,
    restore: (list: List<Saveable>) -> Original?,
): Saver<Original, Any> {
    @Suppress("UNCHECKED_CAST")
    return Saver(
        save = { save(it) },
        restore = restore as (Any) -> Original?,
    )
}

internal fun markReportedResult(
    orderId: Long,
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
): OrderReportMarkResult {
    // A non-positive order id returns without touching the database.
    if (orderId <= 0L) {
        return OrderReportMarkResult(false, false)
    }
    val validateExecution: () -> Unit = {}
    val markReported: () -> OrderReportMarkResult = {
        database.orderReportStatusDao().markReported(orderId, expectedShopToken.shopId)
    }
    return CoreAppUpdateBusinessWork.track(
        "shop-transaction token=" + expectedShopToken + " database=" + System.identityHashCode(database),
    ) {
        database.runInTransaction(
            Callable {
                validateExecution()
                // The shop scope is checked inside the transaction, so marking happens only under
                // the expected shop token.
                ShopDataScope.requireUnchanged(expectedShopToken)
                markReported()
            },
        )
    }
}

suspend fun publishCommittedResetSteps(
    steps: List<Pair<String, suspend () -> Unit>>,
    validateExecution: () -> Unit,
    onStepFailure: (String, Throwable) -> Unit,
) {
    // Steps run in list order, and the execution check runs before each publish. A failure is
    // reported with its step name.
    for ((stepName, publish) in steps) {
        committedPublicationStep(
            { error: Throwable -> onStepFailure(stepName, error) },
        ) {
            validateExecution()
            publish()
        }
    }
}

/** Runs both refreshes even if the first fails; later failures are attached as suppressed. */
fun refreshCommittedMutationViews(first: () -> Unit, second: () -> Unit) {
    var failure: Exception? = null
    for (refresh in listOf(first, second)) {
        try {
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The first failure is thrown after both refreshes run, and later failures are
            // attached to it.
            if (failure == null) {
                failure = e
            } else if (failure !== e) {
                failure.addSuppressed(e)
            }
        }
    }
    if (failure != null) {
        throw failure
    }
}

fun refreshConfirmedMutationCache(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    validateExecution: () -> Unit,
    refreshMarkedCache: (JSONObject) -> Unit,
    refreshMarkedViews: (CoreKeyValueEntity) -> Unit,
    onRefreshFailure: (String, Exception) -> Unit,
): Boolean {
    val shopId = token.shopId
    validateExecution()
    ShopDataScope.requireUnchanged(token)
    val dao = database.coreKeyValueDao()
    val key = confirmedMutationCacheRefreshKey(shopId)
    val marker = dao.getByKey(key)
    // The scope is checked again after the read, so a marker read while the shop changed is never
    // acted on.
    ShopDataScope.requireUnchanged(token)
    // No marker means nothing is pending, which counts as success.
    if (marker == null) {
        return true
    }
    return try {
        val json = JSON.parseObject(marker.value)
        // A missing shopId reads as 0 and never matches, since shopId is positive. The mismatch is
        // reported through onRefreshFailure and the marker is kept.
        if (json.getLongValue("shopId") != shopId) {
            throw IllegalArgumentException("库存缓存恢复标记店铺不匹配")
        }
        refreshCommittedMutationViews({ refreshMarkedCache(json) }, { refreshMarkedViews(marker) })
        val clearMarker: () -> Unit = {
            if (dao.getByKey(key) == marker) {
                dao.delete(marker)
            }
        }
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=" + token + " database=" + System.identityHashCode(database),
        ) {
            database.runInTransaction(
                Callable {
                    validateExecution()
                    ShopDataScope.requireUnchanged(token)
                    clearMarker()
                },
            )
        }
        // True only when no marker is left under the key after the transaction.
        val cleared = dao.getByKey(key) == null
        ShopDataScope.requireUnchanged(token)
        cleared
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onRefreshFailure(marker.value, e)
        false
    }
}

/**
 * Only payModel "BEFORE" needs prepayment, unless the order is marked receptionPay. A null order
 * needs prepayment when the model is "BEFORE".
 */
fun requiresPrepayment(order: OrderInfoEntity?, flowConfig: OrderFlowConfigEntity?): Boolean =
    flowConfig?.payModel == "BEFORE" && order?.receptionPay != true

fun resolveAutoTableClearSettlementDecision(settings: ShopOrderFlowSettings): AutoTableClearSettlementDecision {
    if (!settings.autoTableClearEnabled) {
        return AutoTableClearSettlementDecision(true, null)
    }
    // A negative delay is clamped to 0. When the feature is disabled the delay is null.
    return AutoTableClearSettlementDecision(true, settings.autoTableClearDelayMinutes.coerceAtLeast(0))
}

@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun Float.roundToInt(): Int {
    if (isNaN()) {
        throw IllegalArgumentException("Cannot round NaN value.")
    }
    // Halves round up, so 2.5 gives 3 and -2.5 gives -2. Infinities clamp to Int.MIN_VALUE and
    // Int.MAX_VALUE.
    return Math.round(this)
}

/** Deep comparison that treats decimals equal when they differ only in trailing zeros. */
fun same(left: Any?, right: Any?): Boolean {
    // Equal values, or two nulls, match without normalizing.
    if (left == right) {
        return true
    }
    if (left == null || right == null) {
        return false
    }
    // Lists match only element by element in the same order.
    if (left is List<*> && right is List<*>) {
        return left.size == right.size && left.indices.all { same(left[it], right[it]) }
    }
    // Maps must have identical key sets, and values are compared recursively.
    if (left is Map<*, *> && right is Map<*, *>) {
        return left.keys == right.keys && left.keys.all { same(left[it], right[it]) }
    }
    // Other values compare with equals after decimal normalization.
    return normalized(left) == normalized(right)
}

/**
 * Sets the initial surrounding text in this editor info.
 *
 * The text around the selection is used as an initial hint for the IME to
 * know the surrounding context of the cursor.
 *
 * Below Android R the text is kept to at most 2048 characters around the selection; a selection
 * longer than 1024 characters is left out of the kept text. Password inputs get no text.
 *
 * @param surroundingText The exact surrounding text.
 */
@Suppress("deprecation")
public fun EditorInfo.setInitialSurroundingText(surroundingText: CharSequence?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // From Android R the platform call does the trimming. A null surroundingText throws a
        // NullPointerException on every SDK level.
        setInitialSurroundingSubText(surroundingText!!, 0)
        return
    }
    surroundingText!!
    val selectionHead = initialSelStart
    val selectionEnd = initialSelEnd
    val trueSelHead = min(selectionHead, selectionEnd)
    val trueSelEnd = max(selectionHead, selectionEnd)

    val length = surroundingText.length
    // A selection that falls outside the text stores null text with a 0..0 selection.
    if (trueSelHead < 0 || trueSelEnd > length) {
        setSurroundingText(this, null, 0, 0)
        return
    }

    // Only the class and variation bits take part in the password check; flag bits are ignored.
    val inputType = inputType and (EditorInfo.TYPE_MASK_CLASS or EditorInfo.TYPE_MASK_VARIATION)

    if (
        inputType == (EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD) ||
        inputType == (EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
        inputType == (EditorInfo.TYPE_CLASS_NUMBER or EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD)
    ) {
        setSurroundingText(this, null, 0, 0)
        return
    }

    if (length <= 2048) {
        setSurroundingText(this, surroundingText, trueSelHead, trueSelEnd)
        return
    }

    // Determine how much to keep before and after the cursor. Select characters around while
    // we are below max initial length.
    var offsetToKeepBeforeCursor = trueSelEnd - trueSelHead
    offsetToKeepBeforeCursor = if (offsetToKeepBeforeCursor > 1024) {
        0 // Chars of selection will be trimmed.
    } else offsetToKeepBeforeCursor

    val numCharactersAfterCursor = surroundingText.length - trueSelEnd

    // Room left for text outside the selection, biased towards keeping text before the cursor.
    val possibleCharsToKeep = 2048 - offsetToKeepBeforeCursor

    // Worked example: 5000 chars with the cursor at 3000 and no selection. 2048 chars can be kept,
    // and at most 80% (1638) of them go before the cursor. That leaves min(2000, 2048 - 1638) =
    // 410 chars after it.
    var endOffsetAfterCursor = min(
        numCharactersAfterCursor,
        possibleCharsToKeep - min(trueSelHead, (possibleCharsToKeep * 0.8).toInt()),
    )
    // startOffsetBeforeCursor is the count of chars kept before the selection, and
    // endOffsetBeforeCursor is the index where the kept text begins. In the example the count is
    // min(3000, 2048 - 410) = 1638, so kept text begins at index 3000 - 1638 = 1362.
    var startOffsetBeforeCursor = min(trueSelHead, possibleCharsToKeep - endOffsetAfterCursor)
    var endOffsetBeforeCursor = trueSelHead - startOffsetBeforeCursor
    // If the kept text would begin on the second half of a surrogate pair, it starts one char
    // later so the pair is not split.
    if (Character.isLowSurrogate(surroundingText[endOffsetBeforeCursor])) {
        ++endOffsetBeforeCursor
        --startOffsetBeforeCursor
    }
    // If the last kept char after the selection is the first half of a surrogate pair, it is
    // dropped so the pair is not split.
    if (Character.isHighSurrogate(surroundingText[trueSelEnd + endOffsetAfterCursor - 1])) {
        --endOffsetAfterCursor
    }
    // A selection over 1024 chars is cut out, and the kept text before and after it is joined. The
    // reported selection then collapses to a cursor at startOffsetBeforeCursor. Otherwise one
    // contiguous slice is kept, selection included.
    setSurroundingText(
        editorInfo = this,
        text = if (offsetToKeepBeforeCursor != trueSelEnd - trueSelHead) TextUtils.concat(
            surroundingText.subSequence(
                endOffsetBeforeCursor,
                endOffsetBeforeCursor + startOffsetBeforeCursor,
            ),
            surroundingText.subSequence(trueSelEnd, trueSelEnd + endOffsetAfterCursor),
        ) else surroundingText
            .subSequence(
                endOffsetBeforeCursor,
                endOffsetBeforeCursor + startOffsetBeforeCursor + offsetToKeepBeforeCursor + endOffsetAfterCursor,
            ),
        initSelStart = startOffsetBeforeCursor,
        initSelEnd = startOffsetBeforeCursor + offsetToKeepBeforeCursor,
    )
}

private fun setSurroundingText(editorInfo: EditorInfo, text: CharSequence?, initSelStart: Int, initSelEnd: Int) {
    if (editorInfo.extras == null) {
        editorInfo.extras = Bundle()
    }
    // The text is copied into a SpannableStringBuilder before it is stored. Null text is stored as
    // null.
    editorInfo.extras.putCharSequence(
        "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
        text?.let { SpannableStringBuilder(it) },
    )
    editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", initSelStart)
    editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", initSelEnd)
}

fun JSONObject.syncLong(name: String): Long? =
    get(name).builtInSyncLong(name)

/**
 * A missing field reads as 0.
 */
fun JSONObject.syncLongValue(name: String): Long =
    syncLong(name) ?: 0L

internal fun JSONObject.syncInt(name: String): Int? {
    val value = get(name)

    val longValue = value.builtInSyncLong(name)
        ?: return null
    // A value outside the Int range throws, e.g. 2147483648.
    if (longValue !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
        throw IllegalArgumentException("Invalid sync integer field=$name value=$value")
    }
    return longValue.toInt()
}

internal fun JSONObject.syncBoolean(name: String): Boolean? {
    val value = get(name)
        ?: return null
    // Only a real Boolean is accepted; the string "true" throws.
    if (value !is Boolean) {
        throw IllegalArgumentException("Invalid sync boolean field=$name value=$value")
    }
    return value
}

internal fun JSONObject.syncObject(name: String): JSONObject? {
    val value = get(name)
        ?: return null
    if (value !is JSONObject) {
        throw IllegalArgumentException("Invalid sync object field=$name value=$value")
    }
    return value
}

internal fun JSONObject.syncArray(name: String): JSONArray? {
    val value = get(name)
        ?: return null
    if (value !is JSONArray) {
        throw IllegalArgumentException("Invalid sync array field=$name value=$value")
    }
    return value
}

@SuppressLint("SoonBlockedPrivateApi")
internal abstract class ViewUtilsBase {

    open fun getTransitionAlpha(view: View): Float {
        // After the first NoSuchMethodError, every instance falls back to plain alpha. The flag
        // lives in the companion.
        if (sTryHiddenTransitionAlpha) {
            try {
                return view.transitionAlpha
            } catch (e: NoSuchMethodError) {
                sTryHiddenTransitionAlpha = false
            }
        }
        return view.alpha
    }

    open fun setTransitionAlpha(view: View, alpha: Float) {
        if (sTryHiddenTransitionAlpha) {
            try {
                view.transitionAlpha = alpha
                return
            } catch (e: NoSuchMethodError) {
                sTryHiddenTransitionAlpha = false
            }
        }
        view.alpha = alpha
    }

    open fun setTransitionVisibility(view: View, visibility: Int) {
        // The field lookup is tried only once. If it fails, the lookup is logged and visibility
        // changes do nothing from then on.
        if (!sViewFlagsFieldFetched) {
            try {
                sViewFlagsField = View::class.java.getDeclaredField("mViewFlags")
                sViewFlagsField!!.isAccessible = true
            } catch (e: NoSuchFieldException) {
                Log.i("ViewUtilsBase", "fetchViewFlagsField: ")
            }
            sViewFlagsFieldFetched = true
        }
        val viewFlagsField = sViewFlagsField
        if (viewFlagsField != null) {
            try {
                val viewFlags = viewFlagsField.getInt(view)
                // 0x0000000C is the visibility part of mViewFlags.
                viewFlagsField.setInt(view, viewFlags and 0x0000000C.inv() or visibility)
            } catch (e: IllegalAccessException) {
                // The flags stay unchanged when the field cannot be written.
            }
        }
    }

    abstract fun casListeners(
        future: AbstractResolvableFuture<*>,
        expect: AbstractResolvableFuture.Listener?,
    ): Boolean

    abstract fun casValue(future: AbstractResolvableFuture<*>, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(
        future: AbstractResolvableFuture<*>,
        expect: AbstractResolvableFuture.Waiter?,
        update: AbstractResolvableFuture.Waiter?,
    ): Boolean

    abstract fun onAnimation(fromValue: Int, toValue: Int)

    abstract fun putNext(waiter: AbstractResolvableFuture.Waiter, newValue: AbstractResolvableFuture.Waiter?)

    abstract fun putThread(waiter: AbstractResolvableFuture.Waiter, newValue: Thread)

    abstract fun stop()

    companion object {
        private var sTryHiddenTransitionAlpha = true
        private var sViewFlagsFieldFetched = false

        private var sViewFlagsField: Field? = null
    }
}
