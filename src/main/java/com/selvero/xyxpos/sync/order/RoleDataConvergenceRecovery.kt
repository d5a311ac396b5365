/*
 * Runs named recovery steps for a key concurrently and remembers which steps finished, so a later
 * call for the same key re-runs only unfinished ones. All shared state sits under one lock: the
 * key whose progress is kept, its completed step names, the key that fully completed, and the
 * running attempts, each stamped with a rising revision. recover claims the key, runs pending
 * steps through runRoleDataConvergenceSteps, and marks the key complete only when every step
 * succeeded and no newer revision has started since.
 */
package com.selvero.xyxpos.sync.order

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class RoleDataConvergenceRecovery {
    data class Retry(
        var attempts: Int,
        var nextAt: Long,
        var roundEnded: Boolean,
    )

    private val nowMillis: () -> Long = System::currentTimeMillis
    private val lock = Any()
    private var progressKey: String? = null
    private var revision = 0L
    private var completedKey: String? = null
    private val completedSteps = linkedSetOf<String>()
    private val activeAttempts = linkedMapOf<String, Long>()
    private val retries = linkedMapOf<String, Retry>()

    suspend fun recover(
        key: String,
        steps: List<Pair<String, suspend () -> Unit>>,
        requireCurrent: () -> Unit,
        onStepActionFailure: (String, Exception) -> Unit,
    ) {
        // A RoleRecoveryDeferredException is not reported, yet its step still returns false, so
        // the key is not marked complete and a later call retries that step.
        val recordFailure: (String, Exception) -> Unit = { step, error ->
            if (error !is RoleRecoveryDeferredException) onStepActionFailure(step, error)
        }
        currentCoroutineContext().ensureActive()
        requireCurrent()
        val attemptRevision: Long
        val pending = mutableListOf<Pair<String, suspend () -> Unit>>()
        synchronized(lock) {
            // A second call for a key that already completed or is still running returns at once
            // without waiting for the running attempt.
            if (completedKey == key || activeAttempts.containsKey(key)) return
            completedKey = null
            // Switching keys discards the old key's progress: after recovering A partially, then
            // B, a new call for A runs all of A's steps again.
            if (progressKey != key) {
                progressKey = key
                completedSteps.clear()
                retries.clear()
            }
            // Each attempt gets its own revision so stale attempts cannot complete or clean up newer ones.
            attemptRevision = revision + 1L
            revision = attemptRevision
            activeAttempts[key] = attemptRevision
            // Pending steps are chosen by name, so two steps sharing a name are both skipped once
            // either has completed.
            steps.forEach { step ->
                if (!completedSteps.contains(step.first)) pending += step
            }
        }
        try {
            val jobs = pending.map { (step, action) ->
                step to suspend {
                    requireCurrent()
                    action()
                    synchronized(lock) {
                        // Any later attempt for another key, or reset, raises revision, so this
                        // success is then ignored: an attempt holding revision 3 that finishes
                        // after revision became 4 records nothing.
                        if (revision == attemptRevision) completedSteps += step
                    }
                }
            }
            // Each step catches its own non-cancellation exceptions, so a failing step does not
            // cancel its siblings and the scope returns only after all have finished.
            val succeeded = coroutineScope {
                runRoleDataConvergenceSteps(jobs, recordFailure)
            }
            // If the source stopped being current while steps ran, this throws before the key can
            // be marked complete.
            requireCurrent()
            synchronized(lock) {
                if (succeeded && revision == attemptRevision) completedKey = key
            }
        } finally {
            synchronized(lock) {
                // Removes the entry only if it is still this attempt's, since reset may have
                // cleared it and a newer attempt may have claimed the key.
                if (activeAttempts[key] == attemptRevision) activeAttempts.remove(key)
            }
        }
    }

    /**
     * Raising the revision makes attempts that are still running drop their step and key
     * completions.
     */
    fun reset() {
        synchronized(lock) {
            revision += 1L
            progressKey = null
            completedKey = null
            completedSteps.clear()
            activeAttempts.clear()
            retries.clear()
        }
    }

    fun resumeFailedSteps() {
        synchronized(lock) { retries.clear() }
    }
}

/**
 * Runs the recovery steps side by side in this scope; a failing step is reported to recordFailure
 * (cancellation is rethrown) while the others still run. True when every step succeeded.
 */
private suspend fun CoroutineScope.runRoleDataConvergenceSteps(
    steps: List<Pair<String, suspend () -> Unit>>,
    recordFailure: (String, Exception) -> Unit,
): Boolean = steps.map { (name, action) ->
    async {
        try {
            action()
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            recordFailure(name, error)
            false
        }
    }
}.awaitAll().all { it }
