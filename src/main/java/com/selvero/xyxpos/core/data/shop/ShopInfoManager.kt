/*
 * Keeps in-memory snapshots of the current shop's settings and writes server setting payloads into
 * Room. The snapshots are shop identity, member promotions and shop notes, each published through
 * a StateFlow. Shop identity reads go through loadShopInfo or peekShopInfo, which return the cache
 * only if it was loaded for the shop id the provider now reports; otherwise loadShopInfo reloads
 * it under shopInfoCacheLock. Remote payloads are written table by table by a
 * ShopSettingSnapshotWriter tied to a ShopDataScope token. The runtime config cache is then
 * cleared and the identity, promotion and note caches are rebuilt from the database, with scope
 * checks around each step. JSON helpers at the end turn loosely typed server fields into values
 * and throw on text they cannot parse.
 */
package com.selvero.xyxpos.core.data.shop


import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.common.LogicalDeleteFlag
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity
import com.selvero.xyxpos.core.data.member.MemberPromotionEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.sync.core.Trace

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A process-wide singleton, so all callers share one set of caches. Each cache group below has its
 * own lock, and the three groups are never locked together.
 */
object ShopInfoManager {
  /**
   * Volatile so that peekShopInfo and the fast path of loadShopInfo can read it without the lock;
   * every write in this object happens inside shopInfoCacheLock.
   */
  @Volatile
  private var shopInfoCache: ShopInfoEntity? = null

  /**
   * Guards shopInfoCache, shopInfoCacheScopeId and shopInfoCacheLoaded so that they change
   * together.
   */
  private val shopInfoCacheLock = Any()

  /**
   * Holds the bound shop id at load time, or the loaded row's own id when no shop was bound. Reads
   * compare it with the current bound id to tell whether the cache is stale.
   */
  @Volatile
  private var shopInfoCacheScopeId: Long? = null

  /**
   * Tells "loaded, found no shop" (cache null, flag true) apart from "not loaded yet".
   */
  @Volatile
  private var shopInfoCacheLoaded: Boolean = false

  /**
   * Set after every load or publish of shop identity and reset to null by clear().
   */
  private val _shopInfoState = MutableStateFlow<ShopInfoEntity?>(null)

  /** 当前服务器活跃的门店设置内存快照。 */
  val shopInfoState: StateFlow<ShopInfoEntity?> = _shopInfoState.asStateFlow()

  /**
   * Holds the enabled promotions sorted by standards, as last built by
   * refreshPromotionCacheFromDatabase.
   */
  @Volatile
  internal var promotionCache: List<MemberPromotionEntity> = emptyList()

  /**
   * Set to false by clearPromotions and by applyPromotionSnapshot before it writes, and set back
   * to true by the next refresh.
   */
  @Volatile
  internal var promotionCacheLoaded: Boolean = false

  /**
   * The shop the promotions were loaded for; it is null when no shop was current, and the list is
   * then empty.
   */
  @Volatile
  internal var promotionCacheShopId: Long? = null

  internal val _promotionState = MutableStateFlow<List<MemberPromotionEntity>>(emptyList())

  /**
   * Guards the three promotion fields and _promotionState so that all four are replaced as one
   * set.
   */
  internal val promotionCacheLock = Any()

  private val _shopNoteState = MutableStateFlow<List<ShopNoteEntity>>(emptyList())

  /**
   * Makes note reloads and clears run one at a time, so each publish of the note list is whole.
   */
  private val shopNoteCacheLock = Any()

  /**
   * In this object it is only reset to null, without a lock, by clear().
   */
  @Volatile
  internal var paymentMethodCacheShopId: Long? = null

  /**
   * When set, the caches are tied to the id it returns; when null, the single row of the shop
   * table is used. Always read through boundShopIdOrNull.
   */
  @Volatile
  var boundShopIdProvider: (() -> Long?)? = null

  /**
   * Called after a shop identity publish that found a shop with a positive id.
   */
  @Volatile
  var shopContextChangedListener: ((shopId: Long?, shopName: String?) -> Unit)? = null

  /** 当前店铺的门店公告。 */
  val shopNoteState: StateFlow<List<ShopNoteEntity>> = _shopNoteState.asStateFlow()

  /**
   * 从数据库刷新店铺缓存
   * @param database 数据库实例
   */
  internal fun refreshCacheFromDatabase(database: CoreRoomDatabase) {
    // The token is captured once, so every step is checked against the same shop scope.
    val token = ShopDataScope.captureToken()
    // Each named step is wrapped in withUnchanged(token). A step therefore runs only while the
    // scope still matches the token.
    val steps = listOf<Pair<String, () -> Unit>>(
      "shop_info" to { refreshShopIdentityCacheFromDatabase(database) },
      "payment_methods" to { ShopInfoManagerLambda47(database, 6).invoke() },
      "promotions" to { refreshPromotionCacheFromDatabase(database) },
      "shop_notes" to { refreshShopNoteCacheFromDatabase(database) }
    ).map { (name, refresh) ->
      name to { ShopDataScope.withUnchanged(token) { refresh() } }
    }
    // The trailing callback ignores both of its arguments and only checks again that the scope is
    // unchanged.
    Trace.runIndependentSyncSteps(steps) { _, _ -> ShopDataScope.requireUnchanged(token) }
  }

  /** 从数据库重新加载当前店铺启用的会员优惠，并按门槛排序后发布。 */
  internal fun refreshPromotionCacheFromDatabase(database: CoreRoomDatabase) {
    // The shop id is read before the lock. With no current shop the cache becomes an empty list,
    // marked loaded, with shop id null.
    val shopId = ShopDataScope.currentShopIdOrNull()
    synchronized(promotionCacheLock) {
      // Disabled rows are dropped, and rows with a null status count as enabled. Example:
      // standards 100, 50 (disabled) and null give [null→0, 100].
      val promotions = shopId
        ?.let(database.memRechargeSettingDao()::getAll)
        ?.map { it.toMemberPromotionEntity() }
        ?.filter { it.status }
        ?.sortedBy { it.standards }
        .orEmpty()
      // All four fields are written under the lock so that a reader holding it never sees a list
      // paired with another shop's id.
      promotionCache = promotions
      promotionCacheShopId = shopId
      promotionCacheLoaded = true
      _promotionState.value = promotions
    }
  }

  internal fun refreshShopNoteCacheFromDatabase(database: CoreRoomDatabase) {
    // Notes are published as stored, with no filtering or sorting; with no current shop the list
    // is empty.
    val shopId = ShopDataScope.currentShopIdOrNull()
    synchronized(shopNoteCacheLock) {
      val notes = shopId
        ?.let(database.shopNoteDao()::getAll)
        ?: emptyList()
      _shopNoteState.value = notes
    }
  }

  /** Empties the published shop notes. */
  internal fun clearShopNotes() {
    synchronized(shopNoteCacheLock) {
      _shopNoteState.value = emptyList()
    }
  }

  /** Empties the promotion cache; the next read loads it again. */
  internal fun clearPromotions() {
    synchronized(promotionCacheLock) {
      promotionCache = emptyList()
      promotionCacheShopId = null
      promotionCacheLoaded = false
      _promotionState.value = emptyList()
    }
  }

  /** Drops every cache of this holder (shop, promotions, notes, payment methods). */
  fun clear() {
    // The identity fields are reset under the lock, but the state flow is updated outside it, as
    // the load paths also do.
    synchronized(shopInfoCacheLock) {
      shopInfoCache = null
      shopInfoCacheScopeId = null
      shopInfoCacheLoaded = false
    }
    _shopInfoState.value = null
    clearPromotions()
    clearShopNotes()
    // This is written without any lock, unlike the other caches.
    paymentMethodCacheShopId = null
  }

  /** 返回当前缓存，读取时没有锁；缓存不属于当前绑定店铺时返回 null。 */
  fun peekShopInfo(): ShopInfoEntity? {
    // Reads with no lock and no database access. Example: provider returns 7 and the cache was
    // loaded for 7, so the cache is returned; provider returns 8, so the result is null. With no
    // provider, any loaded cache is returned.
    val boundShopId = boundShopIdOrNull()
    return if (shopInfoCacheLoaded && (boundShopIdProvider == null || shopInfoCacheScopeId == boundShopId)) {
      shopInfoCache
    } else {
      null
    }
  }

  /**
   * 返回当前店铺绑定作用域内最新缓存；如果还没有主动预热，
   * 则按 Room 内立即加载。
   */
  fun loadShopInfo(): ShopInfoEntity? {
    val boundShopId = boundShopIdOrNull()
    // A lock-free fast path that uses the same staleness test as peekShopInfo.
    if (shopInfoCacheLoaded && (boundShopIdProvider == null || shopInfoCacheScopeId == boundShopId)) {
      return shopInfoCache
    }
    val shopInfo = synchronized(shopInfoCacheLock) {
      // The test runs again under the lock because another thread may have loaded the cache while
      // this one waited.
      if (!shopInfoCacheLoaded || (boundShopIdProvider != null && shopInfoCacheScopeId != boundShopId)) {
        // Loads for the bound id read before the lock, not one read again inside it.
        shopInfoCache = loadScopedShopInfo(CoreDatabaseManager.getDatabase(), boundShopId)
        // Example: with no provider and a single row with id 12 in the table, the scope id becomes
        // 12.
        shopInfoCacheScopeId = boundShopId ?: shopInfoCache?.id
        shopInfoCacheLoaded = true
      }
      shopInfoCache
    }

    // These publish steps run on every slow-path call, even when another thread already filled the
    // cache inside the lock. The currency configuration is published before the state flow
    // changes.
    CoreMoneyFormatter.publishCurrencyConfiguration()
    _shopInfoState.value = shopInfo
    CoreTimeManager.updateShopTimeZoneId(shopInfo?.timeZone)
    CoreLogger.i(
      "ShopContext",
      "shop_cache_lazy_load shopId=${shopInfo?.id} name=${shopInfo?.name.orEmpty()}" +
          " currencyPoint=${shopInfo?.currencyPoint}" +
          " currencyCalculation=${shopInfo?.currencyCalculation.orEmpty()}" +
          " currencyFormat=${shopInfo?.currencyFormat.orEmpty()}"
    )
    return shopInfo
  }

  private fun loadScopedShopInfo(database: CoreRoomDatabase): ShopInfoEntity? {
    return loadScopedShopInfo(database, boundShopIdOrNull())
  }

  /**
   * Three cases. With a bound id, that shop's row is returned. With a provider set but no usable
   * id, the result is null instead of some other shop. With no provider, the result is the only
   * row, or null when the table holds zero rows or several.
   */
  private fun loadScopedShopInfo(database: CoreRoomDatabase, boundShopId: Long?): ShopInfoEntity? {
    return if (boundShopId != null) {
      database.shopInfoDao().getById(boundShopId)
    } else if (boundShopIdProvider != null) {
      null
    } else {
      database.shopInfoDao().getAll().singleOrNull()
    }
  }

  /** Returns the bound shop id, or null when none is bound, it is not positive or the provider fails. */
  internal fun boundShopIdOrNull(): Long? {
    // Examples: the provider returns 0 or -3, gives null, or throws, and each case yields null. A
    // missing provider also yields null.
    return runCatching { boundShopIdProvider?.invoke() }.getOrNull()?.takeIf { it > 0L }
  }

  /**
   * 加载当前店铺的摊位，按排序返回。
   */
  fun loadShopStalls(): List<ShopStallEntity> {
    // getOrLoad gets the scope token and a revision supplier, and the loader reads only the
    // token's shop. The list is sorted by id after each lookup, so cached results come back in
    // order too.
    val token = ShopDataScope.captureToken()
    return ShopRuntimeConfigManager.stallCache.getOrLoad(
      token,
      ShopRuntimeConfigManager::currentMasterDataRevision
    ) {
      CoreDatabaseManager.getDatabase().shopStallDao().getAll(token.shopId)
      // shop_stall holds no sort column (id, name, deptId), so stalls are ordered by id.
    }.let { @Suppress("UNCHECKED_CAST") (it as List<ShopStallEntity>) }.sortedWith(compareBy<ShopStallEntity> { it.id })
  }

  /**
   * Accepts either the settings object or a wrapper holding it under "data". A "data" key with a
   * non-object value, null included, throws IllegalArgumentException.
   */
  internal fun applyRemotePayload(data: JSONObject, expectedShopToken: ShopDataScopeToken): ShopInfoApplyResult {
    var payload = data
    if (data.containsKey("data")) {
      payload = data.get("data") as? JSONObject
        ?: throw IllegalArgumentException("店铺设置 data 不是对象")
    }
    // The scope is checked before any database work, so a payload for a shop that is no longer
    // current writes nothing.
    ShopDataScope.requireUnchanged(expectedShopToken)
    val database = CoreDatabaseManager.getDatabase()
    // One writer collects the row count and the failures from every table below.
    val writer = ShopSettingSnapshotWriter(database, expectedShopToken)
    try {
      // Each rows call takes the table name, a supplier of the incoming array, an item mapper, a
      // key selector, the shop's current rows, and insert and delete functions. Here the whole
      // payload is treated as a one-element array.
      writer.rows(
        "shop_info",
        { JSONArray(listOf<Any>(payload)) },
        { item: JSONObject -> item.toShopInfoEntity() },
        { row: ShopInfoEntity -> row.id },
        { listOfNotNull(database.shopInfoDao().getById(expectedShopToken.shopId)) },
        database.shopInfoDao()::insertAll,
        database.shopInfoDao()::deleteAll
      )
      writer.rows(
        "shop_additional_fee",
        { payload.getJSONArray("shopAdditionalFees") },
        { item: JSONObject -> item.toJavaObject(ShopAdditionalFeeEntity::class.java) },
        { row: ShopAdditionalFeeEntity -> row.id },
        { database.shopAdditionalFeeDao().getAll(expectedShopToken.shopId) },
        database.shopAdditionalFeeDao()::insertAll,
        database.shopAdditionalFeeDao()::deleteAll
      )
      writer.rows(
        "shop_erase_config",
        { payload.getJSONArray("shopEraseConfigs") },
        { item: JSONObject -> item.toJavaObject(ShopEraseConfigEntity::class.java) },
        { row: ShopEraseConfigEntity -> row.id },
        { database.shopEraseConfigDao().getAll(expectedShopToken.shopId) },
        database.shopEraseConfigDao()::insertAll,
        database.shopEraseConfigDao()::deleteAll
      )
      // Logs only when the payload carries the key. The logged row count is the writer's running
      // total across tables, not this table's count.
      if (payload.containsKey("shopEraseConfigs")) {
        writer.step("erase config diagnostics") {
          val stored = database.shopEraseConfigDao().getAll(expectedShopToken.shopId)
          CoreLogger.i("ShopContext", "shop_erase_config_applied stored=${stored.size} rows=${writer.rowCount}")
        }
      }
      val payeeBillInsert = database.shopPayeeBillDao()::insertAll
      val payeeBillDelete = database.shopPayeeBillDao()::deleteAll
      // Unlike the other tables, this one is wrapped in writer.step and also passes a deptId
      // selector and a label for each row.
      writer.step("shop_payee_bill") {
        writer.rows(
          "shop_payee_bill",
          { payload.getJSONArray("shopPayeeBills") },
          { item: JSONObject -> item.toJavaObject(ShopPayeeBillEntity::class.java) },
          { row: ShopPayeeBillEntity -> row.id },
          { database.shopPayeeBillDao().getAll(expectedShopToken.shopId) },
          payeeBillInsert,
          payeeBillDelete,
          { row: ShopPayeeBillEntity -> row.deptId },
          { row: ShopPayeeBillEntity -> "id=${row.id}" }
        )
      }
      writer.rows(
        "shop_scan_config",
        { payload.getJSONArray("shopScanConfigs") },
        { item: JSONObject -> item.toJavaObject(ShopScanConfigEntity::class.java) },
        { row: ShopScanConfigEntity -> row.id },
        { database.shopScanConfigDao().getAll(expectedShopToken.shopId) },
        database.shopScanConfigDao()::insertAll,
        database.shopScanConfigDao()::deleteAll
      )
      writer.rows(
        "shop_service_fee",
        { payload.getJSONArray("shopServiceFees") },
        { item: JSONObject -> item.toJavaObject(ShopServiceFeeEntity::class.java) },
        { row: ShopServiceFeeEntity -> row.id },
        { database.shopServiceFeeDao().getAll(expectedShopToken.shopId) },
        database.shopServiceFeeDao()::insertAll,
        database.shopServiceFeeDao()::deleteAll
      )
      writer.rows(
        "shop_stall",
        { payload.getJSONArray("shopStalls") },
        { item: JSONObject -> item.toJavaObject(ShopStallEntity::class.java) },
        { row: ShopStallEntity -> row.id },
        { database.shopStallDao().getAll(expectedShopToken.shopId) },
        database.shopStallDao()::insertAll,
        database.shopStallDao()::deleteAll
      )
      writer.rows(
        "shop_tax_fee",
        { payload.getJSONArray("shopTaxFees") },
        { item: JSONObject -> item.toJavaObject(ShopTaxFeeEntity::class.java) },
        { row: ShopTaxFeeEntity -> row.id },
        { database.shopTaxFeeDao().getAll(expectedShopToken.shopId) },
        database.shopTaxFeeDao()::insertAll,
        database.shopTaxFeeDao()::deleteAll
      )
      writer.rows(
        "shop_cash_denomination",
        { payload.getJSONArray("shopCashDenominations") },
        { item: JSONObject -> item.toJavaObject(ShopCashDenominationEntity::class.java) },
        { row: ShopCashDenominationEntity -> row.id },
        { database.shopCashDenominationDao().getAll(expectedShopToken.shopId) },
        database.shopCashDenominationDao()::insertAll,
        database.shopCashDenominationDao()::deleteAll
      )
      writer.rows(
        "shop_note",
        { payload.getJSONArray("shopNotes") },
        { item: JSONObject -> item.toJavaObject(ShopNoteEntity::class.java) },
        { row: ShopNoteEntity -> row.id },
        { database.shopNoteDao().getAll(expectedShopToken.shopId) },
        database.shopNoteDao()::insertAll,
        database.shopNoteDao()::deleteAll
      )
      // Uses the custom mapper so that each row's deptId is resolved against the token's shop.
      writer.rows(
        "mem_recharge_setting",
        { payload.getJSONArray("memRechargeSettings") },
        { item: JSONObject -> item.toMemRechargeSettingEntity(expectedShopToken.shopId) },
        { row: MemRechargeSettingEntity -> row.id },
        { database.memRechargeSettingDao().getAll(expectedShopToken.shopId) },
        database.memRechargeSettingDao()::insertAll,
        database.memRechargeSettingDao()::deleteAll
      )
    } catch (e: Throwable) {
      // 失败时仍发布已提交的数据；发布中的错误附加到原异常上。
      try {
        // On failure, rows already written by earlier tables are still published, in the same four
        // steps as the success path. An ordinary Exception from a step is recorded through
        // writer.failed and the next step still runs; a CancellationException ends publishing.
        try {
          ShopDataScope.requireUnchanged(writer.token)
          // The runtime config cache is cleared only when the writer counted at least one row.
          if (writer.rowCount > 0) ShopRuntimeConfigManager.clear()
          ShopDataScope.requireUnchanged(writer.token)
        } catch (cancellation: CancellationException) {
          throw cancellation
        } catch (failure: Exception) {
          writer.failed("invalidate runtime cache", failure)
        }
        try {
          ShopDataScope.requireUnchanged(writer.token)
          refreshShopIdentityCacheFromDatabase(database)
          ShopDataScope.requireUnchanged(writer.token)
        } catch (cancellation: CancellationException) {
          throw cancellation
        } catch (failure: Exception) {
          writer.failed("publish shop identity cache", failure)
        }
        try {
          ShopDataScope.requireUnchanged(writer.token)
          refreshPromotionCacheFromDatabase(database)
          ShopDataScope.requireUnchanged(writer.token)
        } catch (cancellation: CancellationException) {
          throw cancellation
        } catch (failure: Exception) {
          writer.failed("publish promotion cache", failure)
        }
        try {
          ShopDataScope.requireUnchanged(writer.token)
          refreshShopNoteCacheFromDatabase(database)
          ShopDataScope.requireUnchanged(writer.token)
        } catch (cancellation: CancellationException) {
          throw cancellation
        } catch (failure: Exception) {
          writer.failed("publish shop note cache", failure)
        }
      } catch (publishError: Throwable) {
        // The identity check is needed because Throwable.addSuppressed throws when an exception is
        // asked to suppress itself.
        if (e !== publishError) {
          e.addSuppressed(publishError)
        }
      }
      // The original error is always rethrown, and publish errors ride along as suppressed
      // exceptions.
      throw e
    }
    // On success, the runtime cache is cleared first, then identity, promotions and notes are
    // rebuilt. A failure in one step is recorded and does not stop the later steps.
    try {
      ShopDataScope.requireUnchanged(writer.token)
      if (writer.rowCount > 0) ShopRuntimeConfigManager.clear()
      ShopDataScope.requireUnchanged(writer.token)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      writer.failed("invalidate runtime cache", e)
    }
    try {
      ShopDataScope.requireUnchanged(writer.token)
      refreshShopIdentityCacheFromDatabase(database)
      ShopDataScope.requireUnchanged(writer.token)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      writer.failed("publish shop identity cache", e)
    }
    try {
      ShopDataScope.requireUnchanged(writer.token)
      refreshPromotionCacheFromDatabase(database)
      ShopDataScope.requireUnchanged(writer.token)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      writer.failed("publish promotion cache", e)
    }
    try {
      ShopDataScope.requireUnchanged(writer.token)
      refreshShopNoteCacheFromDatabase(database)
      ShopDataScope.requireUnchanged(writer.token)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      writer.failed("publish shop note cache", e)
    }
    // Example: no rows written gives ShopInfoApplyResult(0, failures, false), and the runtime
    // cache is not cleared.
    val rowCount = writer.rowCount
    return ShopInfoApplyResult(rowCount, writer.failures, rowCount > 0)
  }

  internal fun JSONObject.incomingShopId(): Long {
    // Needs a current shop, and the server's deptId is resolved against that shop.
    val currentShopId = ShopDataScope.requireCurrentShopId()
    return ShopDataScope.resolveCorrelatedResponseShopId(longValue("deptId"), currentShopId)
  }

  /**
   * Unlike loadShopInfo, this always reloads, even when the cache is already current.
   */
  internal fun refreshShopIdentityCacheFromDatabase(database: CoreRoomDatabase) {
    val oldShop: ShopInfoEntity?
    val shopInfo: ShopInfoEntity?
    synchronized(shopInfoCacheLock) {
      // The previous snapshot is kept only for the before-and-after log line.
      oldShop = shopInfoCache
      val boundShopId = boundShopIdOrNull()
      shopInfo = loadScopedShopInfo(database, boundShopId)
      shopInfoCache = shopInfo
      shopInfoCacheScopeId = boundShopId ?: shopInfo?.id
      shopInfoCacheLoaded = true
    }
    // The side effects run outside the lock, in the same order as in loadShopInfo.
    CoreMoneyFormatter.publishCurrencyConfiguration()
    _shopInfoState.value = shopInfo
    CoreTimeManager.updateShopTimeZoneId(shopInfo?.timeZone)
    CoreLogger.i(
      "ShopContext",
      "shop_cache_publish oldShopId=${oldShop?.id} oldName=${oldShop?.name.orEmpty()}" +
          " newShopId=${shopInfo?.id} newName=${shopInfo?.name.orEmpty()}" +
          " oldCurrencyPoint=${oldShop?.currencyPoint} newCurrencyPoint=${shopInfo?.currencyPoint}" +
          " oldCurrencyCalculation=${oldShop?.currencyCalculation.orEmpty()}" +
          " newCurrencyCalculation=${shopInfo?.currencyCalculation.orEmpty()}" +
          " oldCurrencyFormat=${oldShop?.currencyFormat.orEmpty()}" +
          " newCurrencyFormat=${shopInfo?.currencyFormat.orEmpty()}"
    )
    // A missing shop or an id of zero or less does not notify the listener; a null name is passed
    // as an empty string.
    shopInfo?.id?.takeIf { it > 0L }?.let { shopId ->
      shopContextChangedListener?.invoke(shopId, shopInfo.name.orEmpty())
    }
  }

  /** 接收服务器促销配置并存入当前店铺作用域；不解析优惠语义。 */
  internal fun applyPromotionSnapshot(array: JSONArray?, token: ShopDataScopeToken): ShopInfoApplyResult {
    // Writes only the member recharge rows, then rebuilds the promotion cache from the database.
    ShopDataScope.requireUnchanged(token)
    val database = CoreDatabaseManager.getDatabase()
    val writer = ShopSettingSnapshotWriter(database, token)
    val dao = database.memRechargeSettingDao()
    try {
      try {
        ShopDataScope.requireUnchanged(writer.token)
        // The loaded flag is dropped before writing, so callers can see the cached list as out of
        // date until the refresh below sets it again.
        ShopDataScope.withUnchanged(token) {
          synchronized(promotionCacheLock) {
            promotionCacheLoaded = false
          }
        }
        ShopDataScope.requireUnchanged(writer.token)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        writer.failed("invalidate promotion aggregate snapshot", e)
      }
      // A null array is passed through to the writer as it is.
      writer.rows(
        "mem_recharge_setting",
        { array },
        { item: JSONObject -> item.toMemRechargeSettingEntity(token.shopId) },
        { row: MemRechargeSettingEntity -> row.id },
        { dao.getAll(token.shopId) },
        dao::insertAll,
        dao::deleteAll
      )
    } catch (e: Throwable) {
      // 失败时仍发布已提交的促销；发布中的错误附加到原异常上。
      try {
        // On failure, the promotions already committed are still published. Publish errors are
        // attached to the original error, which is then rethrown.
        try {
          ShopDataScope.requireUnchanged(writer.token)
          ShopDataScope.withUnchanged(token) { refreshPromotionCacheFromDatabase(database) }
          ShopDataScope.requireUnchanged(writer.token)
        } catch (cancellation: CancellationException) {
          throw cancellation
        } catch (failure: Exception) {
          writer.failed("publish committed promotions", failure)
        }
      } catch (publishError: Throwable) {
        if (e !== publishError) {
          e.addSuppressed(publishError)
        }
      }
      throw e
    }
    // The refresh runs inside withUnchanged(token) as well as between the two checks.
    try {
      ShopDataScope.requireUnchanged(writer.token)
      ShopDataScope.withUnchanged(token) { refreshPromotionCacheFromDatabase(database) }
      ShopDataScope.requireUnchanged(writer.token)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      writer.failed("publish committed promotions", e)
    }
    val rowCount = writer.rowCount
    return ShopInfoApplyResult(rowCount, writer.failures, rowCount > 0)
  }

  /**
   * Returns null when the object has no id. currencyPoint is clamped to 0..3, so 5 becomes 3 and
   * -1 becomes 0. currencyCalculation stores the resolved value, while currencyFormat stores the
   * resolved name.
   */
  internal fun JSONObject.toShopInfoEntity(): ShopInfoEntity? {
    val id = longValue("id") ?: return null
    return ShopInfoEntity(
      id = id,
      name = stringValue("name"),
      currencyId = longValue("currencyId"),
      currencyPoint = intValue("currencyPoint")?.coerceIn(0, 3),
      currencyCalculation = ShopCurrencyCalculation.resolve(stringValue("currencyCalculation")).value,
      locationId = longValue("locationId"),
      address = stringValue("address"),
      businessStatus = booleanValue("businessStatus"),
      businessTime = stringValue("businessTime"),
      controlPassword = stringValue("controlPassword"),
      startDate = stringValue("startDate"),
      endDate = stringValue("endDate"),
      status = booleanValue("status"),
      delFlag = LogicalDeleteFlag.fromValue(stringValue("delFlag"))?.value,
      logo = stringValue("logo"),
      number = stringValue("number"),
      code = stringValue("code"),
      taxNumPrefix = stringValue("taxNumPrefix"),
      timeZone = stringValue("timeZone"),
      productTax = booleanValue("productTax"),
      deptId = longValue("deptId"),
      createBy = stringValue("createBy"),
      createTime = stringValue("createTime"),
      updateBy = stringValue("updateBy"),
      updateTime = stringValue("updateTime"),
      managePassword = stringValue("managePassword"),
      sysUser = jsonStringValue("sysUser"),
      currencyType = getJSONObject("currencyType")?.let { currencyType ->
        ShopCurrencyType(
          createBy = currencyType.stringValue("createBy"),
          createTime = currencyType.stringValue("createTime"),
          id = currencyType.longValue("id"),
          countryId = currencyType.longValue("countryId"),
          name = currencyType.stringValue("name"),
          originCurrency = currencyType.stringValue("originCurrency"),
          standardCurrency = currencyType.stringValue("standardCurrency"),
          chineseName = currencyType.stringValue("chineseName")
        )
      },
      currencyFormat = ShopCurrencyFormat.resolve(stringValue("currencyFormat")).name
    )
  }

  /**
   * A missing or null status defaults to true, and deptId is resolved against the given shop.
   */
  internal fun JSONObject.toMemRechargeSettingEntity(shopId: Long): MemRechargeSettingEntity? {
    val id = longValue("id") ?: return null
    val deptId = ShopDataScope.resolveCorrelatedResponseShopId(longValue("deptId"), shopId)
    return MemRechargeSettingEntity(
      id = id,
      type = stringValue("type"),
      standards = decimalValue("standards"),
      value = decimalValue("value"),
      status = booleanValue("status") ?: true,
      remark = stringValue("remark"),
      deptId = deptId,
      createTime = stringValue("createTime"),
      createBy = stringValue("createBy"),
      updateTime = stringValue("updateTime"),
      updateBy = stringValue("updateBy")
    )
  }

  /**
   * A null standards or value becomes zero and a null status becomes true, so the promotion sort
   * never meets a null.
   */
  private fun MemRechargeSettingEntity.toMemberPromotionEntity(): MemberPromotionEntity {
    return MemberPromotionEntity(
      id = id,
      createBy = createBy,
      createTime = createTime,
      updateBy = updateBy,
      updateTime = updateTime,
      type = type,
      standards = standards ?: BigDecimal.ZERO,
      value = value ?: BigDecimal.ZERO,
      status = status ?: true,
      remark = remark,
      deptId = deptId
    )
  }

  /**
   * The first key present wins, even if its value is null, so later names are not tried. Example:
   * "12" gives 12, but 12.0 turns into the text "12.0" and throws.
   */
  internal fun JSONObject.intValue(vararg names: String): Int? {
    val jsonKey = names.firstOrNull { containsKey(it) } ?: return null
    val value = get(jsonKey) ?: return null
    return value.toString().toIntOrNull()
      ?: throw IllegalArgumentException("店铺配置字段类型无效 field=$jsonKey value=$value")
  }

  /**
   * Numbers are compared by their text, so 1 gives true and 1.0 fails. Text is matched ignoring
   * case for true and false. Invalid values throw IllegalStateException, unlike the
   * IllegalArgumentException of the sibling helpers.
   */
  internal fun JSONObject.booleanValue(vararg names: String): Boolean? {
    val jsonKey = names.firstOrNull { containsKey(it) } ?: return null
    return when (val value = get(jsonKey)) {
      is Boolean -> value
      is Number -> when (value.toString()) {
        "1" -> true
        "0" -> false
        else -> error("店铺配置布尔字段无效 field=$jsonKey value=$value")
      }
      null -> null
      else -> {
        val text = value.toString()
        when {
          text.equals("true", ignoreCase = true) -> true
          text.equals("false", ignoreCase = true) -> false
          text == "1" -> true
          text == "0" -> false
          else -> error("店铺配置布尔字段无效 field=$jsonKey value=$value")
        }
      }
    }
  }

  /**
   * Example: 42 or "42" gives 42L, while 3.5 or "abc" throws with the field name and value.
   */
  internal fun JSONObject.longValue(vararg names: String): Long? {
    val jsonKey = names.firstOrNull { containsKey(it) } ?: return null
    val value = get(jsonKey) ?: return null
    return value.toString().toLongOrNull()
      ?: throw IllegalArgumentException("店铺配置字段类型无效 field=$jsonKey value=$value")
  }

  /**
   * Example: "12.50" gives a BigDecimal that keeps its scale of 2.
   */
  internal fun JSONObject.decimalValue(vararg names: String): BigDecimal? {
    val jsonKey = names.firstOrNull { containsKey(it) } ?: return null
    val value = get(jsonKey) ?: return null
    return value.toString().toBigDecimalOrNull()
      ?: throw IllegalArgumentException("店铺配置字段类型无效 field=$jsonKey value=$value")
  }

  /**
   * Returns getString for the first key present; a key present with a null value yields null, and
   * later names are not checked.
   */
  internal fun JSONObject.stringValue(vararg names: String): String? {
    for (name in names) {
      if (containsKey(name)) {
        return getString(name)
      }
    }
    return null
  }

  /**
   * Strings pass through unchanged, and any other non-null value is serialized to JSON text.
   */
  internal fun JSONObject.jsonStringValue(vararg names: String): String? {
    val jsonKey = names.firstOrNull { containsKey(it) } ?: return null
    val value = get(jsonKey) ?: return null
    return value as? String ?: JSON.toJSONString(value)
  }

}
