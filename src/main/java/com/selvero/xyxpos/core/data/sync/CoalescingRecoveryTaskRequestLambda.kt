/*
 * Runs a coalesced recovery request for at most three rounds, re-reading prepare and block under
 * lock each round so a newer request's work is picked up; the second function reports file
 * progress with a one-based index.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.ad.data.AdFileSyncProgress
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * 执行一次合并后的恢复请求：执行期间又收到请求时补跑一轮，最多三轮；
 * 第三轮结束时仍有新请求则回调 onExhausted。
 */
internal suspend fun CoalescingRecoveryTask<*>.runCoalescedRequest(pending: CoalescingRecoveryTask.Pending) {
  var attempt = 0
  while (attempt < 3) {
    val prepare: () -> Any?
    val block: suspend () -> Any?
    synchronized(lock) {
      // Cleared before running, so a request that arrives mid-run sets it again and earns another
      // round.
      pending.rerunRequested = false
      prepare = pending.prepare
      block = pending.block
    }
    try {
      prepare()
      block()
    } catch (e: CancellationException) {
      // Cancellation propagates, while other exceptions go to onError and the rerun check still
      // runs.
      throw e
    } catch (e: Exception) {
      onError(e)
    }
    // Reruns only while this pending is still current, a rerun was asked for and this was not the
    // third round; otherwise current is cleared.
    val rerun = synchronized(lock) {
      if (current === pending) {
        if (pending.rerunRequested && attempt != 2) {
          true
        } else {
          current = null
          false
        }
      } else {
        false
      }
    }
    if (!rerun) break
    attempt++
  }
  if (attempt == 2 && pending.rerunRequested) {
    onExhausted()
  }
}

/** 把当前广告文件同步进度回调出去，序号从 1 开始。 */
internal suspend fun reportAdFileSyncProgress(
  onProgress: suspend (AdFileSyncProgress) -> Any?,
  index: Int,
  files: List<*>,
  downloadedCount: Ref.IntRef,
  skippedCount: Int,
  failedCount: Ref.IntRef,
  removedCount: Int,
) {
  // Index 0 of 5 files reports as 1 of 5.
  onProgress(
    AdFileSyncProgress(
      index + 1,
      files.size,
      downloadedCount.element,
      skippedCount,
      failedCount.element,
      removedCount,
    ),
  )
}
