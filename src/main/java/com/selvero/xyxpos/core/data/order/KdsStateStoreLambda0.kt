/*
 * Implements one invoke whose behaviour is chosen by classId, fixed at construction, so a single
 * class serves as many small callbacks: id selectors over order entities, field readers for KDS
 * snapshots, predicates over payments, records and numbers, text formatters, and logging handlers
 * for failures or exhausted rounds. Each case casts the untyped input to the type it expects, so a
 * caller must pair each classId with matching input, and a mismatch throws at the cast. Logging
 * cases return Unit.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import kotlinx.coroutines.Job

// Shared single-argument lambda; classId selects which body runs.
class KdsStateStoreLambda0(val classId: Int) : (Any?) -> Any? {
    /**
     * Any classId outside 0 through 28 falls to the final branch, which treats the input as an
     * OrderProcessEntity.
     */
    override fun invoke(input: Any?): Any? {
        val caseId = classId
        var matches = false
        val unit = Unit
        when (caseId) {
            0 -> {
                (input as Long).javaClass
                return unit
            }
            1 -> {
                val e = input as Exception
                // Logs the exception and returns Unit; nothing is rethrown, so the failure ends
                // here as far as this lambda is concerned.
                CoreLogger.e("mHandover", "交班上报本轮失败，原班次及请求保留", e)
                return unit
            }
            2 -> {
                val e = input as Exception
                CoreLogger.e("ShiftCash", "钱箱发布恢复失败，持久责任保留", e)
                return unit
            }
            3 -> {
                val entity = input as OrderTaxRecordEntity
                return entity.id
            }
            4 -> {
                val entity = input as OrderAdditionalRecordEntity
                return entity.id
            }
            5 -> {
                return BackendOrderProjectionPolicy.canonicalJson(input)
            }
            6 -> {
                val token = input as ShopDataScopeToken
                // Cases 6 to 8 only warn with the scope token's string form; they return Unit and
                // change no state.
                CoreLogger.w("ConfirmedMutation", "cache rounds exhausted; marker retained token=" + token)
                return unit
            }
            7 -> {
                val token = input as ShopDataScopeToken
                CoreLogger.w(
                    "ConfirmedMutation",
                    "recovery rounds exhausted; pending records retained token=" + token
                )
                return unit
            }
            8 -> {
                val token = input as ShopDataScopeToken
                CoreLogger.w("ConfirmedMutation", "offline recovery rounds exhausted; frozen requests retained token=" + token)
                return unit
            }
            9 -> {
                input as CoreKeyValueEntity
                // Always true for a CoreKeyValueEntity; any other input type fails at the cast
                // above.
                return true
            }
            10 -> {
                val entity = input as OrderPaymentEntity
                val payStatus = entity.payStatus
                PayStatus.Companion.javaClass
                // True only for a PAID status with a positive totalAmount, e.g. PAID with 0.00 or
                // a null amount yields false, as does any other status.
                if (PayStatus.fromValue(payStatus) == PayStatus.PAID) {
                    val totalAmount = entity.totalAmount
                    if (totalAmount != null && totalAmount.signum() > 0) {
                        matches = true
                    }
                }
                return matches
            }
            11 -> {
                val number: Number? = CoreTimeManager.parseStorageDateTimeMillis((input as OrderPaymentEntity).payTime)
                // Unparsable or non-positive times map to null, so a payTime that parses to 0
                // yields null rather than the epoch.
                return if (number == null || number.toLong() <= 0L) {
                    null
                } else {
                    number
                }
            }
            12 -> {
                (input as Int).javaClass
                return unit
            }
            13 -> {
                val token = input as ShopDataScopeToken
                CoreLogger.w("DeskPublication", "桌台发布达到单轮上限，等待下次有效唤醒 token=$token")
                return unit
            }
            14 -> {
                // Reads the Job stored as the map entry's value; true once the job has finished
                // for any reason, including cancellation or failure.
                return ((((input as Map.Entry<*, *>).value) as Job)).isCompleted
            }
            15 -> {
                val snapshot = input as KdsStateSnapshot
                // Cases 15 to 17 each return one field of a KDS snapshot as it stands.
                return snapshot.version
            }
            16 -> {
                val snapshot = input as KdsStateSnapshot
                return snapshot.sourceSn
            }
            17 -> {
                val snapshot = input as KdsStateSnapshot
                return snapshot.eventId
            }
            18 -> {
                val pair = input as Pair<*, *>
                // Reads the value of the CoreKeyValueEntity held as the pair's first element; the
                // second element is ignored.
                return (pair.first as CoreKeyValueEntity).value
            }
            19 -> {
                val entity = input as OrderInfoDetailEntity
                return entity.id
            }
            20 -> {
                val entity = input as OrderGoodsItemEntity
                return entity.id
            }
            21 -> {
                val entity = input as OrderPackageItemEntity
                return entity.id
            }
            22 -> {
                // Only strictly positive values pass: 0 and negatives give false.
                if (input as Long > 0L) {
                    return true
                }
                return false
            }
            23 -> {
                val entity = input as OrderAdditionalRecordEntity
                val scope = ShopDataScope
                // status must be exactly true; a null or false status gives false even when deptId
                // is in scope.
                return if (ShopDataScope.contains(entity.deptId) && entity.status == true) true else matches
            }
            24 -> {
                val entity = input as OrderPaymentEntity
                return entity.id
            }
            25 -> {
                val guard = input as MutationRowGuard
                // Wraps the guard's query in parentheses, e.g. a = ? becomes (a = ?).
                return "(" + guard.query + ")"
            }
            26 -> {
                val entity = input as OrderInfoDetailEntity
                // Only the exact uppercase string INIT matches; a null approveStatus gives false.
                return entity.approveStatus == "INIT"
            }
            27 -> {
                return (input as OrderInfoDetailEntity).id
            }
            28 -> {
                val selection = input as OrderItemOptionDisplayFormatter.IngredientSelection
                val name = selection.name
                val count = selection.count
                // A count above 1 is appended after a literal x with no spaces, e.g. name Egg with
                // count 3 gives Eggx3; a count of 1 or less returns the name alone.
                return if (count > 1) {
                    "${name}x${count}"
                } else {
                    name
                }
            }
            else -> {
                val entity = input as OrderProcessEntity
                val createTime = entity.createTime
                // A null createTime becomes an empty string, so this key is never null.
                return createTime ?: ""
            }
        }
    }
}
