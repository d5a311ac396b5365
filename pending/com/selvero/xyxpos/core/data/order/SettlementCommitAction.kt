/*
 * Produces the OrderMutationCommitResult for one settlement command as a zero-argument function. A
 * variant-0 instance builds a variant-1 copy of itself, runs it through
 * ShopDataScope.withUnchanged with the same shop token, and casts the outcome to the result type.
 * A variant-1 instance has the repository run a prepared mutation on its database with a
 * SettlementMutationBuilder. It then reads the receipt that builder left in a Ref shared with this
 * call.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.OrderUtilCallback
import kotlin.jvm.internal.Ref

/**
 * Commits a settlement. [variant] 0 runs a variant-1 action inside an unchanged shop scope;
 * variant 1 runs the settlement transaction and returns its receipt.
 */
class SettlementCommitAction private constructor(
    val variant: Int,
    val shopToken: ShopDataScopeToken,
    val repository: LocalTableOrderRepository,
    val targetId: Long,
    val context: OrderMutationCommitContext,
    val goodsState: GoodsInfoCacheState,
    val orderUtilCallback: OrderUtilCallback,
    val discount: OrderSettlementDiscount,
    val keys: Set<*>,
) : Function0<OrderMutationCommitResult> {

    /**
     * Putting the repository first selects variant 1. This overload differs from the next one only
     * in parameter order, so swapping the first two arguments changes which path invoke takes.
     */
    constructor(
        repository: LocalTableOrderRepository,
        shopToken: ShopDataScopeToken,
        targetId: Long,
        context: OrderMutationCommitContext,
        goodsState: GoodsInfoCacheState,
        orderUtilCallback: OrderUtilCallback,
        discount: OrderSettlementDiscount,
        keys: Set<*>,
    ) : this(1, shopToken, repository, targetId, context, goodsState, orderUtilCallback, discount, keys)

    /**
     * Putting the shop token first selects variant 0, the scope wrapper.
     */
    constructor(
        shopToken: ShopDataScopeToken,
        repository: LocalTableOrderRepository,
        targetId: Long,
        context: OrderMutationCommitContext,
        goodsState: GoodsInfoCacheState,
        orderUtilCallback: OrderUtilCallback,
        discount: OrderSettlementDiscount,
        keys: Set<*>,
    ) : this(0, shopToken, repository, targetId, context, goodsState, orderUtilCallback, discount, keys)

    override fun invoke(): OrderMutationCommitResult {
        return when (variant) {
            // The nested action uses the repository-first constructor, so it runs the transaction
            // path instead of wrapping itself in another scope.
            0 -> ShopDataScope.withUnchanged(
                shopToken,
                SettlementCommitAction(repository, shopToken, targetId, context, goodsState, orderUtilCallback, discount, keys)
            ) as OrderMutationCommitResult
            else -> {
                // The mutation builder stores the receipt of the settlement in this reference.
                val receipt = Ref.ObjectRef<OrderMutationCommitResult>()
                val database = repository.database
                // The builder has to set receipt before runPrepared returns, because the next step
                // reads it straight away.
                repository.runPrepared(
                    database, shopToken, false, false,
                    SettlementMutationBuilder(shopToken, repository, targetId, context, goodsState, orderUtilCallback, discount, keys, receipt)
                )
                // If the builder never set a receipt, the call throws IllegalArgumentException
                // instead of returning null.
                val element = receipt.element
                    ?: throw IllegalArgumentException("\u7ed3\u7b97\u547d\u4ee4\u4e8b\u52a1\u672a\u751f\u6210\u6536\u636e")
                element
            }
        }
    }
}
