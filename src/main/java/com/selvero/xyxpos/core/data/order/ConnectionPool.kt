package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

/**
 * The SQL port of a confirmed local mutation: raw reads against the Room database, every column
 * read as text, and the checks a plan makes against the stored rows before it is submitted. The
 * (port, kind) form wraps a port for those checks.
 */
class ConnectionPool private constructor(
    val delegate: Any?,
    private val kind: Int,
) {
    constructor(database: CoreRoomDatabase) : this(database, 0)

    constructor(port: ConnectionPool, kind: Int) : this(port.delegate, kind)

    @Suppress("UNCHECKED_CAST")
    fun query(sql: String, vararg args: Any?): List<List<Any?>> =
        SqlPortAction(requireNotNull(delegate as CoreRoomDatabase?), sql, 0, args).invoke() as List<List<Any?>>

    /**
     * Every guarded row must still read as it did when the plan was prepared; a changed row
     * means another write came in between and the plan may not be submitted.
     */
    fun requireOriginalBaseline(plan: MutationSqlPlan) {
        plan.guards.forEach { guard ->
            val current = query(guard.query).firstOrNull()?.firstOrNull() as String?
            check(current == guard.before) { "PREPARED_BASELINE_CHANGED:${guard.query}" }
        }
    }

    /**
     * Every stored row a plan guards, in a table that carries dept_id, must belong to [shopId].
     */
    fun requireShopScope(plan: MutationSqlPlan, shopId: Long) {
        require(shopId > 0L)
        plan.guards.forEach { guard ->
            val match = rowQuery.find(guard.query) ?: return@forEach
            val table = match.groupValues[1].replace("\"\"", "\"")
            val columns = MutationTableInfo.read(this, table).map { it[1] as String? }
            if ("dept_id" !in columns) return@forEach
            query("SELECT quote(\"dept_id\") FROM ${match.groupValues[0].substringAfter(" FROM ")}").forEach { row ->
                val deptId = (row.firstOrNull() as String?)?.trim('\'')?.toLongOrNull()
                check(deptId == null || deptId == shopId) { "PREPARED_SHOP_SCOPE_CHANGED:$table" }
            }
        }
    }

    private companion object {
        val rowQuery = Regex(""" FROM "((?:[^"]|"")+)" WHERE .+$""")
    }
}
