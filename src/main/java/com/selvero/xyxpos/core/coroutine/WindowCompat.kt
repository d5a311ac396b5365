package com.selvero.xyxpos.core.coroutine

import com.selvero.xyxpos.core.network.isBackendTransportFailure
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName

/**
 * Where coroutine failures nobody caught are reported (the application sets [reporter] at start),
 * and the recovery helpers that run steps which must not stop one another.
 */
object WindowCompat {
    @Volatile
    @JvmField
    var reporter: ((tag: String, message: String, throwable: Throwable) -> Unit)? = null

    /** Reports [exception] under [owner]; without a reporter it goes to the thread's handler. */
    @JvmStatic
    fun report(owner: String, context: CoroutineContext, exception: Throwable) {
        val name = context[CoroutineName]?.name
        val message = "协程未捕获异常 owner=$owner" + (if (name != null) " coroutine=$name" else "")
        val current = reporter
        if (current != null) {
            current(owner, message, exception)
        } else {
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler?.uncaughtException(thread, exception)
        }
    }

    /**
     * Runs the named steps in order. A step that fails is handed to [onFailure] with its name and
     * the next step still runs; a cancellation ends the run. True only when every step succeeded.
     */
    suspend fun runIndependentRecoverySteps(
        steps: List<Pair<String, suspend () -> Unit>>,
        onFailure: (String, Throwable) -> Unit,
    ): Boolean {
        var completed = true
        for ((name, step) in steps) {
            try {
                step()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                completed = false
                onFailure(name, error)
            }
        }
        return completed
    }

    /** As above, for callers that only collect the failures. */
    suspend fun runIndependentRecoverySteps(
        steps: List<Pair<String, suspend () -> Unit>>,
        onFailure: (Exception) -> Unit,
    ): Boolean = runIndependentRecoverySteps(steps) { _, error -> onFailure(error as Exception) }

    /** A failure is worth another attempt when it is a transport failure of the call. */
    @JvmStatic
    fun shouldRetry(error: Exception): Boolean = isBackendTransportFailure(error)
}
