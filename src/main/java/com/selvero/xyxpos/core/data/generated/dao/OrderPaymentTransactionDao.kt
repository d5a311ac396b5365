/*
 * Room access to order_payment_transaction rows, with each query scoped by dept_id. Lists come
 * back ordered by create_time and then id, so rows with the same time keep a stable order.
 * getByPaymentIds also groups its rows by payment_id.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.selvero.xyxpos.core.data.order.OrderPaymentTransactionEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderPaymentTransactionDao {

    @Query("SELECT * FROM order_payment_transaction WHERE payment_id = :paymentId AND dept_id = :deptId ORDER BY create_time ASC, id ASC")
    fun getByPaymentId(
        paymentId: Long?,
        deptId: Long = ShopDataScope.requireCurrentShopId()
    ): List<OrderPaymentTransactionEntity>

    /**
     * Does not check the payment or the order: any row with this id in the shop matches, and a
     * null id matches none.
     */
    @Query("SELECT * FROM order_payment_transaction WHERE id = :id AND dept_id = :deptId LIMIT 1")
    fun getById(id: Long?, deptId: Long): OrderPaymentTransactionEntity?

    @Query("SELECT * FROM order_payment_transaction WHERE payment_id IN (:paymentIds) AND dept_id = :deptId ORDER BY payment_id ASC, create_time ASC, id ASC")
    fun getByPaymentIds(deptId: Long, paymentIds: List<Long>): List<OrderPaymentTransactionEntity>

    /** Every row of the shop carrying the transaction id, oldest id first; none for a null id. */
    @Query("SELECT * FROM order_payment_transaction WHERE transaction_id = :transactionId AND dept_id = :deptId ORDER BY id ASC")
    fun getByTransactionId(deptId: Long, transactionId: String?): List<OrderPaymentTransactionEntity>

    /**
     * Room's default ABORT strategy makes a duplicate primary key throw.
     */
    @Insert
    fun insert(entity: OrderPaymentTransactionEntity)

    @Update
    fun update(entity: OrderPaymentTransactionEntity)
}
