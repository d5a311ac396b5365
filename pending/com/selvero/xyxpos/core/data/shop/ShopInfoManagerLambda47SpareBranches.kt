/*
 * Runs one database action against the held CoreRoomDatabase, with the kind chosen by classId. The
 * actions refresh ShopInfoManager caches, open the writable database, begin or end a transaction,
 * or refresh the ad cache. Kind 6 and any number outside 0..13 reach the branch that prunes old
 * sync inbox rows. Kinds 2 and 3 only begin or only end a transaction, so a caller using them must
 * pair them itself.
 */
package com.selvero.xyxpos.core.data.shop

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl
import com.selvero.xyxpos.core.util.ADManagerUtil
import java.util.concurrent.atomic.AtomicLong

/**
 * Spare copy of ShopInfoManagerLambda47 as the first commit merged it (kinds 0..13 and the inbox
 * cleanup). ShopInfoManagerLambda47 in src/main keeps the kinds that are constructed: 4
 * (CoreFlowTraceLambda1) and 6 (ShopInfoManager payment methods).
 *
 * Runs one database action against the given database, chosen by classId.
 */
class ShopInfoManagerLambda47SpareBranches(
    val database: CoreRoomDatabase,
    val classId: Int,
) : () -> Any? {
    override fun invoke(): Any {
        return when (classId) {
            0 -> ShopInfoManager.refreshShopIdentityCacheFromDatabase(database)
            // Reading writableDatabase makes Room open the underlying SQLite database if it is not
            // open yet.
            1 -> database.openHelper.writableDatabase
            2 -> database.beginTransaction()
            3 -> database.endTransaction()
            4 -> return database.endTransaction()
            5 -> return database
            // 6 stands in ShopInfoManagerLambda47.
            7 -> ShopInfoManager.refreshPromotionCacheFromDatabase(database)
            8 -> return ShopInfoManager.refreshShopNoteCacheFromDatabase(database)
            9 -> ShopInfoManager.refreshPromotionCacheFromDatabase(database)
            10 -> {
                // The runtime config is cleared before the cache reload, so the reload starts from
                // an empty ShopRuntimeConfigManager.
                ShopRuntimeConfigManager.clear()
                ShopInfoManager.refreshCacheFromDatabase(database)
            }
            11 -> ShopInfoManager.refreshCacheFromDatabase(database)
            12 -> ADManagerUtil.refreshCache(database)
            13 -> return ADManagerUtil.refreshCache(database)
            else -> {
                val dao: SyncLedgerDao = database.syncLedgerDao()
                val now = System.currentTimeMillis()
                val lastCleanupAt: AtomicLong = SyncEventLedger.lastCleanupAt
                // Reading last and then calling compareAndSet lets only one thread win each
                // window. If another thread moved lastCleanupAt after the read, the swap fails and
                // this call skips. With last at 1,000,000 and now at 4,600,000, the gap is exactly
                // 3,600,000 and cleanup may run.
                val last = lastCleanupAt.get()
                // At most once per hour, delete inbox entries older than seven days
                if (now - last >= 3_600_000L && lastCleanupAt.compareAndSet(last, now)) {
                    // The delete runs through the generated implementation's database and shared
                    // prepared statement. A dao of any other class throws ClassCastException here.
                    val impl = dao as SyncLedgerDao_Impl
                    val roomDatabase: RoomDatabase = impl.__db
                    // assertNotSuspendingTransaction throws when a suspending transaction is
                    // active, before any statement is acquired.
                    roomDatabase.assertNotSuspendingTransaction()
                    val sharedStatement: SharedSQLiteStatement = impl.__preparedStmtOfDeleteExpiredInbox
                    val statement: SupportSQLiteStatement = sharedStatement.acquire()
                    // Binds the cutoff as the statement's only parameter. With now at 700,000,000,
                    // the cutoff is 95,200,000.
                    statement.bindLong(1, now - 604_800_000L)
                    roomDatabase.beginTransaction()
                    try {
                        statement.executeUpdateDelete()
                        roomDatabase.setTransactionSuccessful()
                    } finally {
                        // The finally block ends the transaction, which rolls back if
                        // setTransactionSuccessful was not reached. It also hands the statement
                        // back to the shared statement so a later acquire can reuse it.
                        roomDatabase.endTransaction()
                        sharedStatement.release(statement)
                    }
                }
                Unit
            }
        }
    }
}
