package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

import java.util.WeakHashMap


/** 表结构按 Room 实例缓存；换库后不沿用旧字段。 */
object MutationTableInfo {
    private val lock = Any()
    /**
     * Weak keys let a discarded database's cache entry be collected.
     */
    private val tables = WeakHashMap<CoreRoomDatabase, MutableMap<String, List<List<Any?>>>>()

    fun columns(db: ConnectionPool, table: String): List<String> =
        read(db, table).map { requireNotNull(it[1]) as String }

    fun read(db: ConnectionPool, table: String): List<List<Any?>> {
        val room = db.delegate as CoreRoomDatabase?
        room?.let {
            synchronized(lock) { tables[it]?.get(table) }
        }?.let { return it }
        // Double quotes in the name are doubled, so a"b becomes "a""b".
        val rows: List<List<Any?>> = db.query(
            "PRAGMA table_info(\"${table.replace("\"", "\"\"")}\")"
        )
        // An unknown table yields no rows and fails here, so it is never cached.
        require(rows.isNotEmpty() && rows.all { it.size >= 6 && it[1] != null }) {
            "业务计划缺少表结构 table=$table"
        }
        // With a null delegate nothing is cached, so each call queries again.
        room?.let {
            synchronized(lock) {
                tables.getOrPut(it) { mutableMapOf() }[table] = rows
            }
        }
        return rows
    }
}
