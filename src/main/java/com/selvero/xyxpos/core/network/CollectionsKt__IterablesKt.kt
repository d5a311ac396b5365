package com.selvero.xyxpos.core.network

import io.reactivex.Single

/**
 * Blocking reads of backend calls, for callers that already run off the main thread (the blocking
 * twin of [awaitNetworkText]).
 */
object CollectionsKt__IterablesKt {
    /**
     * Waits on the calling thread for the call's result. A failure is thrown as the client's error
     * types ([Preconditions.handle]); the RuntimeException RxJava wraps around a checked exception
     * (an IOException of the transport) is taken off first.
     */
    @JvmStatic
    fun <T : Any> blockingGetNetwork(single: Single<T>): T =
        try {
            single.blockingGet()
        } catch (error: RuntimeException) {
            val cause = error.cause
            throw Preconditions.handle(
                if (error.javaClass == RuntimeException::class.java && cause != null) cause else error
            )
        }
}

fun <T : Any> Single<T>.blockingGetNetwork(): T = CollectionsKt__IterablesKt.blockingGetNetwork(this)
