/*
 * Builds the marker key from the shop id and hold id, and deletes that core_key_value row only
 * when its stored value equals this deletion's encoded JSON text, so a marker holding other
 * deletion data stays.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Removes only its own deletion-pending marker from the core key-value store. */
internal class DeleteHeldOrderDeletionPending(
    private val token: ShopDataScopeToken,
    private val deletion: HeldOrderDeletion,
) : () -> Unit {
    override fun invoke() {
        CoreDatabaseManager.database.openHelper.writableDatabase.execSQL(
            "DELETE FROM core_key_value WHERE `key` = ? AND value = ?",
            arrayOf(
                "held_order_deletion_pending:${token.shopId}:${deletion.holdId}",
                deletion.encode().toString(),
            ),
        )
    }
}
