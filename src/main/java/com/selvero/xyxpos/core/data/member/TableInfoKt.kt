/*
 * Decides whether a failed backend projection may be retried, by walking the error's chain of
 * causes.
 */
@file:JvmName("TableInfoKt")

package com.selvero.xyxpos.core.data.member

import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteTableLockedException
import com.selvero.xyxpos.core.data.order.PendingLocalMutationException
import com.selvero.xyxpos.core.network.CoreNetworkException
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import retrofit2.HttpException

/**
 * Any SQLite error other than a database or table lock anywhere in the chain forbids a retry, even
 * after an earlier retryable cause. For example, an IOException caused by an SQLiteDiskIOException
 * gives false. Otherwise one retryable cause is enough.
 */
fun canRetryBackendProjectionFailure(error: Throwable): Boolean {
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var retryable = false
    var cursor: Throwable? = error
    // The identity set stops the walk when a cause chain loops back on itself.
    while (cursor != null && visited.add(cursor)) {
        val isSqlite = cursor is SQLiteException
        if (isSqlite &&
            cursor !is SQLiteDatabaseLockedException &&
            cursor !is SQLiteTableLockedException
        ) {
            return false
        }
        if (!retryable) {
            retryable = when {
                isSqlite -> cursor is SQLiteDatabaseLockedException || cursor is SQLiteTableLockedException
                cursor is IOException -> true
                cursor is PendingLocalMutationException -> true
                cursor is CoreNetworkException -> {
                    val code = cursor.code
                    when (cursor.errorType.ordinal) {
                        0, 1 -> true
                        // For this ordinal a null code counts as 0, so only 429 or a code of 500
                        // and up may be retried.
                        2 -> code == 429 || (code ?: 0) >= 500
                        else -> false
                    }
                }
                // 429 and 5xx may be retried. Other statuses, such as 404, may not.
                cursor is HttpException -> cursor.code() == 429 || cursor.code() >= 500
                else -> false
            }
        }
        cursor = cursor.cause
    }
    return retryable
}
