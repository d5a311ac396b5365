/*
 * Packs three unrelated no-argument actions into one Function0, chosen by classId, which only the
 * constructors set. Variant 0 applies a prepared change set to OrderApproveQueueManager.queue and
 * reports whether anything changed. Variants 1 and 2 start a KDS pickup settings section. Each
 * constructor stores its arguments in the untyped slots first to tenth, and invoke casts them
 * back, so a slot's meaning depends on classId and the layout differs between constructors. A
 * wrong-typed value only shows up as a ClassCastException when invoke runs.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.member.MemberBusinessCommandsRemoteTask
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.setting.SettingActivityAction
import com.selvero.xyxpos.setting.component.KdsPickupPicker
import com.selvero.xyxpos.setting.component.KdsPickupSettingsSectionTask
import com.selvero.xyxpos.setting.component.runKdsPickupSettingsSection
import kotlinx.coroutines.CoroutineScope

class OrderApproveQueueManagerLambda14 : Function0<Any?> {

    /**
     * Fixed per instance at 0, 1 or 2, depending on which constructor ran; invoke treats every
     * value other than 0 and 1 like 2.
     */
    private val classId: Int

    /**
     * The slots are shared by all variants. fifth is the only typed slot and every constructor
     * puts a Boolean flag in it; the rest are cast in invoke.
     */
    private var first: Any? = null
    private var second: Any? = null
    private var third: Any? = null
    private var fourth: Any? = null
    private var fifth: Boolean = false
    private var sixth: Any? = null
    private var seventh: Any? = null
    private var eighth: Any? = null
    private var ninth: Any? = null
    private var tenth: Any? = null

    constructor(
        beforeApply: () -> Unit,
        removedIds: LinkedHashSet<Long>,
        removedDetailIds: ArrayList<Long>,
        mergedDetails: ArrayList<OrderInfoDetailEntity>,
        queueChanged: Boolean,
        queuedDetails: Map<Long, OrderInfoDetailEntity>,
        currentOrder: OrderInfoEntity?,
        preservedTtsAttempted: Set<Long>,
        preservedKdsAt: Map<Long, Long>,
        preservedKdsAttempted: LinkedHashMap<Long, Boolean>,
    ) {
        this.classId = 0
        this.first = beforeApply
        this.second = removedIds
        this.third = removedDetailIds
        this.fourth = mergedDetails
        this.fifth = queueChanged
        this.sixth = queuedDetails
        this.seventh = currentOrder
        this.eighth = preservedTtsAttempted
        this.ninth = preservedKdsAt
        this.tenth = preservedKdsAttempted
    }

    /**
     * This constructor sets classId 2 even though it is declared before the classId 1 constructor.
     * Here scope goes to ninth, while the other pickup variant stores it in fourth.
     */
    constructor(
        hasBothPickupNotifyStyles: Boolean,
        displayedSnapshot: PickupSnapshot,
        displayedPreferences: PickupKdsPreferences,
        context: Context,
        token: ShopDataScopeToken,
        feedback: MutableState<*>,
        scope: CoroutineScope,
        testState: MutableState<*>,
        onTestNotice: Function2<*, *, *>,
        bothStylesZone: MutableState<*>,
    ) {
        this.classId = 2
        this.fifth = hasBothPickupNotifyStyles
        this.first = displayedSnapshot
        this.second = displayedPreferences
        this.third = context
        this.fourth = token
        this.sixth = feedback
        this.ninth = scope
        this.seventh = testState
        this.eighth = onTestNotice
        this.tenth = bothStylesZone
    }

    constructor(
        hasPreferredPickupNotifyStyle: Boolean,
        lockedDeviceIds: ArrayList<Long>,
        picker: MutableState<KdsPickupPicker?>,
        token: ShopDataScopeToken,
        scope: CoroutineScope,
        feedback: MutableState<*>,
        onTestNotice: Function2<*, *, *>,
        context: Context,
        testState: MutableState<*>,
        selectedZone: MutableState<*>,
    ) {
        this.classId = 1
        this.fifth = hasPreferredPickupNotifyStyle
        this.third = lockedDeviceIds
        this.first = picker
        this.second = token
        this.fourth = scope
        this.sixth = feedback
        this.ninth = onTestNotice
        this.seventh = context
        this.eighth = testState
        this.tenth = selectedZone
    }

    override fun invoke(): Any? =
        when (this.classId) {
            0 -> {
                val beforeApply = this.first as () -> Unit
                val removedIds = this.second as LinkedHashSet<Long>
                val removedDetailIds = this.third as ArrayList<Long>
                val mergedDetails = this.fourth as ArrayList<OrderInfoDetailEntity>
                val queueChanged = this.fifth
                val queuedDetails = this.sixth as Map<Long, OrderInfoDetailEntity>
                val currentOrder = this.seventh as OrderInfoEntity?
                val preservedTtsAttempted = this.eighth as Set<Long>
                val preservedKdsAt = this.ninth as Map<Long, Long>
                val preservedKdsAttempted = this.tenth as LinkedHashMap<Long, Boolean>
                // The shared queue is looked up once. beforeApply runs before any entry is
                // touched, so whatever it does is already in place when removals start.
                val queue = OrderApproveQueueManager.queue
                beforeApply()
                // Only drop entries that are still the same snapshot that was read before.
                for (detailId in removedIds) {
                    // An id missing from queuedDetails is skipped. The two-argument remove
                    // succeeds only while the queue still maps the id to an equal entry, so an
                    // entry replaced since the snapshot is kept. Only actual removals are appended
                    // to removedDetailIds and cleared from the snapshot-id and auto-open stores.
                    val detail = queuedDetails[detailId]
                    if (detail != null && queue.remove(detailId, detail)) {
                        removedDetailIds.add(detailId)
                        OrderApproveQueueManager.reliableSnapshotDetailIds.remove(detailId)
                        OrderApproveQueueManager.autoOpenEventStore.remove(detailId)
                    }
                }
                // refreshCurrentAndCount runs once after all removals rather than once per entry.
                if (removedDetailIds.isNotEmpty()) {
                    OrderApproveQueueManager.refreshCurrentAndCount()
                }
                var membershipChanged = false
                for (detail in mergedDetails) {
                    val detailId = detail.id
                    // A merged detail is applied only if the queue entry still equals the snapshot
                    // value. When both are null, meaning the id was not queued before and still is
                    // not, the test also passes, so new details can be added. Example: the
                    // snapshot holds A for id 7 but the queue now holds B, so id 7 is skipped.
                    if (queue[detailId] == queuedDetails[detailId]) {
                        val wasQueued = queue.containsKey(detailId)
                        // getValue throws NoSuchElementException if preservedKdsAttempted has no
                        // entry for the id, so the caller must supply one for every merged detail.
                        // false is passed as the second argument for every merge.
                        OrderApproveQueueManager.merge(
                            detail,
                            false,
                            currentOrder?.orderType,
                            preservedTtsAttempted,
                            preservedKdsAt,
                            preservedKdsAttempted.getValue(detailId),
                        )
                        // Comparing presence before and after sets membershipChanged when merge
                        // added or removed the id, but not when it only replaced an entry.
                        if (wasQueued != queue.containsKey(detailId)) {
                            membershipChanged = true
                        }
                    }
                }
                // contentRevision goes up by exactly one per invoke, and only when the caller
                // reports queueChanged. Removals or merges found here do not bump it.
                if (queueChanged) {
                    val contentRevision = OrderApproveQueueManager._contentRevision
                    contentRevision.value = contentRevision.value + 1L
                }
                // The result is true if removedDetailIds holds any id, the caller flagged
                // queueChanged, or a merge changed membership.
                removedDetailIds.isNotEmpty() || queueChanged || membershipChanged
            }

            1 -> {
                // Slots for this variant: first is picker, second token, third lockedDeviceIds,
                // fourth scope, sixth feedback, seventh context, eighth testState, ninth
                // onTestNotice and tenth selectedZone.
                val lockedDeviceIds = this.third as ArrayList<Long>
                val picker = this.first as MutableState<KdsPickupPicker?>
                val token = this.second as ShopDataScopeToken
                val context = this.seventh as Context
                val styleAction = SettingActivityAction(4, this.fifth)
                // With no locked device ids, the picker state switches to SCREENS and no section
                // task runs. Otherwise the ids and the style action built from fifth go into the
                // task.
                if (lockedDeviceIds.isEmpty()) {
                    picker.value = KdsPickupPicker.SCREENS
                } else {
                    runKdsPickupSettingsSection(
                        token,
                        this.fourth as CoroutineScope,
                        this.sixth as MutableState<*>,
                        this.ninth as Function2<*, *, *>,
                        context,
                        this.eighth as MutableState<*>,
                        this.tenth as MutableState<*>,
                        MemberBusinessCommandsRemoteTask(lockedDeviceIds, styleAction, null, 16),
                    )
                }
                // Both pickup variants return Unit, so only classId 0 yields a meaningful value.
                Unit
            }

            else -> {
                // Slots here differ from classId 1: third is context, fourth token, seventh
                // testState, eighth onTestNotice, ninth scope and tenth bothStylesZone. feedback
                // is passed both to the section runner and to the task.
                val displayedSnapshot = this.first as PickupSnapshot
                val displayedPreferences = this.second as PickupKdsPreferences
                val context = this.third as Context
                val token = this.fourth as ShopDataScopeToken
                val feedback = this.sixth as MutableState<*>
                runKdsPickupSettingsSection(
                    token,
                    this.ninth as CoroutineScope,
                    this.seventh as MutableState<*>,
                    this.eighth as Function2<*, *, *>,
                    context,
                    feedback,
                    this.tenth as MutableState<*>,
                    KdsPickupSettingsSectionTask(
                        this.fifth,
                        displayedSnapshot,
                        displayedPreferences,
                        context,
                        token,
                        feedback,
                        null,
                    ),
                )
                Unit
            }
        }
}
