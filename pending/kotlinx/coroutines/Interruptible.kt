@file:JvmName("AppInterruptibleKt")

/*
 * Runs a blocking block in the given context so that cancelling its job interrupts the thread
 * running it. A ThreadState is registered as a cancellation handler on the job. Its interrupt
 * state is cleared after the block, and any InterruptedException surfaces as a
 * CancellationException.
 */
package kotlinx.coroutines

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
public suspend fun <T> runInterruptible(context: CoroutineContext, block: () -> T): T =
    withContext(context) {
        try {
            val job = coroutineContext.job
            val threadState = ThreadState(job)
            // Interrupt the blocked thread as soon as the job is cancelled
            threadState.cancelHandle = if (job is JobSupport) {
                // Both branches register with onCancelling and invokeImmediately set to true, so
                // the handler also runs at once if the job is already cancelling.
                job.invokeOnCompletionInternal(true, true, threadState)
            } else {
                job.invokeOnCompletion(true, true, threadState::invoke)
            }
            // Wait until the state settles before running the block
            val updater = ThreadState.`_state$volatile$FU`
            while (true) {
                val current = updater.get(threadState)
                if (current == 0) {
                    if (updater.compareAndSet(threadState, current, 0)) break
                } else if (current == 2 || current == 3) {
                    break
                } else {
                    ThreadState.invalidState(current)
                }
            }
            try {
                block()
            } finally {
                // This runs whether block returns or throws.
                threadState.clearInterrupt()
            }
        } catch (e: InterruptedException) {
            // The original InterruptedException is kept as the cause.
            throw CancellationException("Blocking call was interrupted due to parent cancellation")
                .initCause(e)
        }
    }
