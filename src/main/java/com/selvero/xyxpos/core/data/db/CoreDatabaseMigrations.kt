package com.selvero.xyxpos.core.data.db

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork

/**
 * 核心数据库迁移清单。
 */
internal object CoreDatabaseMigrations {

    /** 全量迁移数组。 */
    val ALL = arrayOf(
        CoreDatabaseMigrationFrom1To2()
    )

    /**
     * 在店铺数据事务内执行逻辑，并以 token 与数据库标识跟踪。
     *
     * @param database 数据库实例
     * @param token 数据权限令牌
     * @param beforeTransaction 事务启动前的回调
     * @param block 事务内执行的逻辑
     * @return T 执行逻辑的返回值
     */
    fun <T> run(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        beforeTransaction: () -> Unit = {},
        block: () -> T
    ): T = CoreAppUpdateBusinessWork.track(
        "shop-transaction token=$token database=${System.identityHashCode(database)}"
    ) {
        // Runs inside the tracked section but before the transaction starts, so its work is not
        // rolled back with the block.
        beforeTransaction()
        // Any exception from block rolls back the whole transaction.
        database.runInTransaction<T> { block() }
    }
}
