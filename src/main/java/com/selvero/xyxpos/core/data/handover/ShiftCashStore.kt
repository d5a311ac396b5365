/*
 * Stores each shop's per-shift cash amounts (the reserve and the modified handover cash) as
 * key-value rows, and caches reserve reads in memory. On a client, change sends a command through
 * ShiftBusinessCommands and applies the confirmed reply. On the master, execute checks that
 * command and, inside a shop-scoped transaction, writes the amount together with a publication
 * intent keyed by shop and shift. It then clears the cache, advances the handover change ledger
 * and requests resumePublications. That pass pages through the pending intents, and publishPending
 * publishes each one and deletes it. loadCashReserve and clearMemoryCache share one lock and a
 * generation counter, so a read that began before a clear cannot put an old value back into the
 * cache.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * ShiftCashStore：以 (shopId+shiftId) 维度缓存“留底金额/修改后金额”。
 */
object ShiftCashStore {

    /**
     * Pending-publication rows use the key prefix + shopId + ":" + shiftId, and their value is the
     * command id that wrote them.
     */
    private const val PREF_SHIFT_CASH_PUBLICATION_PREFIX = "shift_cash_publication:v1:"

    /**
     * Holds the cached values together with their lock and generation counter; every read or write
     * of values happens under that lock.
     */
    private val memoryManager = ShiftCashMemoryManager()

    /**
     * The second argument maps each (database, token) request key to its shop id; the third
     * ignores any failure it receives.
     */
    private val publicationRecovery = CoalescingRecoveryTask(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("ShiftCashStore")),
        { key: Pair<CoreRoomDatabase, ShopDataScopeToken> -> key.second.shopId },
        { _: Throwable -> },
    )

    /**
     * execute calls this after each master write, so the next loadCashReserve reads the database
     * again.
     */
    fun clearMemoryCache() {
        synchronized(memoryManager.lock) {
            // 推进代际，确保清理前读流程的回填失效。
            memoryManager.generation++
            memoryManager.values.clear()
        }
    }

    /**
     * Returns the stored reserve, or zero when no row exists or its text does not parse. For
     * example, a raw "12.50" gives 12.50, and a missing row gives 0. An absent value is cached as
     * null, so that row is not read again until the cache is cleared.
     */
    fun loadCashReserve(shiftId: String): BigDecimal {
        val scopeToken = ShopDataScope.captureToken()
        val shopId = scopeToken.shopId
        // A blank id becomes "unknown", the same rule saveAmount uses, so reads and writes reach
        // the same key; shop 7 with "  " reads pos.shift.cash_reserve.7.unknown.
        val sid = shiftId.trim().ifBlank { "unknown" }
        val cacheKey = ShiftCashMemoryManager.ShiftCashMemoryKey(
            shopId = shopId,
            shiftId = sid
        )
        // The generation is taken before the database read and compared again under the lock
        // before anything is cached.
        val generation = memoryManager.generation
        val cached = synchronized(memoryManager.lock) {
            memoryManager.values[cacheKey]
        }
        // A cache entry wraps a nullable amount, so a cached "no row" still counts as a hit.
        val amount = if (cached != null) {
            cached.amount
        } else {
            // The binding is checked both before and after the read, so a value read while the
            // shop scope is changing is neither cached nor returned.
            ShopDataScope.requirePublishedBinding(scopeToken)

            val dao = CoreDatabaseManager.database.coreKeyValueDao()
            val raw = dao.getByKey(
                buildKey(
                    shopId = shopId,
                    prefix = "pos.shift.cash_reserve.",
                    shiftId = sid
                )
            )?.value
            val loaded = raw?.toBigDecimalOrNull()
            ShopDataScope.requirePublishedBinding(scopeToken)
            synchronized(memoryManager.lock) {
                // A clear happened during the read, so the loaded value is returned without being
                // cached.
                if (memoryManager.generation != generation) {
                    return@synchronized loaded
                }
                // Another reader filled the entry first; its value is returned, so every caller
                // sees the same cached amount.
                val latest = memoryManager.values[cacheKey]
                if (latest != null) {
                    return@synchronized latest.amount
                }
                memoryManager.values[cacheKey] =
                    ShiftCashMemoryManager.CachedShiftCashAmount(amount = loaded)
                loaded
            }
        }
        // Throws if the shop scope changed after the token was captured, even on a cache hit.
        ShopDataScope.requireUnchanged(scopeToken)
        return amount ?: BigDecimal.ZERO
    }

    /**
     * 客户端发起主动修改。
     */
    suspend fun change(
        operation: String,
        shiftId: String,
        amount: BigDecimal
    ): JSONObject {
        // The same token is used to send the command and to apply the reply, so both stay bound to
        // one shop scope.
        val scopeToken = ShopDataScope.captureToken()
        val staff = PosStaffSession.ensureCurrentStaff()

        // Each call gets a new commandId, which execute stores as the publication intent.
        // toPlainString keeps the amount free of exponent notation for BigDecimal(String) on the
        // master.
        val body = JSONObject()
            .put("operation", operation)
            .put("shiftId", shiftId)
            .put("staffId", staff.id)
            .put("amount", amount.toPlainString())
            .put("commandId", UUID.randomUUID().toString())

        val response = ShiftBusinessCommands.send(
            request = body,
            token = scopeToken,
            validateOrigin = ShiftBusinessCommands.captureOrigin(scopeToken)
        )
        val data = response.body

        // A reply naming a different shift throws before anything is applied locally.
        require(data.getString("shiftId") == shiftId)
        ShiftBusinessCommands.applyConfirmedReply(
            reply = response,
            token = scopeToken,
            expectedShiftId = shiftId,
            expectedStaffId = staff.id
        )
        return data
    }

    /**
     * The master's side of [change]: stores the shift's reserve (CASH_INITIALIZE only while none is
     * stored, CASH_RESERVE always) or its modified handover cash (CASH_MODIFIED) together with the
     * publication intent under the command id, then asks for the publication. The reply carries
     * the shift with its stored cash.
     */
    internal fun execute(
        request: JSONObject,
        token: ShopDataScopeToken,
        localActorType: String,
        validateOrigin: () -> Unit,
    ): JSONObject {
        // The origin is checked here, again inside the transaction, and again before the reply is
        // encoded.
        validateOrigin()
        ShiftBusinessCommands.requireMaster(token)
        require(localActorType.isNotBlank())
        val operation = request.getString("operation")
        val shiftId = request.getString("shiftId")
        val staffId = request.getLong("staffId")
        val commandId = request.getString("commandId")
        require(commandId.isNotBlank())
        val amount = BigDecimal(request.getString("amount"))
        require(amount.signum() >= 0) { "钱箱金额不能为负" }
        // CASH_INITIALIZE and CASH_RESERVE both write the reserve key; any other operation is
        // rejected.
        val prefix = when (operation) {
            "CASH_INITIALIZE", "CASH_RESERVE" -> "pos.shift.cash_reserve."
            "CASH_MODIFIED" -> "pos.shift.modified_handover_cash."
            else -> throw IllegalStateException("SHIFT_OPERATION_INVALID")
        }
        val db = CoreDatabaseManager.database
        val shift = requireNotNull(PosShiftSession.loadShiftById(db, token, shiftId)) { "SHIFT_MISSING" }
        // The shift must belong to this shop and to the staff member named in the request.
        require(shift.shopId == token.shopId && shift.staffId == staffId)
        check(!shift.handedOver) { "SHIFT_ALREADY_CLOSED" }
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(db)}"
        ) {
            ShopDataScope.transaction(db, token) {
                validateOrigin()
                ShiftBusinessCommands.requireMaster(token)
                val dao = db.coreKeyValueDao()
                val reserveKey = buildKey(token.shopId, prefix, shiftId.trim().ifBlank { "unknown" })
                // CASH_INITIALIZE writes nothing, neither the amount nor the intent, when a
                // reserve row already exists. The other operations always overwrite.
                if (operation != "CASH_INITIALIZE" || dao.getByKey(reserveKey) == null) {
                    saveAmount(dao, token.shopId, shiftId, prefix, amount)
                    dao.insertOrReplace(
                        CoreKeyValueEntity("$PREF_SHIFT_CASH_PUBLICATION_PREFIX${token.shopId}:$shiftId", commandId)
                    )
                }
            }
        }
        // Runs after the transaction has committed, including when nothing was written.
        clearMemoryCache()
        HandoverDataChangeStore.ledger.advanceCommittedChange(token.shopId, HandoverDataChangeSource.SHIFT_SNAPSHOT)
        // Publication is only requested after commit, so resumePublications finds the intent row.
        publicationRecovery.request(db to token, {}) {
            resumePublications(token)
        }
        validateOrigin()
        val shiftJson = com.alibaba.fastjson.JSON.parseObject(
            PosShiftSession.encodeConfirmedShift(shift, token, validateOrigin, db)
        )
        // Read after commit, so the reply shows the stored cash, which may be the earlier reserve
        // when an initialize was skipped.
        shiftJson["cash"] = snapshot(db, shiftId, token.shopId)
        return JSONObject()
            .put("shopId", token.shopId)
            .put("shiftId", shiftId)
            .put("shift", shiftJson.toJSONString())
    }

    /**
     * Publishes one shift's pending cash change and then removes its intent. It returns quietly
     * when no intent exists.
     */
    private suspend fun publishPending(
        key: String,
        scopeToken: ShopDataScopeToken,
        ensureWriteAllowed: () -> Unit
    ) = coroutineContext.let { currentContext ->
        val checkedWriteAllowed = {
            currentContext.ensureActive()
            ensureWriteAllowed()
        }
        checkedWriteAllowed()
        ShiftBusinessCommands.requireMaster(scopeToken)
        val db = CoreDatabaseManager.database
        val dao = db.coreKeyValueDao()
        val pendingKey = "$PREF_SHIFT_CASH_PUBLICATION_PREFIX${scopeToken.shopId}:$key"
        val pending = dao.getByKey(pendingKey) ?: return@let
        // A missing shift throws; resumePublications logs the error and the intent stays for a
        // later pass.
        val shift = PosShiftSession.loadShiftById(key)
            ?: throw IllegalArgumentException("Required value was null.")
        PosShiftSession.publishCashChanged(
            shift = shift,
            cashPublicationId = pending.value,
            token = scopeToken
        )
        // The row is deleted only if it still holds this command id, so an intent written by a
        // newer execute during publishing survives for the next pass.
        val publishedValue = pending.value
        val deleteCompletedPublication = {
            db.coreKeyValueDao().deleteByKeyAndValue(pendingKey, publishedValue)
        }
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$scopeToken database=${System.identityHashCode(db)}"
        ) {
            ShopDataScope.transaction(db, scopeToken) {
                checkedWriteAllowed()
                deleteCompletedPublication()
            }
        }
        Unit
    }

    /** 恢复已经写入本地但尚未确保推送的钱箱发布意向。 */
    suspend fun resumePublications(scopeToken: ShopDataScopeToken) {
        // Only the device with local order-mutation authority publishes.
        if (
            OrderSyncBridge.resolveOrderMutationAuthority(scopeToken) !=
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) return
        val currentContext = coroutineContext
        val origin = ShiftBusinessCommands.captureOrigin(scopeToken)
        val ensureWriteAllowed = {
            currentContext.ensureActive()
            origin()
            ShiftBusinessCommands.requireMaster(scopeToken)
        }
        withContext(Dispatchers.IO) {
            ensureWriteAllowed()
            val prefix = "$PREF_SHIFT_CASH_PUBLICATION_PREFIX${scopeToken.shopId}:"
            val dao = CoreDatabaseManager.database.coreKeyValueDao()
            // Keyset paging in steps of 64: each page starts after the last key of the previous
            // page, and the loop ends on an empty page.
            var afterKey = ""
            do {
                ensureWriteAllowed()
                val pendingRows = dao.getByKeyPrefixPage(64, prefix, afterKey)
                ensureWriteAllowed()
                if (pendingRows.isEmpty()) return@withContext
                pendingRows.forEach { row ->
                    try {
                        publishPending(
                            key = row.key.removePrefix(prefix),
                            scopeToken = scopeToken,
                            ensureWriteAllowed = ensureWriteAllowed
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        CoreLogger.e("ShiftCash", "恢复钱箱发布失败 pending=$row", error)
                    }
                }
                afterKey = pendingRows.last().key
            } while (true)
        }
    }

    /**
     * Negative values are stored as zero. The caller supplies the dao, and in execute that dao
     * runs inside the shop transaction.
     */
    fun saveAmount(
        dao: CoreKeyValueDao,
        shopId: Long,
        shiftId: String,
        prefix: String,
        value: BigDecimal
    ) {
        val sid = shiftId.trim().ifBlank { "unknown" }
        dao.insertOrReplace(
            CoreKeyValueEntity(
                key = buildKey(
                    shopId = shopId,
                    prefix = prefix,
                    shiftId = sid
                ),
                value = CoreMoneyFormatter.formatNumber(value.coerceAtLeast(BigDecimal.ZERO))
            )
        )
    }

    /**
     * Shop 7 with shift S1 and the reserve prefix gives pos.shift.cash_reserve.7.S1.
     */
    internal fun buildKey(shopId: Long, prefix: String, shiftId: String): String {
        return "$prefix$shopId.$shiftId"
    }

    /**
     * Returns the raw stored strings under reserve and modified, with null for either row that
     * does not exist. The shiftId is used exactly as given, without trimming.
     */
    fun snapshot(db: CoreRoomDatabase, shiftId: String, shopId: Long): com.alibaba.fastjson.JSONObject {
        val dao = db.coreKeyValueDao()
        return com.alibaba.fastjson.JSONObject().apply {
            put(
                "reserve",
                dao.getByKey(
                    buildKey(
                        shopId = shopId,
                        prefix = "pos.shift.cash_reserve.",
                        shiftId = shiftId
                    )
                )?.value
            )
            put(
                "modified",
                dao.getByKey(
                    buildKey(
                        shopId = shopId,
                        prefix = "pos.shift.modified_handover_cash.",
                        shiftId = shiftId
                    )
                )?.value
            )
        }
    }
}
