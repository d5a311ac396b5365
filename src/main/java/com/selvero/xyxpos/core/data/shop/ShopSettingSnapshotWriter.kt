/*
 * Applies a shop settings snapshot to local tables one stage at a time, and checks that the shop
 * data scope token is still current before and after each stage. step runs a stage so that an
 * ordinary exception is logged and kept in failures, and later stages still run. Cancellation is
 * rethrown. Both rows overloads run inside step: one clears a table and refills it from loaded
 * rows, the other matches a table to an incoming JSON array by key.
 */
package com.selvero.xyxpos.core.data.shop

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

class ShopSettingSnapshotWriter(
    internal val database: CoreRoomDatabase?,
    val token: ShopDataScopeToken,
) {
    val failures = mutableListOf<Exception>()
    var rowCount = 0
        private set

    fun failed(stage: String, exception: Exception) {
        failures += exception
        CoreLogger.e(
            "ShopContext",
            "shop settings apply failed shopId=${token.shopId} $stage",
            exception,
        )
        // This check runs after the failure is recorded, so a scope change throws out of step and
        // stops the remaining stages.
        ShopDataScope.requireUnchanged(token)
    }

    fun step(stage: String, block: () -> Unit) {
        try {
            ShopDataScope.requireUnchanged(token)
            block()
            ShopDataScope.requireUnchanged(token)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failed(stage, exception)
        }
    }

    /**
     * Replaces the rows of one settings table inside its own [step].
     */
    fun <T, E> rows(
        stage: String,
        load: () -> List<T>,
        toEntity: (T) -> E,
        insert: (List<E>) -> Unit,
        clear: () -> Unit,
        afterWrite: (List<E>) -> Unit,
        verify: (List<E>) -> Unit,
        filter: (T) -> Boolean = { true },
        onDone: (Int) -> Unit = {},
    ) {
        step(stage) {
            val source = load()
            // Counted before filtering: 5 loaded rows with 2 filtered out add 5 here but pass 3 to
            // onDone.
            rowCount += source.size
            clear()
            val entities = source.filter(filter).map(toEntity)
            insert(entities)
            afterWrite(entities)
            verify(entities)
            onDone(entities.size)
        }
    }

    /**
     * Makes one settings table hold exactly the rows of the incoming array, inside its own [step]:
     * stored rows whose key is not in the array are deleted, and every incoming row is written.
     * A missing array leaves the table as it is. When [rowShopId] is given, every incoming row must
     * carry the token's shop id.
     */
    @JvmName("replaceRows")
    fun <E> rows(
        stage: String,
        load: () -> JSONArray?,
        toEntity: (JSONObject) -> E?,
        key: (E) -> Any?,
        existing: () -> List<E>,
        insert: (List<E>) -> Unit,
        delete: (List<E>) -> Unit,
        rowShopId: ((E) -> Long?)? = null,
        describe: (E) -> String = { it.toString() },
    ) {
        step(stage) {
            // A null array returns early, which leaves the table and rowCount untouched.
            val array = load() ?: return@step
            // Null array elements and rows that toEntity maps to null are dropped.
            val incoming = (0 until array.size).mapNotNull { index ->
                array.getJSONObject(index)?.let(toEntity)
            }
            if (rowShopId != null) {
                incoming.forEach { row ->
                    require(rowShopId(row) == token.shopId) {
                        "$stage row belongs to another shop: ${describe(row)}"
                    }
                }
            }
            val incomingKeys = incoming.mapTo(HashSet()) { key(it) }
            // Stored keys {1,2,3} and incoming keys {2,4} delete rows 1 and 3, then all of the
            // incoming rows 2 and 4 are passed to insert.
            val stale = existing().filter { key(it) !in incomingKeys }
            if (stale.isNotEmpty()) delete(stale)
            if (incoming.isNotEmpty()) insert(incoming)
            rowCount += incoming.size
        }
    }

    companion object {
        /**
         * Holds the names of the eleven settings tables.
         */
        val TABLES: Set<String> = setOf(
            "shop_info",
            "shop_additional_fee",
            "shop_erase_config",
            "shop_payee_bill",
            "shop_scan_config",
            "shop_service_fee",
            "shop_stall",
            "shop_tax_fee",
            "shop_cash_denomination",
            "shop_note",
            "mem_recharge_setting",
        )
    }
}
