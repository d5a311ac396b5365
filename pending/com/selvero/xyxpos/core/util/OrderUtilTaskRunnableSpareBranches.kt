// Spare copy, word for word, of the first commit's OrderUtilTaskRunnable (class renamed). Kind 3 is
// the UDP discovery loop, which stands written in LanSyncTransport.startUdpDiscoveryLoop and is
// constructed by nothing; src/main's OrderUtilTaskRunnable keeps kinds 0-2.
package com.selvero.xyxpos.core.util

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.sync.core.LanSyncTransport
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import java.nio.channels.DatagramChannel
import java.nio.channels.Selector
import kotlin.jvm.internal.Ref

/**
 * The constructor overload sets classId. classId decides how run() casts target, subject and
 * payload, so each branch must match its constructor's argument order.
 */
class OrderUtilTaskRunnableSpareBranches private constructor(
    private val classId: Int,
    private val target: Any?,
    private val number: Long,
    private val subject: Any?,
    private val payload: Any?,
) : Runnable {

    constructor(
        number: Long,
        transport: LanSyncTransport,
        channel: DatagramChannel,
        selector: Selector
    ) : this(3, selector, number, transport, channel)

    constructor(
        database: CoreRoomDatabase,
        account: PosStaffAccount,
        context: CoroutineContext,
        sessionGeneration: Long
    ) : this(2, database, sessionGeneration, account, context)

    constructor(
        dao: OrderApprovalContinuationDao,
        detailId: Long,
        token: ShopDataScopeToken,
        value: String?
    ) : this(0, dao, detailId, token, value)

    constructor(
        value: String?,
        shopId: Long,
        dao: CoreKeyValueDao,
        exportPayload: Ref.ObjectRef<*>
    ) : this(1, dao, shopId, exportPayload, value)

    override fun run() {
        when (classId) {
            0 -> {
                val dao = target as OrderApprovalContinuationDao
                val detailId = number
                val token = subject as ShopDataScopeToken
                val value = payload as String?
                val continuation = dao.getByDetailId(detailId, token.shopId)
                    ?: error("\u5ba1\u6838\u7eed\u8dd1\u51ed\u636e\u5728\u5b8c\u6210\u524d\u4e22\u5931 detailId=$detailId")
                val state = continuation.state
                // 已完成的凭据不再重复更新
                if (state != "COMPLETED") {
                    // Only COMMITTED may move to COMPLETED; any other state throws.
                    require(state == "COMMITTED") {
                        "\u5ba1\u6838\u7eed\u8dd1\u4e1a\u52a1\u5c1a\u672a\u63d0\u4ea4 detailId=$detailId state=$state"
                    }
                    // The update expects COMMITTED as the current state. A count other than 1
                    // means no row matched in that state, and it throws.
                    val updated = dao.transitionState(
                        "COMPLETED", System.currentTimeMillis(), detailId, token.shopId, "COMMITTED", value
                    )
                    check(updated == 1) {
                        "\u5ba1\u6838\u7eed\u8dd1\u5b8c\u6210\u51ed\u636e\u66f4\u65b0\u5931\u8d25 detailId=$detailId"
                    }
                }
            }

            1 -> {
                val shopId = number
                val dao = target as CoreKeyValueDao
                val exportPayload = subject as Ref.ObjectRef<*>
                (payload as String?)?.let { snapshotJson ->
                    val snapshot = JSON.parseObject(snapshotJson)
                    // The snapshot must name this shop; a mismatch throws before anything is
                    // written.
                    require(snapshot.getLongValue("shopId") == shopId)
                    val transactionId: String = snapshot.getString("transactionId")
                    dao.insertOrReplace(
                        CoreKeyValueEntity(MasterBusinessHandoff.recoveryPrefix(shopId) + transactionId, snapshotJson)
                    )
                }
                dao.insertOrReplace(
                    CoreKeyValueEntity(
                        MasterBusinessHandoff.exportKey(shopId),
                        exportPayload.element as String?
                    )
                )
            }

            2 -> {
                val database = target as CoreRoomDatabase
                val staff = subject as PosStaffAccount
                val context = payload as CoroutineContext
                val sessionGeneration = number
                val dao = database.coreKeyValueDao()
                // The staff id and name are written first, then the current login session keys are
                // deleted.
                dao.insertOrReplaceAll(
                    listOf(
                        CoreKeyValueEntity(
                            PosStaffSession.scopedKey("pos.current_staff_id"),
                            staff.id.toString()
                        ),
                        CoreKeyValueEntity(
                            PosStaffSession.scopedKey("pos.current_staff_name"),
                            staff.name
                        )
                    )
                )
                dao.deleteByKeys(PosStaffSession.currentLoginSessionKeys())
                // A cancelled coroutine stops here, before the generation is checked.
                context.ensureActive()
                // 登录会话在写入期间被替换时放弃本次结果
                synchronized(PosStaffSession.currentLoginSessionLock) {
                    // The generation is compared under the session lock so a concurrent login
                    // cannot change it during the check.
                    check(PosStaffSession.currentLoginSessionGeneration == sessionGeneration) {
                        "\u5458\u5de5\u9009\u62e9\u671f\u95f4\u767b\u5f55\u5df2\u53d8\u5316 staffId=${staff.id}"
                    }
                }
            }

            else -> {
                val selector = target as Selector
                val transport = subject as LanSyncTransport
                LanSyncTransport.runUdpDiscoveryLoop(number, transport, payload as DatagramChannel, selector)
            }
        }
    }
}
