/*
 * Carries one deferred unit of pickup, shift-cash or settings work, with its inputs held in nine
 * untyped slots. The slots are filled either by the pickup constructor or by the general one,
 * which takes an explicit kind. For kind 0, a stored receipt for the same shop, order and command
 * id is replayed. Otherwise the command is checked against a fresh single-order read (call
 * cooldown, unchanged kitchen state, readiness) and recorded through XLog.command, and the order
 * details go back to the caller through the Ref holders. Kind 1 applies a cash operation to an
 * open shift and stores its result, its fingerprint and a new publication marker, while every
 * other kind runs the pickup screen settings flow.
 */
package com.selvero.xyxpos.sync.pickup

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.base.BaseActivityListCallback
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.member.MemberBusinessRemoteBlock
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.setting.component.KdsPickupPicker
import com.selvero.xyxpos.setting.component.`KdsPickupSettingsSection$run`
import java.math.BigDecimal
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Runs one of several captured blocks; [kind] selects which block runs and how the
 * captured values are read.
 */
class PickupSyncTask : () -> Any? {
    /**
     * Selects the path in invoke: 0 runs the pickup command, 1 the shift cash operation, and any
     * other value the settings flow.
     */
    val kind: Int
    /**
     * The slot types depend on kind; invoke casts them back, so a slot holding the wrong class
     * fails at that cast with ClassCastException.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    val sixth: Any?
    val seventh: Any?
    val eighth: Any?
    val ninth: Any?

    constructor(
        origin: PickupSync.Origin,
        command: PickupCommand,
        order: PickupOrder?,
        takeNoRef: Ref.ObjectRef<*>,
        deskNameRef: Ref.ObjectRef<*>,
        orderSnRef: Ref.ObjectRef<*>,
        splitSequenceRef: Ref.IntRef,
        manualReadyRef: Ref.ObjectRef<*>,
        booleanRef: Ref.BooleanRef,
    ) {
        // Fixes kind 0 and stores the arguments in the order invoke reads them: origin, command,
        // optional order, then the Ref holders that the pickup path writes into.
        this.kind = 0
        this.first = origin
        this.second = command
        this.third = order
        this.fourth = takeNoRef
        this.fifth = deskNameRef
        this.sixth = orderSnRef
        this.seventh = splitSequenceRef
        this.eighth = manualReadyRef
        this.ninth = booleanRef
    }

    /**
     * Takes the kind last; because of the swap, for kind 1 the seventh argument is read as the
     * amount and the eighth as the result key, and for other kinds the seventh is the Context and
     * the eighth the second run state.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        sixth: Any?,
        seventh: Any?,
        eighth: Any?,
        ninth: Any?,
        kind: Int,
    ) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
        // The seventh and eighth arguments are stored swapped.
        this.eighth = seventh
        this.seventh = eighth
        this.ninth = ninth
    }

    /**
     * The generic casts below cannot be verified at run time; only the raw class is checked when a
     * slot is cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val origin = first as PickupSync.Origin
                val command = second as PickupCommand
                val pickupOrder = third as PickupOrder?
                val takeNoRef = fourth as Ref.ObjectRef<Any?>
                val deskNameRef = fifth as Ref.ObjectRef<Any?>
                val orderSnRef = sixth as Ref.ObjectRef<Any?>
                val splitSequenceRef = seventh as Ref.IntRef
                val manualReadyRef = eighth as Ref.ObjectRef<Any?>
                val booleanRef = ninth as Ref.BooleanRef
                // The fence may be null at this point; a recorded receipt is returned before the
                // non-null requirement further down, so a replay needs no fence.
                val database = origin.db
                val fence = origin.fence
                val dao = database.coreKeyValueDao()
                val token = origin.token
                val shopId = token.shopId
                val orderId = command.orderId
                val action = command.action
                val commandId = command.id
                // The receipt key joins shop id, order id and command id, so resubmitting the same
                // command finds its earlier outcome instead of applying it again.
                val receipt = dao.getByKey("pickup_receipt:$shopId:$orderId:$commandId")
                if (receipt != null) {
                    val fact = PickupJson.fact(receipt.value)
                    // A receipt whose fact names a different shop, order, command or last action
                    // is rejected with IllegalArgumentException rather than replayed.
                    if (fact.shopId != token.shopId || fact.orderId != orderId || fact.commandId != commandId || fact.lastAction != action) {
                        throw IllegalArgumentException("Failed requirement.")
                    }
                    return fact
                }
                // Without stored pickup rules no new command can be applied, and the message is
                // the code the caller receives.
                val rules = XLog.rules(database, token) ?: throw IllegalStateException("PICKUP_CONFIG_UNAVAILABLE")
                val autoCallRule = rules.autoCallRule
                // single() throws unless the read yields exactly one projection for this order id.
                val single = PickupSync.read(origin.db, origin.token, rules, System.currentTimeMillis(), listOf(orderId), PickupSync.kitchenConfigured(origin)).single()
                // Only commands without an attached order are throttled; calls that carry an order
                // skip the cooldown.
                if (action == PickupAction.CALL && pickupOrder == null) {
                    // Calls are throttled to one per 15 seconds; the remaining wait is rounded up to whole seconds.
                    val lastCalledAt = single.fact.lastCalledAt
                    val now = System.currentTimeMillis()
                    var remaining = 15000L - (now - lastCalledAt)
                    // A never-called order (lastCalledAt 0), a last call time in the future, or
                    // more than 15 s elapsed all mean no wait.
                    if (lastCalledAt <= 0L || now < lastCalledAt || remaining < 0L) {
                        remaining = 0L
                    }
                    // Example: a call 4,200 ms ago leaves 10,800 ms, (10,800 + 999) / 1000 = 11,
                    // so the error is PICKUP_CALL_COOLDOWN:11; even 1 ms left gives 1.
                    val seconds = ((remaining + 999) / 1000).toInt()
                    if (seconds != 0) {
                        throw IllegalStateException("PICKUP_CALL_COOLDOWN:$seconds")
                    }
                }
                // With an attached order, the fresh read must keep the same completion event key
                // and no collection time, and the rule must allow calling: DISH_READY always,
                // ORDER_READY only once ready, NO_CALL never.
                if (pickupOrder != null && (single.completionEventKey != pickupOrder.completionEventKey || single.fact.collectedAt != 0L || (autoCallRule != "DISH_READY" && (autoCallRule != "ORDER_READY" || !single.ready)))) {
                    throw IllegalStateException("PICKUP_KITCHEN_CHANGED")
                }
                // These refs are filled before the COLLECT and READY checks, so the caller sees
                // take number, desk, serial and split sequence even when one of those checks
                // throws.
                takeNoRef.element = single.takeNo
                deskNameRef.element = single.deskName
                orderSnRef.element = single.orderSn
                splitSequenceRef.element = single.splitSequence
                // Collecting needs a ready order; a READY command instead needs manual ready to be
                // allowed for this order.
                if (action == PickupAction.COLLECT && !single.ready) {
                    throw IllegalStateException("PICKUP_NOT_READY")
                }
                val readyAction = PickupAction.READY
                if (action == readyAction && !single.manualReadyAllowed) {
                    throw IllegalStateException("PICKUP_KDS_REQUIRED")
                }
                // Throws IllegalArgumentException when the origin has no leader fence, before
                // anything is recorded.
                requireNotNull(fence)
                val fact = XLog.command(origin.db, origin.token, command, fence.leaderSn, PickupSyncOriginCallback(origin, 4), PickupSyncCommandCallback(booleanRef, origin, command, 0))
                // A manual READY on an order not yet ready also issues a second command unless the
                // rule is NO_CALL; its result goes to manualReadyRef while the first command's
                // fact is returned.
                if (action == readyAction && !single.ready && autoCallRule != "NO_CALL") {
                    val bytes = ("manual-ready:$commandId").toByteArray(Charsets.UTF_8)
                    // nameUUIDFromBytes is deterministic, so repeating the same READY command
                    // derives the same id for the second command.
                    val uuid = UUID.nameUUIDFromBytes(bytes).toString()
                    manualReadyRef.element = XLog.command(origin.db, origin.token, command.copy(id = uuid), fence.leaderSn, PickupSyncOriginCallback(origin, 1), PickupSyncOriginCommandCallback(origin, 0, command))
                }
                return fact
            }
            1 -> {
                // Shift cash path: the shift must exist, belong to the payload's staffId and not
                // be handed over, and its employee must exist and be available; any failure throws
                // before anything is written.
                val database = first as CoreRoomDatabase
                val token = second as ShopDataScopeToken
                val shiftId = third as String
                val payload = fourth as JSONObject
                val operation = fifth as String?
                val dao = sixth as CoreKeyValueDao
                val amount = eighth as BigDecimal
                val resultKey = seventh as String
                val fingerprint = ninth as String?
                val snapshot = PosShiftSession.loadShiftById(database, token, shiftId)
                val shopId = token.shopId
                requireNotNull(snapshot)
                val staffId = snapshot.staffId
                if (staffId != payload.getLong("staffId") || snapshot.handedOver) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                val employee = requireNotNull(database.employeeUserDao().getById(staffId, shopId))
                if (!employee.isAvailable()) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                val inserted: Boolean
                // CASH_RESERVE and CASH_MODIFIED store the amount under their own key prefixes and
                // always report inserted as false.
                if (operation == "CASH_RESERVE") {
                    ShiftCashStore.saveAmount(dao, token.shopId, shiftId, "pos.shift.cash_reserve.", amount)
                    inserted = false
                } else if (operation == "CASH_MODIFIED") {
                    ShiftCashStore.saveAmount(dao, token.shopId, shiftId, "pos.shift.modified_handover_cash.", amount)
                    inserted = false
                } else {
                    // Any other operation, null included, is rejected here, before any result is
                    // stored.
                    if (operation != "CASH_INITIALIZE") {
                        throw IllegalStateException("SHIFT_CASH_OPERATION_INVALID")
                    }
                    val trimmed = shiftId.trim()
                    // A shift id that is blank after trimming is keyed as unknown.
                    val key = ShiftCashStore.buildKey(shopId, "pos.shift.cash_reserve.", if (trimmed.isBlank()) "unknown" else trimmed)
                    // Negative amounts are clamped to zero before formatting, so -5 is stored as
                    // the formatted form of 0.
                    val formatted = CoreMoneyFormatter.formatNumber(amount.coerceAtLeast(BigDecimal.ZERO))
                    // An existing initial amount is never overwritten.
                    if (dao.getByKey(key) != null) {
                        inserted = false
                    } else {
                        dao.insertOrReplace(CoreKeyValueEntity(key, formatted))
                        inserted = true
                    }
                }
                // inserted is true only when CASH_INITIALIZE wrote a new initial amount.
                val result = JSONObject().put("shopId", shopId).put("shiftId", shiftId).put("inserted", inserted)
                // The result is saved under resultKey next to the fingerprint it was produced for.
                dao.insertOrReplace(CoreKeyValueEntity(resultKey, JSONObject().put("fingerprint", fingerprint).put("result", result).toString()))
                // The publication key gets a fresh random UUID on every successful run, so its
                // value changes even when the amounts do not.
                dao.insertOrReplace(CoreKeyValueEntity("shift_cash_publication:v1:$shopId:$shiftId", UUID.randomUUID().toString()))
                return result
            }
            else -> {
                // Settings path: an empty list only switches the screen state to SCREENS; a
                // non-empty list starts the KDS pickup settings run with the captured state
                // holders.
                val list = first as ArrayList<Any?>
                val screenState = second as MutableState<Any?>
                val token = third as ShopDataScopeToken
                val scope = fourth as CoroutineScope
                val firstRunState = fifth as MutableState<Any?>
                val onResult = sixth as (Any?, Any?) -> Any?
                val secondRunState = seventh as MutableState<Any?>
                val context = eighth as Context
                val thirdRunState = ninth as MutableState<Any?>
                val listCallback = BaseActivityListCallback(list, 22)
                if (list.isEmpty()) {
                    screenState.value = KdsPickupPicker.SCREENS
                } else {
                    `KdsPickupSettingsSection$run`(token, scope, firstRunState, onResult, context, secondRunState, thirdRunState, MemberBusinessRemoteBlock(list, listCallback, null, 16))
                }
                // This path returns Unit, while the other two return the recorded fact or the
                // result object.
                return Unit
            }
        }
    }
}
