/*
 * Packs three unrelated two-argument callbacks into one class. Each public constructor fixes kind
 * and stores its arguments in the shared value fields. kind 0 records a failed inventory import
 * batch, kind 1 draws an image composable, and any other kind logs the end of an approval
 * publication round. invoke casts the fields back according to kind, so the fields mean something
 * different in each case.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.sync.masterdata.domain
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.data.order.Toaster
import java.io.Serializable
import kotlin.collections.CollectionsKt__IterablesKt

// kind selects which of the captured callbacks this instance runs.
class MasterDataSyncLambda16 private constructor(
    val kind: Int,
    val longValue: Long,
    val firstValue: Serializable?,
    val secondValue: Any,
    val thirdValue: Any,
) : Function2<Any, Any, Unit> {

    /**
     * Any kind other than 0 or 1 lands here: detailId goes into longValue and the nullable orderId
     * into firstValue.
     */
    constructor(
        detailId: Long,
        orderId: Long?,
        source: BackendOrderRecoverySource,
        database: CoreRoomDatabase,
    ) : this(2, detailId, orderId, source, database)

    /**
     * Sets kind 1. packedValue is kept in longValue, while changed is not stored at all.
     */
    constructor(
        model: String,
        modifier: Modifier,
        onClick: () -> Unit,
        packedValue: Long,
        changed: Int,
    ) : this(1, packedValue, model, modifier, onClick)

    /**
     * Sets kind 0. lookupShopId is kept in longValue and appears only in the log message.
     */
    constructor(
        failedRows: ArrayList<Any?>,
        failures: ArrayList<Any?>,
        protectedTables: LinkedHashSet<Any?>,
        lookupShopId: Long,
    ) : this(0, lookupShopId, failedRows, failures, protectedTables)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any, detail: Any) {
        // Each cast below works only if the caller passes the argument types that belong to this
        // kind; any other type throws ClassCastException.
        when (kind) {
            0 -> {
                val failedRows = firstValue as ArrayList<Any?>
                val failures = secondValue as ArrayList<Any?>
                val protectedTables = thirdValue as LinkedHashSet<Any?>
                val rows = input as List<*>
                val throwable = detail as Exception
                // The whole batch goes into failedRows and the exception into failures, and the
                // goods_inventory domain is added to protectedTables. Because that collection is a
                // set, repeated failures add it only once.
                failedRows.addAll(rows)
                failures.add(throwable)
                protectedTables.add(domain("goods_inventory"))
                val raw = JSON.toJSONString(rows)
                CoreLogger.e(
                    "MasterDataSyncCodec",
                    "master data inventory target import failed shopId=$longValue raw=$raw",
                    throwable
                )
            }
            1 -> {
                val model = firstValue as String
                val modifier = secondValue as Modifier
                val onClick = thirdValue as () -> Unit
                val composer = input as ComposerImpl
                // The changed flags come from the fixed value 3073, not from the changed argument
                // of the constructor.
                val changedFlags = AnchoredGroupPath.updateChangedFlags(3073)
                CollectionsKt__IterablesKt.CoreGlideDrawableImage_ww6aTOc(
                    model,
                    modifier,
                    onClick,
                    longValue,
                    composer,
                    changedFlags
                )
            }
            else -> {
                // orderId may be null, and the log message then prints "null".
                val orderId = firstValue as Long?
                val source = secondValue as BackendOrderRecoverySource
                val database = thirdValue as CoreRoomDatabase
                val step = input as String
                val throwable = detail as Exception
                val identity = source.identity
                // The identity hash tells database instances apart in the log without printing the
                // object.
                val databaseHash = System.identityHashCode(database)
                Toaster.logSyncFailure(
                    "ApprovalPublication",
                    "审核发布本轮结束，正式责任保留供下次恢复",
                    "step=$step detailId=$longValue orderId=$orderId source=$identity database=$databaseHash",
                    throwable
                )
            }
        }
    }
}
