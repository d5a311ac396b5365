/*
 * Builds a batch of SQL write statements for database tables, together with guards that record
 * what each touched row is expected to read as before and after the batch. put, updateFields,
 * markDeleted and delete each read the current row as a comma-joined string of quoted columns,
 * plan a statement, and store that reading as a MutationRowGuard keyed by the query text. Repeated
 * calls on the same row chain through the stored guard, so the first reading stays as "before".
 * build then fills in the final state of each unique-index lookup and returns the statements and
 * guards.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import java.math.BigDecimal
import java.math.BigInteger
import java.util.WeakHashMap

class PreparedMutationRows(private val port: ConnectionPool) {
    /**
     * Columns are in table order and keys in primary-key order; unique holds the column lists of
     * unique indexes other than the primary key.
     */
    private data class Table(
        val columns: List<String>,
        val keys: List<String>,
        val unique: List<List<String>>,
    )

    private val tables = LinkedHashMap<String, Table>()
    private val statements = mutableListOf<String>()
    /**
     * Keyed by the exact query text, so one row or unique lookup has at most one guard.
     */
    private val guards = LinkedHashMap<String, MutationRowGuard>()
    /**
     * Keyed by table and rendered WHERE clause; a null value marks a row planned for deletion.
     */
    private val plannedRows = LinkedHashMap<Pair<String, String>, Map<String, Any?>?>()
    private val uniqueChecks = LinkedHashMap<String, Pair<String, Map<String, Any?>>>()

    fun put(tableName: String, values: LinkedHashMap<String, Any?>, baseline: LinkedHashMap<String, Any?>?) {
        val table = table(tableName)
        val keys = table.keys
        val columns = table.columns
        require(values.keys == columns.toSet()) { "PREPARED_COLUMNS_MISMATCH:$tableName" }
        require(keys.all { values[it] != null }) { "PREPARED_PRIMARY_KEY_REQUIRED:$tableName" }
        val rowQuery = rowQuery(tableName, table, values)
        val guard = guards[rowQuery]
        /**
         * A row already planned here is judged by its planned state rather than the database, so a
         * second put sees the first one's result.
         */
        val existing = if (guard != null) guard.after else port.query(rowQuery).firstOrNull()?.firstOrNull() as String?
        require(baseline == null || baseline.keys == values.keys)
        check(WindowCompat.matchesMutationRowBaseline(port, rowQuery, existing, baseline?.let { fingerprint(table, it) })) {
            "PREPARED_BASELINE_CHANGED:$tableName"
        }
        val rowKey = tableName to where(keys, values)
        /**
         * Unique indexes with a null in any of their columns are skipped, as SQL unique indexes do
         * not treat NULLs as equal.
         */
        val unique = table.unique.filterNot { columns -> columns.any { values[it] == null } }
        unique.forEach { keysForUniqueColumns ->
            val duplicateInPlan = plannedRows.any { (other, row) ->
                other.first == tableName && other != rowKey && row != null &&
                    keysForUniqueColumns.all { literal(row[it]) == literal(values[it]) }
            }
            // Another live planned row of this table with the same unique values would collide
            // once both are written.
            check(!duplicateInPlan) { "PREPARED_UNIQUE_CONFLICT:$tableName" }
            val uniqueQuery = "SELECT ${columns.joinToString(" || ',' || ") { "quote(${identifier(it)})" }} " +
                "FROM ${identifier(tableName)} WHERE ${where(keysForUniqueColumns, values)}"
            val existingUniqueQuery = port.query(uniqueQuery).firstOrNull()?.firstOrNull() as String?
            // Each other row yields its key in the same form as where(), so it can be matched against planned rows.
            port.query(
                "SELECT ${keys.joinToString(" || ' AND ' || ") { "${literal("${identifier(it)} IS ")} || quote(${identifier(it)})" }} " +
                    "FROM ${identifier(tableName)} WHERE ${where(keysForUniqueColumns, values)} AND NOT (${where(keys, values)})",
            ).forEach { row ->
                val otherKey = tableName to requireNotNull(row.single())
                // A stored row that already holds these unique values is allowed only if delete
                // was called for it earlier in this batch.
                check(otherKey in plannedRows && plannedRows[otherKey] == null) {
                    "PREPARED_UNIQUE_CONFLICT:$tableName"
                }
            }
            // The lookup is guarded once with its first reading; build later replaces its "after"
            // value.
            if (uniqueQuery !in guards) guards[uniqueQuery] = MutationRowGuard(uniqueQuery, existingUniqueQuery, existingUniqueQuery)
            uniqueChecks[uniqueQuery] = tableName to keysForUniqueColumns.associateWith { values[it] }
        }
        val after = fingerprint(table, values)
        plannedRows[rowKey] = values.toMap()
        /**
         * Keeps the earliest "before" so the guard spans every change planned for the row.
         */
        guards[rowQuery] = MutationRowGuard(rowQuery, if (guard != null) guard.before else existing, after)
        /**
         * An unchanged row still gets its guard but no statement.
         */
        if (existing == after) return
        /**
         * The fingerprint is already the column literals in table order, so it serves directly as
         * the VALUES list.
         */
        statements += if (existing == null) {
            "INSERT INTO ${identifier(tableName)} (${columns.joinToString(",") { identifier(it) }}) " +
                "VALUES ($after)"
        } else {
            "UPDATE ${identifier(tableName)} SET ${columns.joinToString(",") { "${identifier(it)}=${literal(values[it])}" }} " +
                "WHERE ${where(keys, values)}"
        }
    }

    fun updateFields(tableName: String, keyValues: Map<String, Any?>, updates: Map<String, Any?>) {
        val table = table(tableName)
        val columns = table.columns
        val keys = table.keys
        // keyValues must name exactly the primary-key columns, and at least one field must change.
        require(keyValues.keys == keys.toSet() && updates.isNotEmpty())
        updates.keys.forEach { require(it in columns && it !in keys) }
        // Unique-index columns cannot be changed here, because this path does not record unique
        // checks.
        table.unique.filter { it.isNotEmpty() }.forEach { require(it.none(updates::containsKey)) }
        val rowQuery = rowQuery(tableName, table, keyValues)
        // A row can be changed only once per batch by this path, so its guard never needs
        // chaining.
        check(rowQuery !in guards) { "PREPARED_ROW_ALREADY_PLANNED:$tableName" }
        val before = port.query(rowQuery).singleOrNull()?.single() as? String
        requireNotNull(before) { "PREPARED_ROW_MISSING:$tableName" }
        // The database renders the new state by quoting the literals in place of the updated
        // columns, e.g. status='paid' becomes quote('paid'), so it matches the form of the row
        // query.
        val after = port.query(
            "SELECT ${columns.joinToString(" || ',' || ") { "quote(${if (it in updates) literal(updates[it]) else identifier(it)})" }} " +
                "FROM ${identifier(tableName)} WHERE ${where(keys, keyValues)}",
        ).single().single() as String
        guards[rowQuery] = MutationRowGuard(rowQuery, before, after)
        if (before != after) statements += "UPDATE ${identifier(tableName)} SET ${updates.entries.joinToString(",") { "${identifier(it.key)}=${literal(it.value)}" }} " +
            "WHERE ${where(keys, keyValues)}"
    }

    fun markDeleted(tableName: String, keyValues: Map<String, Any?>) {
        val now = System.currentTimeMillis()
        val table = table(tableName)
        // keyValues must name exactly the primary-key columns.
        require(keyValues.keys == table.keys.toSet() && now > 0)
        require("is_deleted" in table.columns && "deleted_at" in table.columns)
        val rowQuery = rowQuery(tableName, table, keyValues)
        check(rowQuery !in guards) { "PREPARED_DUPLICATE_DELETION:$tableName" }
        // A missing row gets neither a guard nor a statement.
        val before = port.query(rowQuery).firstOrNull()?.firstOrNull() as String? ?: return
        val after = port.query(
            "SELECT ${table.columns.joinToString(" || ',' || ") { column ->
                if (column == "is_deleted") "(CASE is_deleted WHEN '0'THEN '1' WHEN 0 THEN '1' ELSE 'x' END)"
                else if (column == "deleted_at") "'$now'" else "quote(${identifier(column)})"
            }} FROM ${identifier(tableName)} WHERE ${where(table.keys, keyValues)}",
        ).single().single() as String
        guards[rowQuery] = MutationRowGuard(rowQuery, before, after)
        // The is_deleted=0 condition leaves rows that are already deleted untouched.
        statements += "UPDATE ${identifier(tableName)} SET is_deleted=1, deleted_at=$now WHERE ${where(table.keys, keyValues)} AND is_deleted=0"
    }

    fun delete(tableName: String, keyValues: Map<String, Any?>) {
        val table = table(tableName)
        val keys = table.keys
        require(keyValues.keys == keys.toSet())
        val rowQuery = rowQuery(tableName, table, keyValues)
        val guard = guards[rowQuery]
        // A row planned earlier is judged by its planned state; a null means it is absent either
        // way.
        val hadExisting = if (guard != null) guard.after else port.query(rowQuery).firstOrNull()?.firstOrNull() as String?
        val before = if (guard != null) guard.before else hadExisting
        // A null "after" records that the row must be absent once the batch is applied.
        guards[rowQuery] = MutationRowGuard(rowQuery, before, null)
        // The tombstone lets a later put reuse this row's unique values.
        plannedRows[tableName to where(keys, keyValues)] = null
        // A DELETE is issued only when the row existed, in storage or in the plan.
        if (hadExisting != null) statements += "DELETE FROM ${identifier(tableName)} WHERE ${where(keys, keyValues)}"
    }

    fun build(): MutationSqlPlan {
        uniqueChecks.forEach { (query, check) ->
            val (tableName, keyValues) = check
            // The lookup's final state is the single live planned row holding those unique values,
            // or null when none or several match.
            val after = plannedRows
                .filterKeys { it.first == tableName }
                .values
                .filterNotNull()
                .singleOrNull { row -> keyValues.all { (column, value) -> literal(row[column]) == literal(value) } }
                ?.let { fingerprint(table(tableName), it) }
            val existing = guards.getValue(query)
            guards[query] = existing.copy(after = after)
        }
        // Values are written into the SQL as literals, so no statement carries bind arguments.
        return MutationSqlPlan(statements.map { it to emptyArray<Any?>() }, guards.values.toList())
    }

    private fun rowQuery(tableName: String, table: Table, keys: Map<String, Any?>) =
        "SELECT ${table.columns.joinToString(" || ',' || ") { "quote(${identifier(it)})" }} " +
            "FROM ${identifier(tableName)} WHERE ${where(table.keys, keys)}"

    private fun fingerprint(table: Table, values: Map<String, Any?>) =
        table.columns.joinToString(",") { literal(values[it]) }

    /**
     * Schemas are cached per instance and also per database, so each table's metadata is read once
     * per database.
     */
    private fun table(tableName: String) = tables.getOrPut(tableName) {
        val delegate = port.delegate as CoreRoomDatabase?
        val cached = delegate?.let { synchronized(schemaLock) { schemas[it]?.get(tableName) } }
        cached ?: run {
            val columnRows = MutationTableInfo.read(port, tableName)
            require(columnRows.isNotEmpty())
            // Reads the primary-key position at index 5 and the column name at index 1 of each
            // column row; the rows are ordered by that position.
            val keys = columnRows
                .filter { ((it[5] as String?)?.toIntOrNull() ?: 0) > 0 }
                .sortedBy { (it[5] as String).toInt() }
                .map { requireNotNull(it[1]) as String }
            require(keys.isNotEmpty())
            // Keeps only indexes whose unique flag is "1", and drops the one whose columns equal
            // the primary key.
            val indexes = port.query("PRAGMA index_list(${identifier(tableName)})")
                .filter { it[2] == "1" }
                .map { index ->
                    port.query("PRAGMA index_info(${identifier(requireNotNull(index[1]) as String)})")
                        .map { requireNotNull(it[2]) as String }
                }
                .filterNot { it == keys }
            val built = Table(columnRows.map { requireNotNull(it[1]) as String }, keys, indexes)
            if (delegate != null) {
                synchronized(schemaLock) {
                    schemas.getOrPut(delegate) { LinkedHashMap() }[tableName] = built
                }
            }
            built
        }
    }

    /**
     * Uses IS rather than =, so a NULL value matches NULL, e.g. "id" IS 5 AND "shop" IS NULL.
     */
    private fun where(columns: List<String>, keys: Map<String, Any?>) =
        columns.joinToString(" AND ") { "${identifier(it)} IS ${literal(keys[it])}" }

    internal companion object {
        private val schemaLock = Any()
        /**
         * Weak keys let a collected database drop its cached schemas; schemaLock guards this map
         * across instances.
         */
        private val schemas = WeakHashMap<CoreRoomDatabase, MutableMap<String, Table>>()

        /**
         * Embedded double quotes are doubled, so a name such as a"b becomes "a""b".
         */
        fun identifier(value: String) = "\"${value.replace("\"", "\"\"")}\""

        /**
         * Every value is rendered as SQL text; unsupported types fail rather than being written.
         */
        fun literal(value: Any?): String = when (value) {
            null -> "NULL"
            is Boolean -> if (value) "1" else "0"
            is Byte, is Short, is Int, is Long -> value.toString()
            is BigDecimal -> literal(
                (if (value.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.stripTrailingZeros()).toPlainString(),
            )
            is String -> {
                // Text with a NUL character is rejected; single quotes are doubled, so O'Neil
                // becomes 'O''Neil'.
                require('\u0000' !in value) { "PREPARED_STRING_CONTAINS_NUL" }
                "'${value.replace("'", "''")}'"
            }

            else -> error("PREPARED_UNSUPPORTED_VALUE:${value::class.java.name}")
        }
    }
}
