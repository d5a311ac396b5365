package com.selvero.xyxpos.core.coroutine

import kotlinx.coroutines.CoroutineExceptionHandler

/** The uncaught-failure handler a coroutine scope installs, tagged with the scope's owner. */
object CoreCoroutineFailures {
    fun handler(owner: String): CoroutineExceptionHandler =
        `CoreCoroutineFailures$handler$$inlined$CoroutineExceptionHandler$1`(owner)
}
