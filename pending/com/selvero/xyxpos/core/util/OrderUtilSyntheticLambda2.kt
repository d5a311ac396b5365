/*
 * Computes settlement totals or renders one of two composable screens, with the body chosen by the
 * classId fixed at construction. Case 0 joins goods with package items and runs the settlement
 * calculator on the current shop settlement config. Cases 1 and 2 unpack a composer and an Int of
 * changed flags and pass them on to MasterConnectionScreen or QueueWelcomeStep. All four arguments
 * arrive untyped and are cast on entry, so wrong argument types fail with ClassCastException.
 */
package com.selvero.xyxpos.core.util

import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.ordersystem.device.MasterConnectionScreen
import com.selvero.xyxpos.pos.diningqueue.QueueWelcomeStep
import kotlin.collections.IndexedValue

// One class serves three lambdas; classId picks the body run by invoke.
class OrderUtilSyntheticLambda2(
    val classId: Int,
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?, third: Any?, fourth: Any?): Any? {
        // Any classId other than 0 or 1 runs the QueueWelcomeStep body.
        when (classId) {
            0 -> {
                val goods = first as List<OrderGoodsItemEntity>
                // The callee's declared element type is accepted through List<Nothing>.
                val packages = second as List<Nothing>
                val guestCount = third as Int
                val orderType = fourth as String?
                val settlementGoodsItems = goods + OrderUtil.toSettlementGoodsItems(packages)
                // The config is read on every call, so the totals follow whatever shop settlement
                // config is current at that moment. A default OrderSettlementDiscount is used, and
                // no payments or erase selection are passed.
                val settlementConfig = ShopRuntimeConfigManager.settlementConfig()
                return OrderSettlementCalculator.calculate(
                    OrderSettlementCalculationInput(
                        goods = settlementGoodsItems,
                        dinerCount = guestCount,
                        discount = OrderSettlementDiscount(),
                        settlementConfig = settlementConfig,
                        orderType = orderType,
                    ),
                )
            }
            1 -> {
                val hasChanges = first as Boolean
                val onSetNew = second as () -> Unit
                val composer = third as ComposerImpl
                val force = fourth as Int
                var dirty = force
                // Bits 0x6 describe hasChanges. When the caller left them at 0, composer.changed
                // decides the value: 4 if hasChanges differs from the last composition, 2 if it
                // does not.
                if ((force and 6) == 0) {
                    dirty = (if (composer.changed(hasChanges)) 4 else 2) or force
                }
                // Bits 0x30 do the same for onSetNew, compared by instance: 32 means changed and
                // 16 means unchanged.
                if ((force and 0x30) == 0) {
                    dirty = dirty or (if (composer.changedInstance(onSetNew)) 32 else 16)
                }
                // The body is skipped only when the masked flags equal 146 (0x92). For example,
                // dirty 146 skips, while dirty 147 executes because bit 1 is set.
                if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
                    // The 0x7e mask clears the bits worth 1 and 128 before the flags are passed
                    // on.
                    MasterConnectionScreen(hasChanges, onSetNew, composer, dirty and 0x7e)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val indexedValue = first as IndexedValue<*>
                val modifier = second as Modifier
                val composer = third as ComposerImpl
                val force = fourth as Int
                // The index is zero-based, so the element at index 0 is shown as step 1. The value
                // must be a Number and is truncated by toInt. For the flags, force bits 0x70 are
                // shifted left by 6 into 0x1c00, so force 0x20 becomes 0x800; 0x180 is always
                // added, and the last argument is 0.
                QueueWelcomeStep(
                    indexedValue.index + 1,
                    (indexedValue.value as Number).toInt(),
                    null,
                    modifier,
                    composer,
                    ((force shl 6) and 0x1c00) or 0x180,
                    0,
                )
                return Unit
            }
        }
    }
}
