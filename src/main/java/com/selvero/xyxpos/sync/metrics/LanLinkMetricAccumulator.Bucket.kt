package com.selvero.xyxpos.sync.metrics

    /**
     * Fields are var, so equals and hashCode change on update; this makes a Bucket unsuitable as a
     * map or set key.
     */
    data class Bucket(
        var samples: Long = 0L,
        var failures: Long = 0L,
        var durationTotalMillis: Long = 0L,
        var durationMaxMillis: Long = 0L,
        var retryAttempts: Long = 0L,
        var queueMaxDepth: Int = 0,
        var queueMaxActive: Int = 0,
        var queueRejected: Long = 0L,
        var lastResult: String = ""
    )
