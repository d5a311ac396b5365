package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

/**
     * SqlPort 执行闭包。
     *
     * classId 为 0 时走 query() 并按行返回各列的字符串值，其余走 execSQL()。
     */
    internal class SqlPortAction(
        private val database: CoreRoomDatabase,
        private val sql: String,
        private val classId: Int,
        private val args: Array<out Any?> = emptyArray()
    ) : Function0<Any?> {
        /**
         * For classId 0, rows of the query with args bound come back as lists of column strings,
         * null for SQL NULL; otherwise the result of execSQL.
         */
        override fun invoke(): Any {
            return when (classId) {
                0 -> {
                    val sqliteDb = database.openHelper.writableDatabase
                    val cursor = sqliteDb.query(sql, args)
                    // use closes the cursor even if reading a row throws.
                    cursor.use { c ->
                        buildList {
                            while (c.moveToNext()) {
                                add(List(c.columnCount) { i -> if (c.isNull(i)) null else c.getString(i) })
                            }
                        }
                    }
                }
                else -> {
                    val sqliteDb = database.openHelper.writableDatabase
                    sqliteDb.execSQL(sql)
                }
            }
        }
    }
