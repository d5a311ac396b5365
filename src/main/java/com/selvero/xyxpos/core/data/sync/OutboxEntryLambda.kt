package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

/**
 * Retires one stored outbox row once its work is confirmed: the row is deleted only while it
 * still holds the value that was read, so a row rewritten meanwhile stays for its new work.
 * Returns the number of rows deleted (0 or 1).
 */
class OutboxEntryLambda(
    private val database: CoreRoomDatabase,
    private val row: CoreKeyValueEntity,
) : () -> Any? {
    override fun invoke(): Any? = database.coreKeyValueDao().deleteByKeyAndValue(row.key, row.value)
}
