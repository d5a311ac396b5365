/*
 * Runs the two ends of handling one incoming business message: the first constructor builds a step
 * that claims the message, the second a step that confirms it as done, and invoke picks the step
 * by classId. The claim goes either to the persistent event ledger with a lease or to the
 * manager's in-memory processedMessages map, guarded by processedMessageLock. The claim step
 * stores a SyncInboxLeaseReservation in the shared leaseReservation holder and sets
 * persistentReservationSucceeded on a ledger success. The confirm step reads both, so it must run
 * after a claim that used the same holders.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.data.sync.SyncInboxReservation
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * classId 0 selects the claim step and any other value the confirm step; only the secondary
 * constructors set it, to 0 or 1.
 */
internal class ProcessIncomingMessageWithinVersionBoundary2 private constructor(
    private val leaseReservation: Ref.ObjectRef<Any?>,
    private val requiresPersistentLedger: Boolean,
    private val manager: BusinessMessageManager,
    private val message: BusinessMessage,
    private val incomingDatabase: CoreRoomDatabase?,
    private val incomingToken: ShopDataScopeToken?,
    private val persistentInboxEventId: String,
    private val persistentReservationSucceeded: Ref.BooleanRef,
    private val classId: Int
) : suspend () -> Unit {

    /** Reserves the incoming message, in the persistent ledger or in memory. */
    constructor(
        leaseReservation: Ref.ObjectRef<Any?>,
        requiresPersistentLedger: Boolean,
        manager: BusinessMessageManager,
        message: BusinessMessage,
        incomingDatabase: CoreRoomDatabase?,
        incomingToken: ShopDataScopeToken?,
        persistentInboxEventId: String,
        persistentReservationSucceeded: Ref.BooleanRef
    ) : this(
        leaseReservation, requiresPersistentLedger, manager, message, incomingDatabase, incomingToken,
        persistentInboxEventId, persistentReservationSucceeded, 0
    )

    /** Confirms the reserved message as processed. */
    constructor(
        requiresPersistentLedger: Boolean,
        persistentReservationSucceeded: Ref.BooleanRef,
        leaseReservation: Ref.ObjectRef<Any?>,
        manager: BusinessMessageManager,
        incomingDatabase: CoreRoomDatabase?,
        incomingToken: ShopDataScopeToken?,
        persistentInboxEventId: String,
        message: BusinessMessage
    ) : this(
        leaseReservation, requiresPersistentLedger, manager, message, incomingDatabase, incomingToken,
        persistentInboxEventId, persistentReservationSucceeded, 1
    )

    override suspend fun invoke() {
        when (classId) {
            0 -> {
                // When the persistent branch throws, this assignment never happens and the holder
                // keeps its earlier value.
                leaseReservation.element =
                    if (requiresPersistentLedger) {
                        // The try also catches the IllegalStateException that checkNotNull raises
                        // when the persistent path lacks a database or token, so that case is
                        // logged like a ledger failure.
                        val reserved = try {
                            Result.success(
                                manager.eventLedger.reserveIncomingWithLease(
                                    checkNotNull(incomingDatabase),
                                    checkNotNull(incomingToken),
                                    persistentInboxEventId,
                                    message.shopId,
                                    message.sourceSn,
                                    message.type.name
                                )
                            )
                        } catch (e: Throwable) {
                            // Cancellation is rethrown at once, so a cancelled coroutine is not
                            // logged as a reserve failure.
                            if (e is CancellationException) {
                                throw e
                            }
                            Result.failure(e)
                        }
                        // The flag is set only on success, so after a failed reserve neither the
                        // confirm step nor the failure handler touches the ledger lease.
                        reserved
                            .onSuccess { persistentReservationSucceeded.element = true }
                            .getOrElse { error ->
                                CoreLogger.e("BusinessMessageManager", "business message inbox reserve failed message=$message", error)
                                throw error
                            }
                    } else {
                        val messageId = message.messageId
                        // A blank messageId can't be deduplicated, so it is always ACQUIRED and no
                        // map entry is written for it.
                        val reservation = if (!messageId.isBlank()) {
                            val now = System.currentTimeMillis()
                            synchronized(manager.processedMessageLock) {
                                // Entries not touched within the last 10 minutes expire.
                                val expireBefore = now - 600000L
                                // The sweep runs under the lock before the lookup, so an expired
                                // entry for this same id counts as absent; with now = 1,000,000,
                                // expireBefore is 400,000, an entry updated at 399,999 is removed
                                // and one at 400,000 stays.
                                val iterator = manager.processedMessages.entries.iterator()
                                while (iterator.hasNext()) {
                                    val (_, entryReservation) = iterator.next()
                                    if (entryReservation.updatedAtMillis < expireBefore) {
                                        iterator.remove()
                                    }
                                }
                                // No entry means a new claim with processed=false; processed=true
                                // means a finished duplicate; processed=false means another
                                // handler still holds the id.
                                val existing = manager.processedMessages[messageId]
                                if (existing == null) {
                                    manager.processedMessages[messageId] =
                                        BusinessMessageManager.InMemoryMessageReservation(now, false)
                                    // Keep at most 2048 entries, dropping the oldest first.
                                    while (manager.processedMessages.size > 2048) {
                                        // Eviction removes whichever key the map's iteration
                                        // yields first; the break stops the loop if no key is
                                        // left.
                                        val oldest = manager.processedMessages.keys.firstOrNull() ?: break
                                        manager.processedMessages.remove(oldest)
                                    }
                                    SyncInboxReservation.ACQUIRED
                                } else if (existing.processed) {
                                    SyncInboxReservation.ALREADY_PROCESSED
                                } else {
                                    SyncInboxReservation.BUSY
                                }
                            }
                        } else {
                            SyncInboxReservation.ACQUIRED
                        }
                        // Wrapped in the same type the ledger returns, so the confirm step reads
                        // one shape from the holder.
                        SyncInboxLeaseReservation(reservation)
                    }
            }
            else -> {
                // The ledger is confirmed only when this handler's own persistent reserve
                // succeeded; otherwise only the in-memory record below is written.
                if (requiresPersistentLedger && persistentReservationSucceeded.element) {
                    // A null lease timestamp fails here with IllegalStateException before any
                    // ledger write.
                    val leaseReceivedAtMillis = checkNotNull(
                        (leaseReservation.element as SyncInboxLeaseReservation).leaseReceivedAtMillis
                    ) {
                        "持久业务消息取得处理权时缺少租约令牌 messageId=${message.messageId}"
                    }
                    val database = checkNotNull(incomingDatabase)
                    val token = checkNotNull(incomingToken)
                    // Matched against the same event id and shop as the reserve, plus the lease
                    // timestamp the claim step received.
                    val marked = SyncEventLedger.markIncomingProcessedWithLease(
                        database,
                        token,
                        persistentInboxEventId,
                        message.shopId,
                        leaseReceivedAtMillis
                    )
                    // A false result means the lease from the claim no longer holds, and the
                    // IllegalStateException stops a stale handler from confirming completion.
                    check(marked) {
                        "业务消息处理租约已失效，禁止旧处理器确认完成 messageId=${message.messageId}"
                    }
                }
                val messageId = message.messageId
                if (!messageId.isBlank()) {
                    synchronized(manager.processedMessageLock) {
                        // Replaces the claim's processed=false entry with processed=true and a
                        // fresh timestamp, so a duplicate gets ALREADY_PROCESSED until a later
                        // sweep expires the entry.
                        manager.processedMessages[messageId] =
                            BusinessMessageManager.InMemoryMessageReservation(System.currentTimeMillis(), true)
                    }
                }
            }
        }
    }
}
