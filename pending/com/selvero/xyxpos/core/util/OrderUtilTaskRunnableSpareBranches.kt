// Spare copy, word for word, of the first commit's OrderUtilTaskRunnable (class renamed), less kinds 0-2. Kind 3 is
// the UDP discovery loop, which stands written in LanSyncTransport.startUdpDiscoveryLoop and is
// constructed by nothing; kinds 0-2 stand in src/main's OrderUtilTaskRunnable.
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
 * Holds one of four argument sets in untyped fields and tags it with the classId chosen by the
 * constructor. run() casts the fields back.
 */
class OrderUtilTaskRunnableSpareBranches private constructor(
    private val classId: Int,
    private val target: Any?,
    private val number: Long,
    private val subject: Any?,
    private val payload: Any?,
) : Runnable {

    /**
     * Kind 3: selector goes to target, number stays as number, transport goes to subject and
     * channel to payload.
     */
    constructor(
        number: Long,
        transport: LanSyncTransport,
        channel: DatagramChannel,
        selector: Selector
    ) : this(3, selector, number, transport, channel)

    /**
     * Kind 2: database goes to target, sessionGeneration to number, account to subject and context
     * to payload.
     */
    constructor(
        database: CoreRoomDatabase,
        account: PosStaffAccount,
        context: CoroutineContext,
        sessionGeneration: Long
    ) : this(2, database, sessionGeneration, account, context)

    /**
     * Kind 0: dao goes to target, detailId to number, token to subject and value to payload.
     */
    constructor(
        dao: OrderApprovalContinuationDao,
        detailId: Long,
        token: ShopDataScopeToken,
        value: String?
    ) : this(0, dao, detailId, token, value)

    /**
     * Kind 1: dao goes to target, shopId to number, exportPayload to subject and value to payload.
     */
    constructor(
        value: String?,
        shopId: Long,
        dao: CoreKeyValueDao,
        exportPayload: Ref.ObjectRef<*>
    ) : this(1, dao, shopId, exportPayload, value)

    override fun run() {
        // The only branch is else, so whatever classId holds, run() casts the fields in kind 3's
        // layout.
        when (classId) {
            else -> {
                val selector = target as Selector
                val transport = subject as LanSyncTransport
                // Passes number first, unchanged, followed by the transport, the channel taken
                // from payload and the selector taken from target.
                LanSyncTransport.runUdpDiscoveryLoop(number, transport, payload as DatagramChannel, selector)
            }
        }
    }
}
