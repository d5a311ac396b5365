package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 主机切换时旧主机离线业务账本的导出与导入。
 */
object MasterBusinessHandoff {

    /**
     * Null means nothing is reserved, and requireAvailable then passes.
     */
    @JvmField
    @Volatile
    var isReserved: (() -> Boolean)? = null

    /**
     * The callback handed to execution only stores the given check in isReserved.
     */
    @JvmField
    val execution = MasterBusinessExecutionGate { reserved: () -> Boolean -> isReserved = reserved }

    suspend fun reserve(activeWork: () -> Boolean) {
        execution.reserve { activeWork() }
    }

    fun requireAvailable() {
        // Throws IllegalStateException only when the stored check returns true. A null check or a
        // false result passes.
        check(isReserved?.invoke() != true) { "MASTER_SWITCH_IN_PROGRESS" }
    }

    internal fun recoveryPrefix(shopId: Long): String = "master_handoff_pending_recovery:$shopId:"

    fun exportKey(shopId: Long): String = "master_handoff_export:$shopId"

    suspend fun importPending(
        database: CoreRoomDatabase,
        key: String,
        identity: MasterBusinessHandoffIdentity,
        verifyRequests: () -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val exported = Ref.ObjectRef<String>()
            HandoffImportValidator(identity, exported).invoke(database, verifyRequests)
        }
    }

    fun matches(
        value: JSONObject,
        identity: MasterBusinessHandoffIdentity
    ): Boolean {
        // All three fields must match. A missing shopId reads as 0.
        return value.getLongValue("shopId") == identity.token.shopId &&
            value.getString("transactionId") == identity.transactionId &&
            value.getString("candidateSn") == identity.candidateSn
    }

}
