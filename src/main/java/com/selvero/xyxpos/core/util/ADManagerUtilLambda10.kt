package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import java.util.concurrent.Callable

/**
 * The shop-transaction body that callers hand to CoreAppUpdateBusinessWork.track (the lambda of
 * CoreDatabaseMigrations.run once inlined). Kind 1: [beforeTransaction] runs first, outside the
 * transaction, then [block] runs inside one Room transaction of [database], whose result is
 * returned; any exception from block rolls the transaction back. [token] is the shop scope the
 * transaction was opened for; the tracked section's name carries it.
 */
class ADManagerUtilLambda10(
    private val database: Any?,
    private val token: Any?,
    private val beforeTransaction: Any?,
    private val block: Any?,
    private val kind: Int,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        1 -> {
            (beforeTransaction as () -> Any?).invoke()
            (database as CoreRoomDatabase).runInTransaction(Callable { (block as () -> Any?).invoke() })
        }
        else -> Unit
    }
}
