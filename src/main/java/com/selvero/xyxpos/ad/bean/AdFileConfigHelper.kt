package com.selvero.xyxpos.ad.bean

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

object AdFileConfigHelper {
    /** A coroutine scope on [base] whose coroutines carry [name]. */
    fun createNamedScope(name: String, base: CoroutineContext): CoroutineScope =
        `AdFileConfig$$ExternalSyntheticOutline0`.m(name, base)
}
