/*
 * Adapts captured functions into one Comparator, with classId choosing how the captured value is
 * applied. Cases 0 through 2 treat it as a two-argument function whose numeric result is the
 * comparison; every other classId treats it as an array of key selectors.
 */
package com.selvero.xyxpos.core.data.order

// Shared comparator; classId selects how the captured value is used to compare.
class KdsStateStoreLambda5(val captured: Any, val classId: Int) : Comparator<Any?> {
    override fun compare(first: Any?, second: Any?): Int {
        when (classId) {
            0 -> {
                // The result is truncated by toInt, so a function returning 0.7 compares as equal
                // and -1.5 as -1.
                return (captured as Function2<Any?, Any?, Number>).invoke(first, second)
                    .toInt()
            }
            1 -> {
                return (captured as Function2<Any?, Any?, Number>).invoke(first, second).toInt()
            }
            2 -> {
                return (captured as Function2<Any?, Any?, Number>).invoke(first, second)
                    .toInt()
            }
            else -> {
                // Selectors are tried in array order and the first unequal key decides;
                // compareValues ranks null below any non-null key, and an empty array yields 0.
                val functions = captured as Array<Function1<Any?, Comparable<Any?>?>>
                var result = 0
                for (function in functions) {
                    val compareValues = compareValues(
                        function.invoke(first) as Comparable<Any?>?,
                        function.invoke(second) as Comparable<Any?>?
                    )
                    if (compareValues != 0) {
                        result = compareValues
                        break
                    }
                }
                return result
            }
        }
    }
}
