/*
 * Bundles several small callbacks in one function object that takes one argument and switches on
 * `kind`. Each branch casts `anyArg` and the call argument to its own types and reads `longArg` as
 * a shop id, timestamp, ARGB colour or clock value. The branches publish shop-binding generations,
 * build soft-delete SQL column expressions, clear shop data on activation, match shop ids in JSON
 * and rows, draw a drawable or a placeholder colour, and pick log states for pruning.
 */
package com.selvero.xyxpos.core.data.shop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.PreparedMutationRows
import com.selvero.xyxpos.core.ui.image.GlideDrawableDrawingState
import com.selvero.xyxpos.sync.core.SyncLogRateLimiter
import com.selvero.xyxpos.sync.core.SyncLogRateLimiter.LogState
import com.selvero.xyxpos.sync.masterdata.MasterDataTableSnapshot
import com.selvero.xyxpos.core.network.Preconditions
import java.util.concurrent.CancellationException
import org.json.JSONObject

class ShopDataScopeExternalSyntheticLambda3(
    val anyArg: Any?,
    val longArg: Long,
    val kind: Int
) : (Any?) -> Any?
{
    /**
     * Fixes `kind` to 1, the soft-delete column-expression branch.
     */
    constructor(longArg: Long, rows: PreparedMutationRows) : this(
        kind = 1,
        longArg = longArg,
        anyArg = rows
    )
    override fun invoke(arg: Any?): Any?
    {
        when (kind) {
            0 -> {
                val function = anyArg as (Long) -> Any?
                val expectedShopId = arg as Long
                try {
                    return function(expectedShopId)
                } catch (e: Exception) {
                    // A failure is wrapped in ShopBindingPublicationException only when it is not
                    // a cancellation and the published id differs from `longArg`. Otherwise the
                    // original exception propagates.
                    if (e !is CancellationException && longArg != expectedShopId) {
                        throw ShopBindingPublicationException(longArg, expectedShopId, e)
                    }
                    throw e
                } finally {
                    // Publish the generation whether or not the block succeeded
                    ShopDataScope._bindingGenerationState.value = expectedShopId
                }
            }
            1 -> {
                val rows = anyArg as PreparedMutationRows
                val column = arg as String
                // Every deleted row gets is_deleted 1. An already deleted row keeps its
                // deleted_at, and any other row takes `longArg`. With `longArg` 5000, deleted_at
                // becomes `quote(CASE WHEN is_deleted = 1 THEN deleted_at ELSE 5000 END)`.
                return when (column) {
                    "is_deleted" -> "quote(1)"
                    "deleted_at" -> "quote(CASE WHEN is_deleted = 1 " +
                        "THEN deleted_at ELSE $longArg END)"
                    else -> "quote(${PreparedMutationRows.identifier(column)})"
                }
            }
            2 -> {
                val request = anyArg as () -> Any?
                val database = arg as CoreRoomDatabase
                request()
                // The request runs before the shop id is checked. The id must be positive and
                // unchanged before any table is cleared.
                require(longArg > 0L) { "设备激活缺少有效店铺编号" }
                ShopDataScope.requireUnchanged(longArg)
                ShopScopedDataManager.clearBindingTables(database)
                ShopScopedDataManager.clearCommittedRuntime(
                    database,
                    longArg,
                    ShopDataScopeExternalSyntheticLambda2(26)
                )
                return Unit
            }
            3 -> {
                val payload = anyArg as JSONObject
                val key = arg as String
                // A missing key reads as 0 and yields false. With `longArg` 7, a value of 9 yields
                // true and a value of 7 yields false.
                return payload.optLong(key) > 0L &&
                    payload.optLong(key) != longArg
            }
            4 -> {
                val state = anyArg as GlideDrawableDrawingState
                val scope = arg as DrawScope
                // Read so that the canvas redraws when the version changes
                val drawVersionObserved = state.drawVersion
                val drawable = state.drawable
                if (drawable == null) {
                    // With no drawable, the whole area is filled with the colour whose packed bits
                    // are `longArg`.
                    scope.drawRect(Color(longArg.toULong()))
                } else {
                    drawable.setBounds(
                        0,
                        0,
                        scope.size.width.toInt(),
                        scope.size.height.toInt()
                    )
                    drawable.draw(scope.drawContext.canvas.nativeCanvas)
                }
                return Unit
            }
            5 -> {
                val limiter = anyArg as SyncLogRateLimiter
                val entry = arg as Map.Entry<*, *>
                val state = entry.value as LogState
                // A clock that went backwards counts as an unbounded interval, so the entry
                // qualifies. With interval 1000, last failure 10000 and now 12500, the gap 2500
                // meets the threshold 2000.
                val observedInterval =
                    if (longArg < state.lastFailureAtMillis) Long.MAX_VALUE
                    else longArg - state.lastFailureAtMillis
                return observedInterval >= limiter.intervalMillis * 2
            }
            6 -> {
                val candidates = anyArg as Array<String>
                val row = arg as Map<*, *>
                val value = try {
                    // An unparsable value, a missing value and a value of zero or less all count
                    // as no match.
                    Preconditions.long_(row, *candidates)?.takeIf { it > 0L }
                } catch (e: IllegalArgumentException) {
                    null
                }
                return value != null && value == longArg
            }
            else -> {
                val snapshot = anyArg as MasterDataTableSnapshot
                val row = arg as Map<*, *>
                // Rows of other tables are always kept. In core_key_value, only the key for this
                // shop is kept, which for `longArg` 7 is `real_data.shop_business_time.7.raw`.
                return !(snapshot.tableName == "core_key_value" &&
                    row["key"] != "real_data.shop_business_time.$longArg.raw")
            }
        }
    }
}
