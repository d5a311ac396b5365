/*
 * Wraps one captured Long in a two-argument function object whose branch is fixed by classId: 0
 * logs a failed shop-context publish for that shop id, 1 parses a pending print task, and any
 * other id draws a small coloured dot. The generic invoke casts its arguments to that branch's
 * types, so callers must pass the matching pair.
 */
package com.selvero.xyxpos.ordersystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.persistence.PendingPrintTask
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.ui.adapt.sdp

/**
 * Lambdas of [PosApplication] that capture a single long value, selected by [classId].
 */
class PosApplicationLongLambda(
    private val classId: Int,
    private val value: Long
) : Function2<Any?, Any?, Any?> {
    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (classId) {
            0 -> invoke(o as String, o1 as Exception)
            1 -> invoke(o as String, o1 as String)
            else -> invoke(o as Composer, o1 as Int)
        }
    }

    operator fun invoke(step: String, failure: Exception) {
        CoreLogger.e("ShopContext", "host shop context publish failed shopId=" + value + " step=" + step, failure)
    }

    /**
     * Passes the captured value and the raw text to parseTask, then throws
     * IllegalArgumentException when the parsed taskId differs from the id it was stored under.
     */
    operator fun invoke(id: String, raw: String): PendingPrintTask {
        return PendingPrintTaskStore.parseTask(value, raw).also {
            require(it.taskId == id)
        }
    }

    operator fun invoke(composer: Composer, changed: Int) {
        // Here the captured value is a packed color.
        val content: @Composable () -> Unit = {
            Box(contentAlignment = Alignment.Center) {
                Box(
                    Modifier.size(10.sdp())
                        .background(Color(value.toULong()), RoundedCornerShape(5.sdp()))
                )
            }
        }
        // A composable lambda runs as a (Composer, Int) function.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, changed)
    }
}
