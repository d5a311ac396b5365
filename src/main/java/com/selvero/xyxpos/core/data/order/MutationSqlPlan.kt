/*
 * Bundles SQL statements, each with its bind arguments, together with row guards.
 */
package com.selvero.xyxpos.core.data.order

data class MutationSqlPlan(
    val statements: List<Pair<String, Array<Any?>>>,
    val guards: List<MutationRowGuard>
)
