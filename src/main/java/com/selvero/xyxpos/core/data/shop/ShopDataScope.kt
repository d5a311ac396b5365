/*
 * Keeps business-data reads and writes tied to the shop the device is currently bound to, and to
 * the binding generation the caller saw. Callers capture a ShopDataScopeToken holding the shop id
 * and generation under the coordinator's read lock. They then pass it to check-and-run helpers,
 * which throw when the shop or generation has moved on. Binding writes go through
 * commitWithGeneration under the write lock; it may advance the generation and then publishes it
 * to bindingGenerationState, which awaitTokenChange observes. The current shop id comes from the
 * bound-shop provider when one is registered, and otherwise from stored shop info.
 */
package com.selvero.xyxpos.core.data.shop

import androidx.room.RoomDatabase
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 活动店铺隔离门面：校验读写数据所属店铺与当前绑定店铺及绑定代际一致。
 */
object ShopDataScope {
    internal val bindingCoordinator = ShopBindingGenerationCoordinator()
    /**
     * Seeded with the coordinator's generation at startup; within this object it is updated only
     * by commitWithGeneration, after its block has run.
     */
    internal val _bindingGenerationState = MutableStateFlow(bindingCoordinator.generation)

    val bindingGenerationState: StateFlow<Long> = _bindingGenerationState.asStateFlow()

    /** 在同一临界区内捕获绑定代际与当前店铺，后续再次校验直接使用该 token。 */
    fun captureToken(): ShopDataScopeToken {
        val readLock = bindingCoordinator.generationReadLock
        // Both paths end with the read lock held, so the unlock in finally is always balanced.
        if (!readLock.tryLock()) {
            readLock.lock()
        }
        try {
            val generation = bindingCoordinator.generation
            // requireCurrentShopId throws when no shop is bound, and the finally block still
            // releases the lock.
            return ShopDataScopeToken(requireCurrentShopId(), generation)
        } finally {
            readLock.unlock()
        }
    }

    fun captureTokenOrNull(): ShopDataScopeToken? {
        val readLock = bindingCoordinator.generationReadLock
        if (!readLock.tryLock()) {
            readLock.lock()
        }
        try {
            val generation = bindingCoordinator.generation
            // Returns null rather than throwing when no shop can be resolved.
            return currentShopIdOrNull()?.let { ShopDataScopeToken(it, generation) }
        } finally {
            readLock.unlock()
        }
    }

    fun contains(boundShopId: Long?): Boolean {
        val currentShopId = currentShopIdOrNull() ?: return false
        // An unbound device or a null argument both give false; for example, contains(7) with
        // current shop 7 is true.
        return boundShopId != null && boundShopId == currentShopId
    }

    /** 有绑定提供者时以已发布绑定为准，否则回退到数据库中的店铺信息。 */
    fun currentShopIdOrNull(): Long? {
        // Once a provider is registered, its answer is final even when it is null, and stored shop
        // info is not consulted.
        if (ShopInfoManager.boundShopIdProvider != null) {
            return ShopInfoManager.boundShopIdOrNull()
        }
        // A failing load, a null shop info, and an id of 0 or below all become null; for example,
        // a stored id of 0 gives null.
        val shopId = runCatching { ShopInfoManager.loadShopInfo()?.id }
            .getOrNull()
            ?.takeIf { it > 0L }
        if (shopId == null) {
            CoreLogger.w(
                "ShopContext",
                "currentShopIdOrNull: both binding and db are null, providerPresent=" +
                    (ShopInfoManager.boundShopIdProvider != null),
            )
        }
        return shopId
    }

    fun requireCurrentShopId(): Long =
        currentShopIdOrNull() ?: error("当前设备尚未绑定有效店铺，不能读写营业数据")

    /**
     * 绑定成功进入发布事务前，必须确认当前绑定仍属于调用方捕获的同一身份。
     */
    fun requirePublishedBinding(expectedToken: ShopDataScopeToken) {
        // The generation is read before and after the shop id, and both reads must match the
        // token. For token (shop 5, generation 3), a before value of 3 and an after value of 4
        // still throws, even though the shop matches. This method calls boundShopIdOrNull
        // directly, without the fallback to stored shop info.
        val generationBefore = bindingCoordinator.generation
        val currentShopId = ShopInfoManager.boundShopIdOrNull()
        val generationAfter = bindingCoordinator.generation
        if (
            currentShopId != null &&
            currentShopId == expectedToken.shopId &&
            generationBefore == expectedToken.generation &&
            generationAfter == expectedToken.generation
        ) {
            return
        }
        error(
            "店铺绑定代际已变化，拒绝使用旧发布身份：expected=$expectedToken, " +
                "currentShopId=$currentShopId " +
                "beforeGeneration=$generationBefore afterGeneration=$generationAfter",
        )
    }

    /** 校验当前店铺未切换，返回当前店铺编号。 */
    fun requireUnchanged(expectedShopId: Long): Long {
        // Throws first when no shop is bound, before comparing the ids.
        val current = requireCurrentShopId()
        if (current != expectedShopId) {
            error("店铺已切换，拒绝写入旧店数据：expected=$expectedShopId, current=$current")
        }
        return current
    }

    /**
     * Only the token's shop id is compared here, inside withCurrentGeneration.
     */
    fun requireUnchanged(expectedToken: ShopDataScopeToken): Long =
        bindingCoordinator.withCurrentGeneration {
            requireUnchanged(expectedToken.shopId)
        }

    fun resolveCorrelatedResponseShopId(remoteShopId: Long?, expectedShopId: Long): Long {
        val currentShopId = requireUnchanged(expectedShopId)
        // A null, zero or negative remote id counts as absent and is accepted. With expected 5,
        // remote 0 returns the current 5, while remote 6 throws IllegalArgumentException.
        val validRemoteShopId = remoteShopId?.takeIf { it > 0L }
        require(validRemoteShopId == null || validRemoteShopId == expectedShopId) {
            "响应店铺与请求店铺不匹配：expected=$expectedShopId, actual=$validRemoteShopId"
        }
        return currentShopId
    }

    fun resolveIncomingShopId(remoteShopId: Long?): Long {
        val currentShopId = requireCurrentShopId()
        // Unlike resolveCorrelatedResponseShopId, a missing or non-positive remote id is rejected
        // here.
        val sourceShopId = remoteShopId?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("数据缺少有效店铺编号，拒绝写入")
        require(sourceShopId == currentShopId) {
            "数据店铺不匹配，拒绝写入：expected=$currentShopId, actual=$sourceShopId"
        }
        return currentShopId
    }

    /** 只检查代际；代际确已变化导致的失败转换为取消异常。 */
    fun <T> withActiveBindingGeneration(expectedGeneration: Long, block: () -> T): T {
        return try {
            withUnchangedBindingGeneration(expectedGeneration, block)
        } catch (error: IllegalStateException) {
            // The published state, not the coordinator's own generation, decides the conversion.
            // While it still equals the expected value, the original IllegalStateException
            // (including one thrown by block) is rethrown unchanged.
            if (bindingGenerationState.value != expectedGeneration) {
                throw CancellationException(
                    "设备清理身份已变化 expected=$expectedGeneration current=${bindingGenerationState.value}",
                ).apply {
                    initCause(error)
                }
            }
            throw error
        }
    }

    fun <T> withPublishedBinding(expectedToken: ShopDataScopeToken, block: () -> T): T =
        synchronized(bindingCoordinator.publishedIdentityLock) {
            requirePublishedBinding(expectedToken)
            block()
        }

    /** Suspends until the scope no longer holds [token]: a rebind publishes a new generation. */
    suspend fun awaitTokenChange(token: ShopDataScopeToken) {
        // first() also tests the current value, so this returns at once when the scope already
        // differs. A null capture, when no shop is bound, also counts as a change.
        bindingGenerationState.first { captureTokenOrNull() != token }
    }

    /**
     * Runs [block] in one transaction of [database] for the shop of [expectedToken]: a changed
     * scope refuses it before the transaction opens and again inside it, so the writes roll back.
     */
    fun <T> transaction(database: RoomDatabase, expectedToken: ShopDataScopeToken, block: () -> T): T {
        // This check fails fast before a transaction opens. The check inside is repeated because
        // the binding can change between the two.
        requireUnchanged(expectedToken)
        return database.runInTransaction(Callable {
            requireUnchanged(expectedToken)
            block()
        })
    }

    /** 整段业务处理期间保持绑定身份不变。 */
    fun <T> withUnchanged(expectedToken: ShopDataScopeToken, block: () -> T): T =
        bindingCoordinator.withCurrentGeneration {
            requireUnchanged(expectedToken)
            block()
        }

    /**
     * Commits a binding write under the binding write lock: the generation must still be
     * [expectedGeneration]; it advances when [checkChanged] reports a change, then [block] runs and
     * the generation is published, also when [block] throws.
     */
    fun <T> commitWithGeneration(expectedGeneration: Long, checkChanged: () -> Boolean, block: () -> T): T {
        val coordinator = bindingCoordinator
        // The check, the optional advance, the block and the publish all run while
        // bindingWriteLock is held.
        coordinator.bindingWriteLock.lock()
        try {
            check(coordinator.generation == expectedGeneration) {
                "设备绑定身份已变化，请重试 expected=$expectedGeneration current=${coordinator.generation}"
            }
            if (checkChanged()) {
                coordinator.advancePublishedGeneration()
            }
            // This reads the value after any advance, so observers receive the advanced generation
            // when checkChanged returned true, and the unchanged one otherwise.
            val generation = coordinator.generation
            try {
                return block()
            } finally {
                // Because this sits in a finally block, the generation is published even when
                // block throws, while the write lock is still held.
                _bindingGenerationState.value = generation
            }
        } finally {
            coordinator.bindingWriteLock.unlock()
        }
    }

    /** [commitWithGeneration] against the generation of [expectedToken]. */
    fun <T> commitWithGeneration(expectedToken: ShopDataScopeToken, checkChanged: () -> Boolean, block: () -> T): T =
        commitWithGeneration(expectedToken.generation, checkChanged, block)

    /** 在代际读锁内执行，代际与预期不一致时拒绝执行。 */
    fun <T> withUnchangedBindingGeneration(expectedGeneration: Long, block: () -> T): T {
        val readLock = bindingCoordinator.generationReadLock
        if (!readLock.tryLock()) {
            readLock.lock()
        }
        try {
            // check throws IllegalStateException, which withActiveBindingGeneration catches and
            // may turn into a CancellationException.
            check(bindingCoordinator.generation == expectedGeneration) { "设备绑定身份已变化，请重试" }
            return block()
        } finally {
            readLock.unlock()
        }
    }
}
