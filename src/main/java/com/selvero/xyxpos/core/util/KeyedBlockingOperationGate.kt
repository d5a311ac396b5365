package com.selvero.xyxpos.core.util

import java.util.concurrent.locks.ReentrantLock

/**
 * Serializes blocking operations per key; its entries are kept by the gate that holds the key map.
 */
internal class KeyedBlockingOperationGate {
    class Entry {
        @JvmField
        val lock: ReentrantLock = ReentrantLock()

        /**
         * Starts at 0; a plain int, so updates from several threads need outside synchronization.
         */
        @JvmField
        var users: Int = 0
    }
}
