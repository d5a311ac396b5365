/*
 * Commits a desk cleaning command locally against a CoreRoomDatabase and shop scope. The cleaning
 * path checks coroutine cancellation and a caller-supplied check before, during and after the
 * commit. The terminal-approval publication that stood beside it is in
 * DeskCleaningTerminalApprovalPublication.kt: the approval path reads the order detail, drops the
 * stale relay if the detail is gone, and otherwise decides a parent revision, using a key-value
 * lookup, before launching a keyed publication task.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Commits a desk cleaning command to the local store, checking that the execution
 * is still valid before and after the commit.
 */
internal class DeskCleaningCommandExecution(
    val command: DeskCleaningCommand,
    val shopToken: ShopDataScopeToken,
    val cleaningStartedAt: Long,
    val execution: CoroutineContext,
    val validateExecution: () -> Unit,
    val database: CoreRoomDatabase,
) {
    /**
     * Throws if either the coroutine has been cancelled or the caller's check fails, so every call
     * site stops on whichever fails first.
     */
    private fun validate() {
        execution.ensureActive()
        validateExecution()
    }

    /**
     * The commit gets validate as a callback too. The log turns nanoseconds into whole
     * milliseconds, so 2,500,000 ns logs 2ms.
     */
    suspend operator fun invoke() {
        validate()
        LocalTableOrderRepository({ database }).completeDeskCleaning(command, shopToken) { validate() }
        validate()
        CoreLogger.d(
            "desk_clean",
            "stage=local_commit cost=${(System.nanoTime() - cleaningStartedAt) / 1000000}ms success=true"
        )
    }
}
