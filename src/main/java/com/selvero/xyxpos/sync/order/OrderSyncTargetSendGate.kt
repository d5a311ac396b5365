/*
 * Serializes work per target node: each target string maps to one shared lock, and runExclusive
 * runs a block under it or gives up.
 */
package com.selvero.xyxpos.sync.order

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class OrderSyncTargetSendGate {
    private val locksByTarget = ConcurrentHashMap<String, ReentrantLock>()

    fun lockFor(targetSn: String): ReentrantLock {
        require(targetSn.isNotBlank()) { "目标节点不能为空" }
        // Concurrent callers for the same target get the one stored lock.
        return locksByTarget.getOrPut(targetSn) { ReentrantLock() }
    }

    fun runExclusive(targetSn: String, block: () -> Boolean): Boolean {
        val lock = lockFor(targetSn)
        // A false result here means the block never ran.
        if (!lock.tryLock(250, TimeUnit.MILLISECONDS)) return false
        return try {
            block()
        } finally {
            lock.unlock()
        }
    }
}
