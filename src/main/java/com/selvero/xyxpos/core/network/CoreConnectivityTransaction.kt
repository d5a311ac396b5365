package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.realdata.PaymentSettingRow
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.jvm.internal.Ref

/**
 * Room transaction bodies of the payment-settings snapshot ([com.selvero.xyxpos.core.data.shop.ShopSnapshotTask]
 * kind 3), chosen by [kind]: 4 writes one relation row and its channel, 5 deletes the shop's relation
 * rows that the snapshot no longer holds. Each puts the number of rows it changed into its counter.
 */
internal class CoreConnectivityTransaction private constructor(
    private val token: ShopDataScopeToken,
    private val database: CoreRoomDatabase,
    private val row: PaymentSettingRow?,
    private val rows: List<PaymentSettingRow>?,
    private val count: Ref.IntRef,
    private val kind: Int,
) : Runnable {

    constructor(token: ShopDataScopeToken, database: CoreRoomDatabase, row: PaymentSettingRow, written: Ref.IntRef, kind: Int) :
        this(token, database, row, null, written, kind)

    constructor(token: ShopDataScopeToken, rows: List<PaymentSettingRow>, database: CoreRoomDatabase, deleted: Ref.IntRef, kind: Int) :
        this(token, database, null, rows, deleted, kind)

    override fun run() {
        // Checked inside the transaction, so nothing is written for a shop that is no longer current.
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        when (kind) {
            4 -> {
                val current = checkNotNull(row)
                var changed = 0
                // A row equal to the stored one is not written again and counts as no change.
                current.channel?.let { channel ->
                    if (database.payChannelDao().getById(channel.id) != channel) {
                        database.payChannelDao().insertAll(listOf(channel))
                        changed++
                    }
                }
                val relation = current.relation
                if (database.shopPayChannelDao().getById(relation.id, shopId) != relation) {
                    database.shopPayChannelDao().insertAll(listOf(relation))
                    changed++
                }
                count.element = changed
            }
            else -> {
                val keptIds = checkNotNull(rows).map { it.relation.id }.toHashSet()
                val obsolete = database.shopPayChannelDao().getAll(shopId).filterNot { it.id in keptIds }
                obsolete.forEach { database.shopPayChannelDao().delete(it) }
                count.element = obsolete.size
            }
        }
    }
}
