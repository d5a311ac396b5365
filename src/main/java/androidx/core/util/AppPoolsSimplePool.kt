/*
 * Keeps reusable instances in a fixed array used as a stack: acquire() pops the most recently
 * released one, and release() pushes one after checking that it is not already pooled. The
 * ArrayRow overload pushes without that check and returns nothing. classId selects the acquire()
 * branch, and both branches behave the same.
 */
package androidx.core.util

import androidx.constraintlayout.solver.ArrayRow

open class AppPoolsSimplePool : Pools.Pool<Any> {
    // 0: pool size given by the caller, 1: pool of 256 slots
    @JvmField
    val classId: Int
    /**
     * Slots [0, poolSize) hold pooled instances; the slots from poolSize upward are null.
     */
    @JvmField
    val pool: Array<Any?>
    @JvmField
    var poolSize = 0

    constructor(maxPoolSize: Int) {
        this.classId = 0
        // A size of zero or less throws IllegalArgumentException before any array is created.
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        this.pool = arrayOfNulls(maxPoolSize)
    }

    constructor() {
        this.classId = 1
        this.pool = arrayOfNulls(256)
    }

    /**
     * Last in, first out: after releasing a and then b, acquire() returns b, then a, then null.
     */
    override fun acquire(): Any? {
        if (this.classId == 0) {
            if(poolSize > 0){
                val lastInstanceIndex = this.poolSize - 1
                val instance: Any? = this.pool[lastInstanceIndex]
                // Clearing the slot stops the pool from keeping a reference to an instance it has
                // handed out.
                pool[lastInstanceIndex] = null
                --this.poolSize
                return instance
            }else{
                return null
            }
        } else {
            val instance: Any?
            if (this.poolSize > 0) {
                val lastInstanceIndex = this.poolSize - 1
                val pool = this.pool
                instance = pool[lastInstanceIndex]
                pool[lastInstanceIndex] = null
                --this.poolSize
            } else {
                instance = null
            }

            return instance
        }
    }

   open override fun release(instance: Any): Boolean {
        var released = false
        var index: Int
        val size = this.poolSize
        index = 0

        // The scan compares by identity over the filled slots only, so an equal but distinct
        // object does not count as a duplicate.
        while (index < size) {
            if (this.pool[index] === instance) {
                released = true
                break
            }

            ++index
        }

        if (released) {
            throw IllegalStateException("Already in the pool!")
        }

        index = this.poolSize
        // When the pool is full, the instance is not stored and false is returned.
        if (index < this.pool.size) {
            this.pool[index] = instance
            ++this.poolSize
            released = true
        } else {
            released = false
        }

        return released
    }

    /**
     * Unlike release(Any), there is no duplicate scan, and a row given to a full pool is dropped
     * without notice.
     */
    fun release(it: ArrayRow) {
       var poolSize = this.poolSize
        if (poolSize < pool.size) {
            pool[poolSize] =it
            poolSize++
            this.poolSize = poolSize
        }
    }
}
