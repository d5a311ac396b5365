/*
 * A Room migration that does nothing, so version 1 files open at version 2 unchanged.
 */
package com.selvero.xyxpos.core.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Core 数据库从版本 1 升级到版本 2 的迁移。
 *
 * 该迁移为空操作。
 */
internal class CoreDatabaseMigrationFrom1To2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // 当前版本没有结构变更，这里保持空实现即可。
    }
}
