package com.selvero.xyxpos.core.preference

import java.util.concurrent.TimeUnit

/**
 * One lock per storage key. A caller waits at most 10 s for its key, running [withKey]'s block
 * between 25 ms tries and once more after the lock is taken; entries are dropped when unused.
 */
internal class SecretSlotGate {
    private val map = HashMap<Any?, `SecretSlotGate$Entry`>()

    fun <T> withKey(key: String, block: () -> Unit, operation: () -> T): T {
        val entry: `SecretSlotGate$Entry`
        synchronized(map) {
            entry = map.getOrPut(key) { `SecretSlotGate$Entry`() }
            entry.users += 1
        }
        var locked = false
        try {
            val startedAt = System.nanoTime()
            while (!locked) {
                block()
                locked = entry.lock.tryLock(25L, TimeUnit.MILLISECONDS)
                if (!locked && TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt) >= 10000L) {
                    throw SecretSlotWaitTimeoutException("秘密存储等待本轮耗尽 key=$key waitMillis=10000")
                }
            }
            block()
            return operation()
        } finally {
            if (locked) {
                entry.lock.unlock()
            }
            synchronized(map) {
                entry.users -= 1
                if (entry.users == 0) {
                    map.remove(key)
                }
            }
        }
    }
}
