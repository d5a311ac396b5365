@file:JvmName("AppMutatorMutexMutateWith2Kt")

package androidx.compose.foundation

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.member.MemberProfileRequestStore
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.speech.SystemTtsSpeechPlayer
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWait
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWaitKey
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import retrofit2.SyncLocalConfigPrefs

/**
 * Mutate the state of this [MutatorMutex] in the context of a suspending [block] of code
 * that runs with [receiver] as its receiver.
 *
 * If a mutation with the same or a lower priority is currently running, it is cancelled.
 * If the current mutation has a higher priority, this call throws a [CancellationException].
 *
 * Note, however, that due to scheduling, the mutate call with higher priority may not execute
 * its [block] until the lower priority [block] has completed (either successfully or via a
 * CancellationException thrown from a checked cancellation point within the block).
 *
 * Calls to [mutateWith] are *NOT* reentrant.
 */
public suspend fun <T : Any?, R : Any?> MutatorMutex.mutateWith(
    receiver: R,
    priority: MutatePriority = MutatePriority.Default,
    block: suspend R.() -> T,
): T = coroutineScope {
    // coroutineScope always provides a Job, so the non-null assertion holds.
    val job = coroutineContext[Job]!!
    val mutator = MutatorMutex.Mutator(priority, job)
    currentMutator.tryMutateOrCancel(mutator)
    // The mutex makes this block wait until the cancelled block has actually left its own
    // withLock.
    mutex.withLock {
        try {
            block(receiver)
        } finally {
            // compareAndSet clears the slot only if this mutator still holds it, so a newer
            // mutator that already replaced it is not erased.
            currentMutator.compareAndSet(mutator, null)
        }
    }
}

internal fun AtomicReference<MutatorMutex.Mutator?>.tryMutateOrCancel(
    mutator: MutatorMutex.Mutator,
) {
    while (true) {
        val oldMutator = get()
        // An equal priority replaces the running mutation; only a strictly higher running priority
        // makes this call fail.
        if (oldMutator == null || mutator.priority >= oldMutator.priority) {
            // If another caller swapped the slot since get(), the CAS fails and the loop reads
            // again.
            if (compareAndSet(oldMutator, mutator)) {
                // Cancellation happens only after the swap succeeds, so only the displaced mutator
                // is cancelled.
                oldMutator?.job?.cancel(MutationInterruptedException(0, "Mutation interrupted"))
                return
            }
        } else {
            throw CancellationException("Current mutation had a higher priority")
        }
    }
}

internal suspend fun SystemTtsSpeechPlayer.cacheLoadingFailure(
    key: MemberProfileRequestStore.CacheKey,
    loading: MemberProfileRequestStore.Loading,
    error: Throwable,
): Boolean {
    playback.withLock {
        // Only drop the entry if it still belongs to this loading attempt.
        if (generation[key] === loading) {
            generation.remove(key)
        }
        // Returns false if the result was already completed.
        return loading.result.completeExceptionally(error)
    }
}
