/*
 * Keeps each shop's sync HMAC credentials in three places: a keyId pointer in the Room key-value
 * table, the hex secret in CoreSecretStorage, and an in-memory confirmed cache. A
 * SharedPreferences snapshot of the confirmed keyId also serves device control. current reads the
 * pointer and then the secret, and confirms the result inside a database transaction through
 * publish. If another commit moved the pointer first, publishOrReadConfirmedWinner falls back to
 * that commit's key. ensureForMaster creates a key only when current finds none, and
 * commitPrepared saves the secret before writing the pointer. Nearly every step re-runs validate,
 * so work for a stale scope token aborts with that check's exception.
 */
package com.selvero.xyxpos.core.data.sync

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CoreSecretStorage
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object ShopSyncCredentialsStore {
    /**
     * Confirmed credentials keyed by shopId. Readers use an entry only when its token equals
     * theirs, so an entry from another scope token is ignored rather than removed.
     */
    internal val cache = ConcurrentHashMap<Long, Confirmed>()
    /**
     * Incremented once per successful commit callback in publish. A larger sequence replaces a
     * smaller one in cache.
     */
    internal val publicationSequence = AtomicLong()
    internal val controlSnapshotLock = Any()
    /**
     * Snapshot keys whose last write failed. The key is added before each write and removed only
     * after commit succeeds. This set and the snapshot writes are guarded by controlSnapshotLock.
     */
    internal val uncommittedControlSnapshots = linkedSetOf<String>()

    /** 按范围令牌缓存的设备控制凭据。 */
    internal val controlCache = ConcurrentHashMap<ShopDataScopeToken, ShopSyncCredentials>()

    /**
     * A null id means the shop has no pointer yet. Data-class equality lets callers detect a
     * pointer change by comparing a re-read with an earlier read.
     */
    data class Pointer(val id: String?)

    /**
     * Thrown by confirmedWinner when the pointer moved and cache holds nothing for the new keyId.
     * current carries that keyId so publishOrReadConfirmedWinner can load its secret.
     */
    class ConfirmedPointerChanged(
        token: ShopDataScopeToken,
        val current: Pointer,
        observed: Pointer
    ) : IllegalStateException(
        "认证材料在准备期间变化，退出本轮等待下次真实恢复 token=$token observed=$observed current=$current"
    )

    data class Confirmed(
        val token: ShopDataScopeToken,
        val credentials: ShopSyncCredentials,
        val sequence: Long
    )

    /**
     * The key includes the environment, shopId and keyId, so each generated keyId has its own
     * secret entry.
     */
    private fun secretKey(shopId: Long, keyId: String): String =
        "shop_sync_hmac:${CoreSyncEnvironment.current}:$shopId:$keyId"

    /**
     * The same string is the key-value table key for the pointer and the SharedPreferences key for
     * the control snapshot.
     */
    private fun stateKey(shopId: Long): String =
        "shop_sync_credentials:${CoreSyncEnvironment.current}:$shopId"

    internal fun controlPreferences(): SharedPreferences {
        val context = CoreDatabaseManager.applicationContext ?: error(
            "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"
        )
        return context.getSharedPreferences("confirmed_sync_transport", Context.MODE_PRIVATE)
    }

    private fun pointer(
        database: com.selvero.xyxpos.core.data.db.CoreRoomDatabase,
        shopId: Long
    ): Pointer {
        val id = database.coreKeyValueDao().getByKey(stateKey(shopId))?.value
        return Pointer(id)
    }

    /**
     * Checks the scope first and then the caller's origin check. Either one may throw, which ends
     * the current operation.
     */
    internal fun validate(token: ShopDataScopeToken, validateOrigin: () -> Unit) {
        ShopDataScope.requireUnchanged(token)
        validateOrigin()
    }

    /**
     * 设备控制用的凭据：优先返回内存中已确认的结果；初始导入完成后，
     * 按控制快照记录的 keyId 读取密钥。
     */
    fun currentForDeviceControl(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ): ShopSyncCredentials? {
        validate(token, validateOrigin)
        cache[token.shopId]?.takeIf { it.token == token }?.let {
            validate(token, validateOrigin)
            return it.credentials
        }
        val context = CoreDatabaseManager.applicationContext ?: error(
            "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"
        )
        // While the initial import is pending this returns null, even when a snapshot keyId is
        // already stored.
        if (InitialDataImportStore.pending(context, token.shopId)) return null
        val keyId = controlPreferences().getString(stateKey(token.shopId), null) ?: return null
        // A cached entry is reused only if its keyId still matches the snapshot. After the
        // snapshot changes, the secret is read again and replaces the entry.
        controlCache[token]?.takeIf { it.keyId == keyId }?.let {
            validate(token, validateOrigin)
            return it
        }
        val secret = CoreSecretStorage.getString(
            context,
            secretKey(token.shopId, keyId)
        ) { validate(token, validateOrigin) } ?: return null
        validate(token, validateOrigin)
        val fingerprint = ShopSyncCredentials(token.shopId, keyId, secret)
        controlCache[token] = fingerprint
        return fingerprint
    }

    /** 读取当前门店已确认的通信凭据，并发布控制快照。 */
    fun current(token: ShopDataScopeToken, validateOrigin: () -> Unit): ShopSyncCredentials? {
        validate(token, validateOrigin)
        // A cache hit still republishes the snapshot, which retries a snapshot write that failed
        // earlier.
        cache[token.shopId]?.takeIf { it.token == token }?.let {
            publishControlSnapshot(token, validateOrigin)
            return it.credentials
        }
        val database = CoreDatabaseManager.database
        val originPointer = pointer(database, token.shopId)
        val keyId = originPointer.id
        validate(token, validateOrigin)
        val context = CoreDatabaseManager.applicationContext
            ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        // A shop without a pointer yields null, after the scope has been validated twice.
        if (keyId == null) return null
        val secret = CoreSecretStorage.getString(
            context,
            secretKey(token.shopId, keyId)
        ) {}
        validate(token, validateOrigin)
        if (secret == null) return null
        val candidate = ShopSyncCredentials(token.shopId, keyId, secret)
        // Inside the transaction the pointer is read again. If it still equals the first read, the
        // candidate is confirmed. Otherwise the result comes from the cache entry for the new
        // keyId, or a ConfirmedPointerChanged is thrown.
        val winner = publishOrReadConfirmedWinner(database, token, validateOrigin) {
            val latestPointer = pointer(database, token.shopId)
            // 指针在读取后变化时改用已确认的赢家，此回调不写入指针。
            if (latestPointer != originPointer) {
                confirmedWinner(token, latestPointer, originPointer)
            } else {
                candidate
            }
        }
        publishControlSnapshot(token, validateOrigin)
        return winner
    }

    /** 读取当前凭据；不存在时生成新的密钥并提交。 */
    fun ensureForMaster(token: ShopDataScopeToken, validateOrigin: () -> Unit): ShopSyncCredentials {
        val existing = current(token, validateOrigin)
        // Creation happens only when current returned null, meaning there is no pointer, no
        // secret, or the secret could not be read.
        if (existing != null) return existing

        val database = CoreDatabaseManager.database
        val originPointer = pointer(database, token.shopId)
        validate(token, validateOrigin)
        // 32 random bytes, formatted with %02x, give a 64-character lowercase hex key under a
        // random UUID keyId.
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val created = ShopSyncCredentials(
            shopId = token.shopId,
            keyId = UUID.randomUUID().toString(),
            keyHex = bytes.joinToString("") { "%02x".format(it) }
        )
        // Passing the pointer read before generation means this commit yields if another commit
        // wrote a pointer in the meantime.
        return commitPrepared(created, token, validateOrigin, pointer = originPointer)
    }

    /**
     * 保存密钥后，在指针仍为准备时读到的值时把 keyId 写为当前指针；
     * 否则返回已确认的赢家。
     */
    fun commitPrepared(
        credentials: ShopSyncCredentials,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        pointer: Pointer? = null
    ): ShopSyncCredentials {
        require(credentials.shopId == token.shopId)
        validate(token, validateOrigin)

        val context = CoreDatabaseManager.applicationContext
            ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        val key = secretKey(token.shopId, credentials.keyId)
        val value = credentials.keyHex
        val belongsToSlot = { validate(token, validateOrigin) }
        require(key.isNotBlank()) { "秘密存储键不能为空" }
        // The secret is written under the slot lock for this key, and ownership is re-validated by
        // belongsToSlot. A failed save throws below before any pointer is written.
        val saved = CoreSecretStorage.slots.withKey(key, belongsToSlot) {
            CoreSecretStorage.writeString(context, key, value, belongsToSlot)
        }
        check(saved) { "门店通信密钥保存失败 token=$token credentials=$credentials" }
        validate(token, validateOrigin)

        // 保存后重新确认密钥库槽位仍属于本轮，才把 keyId 发布为当前指向。
        val database = CoreDatabaseManager.database
        return publishOrReadConfirmedWinner(
            database = database,
            token = token,
            validateOrigin = validateOrigin,
            commit = {
                val latestPointer = pointer(database, token.shopId)
                val contenderRevalidated = cache[token.shopId]?.takeIf {
                    it.token == token && it.credentials.keyId == latestPointer.id
                }?.credentials

                if (pointer != null && (latestPointer != pointer || contenderRevalidated != null)) {
                    contenderRevalidated ?: confirmedWinner(token, latestPointer, pointer)
                } else {
                    database.coreKeyValueDao().insertOrReplace(
                        CoreKeyValueEntity(stateKey(token.shopId), credentials.keyId)
                    )
                    credentials
                }
            }
        ).also { publishControlSnapshot(token, validateOrigin) }
    }

    /**
     * 当前绑定代次下，把已确认凭据的 keyId 写入控制快照；保存失败只记录日志。
     */
    private fun publishControlSnapshot(token: ShopDataScopeToken, validateOrigin: () -> Unit) {
        validate(token, validateOrigin)
        synchronized(controlSnapshotLock) {
            // A snapshot from an older binding generation is never written.
            if (ShopDataScope.bindingGenerationState.value != token.generation) return@synchronized
            val credentials = cache[token.shopId]?.takeIf { it.token == token }?.credentials
                ?: return@synchronized
            val preferences = controlPreferences()
            val key = stateKey(token.shopId)
            // 上次提交失败的键即使内存中的值相同也要重新写入。
            if (key !in uncommittedControlSnapshots &&
                preferences.getString(key, null) == credentials.keyId
            ) {
                return@synchronized
            }
            // The key is marked before writing, so a commit that returns false or throws leaves it
            // marked for the next publish.
            uncommittedControlSnapshots.add(key)
            try {
                check(preferences.edit().putString(key, credentials.keyId).commit()) {
                    "确认通信身份快照保存失败 token=$token credentials=$credentials"
                }
                uncommittedControlSnapshots.remove(key)
            } catch (error: Exception) {
                CoreLogger.e(
                    "ShopSyncCredentials",
                    "通信冷恢复快照未保存 token=$token credentials=$credentials",
                    error
                )
            }
        }
        // Validates again after the lock, since the write may have taken time.
        validate(token, validateOrigin)
    }

    private fun publishOrReadConfirmedWinner(
        database: com.selvero.xyxpos.core.data.db.CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        commit: () -> ShopSyncCredentials
    ): ShopSyncCredentials {
        return try {
            publish(database, token, validateOrigin, commit)
        } catch (changed: ConfirmedPointerChanged) {
            validate(token, validateOrigin)
            // 指针已被其他提交改变时，读取并发布当前指针对应的密钥。
            val currentKeyId = changed.current.id ?: throw changed
            val context = CoreDatabaseManager.applicationContext ?: error(
                "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"
            )
            val secret = CoreSecretStorage.getString(
                context,
                secretKey(token.shopId, currentKeyId)
            ) {} ?: throw changed
            validate(token, validateOrigin)
            val winner = ShopSyncCredentials(token.shopId, currentKeyId, secret)
            // This second attempt is the last one. If the pointer moves again and cache has no
            // match, ConfirmedPointerChanged reaches the caller.
            publish(database, token, validateOrigin) {
                val latestPointer = pointer(database, token.shopId)
                if (latestPointer != changed.current) {
                    confirmedWinner(token, latestPointer, changed.current)
                } else {
                    winner
                }
            }
        }
    }

    /** 指针变更后收敛到新赢家，不写入当前调用者原本准备的密钥。 */
    private fun confirmedWinner(
        token: ShopDataScopeToken,
        current: Pointer,
        observed: Pointer
    ): ShopSyncCredentials {
        // Adopts only a cache entry for the same token whose keyId equals the current pointer.
        return cache[token.shopId]?.takeIf {
            it.token == token && it.credentials.keyId == current.id
        }?.credentials ?: throw ConfirmedPointerChanged(
            token = token,
            current = current,
            observed = observed
        )
    }

    private fun publish(
        database: com.selvero.xyxpos.core.data.db.CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        commit: () -> ShopSyncCredentials
    ): ShopSyncCredentials {
        // 先打开可写数据库，再开启事务，并在事务内再次校验门店范围。
        database.openHelper.writableDatabase
        validate(token, validateOrigin)
        database.beginTransaction()
        var transactionCompleted = false
        return try {
            validate(token, validateOrigin)
            // The commit runs inside withUnchanged for this token.
            ShopDataScope.withUnchanged(token) {
                commit().also { credentials ->
                    val sequence = publicationSequence.incrementAndGet()
                    // 只让更新的发布序号覆盖缓存中的确认结果。
                    cache.compute(token.shopId) { _, existing ->
                        if (existing == null || existing.sequence < sequence) {
                            Confirmed(token, credentials, sequence)
                        } else {
                            existing
                        }
                    }
                    // The transaction is ended here so the cache update and success are tied
                    // together. The flag stops finally from ending it a second time.
                    database.setTransactionSuccessful()
                    transactionCompleted = true
                    database.endTransaction()
                }
            }
        } finally {
            // If commit or validation throws, the transaction ends without success, so a pointer
            // insert is rolled back.
            if (!transactionCompleted) database.endTransaction()
        }
    }

}
