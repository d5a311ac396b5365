/*
 * Top-level helpers for saturating millisecond arithmetic, okio's timeout watchdog wait, building
 * a Duration from a Long and a unit, wrapping suspend lambdas in continuation objects, and the
 * `to` pair builder. Durations are packed into one Long: a value shifted left once, with the low
 * bit set for milliseconds and clear for nanoseconds. The millisecond paths clamp to
 * ±4611686018427387903, which the code treats as infinity. The coroutine helpers let a suspend
 * lambda run as a plain two-argument function that resumes a given completion.
 */
@file:JvmName("AppTuplesKt")

package kotlin





import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.time.Duration
import kotlin.time.DurationUnit

import okio.AsyncTimeout


@Volatile
@JvmField
var requireAllowed: (() -> Unit)? = null


/**
 * Adds two millisecond counts, treating ±4611686018427387903 as infinities. If neither is
 * infinite, the sum is clamped: 4611686018427387900 + 10 gives 4611686018427387903. A finite value
 * plus an infinity gives that infinity, and opposite infinities throw.
 */
fun addMillisWithoutOverflow(millis: Long, otherMillis: Long): Long {
    if (millis != 4611686018427387903L && millis != -4611686018427387903L) {
        if (otherMillis != 4611686018427387903L && otherMillis != -4611686018427387903L) {
            return (millis + otherMillis).coerceIn(-4611686018427387903L, 4611686018427387903L)
        }
        return otherMillis
    }
    // Infinite plus a finite value or an infinity of the same sign stays as is
    if (-4611686018427387903L < otherMillis && otherMillis < 4611686018427387903L || (otherMillis xor millis) >= 0L) {
        return millis
    }
    throw IllegalArgumentException("Summing infinite durations of different signs yields an undefined result.")
}

@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
@Throws(InterruptedException::class)
fun awaitTimeout(): AsyncTimeout? {
    val node = AsyncTimeout.head!!.next
    if (node == null) {
        val startNs = System.nanoTime()
        (AsyncTimeout::class.java as java.lang.Object).wait(AsyncTimeout.IDLE_TIMEOUT_MILLIS)
        return if (AsyncTimeout.head!!.next == null && System.nanoTime() - startNs >= AsyncTimeout.IDLE_TIMEOUT_NANOS) {
            AsyncTimeout.head // The idle timeout elapsed.
        } else {
            null // The call was either signalled or spuriously woken.
        }
    }

    val waitNanos = node.timeoutAt - System.nanoTime()
    if (waitNanos > 0L) {
        // Wait until the timeout elapsed.
        val waitMillis = waitNanos / 1000000L
        (AsyncTimeout::class.java as java.lang.Object).wait(waitMillis, (waitNanos - waitMillis * 1000000L).toInt())
        return null
    }

    // The head of the queue has timed out. Remove 'node' and dispatch its timeout callback.
    AsyncTimeout.head!!.next = node.next
    node.next = null
    return node
}


// Millisecond durations are stored with the lowest bit set
fun durationOfMillis(normalMillis: Long): Duration = Duration((normalMillis shl 1) + 1L)

fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() ?: this

/**
 * Values that fit in nanoseconds take the fast path, where the low bit is left clear. For example,
 * 5 SECONDS becomes 5000000000 ns, stored as 10000000000. Larger values fall back to milliseconds
 * with saturation.
 */
fun Long.toDuration(unit: DurationUnit): Duration {
    val sourceTimeUnit = unit.timeUnit
    val nanosTimeUnit = DurationUnit.NANOSECONDS.timeUnit
    // Largest value of this unit that still fits into the nanosecond range
    val maxInUnit = sourceTimeUnit.convert(4611686018426999999L, nanosTimeUnit)
    if (-maxInUnit <= this && this <= maxInUnit) {
        return Duration(nanosTimeUnit.convert(this, sourceTimeUnit) shl 1)
    }
    val millisUnit = DurationUnit.MILLISECONDS
    // This relies on DurationUnit's declaration order, so it holds for MILLISECONDS through DAYS.
    if (unit >= millisUnit) {
        val sign = java.lang.Long.signum(this).toLong()
        // Long.MIN_VALUE is moved up by one first, because Math.abs would return it unchanged.
        var magnitude = Math.abs(if (this < -9223372036854775807L) -9223372036854775807L else this)
        val millisMultiplier = when (unit) {
            DurationUnit.MILLISECONDS -> 1L
            DurationUnit.SECONDS -> 1000L
            DurationUnit.MINUTES -> 60000L
            DurationUnit.HOURS -> 3600000L
            DurationUnit.DAYS -> 86400000L
            else -> throw IllegalStateException("Wrong unit for millisMultiplier: $unit")
        }
        // Multiply, saturating at the largest millisecond value
        if (magnitude != 0L) {
            if (magnitude == 1L) {
                magnitude = if (millisMultiplier <= 4611686018427387903L) millisMultiplier else 4611686018427387903L
            } else if (millisMultiplier == 1L) {
                if (magnitude > 4611686018427387903L) {
                    magnitude = 4611686018427387903L
                }
            } else {
                // Adds the bit lengths of both factors. Below 63 the product fits, at exactly 63
                // it may exceed the limit, and above that it saturates. For 2^40 days this is 41 +
                // 27 = 68 bits, so the result is clamped.
                val bits = 128 - java.lang.Long.numberOfLeadingZeros(magnitude) -
                    java.lang.Long.numberOfLeadingZeros(millisMultiplier)
                if (bits < 63) {
                    magnitude *= millisMultiplier
                } else if (bits <= 63) {
                    magnitude *= millisMultiplier
                    if (magnitude > 4611686018427387903L) {
                        magnitude = 4611686018427387903L
                    }
                } else {
                    magnitude = 4611686018427387903L
                }
            }
        }
        return durationOfMillis(sign * magnitude)
    }
    // Only reached for units finer than milliseconds, where the value is too large for
    // nanoseconds. It converts to milliseconds and clamps.
    return durationOfMillis(
        millisUnit.timeUnit.convert(this, sourceTimeUnit).coerceIn(-4611686018427387903L, 4611686018427387903L)
    )
}


@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).wrapWithContinuationImpl(receiver: R, completion: Continuation<T>): Any? {
    val coroutineContext = completion.context
    val wrapped = if (coroutineContext === EmptyCoroutineContext)
        createSimpleCoroutineForSuspendFunction1(completion)
    else
        createSimpleCoroutineForSuspendFunction2(completion, coroutineContext)
    return (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, wrapped)
}

@Suppress("UNCHECKED_CAST")
private fun createSimpleCoroutineForSuspendFunction1(
    uncompletion: Continuation<*>
): BaseContinuationImpl = object : ContinuationImpl(uncompletion as Continuation<Any?>) {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        return result.getOrThrow() // rethrow exception if it is there, else pass the value on
    }
}

@Suppress("UNCHECKED_CAST")
private fun createSimpleCoroutineForSuspendFunction2(
    uncompletion: Continuation<*>,
    coroutineContext: CoroutineContext
): BaseContinuationImpl = object : ContinuationImpl(uncompletion as Continuation<Any?>, coroutineContext) {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        return result.getOrThrow() // rethrow exception if it is there, else pass the value on
    }
}

@Suppress("UNCHECKED_CAST")
private fun createCoroutineUninterceptedFromSuspend3(completion: Continuation<*>, receiver: Any?, function: Function2<Any?, Any?, Any?>): Continuation<Unit> =
    object : ContinuationImpl(completion as Continuation<Any?>, EmptyCoroutineContext) {
        private var label = 0
        override fun invokeSuspend(result: Result<Any?>): Any? =
            when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow() // Rethrow exception if trying to start with exception
                    // It runs the function with this object as its continuation. When the function
                    // later resumes it, label 1 hands the result on to completion.
                    function(receiver, this)
                }
                1 -> {
                    label = 2
                    result.getOrThrow() // this is the result if the uncompletion resumed normally
                }
                else -> error("This coroutine had already completed")
            }
    }

@Suppress("UNCHECKED_CAST")
private fun createCoroutineUninterceptedFromSuspend4(completion: Continuation<*>, coroutineContext: CoroutineContext, function: Function2<Any?, Any?, Any?>, receiver: Any?): Continuation<Unit> =
    object : ContinuationImpl(completion as Continuation<Any?>, coroutineContext) {
        private var label = 0
        override fun invokeSuspend(result: Result<Any?>): Any? =
            when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow() // Rethrow exception if trying to start with exception
                    function(receiver, this)
                }
                1 -> {
                    label = 2
                    result.getOrThrow() // this is the result if the uncompletion resumed normally
                }
                else -> error("This coroutine had already completed")
            }
    }

/**
 * Builds a Pair from the receiver and the argument.
 */
public infix fun <A, B> A.to(that: B): Pair<A, B> = Pair(this, that)
