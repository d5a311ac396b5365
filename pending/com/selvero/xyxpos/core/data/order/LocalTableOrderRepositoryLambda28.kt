/*
 * Marks order items as urged inside a shop-scoped mutation, as a function object that takes the
 * validated token and the mutation rows. It loads the order's KDS state as an adapter holding the
 * stored state (`before`) and the new state (`next`). It refuses terminal orders, picks items from
 * the stored state, and writes a new revision and urge timestamps into the new state.
 * `KdsStateStore.prepare` and `prepareReceipt` both write into `rows`, so `rows.build()` runs only
 * after both have finished.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreTimeManager

/** Marks the selected order item, or every item when none is given, as urged within a shop-scoped mutation. */
internal class LocalTableOrderRepositoryLambda28(
    private val token: ShopDataScopeToken,
    private val repository: LocalTableOrderRepository,
    private val entity: OrderInfoEntity,
    private val context: OrderMutationCommitContext,
    private val orderId: Long,
    private val itemId: Long?
) : (ShopDataScopeToken, PreparedMutationRows) -> Any {
    /**
     * Returns a `PreparedLocalMutation` whose result is always `true`. Any failed precondition
     * throws before anything is written to `rows`.
     */
    override fun invoke(
        validatedToken: ShopDataScopeToken,
        rows: PreparedMutationRows
    ): PreparedLocalMutation<*> {

        // The token passed in must be the one captured at construction, otherwise `require` throws
        // `IllegalArgumentException`.
        require(validatedToken == token)
        val adapter = KdsStateStore
            .load(repository.database, entity, validatedToken)

        // Terminal orders can no longer be urged.
        check(
            OrderLifecycleStatus.requireFromStorageValue(entity.orderStatus) !in
                OrderLifecycleStatus.terminalStatuses
        )

        val selected = adapter.before.items
            .filter {
                // A null `itemId` selects every stored item. `itemId = 5` selects only the item
                // with id 5. An empty selection throws "URGE_ITEM_MISSING".
                itemId == null || it.id == itemId
            }
            .takeIf {
                it.isNotEmpty()
            }
            ?: throw IllegalArgumentException("URGE_ITEM_MISSING")
        // `mapNotNull` drops items whose id is null, so such items are never marked, even when
        // every item was selected.
        val selectedIds = selected.mapNotNull { it.id }.toSet()
        // A single timestamp is shared by the order's `updateTime` and each item's `updateTime`
        // and `urgeTime`.
        val now = CoreTimeManager.currentUtcDateTime()

        // The order is rebuilt from the captured `entity`, not from `adapter.next.order`, with the
        // revision advanced by `nextOrderRevision`.
        adapter.next = adapter.next.copy(
            order = entity.copy(
                revision = nextOrderRevision(entity.revision),
                updateTime = now,
                processOperatorName = context.processOperatorName
            ),
            items = adapter.next.items.map { item ->
                if (item.id in selectedIds) {
                    item.copy(
                        updateTime = now,
                        processOperatorName = context.processOperatorName,
                        isUrged = true,
                        urgeTime = now
                    )
                } else {
                    item
                }
            }
        )

        // `refreshMealStatus = false`, so urging leaves meal status untouched. The returned
        // payload becomes the mutation's events.
        val payload = KdsStateStore.prepare(
            repository.database,
            rows,
            validatedToken,
            listOf(adapter),
            emptyList(),
            localSn = LocalTableOrderRepository.localSn(),
            refreshMealStatus = false
        )

        // `requireNotNull` throws if the advanced revision is null.
        KdsStateStore.prepareReceipt(
            repository.database,
            rows,
            validatedToken,
            context,
            OrderMutationCommitResult(
                commandId = context.commandId,
                orderId = orderId,
                orderRevision = requireNotNull(adapter.next.order.revision)
            )
        )

        return PreparedLocalMutation(
            plan = rows.build(),
            events = payload,
            result = true,
            directPrint = false
        )
    }
}
