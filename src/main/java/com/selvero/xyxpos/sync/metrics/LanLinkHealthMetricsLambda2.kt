/*
 * Kind 0 closes the current metrics window. Under the accumulator's monitor it copies every bucket
 * into snapshots, clears the buckets and moves generation to the window end. It then groups the
 * snapshots by local SN and writes one WINDOW JSON row per bucket through appendAsyncRows, which
 * must run on the metrics writer thread. Any other classId does nothing.
 */
package com.selvero.xyxpos.sync.metrics

import com.alibaba.fastjson.JSONObject

/**
 * Kind 0, the one constructed: the link-health window flush PosApplicationLambda0 schedules every
 * five minutes. The other kinds the first commit merged here stand in
 * LanLinkHealthMetricsLambda2SpareBranches (pending/).
 */
class LanLinkHealthMetricsLambda2(
    val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> run {
                val accumulator = LanLinkHealthMetrics.accumulator
                // 在累加器锁内取出当前窗口的全部桶，并以当前时钟开启下一个窗口
                val snapshots = synchronized(accumulator) {
                    // The number returned by invoking sizeOf serves as this window's end time and
                    // the next window's generation.
                    val endedAtMillis = ((accumulator.sizeOf as Function0<*>).invoke() as Number).toLong()
                    val drained = ArrayList<LanLinkMetricSnapshot>(accumulator.entries.size)
                    for ((key, bucket) in accumulator.entries) {
                        drained.add(
                            LanLinkMetricSnapshot(
                                key, accumulator.generation, endedAtMillis,
                                bucket.samples, bucket.failures, bucket.durationTotalMillis, bucket.durationMaxMillis,
                                bucket.retryAttempts, bucket.queueMaxDepth, bucket.queueMaxActive, bucket.queueRejected,
                                bucket.lastResult
                            )
                        )
                    }
                    accumulator.entries.clear()
                    // The next flush passes this value into each snapshot alongside its own end.
                    accumulator.generation = endedAtMillis
                    drained
                }
                // Each SN's rows go out in one append call. groupBy keeps first-seen order, and
                // blank-SN rows are held until an SN appears.
                snapshots.groupBy { it.key.localSn }.forEach { (localSn, values) ->
                    LanLinkHealthMetrics.appendAsyncRows(localSn, values.map { snapshot ->
                        JSONObject().apply {
                            put("type", "WINDOW")
                            put("fromMillis", snapshot.startedAtMillis)
                            put("toMillis", snapshot.endedAtMillis)
                            put("fromTime", LanLinkHealthMetrics.lanMetricLocalTime(snapshot.startedAtMillis))
                            put("toTime", LanLinkHealthMetrics.lanMetricLocalTime(snapshot.endedAtMillis))
                            put("kind", snapshot.key.kind)
                            put("shopId", snapshot.key.shopId)
                            put("localSn", snapshot.key.localSn)
                            put("peerSn", snapshot.key.peerSn)
                            put("address", snapshot.key.address)
                            put("samples", snapshot.samples)
                            put("failures", snapshot.failures)
                            // The zero check avoids division by zero. For example, 3 failures in 8
                            // samples gives 37.5.
                            put("failureRatePercent", if (snapshot.samples == 0L) 0.0 else snapshot.failures * 100.0 / snapshot.samples)
                            // This uses integer division, so 1000 ms over 3 samples gives 333.
                            put("avgDurationMillis", if (snapshot.samples == 0L) 0L else snapshot.durationTotalMillis / snapshot.samples)
                            put("maxDurationMillis", snapshot.durationMaxMillis)
                            put("retryAttempts", snapshot.retryAttempts)
                            put("queueMaxDepth", snapshot.queueMaxDepth)
                            put("queueMaxActive", snapshot.queueMaxActive)
                            put("queueRejected", snapshot.queueRejected)
                            put("lastResult", snapshot.lastResult)
                        }.toJSONString()
                    })
                }
            }

        }
    }
}
