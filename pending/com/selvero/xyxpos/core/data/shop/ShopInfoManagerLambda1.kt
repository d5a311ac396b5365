/*
 * Acts as one function object whose behaviour is picked by classId. Most kinds cast the argument
 * to an entity type and return its id. Others check a list size, enqueue the payee bill logo
 * download, clear shop-scoped tables, format a byte as hex, read an exit-session record from JSON,
 * or build the sorted list of empty desks for the dining queue. Kind 27 uses kind 28 and the else
 * branch of this same class as sort keys, so those branches must keep returning sort and name. An
 * argument of the wrong type throws ClassCastException at the cast.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity
import com.selvero.xyxpos.core.data.sync.SyncOutboxTargetRejection
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.log.CoreLogRedactorLambda0
import org.json.JSONObject

class ShopInfoManagerLambda1(val classId: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            // Kinds 0 through 12 are key selectors. Kind 10 returns the id as a String, and kinds
            // 8 and 11 both read the recharge setting id.
            0 -> (p1 as ShopEraseConfigEntity).id
            1 -> (p1 as ShopScanConfigEntity).id
            2 -> (p1 as ShopServiceFeeEntity).id
            3 -> (p1 as ShopStallEntity).id
            4 -> (p1 as ShopInfoEntity).id
            5 -> (p1 as ShopTaxFeeEntity).id
            6 -> (p1 as ShopCashDenominationEntity).id
            7 -> (p1 as ShopNoteEntity).id
            8 -> (p1 as MemRechargeSettingEntity).id
            9 -> (p1 as ShopAdditionalFeeEntity).id
            10 -> (p1 as ShopEraseConfigEntity).id.toString()
            11 -> (p1 as MemRechargeSettingEntity).id
            12 -> (p1 as ShopPayeeBillEntity).id
            13 -> {
                val rows = p1 as List<*>
                // An empty list or a one-row list passes, and two or more rows throw
                // IllegalArgumentException from require.
                require(rows.size <= 1) { "票据配置应为单对象" }
                Unit
            }
            14 -> {
                p1 as List<*>
                ShopPayeeBillLogoDownloadService.enqueue()
                Unit
            }
            15 -> {
                val database = p1 as CoreRoomDatabase
                // Binding tables are cleared before the committed runtime data. That second clear
                // gets the current shop id, which is null when no shop is bound, and
                // ShopDataScopeLambda2(25).
                ShopScopedDataManager.clearBindingTables(database)
                ShopScopedDataManager.clearCommittedRuntime(
                    database,
                    ShopDataScope.currentShopIdOrNull(),
                    ShopDataScopeLambda2(25),
                )
                Unit
            }
            16 -> {
                p1 as List<*>
                Unit
            }
            17 -> {
                p1 as List<*>
                Unit
            }
            // Returns the first character in upper case, so "abc" gives "A". An empty string
            // throws NoSuchElementException from first().
            18 -> (p1 as String).first().uppercaseChar().toString()
            19 -> {
                val item = p1 as JSONObject
                // A missing session_id yields an empty string and a missing removed_at_millis
                // yields 0. Both cases fail the require below and throw IllegalArgumentException.
                val sessionId = item.optString("session_id") ?: ""
                val removedAtMillis = item.optLong("removed_at_millis", 0L)
                require(sessionId.isNotBlank() && removedAtMillis > 0L) { "退出会话记录缺少有效身份或时间" }
                Pair(sessionId, removedAtMillis)
            }
            20 -> Unit
            // Masks the signed byte to 0..255 before hex formatting, so -1 becomes "ff" rather
            // than "-1". Padding makes single digits two wide, so 10 becomes "0a".
            21 -> ((p1 as Byte).toInt() and 0xff).toString(16).padStart(2, '0')
            22 -> {
                p1 as String
                "?"
            }
            23 -> {
                p1 as String
                "?"
            }
            24 -> ((p1 as Byte).toInt() and 0xff).toString(16).padStart(2, '0')
            // Kind 25 tests whether a rejection names a target serial, and kind 26 returns that
            // serial.
            25 -> (p1 as SyncOutboxTargetRejection).targetSn.isNotBlank()
            26 -> (p1 as SyncOutboxTargetRejection).targetSn
            27 -> {
                val scope = p1 as DiningQueueRepository.Scope
                val db = scope.db
                val shopId = scope.shopId
                // Only this shop's desks whose use status equals the empty status's remote value
                // are offered, and no desks gives an empty list without reading areas or models.
                val desks = db.deskInfoDao().getEnabledByUseStatus(shopId, DeskStatusEnum.EMPTY.remoteValue)
                if (desks.isEmpty()) {
                    emptyList<DiningQueueDesk>()
                } else {
                    // Areas and models are indexed by id once, so each desk lookup is a map read.
                    // A desk whose area is missing gets an empty area name, and one whose model is
                    // missing gets a null standard.
                    val areaById = db.deskAreaDao().getAll(shopId).associateBy { area -> area.id }
                    val modelById = db.deskModelDao().getAll(shopId).associateBy { model -> model.id }
                    // Order by sort (unsorted last), then name, then the redactor's selector
                    val comparator = compareBy<DeskInfoEntity>(
                        ShopInfoManagerLambda1(28) as (DeskInfoEntity) -> Comparable<*>?,
                        ShopInfoManagerLambda1(29) as (DeskInfoEntity) -> Comparable<*>?,
                        CoreLogRedactorLambda0(1) as (DeskInfoEntity) -> Comparable<*>?,
                    )
                    desks.sortedWith(comparator).map { desk ->
                        DiningQueueDesk(
                            desk.id,
                            desk.name ?: "",
                            desk.areaId,
                            areaById[desk.areaId]?.name ?: "",
                            modelById[desk.modelId]?.standard,
                            desk.modelId,
                        )
                    }
                }
            }
            // A desk with no sort value maps to Int.MAX_VALUE, so it sorts after every desk that
            // has one. The else branch below supplies the name key, with a null name read as
            // empty.
            28 -> (p1 as DeskInfoEntity).sort ?: Int.MAX_VALUE
            else -> (p1 as DeskInfoEntity).name ?: ""
        }
    }
}
