/*
 * Implements many small functions behind one function type: the integer selector picks which
 * predicate, mapper or action runs on the single argument, and the captured long is the reference
 * value each branch compares against or scopes by. Most branches cast the argument to a map entry
 * and test its numeric value against the captured long as an age or expiry cut-off. Other branches
 * match entity ids, parse a staff session from JSON, build a row key, or clear shop-scoped data
 * from the database. A cast to the wrong type throws ClassCastException, so the selector and the
 * argument type must be chosen together.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderProcessUploadBoundaryEntity
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import com.selvero.xyxpos.sync.order.OrderRecoveryTransfer
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import okio.Okio
import org.json.JSONObject

/**
 * Predicates and mappers over a captured long value [first], selected by [classId].
 */
internal class PickupSyncFunction(
    private val classId: Int,
    private val first: Long,
) : (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        return when (classId) {
            0 -> {
                val entry = value as Map.Entry<*, *>
                val lastSeen = (entry.value as Number).toLong()
                // The comparison is strict against the product 30_000 × 1_000_000 =
                // 30_000_000_000, so an entry whose age equals that exactly is not selected.
                first - lastSeen > 30_000L * 1_000_000L
            }
            1 -> {
                val entry = value as Map.Entry<*, *>
                val expiresAt = (entry.value as Number).toLong()
                // An entry expiring exactly at the captured value counts as expired; case 7
                // applies the same test.
                expiresAt <= first
            }
            2 -> {
                val entity = value as OrderProcessUploadBoundaryEntity
                entity.deptId == first
            }
            3 -> {
                val entity = value as OrderPaymentEntity
                entity.orderId == first
            }
            4 -> {
                val database = value as CoreRoomDatabase
                // The whole index state is replaced in one assignment under the publication lock:
                // the revision goes up by one and the map and lookup are emptied together, so
                // readers holding the lock never see a mix of old and new.
                synchronized(CoreTransferredImages.publicationLock) {
                    CoreTransferredImages.state = CoreTransferredImages.IndexState(
                        CoreTransferredImages.state.revision + 1L,
                        emptyMap(),
                        { null },
                    )
                }
                // This check runs after the index reset above, so a non-positive value still
                // resets the index before the exception is thrown.
                require(first > 0L) {
                    "\u5e97\u94fa\u91cd\u7ed1\u7f3a\u5c11\u6709\u6548\u65e7\u5e97\u94fa\u7f16\u53f7"
                }
                // GLOB is case-sensitive and `*` spans any characters, dots included; with first =
                // 42 the patterns are pos.current_*.42 and pos.forced_logout_*.42, which match
                // pos.current_staff.42 but not pos.current_staff.142.
                database.openHelper.writableDatabase.execSQL(
                    "DELETE FROM core_key_value WHERE `key` GLOB ? OR `key` GLOB ?",
                    arrayOf("pos.current_*.$first", "pos.forced_logout_*.$first"),
                )
                ShopScopedDataManager.clearCommittedRuntime(database, first)
                Unit
            }
            5 -> {
                val entry = value as Map.Entry<*, *>
                val lastSeen = (entry.value as Number).toLong()
                // Here the cut-off is 86_400_000: first = 90_000_000 and lastSeen = 3_000_000 give
                // an age of 87_000_000, which is selected.
                first - lastSeen > 86_400_000L
            }
            6 -> {
                val json = value as JSONObject
                val shopId = json.optLong("shop_id", 0L)
                // A missing shop_id reads as 0 and fails here, and so does any shop other than the
                // captured one.
                require(shopId > 0L && shopId == first) {
                    "\u5458\u5de5\u4f1a\u8bdd\u5e97\u94fa\u4e0d\u5339\u914d expected=$first actual=$shopId"
                }
                val staffId = json.optLong("staff_id", 0L)
                val staffName = json.optString("staff_name") ?: ""
                val sessionId = json.optString("session_id") ?: ""
                val sn = json.optString("sn") ?: ""
                val deviceName = json.optString("device_name") ?: ""
                val startedAtMillis = json.optLong("started_at_millis", 0L)
                val session = PosStaffLoginSession(
                    shopId,
                    staffId,
                    staffName,
                    sessionId,
                    sn,
                    deviceName,
                    startedAtMillis,
                )
                // Staff, session and device fields are checked only after the session object is
                // built; a blank sn or session_id, or a staff_id of 0, throws
                // IllegalArgumentException.
                require(staffId > 0L && sessionId.isNotBlank() && sn.isNotBlank()) {
                    "\u5458\u5de5\u4f1a\u8bdd\u7f3a\u5c11\u6709\u6548\u5458\u5de5\u3001\u4f1a\u8bdd\u6216\u8bbe\u5907\u8eab\u4efd"
                }
                session
            }
            7 -> {
                val entry = value as Map.Entry<*, *>
                val expiresAt = (entry.value as Number).toLong()
                expiresAt <= first
            }
            8 -> {
                val entry = value as Map.Entry<*, *>
                val lastSeen = (entry.value as Number).toLong()
                // Unlike the other age tests this one is inclusive, so an age of exactly 5_000 is
                // selected.
                first - lastSeen >= 5_000L
            }
            9 -> {
                val entry = value as Map.Entry<*, *>
                val lastSeen = (entry.value as Number).toLong()
                first - lastSeen > 120_000L
            }
            // True for every id other than the captured one, so when used as a filter it drops
            // only that id.
            10 -> (value as Long) != first
            11 -> {
                val row = value as Map<String, Any?>
                // The resulting key joins type, id and specId with colons, so two rows with equal
                // values in all three give the same key.
                val identity = Okio.header(row, first)
                "${identity.type}:${identity.id}:${identity.specId}"
            }
            // Only a strictly earlier expiry is selected: a snapshot whose expires equals the
            // captured value is kept, unlike cases 1 and 7.
            12 -> {
                val entry = value as Map.Entry<*, *>
                (entry.value as OrderRecoveryTransfer.Snapshot).expires < first
            }
            else -> {
                val entry = value as Map.Entry<*, *>
                val result = entry.value as com.selvero.xyxpos.sync.order.CachedSyncTaskResult
                // Cached task results whose age since completedAtMillis exceeds 600_000 are
                // selected; an age of exactly 600_000 is not.
                first - result.completedAtMillis > 600_000L
            }
        }
    }
}
