/*
 * Defines the notice that tells kitchen-display stations about an order change, and a registry of
 * kitchen-display devices kept per shop in SharedPreferences. A notice is turned into JSON by
 * encode and read back by decode, which checks ids, quantities and batch times once the object is
 * built. The registry is stored as one JSON array string under the "devices" key;
 * readKdsWorkRegistry parses it and skips bad records, and upsertDevice and removeDevice rewrite
 * it under registryLock. Both writes capture a ShopDataScope token before reading and do the write
 * inside withUnchanged with that token. removals splits a quantity across item slices in a fixed
 * order.
 */
package com.selvero.xyxpos.core.kds

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.order.Toaster
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

data class KdsNotice(
    val eventId: String,
    val shopId: Long,
    val orderId: Long,
    val action: KdsNoticeAction,
    val tableName: String,
    val items: List<KdsNoticeItem>,
    val newTableName: String = "",
    val fromProcess: com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess? = null,
    val deskId: Long? = null,
    val operationId: String? = null,
) {
    /**
     * Produces the wire form that decode reads. Quantity is written with toPlainString so that
     * decode's toBigDecimal gets no exponent notation. A null batch time is written as an explicit
     * JSON null, because decode calls get on that key and would throw if the key were absent.
     */
    fun encode(): String {
        val itemArray = JSONArray()
        items.forEach { item ->
            itemArray.put(
                JSONObject()
                    .put("itemId", item.itemId)
                    .put("detailId", item.detailId)
                    .put("name", item.name)
                    .put("quantity", item.quantity.toPlainString())
                    .put("process", item.process.storageValue)
                    .put("stallId", item.stallId)
                    .put("batchCreatedAtMillis", item.batchCreatedAtMillis ?: JSONObject.NULL)
                    .put(
                        "children",
                        JSONArray().also { children ->
                            item.children.forEach { child ->
                                children.put(
                                    JSONObject()
                                        .put("name", child.name)
                                        .put("quantity", child.quantity)
                                        .put("stallId", child.stallId)
                                )
                            }
                        }
                    )
            )
        }
        // A Kotlin null passed to JSONObject.put removes the key, so a null fromProcess or deskId
        // is left out, while operationId is written as JSON null. The top-level detailId is only
        // written when every item shares one detailId; with zero items or several ids it is left
        // out.
        return JSONObject()
            .put("eventId", eventId)
            .put("shopId", shopId)
            .put("orderId", orderId)
            .put("action", action.name)
            .put("tableName", tableName)
            .put("newTableName", newTableName)
            .put("fromProcess", fromProcess?.storageValue)
            .put("deskId", deskId)
            .put("operationId", operationId ?: JSONObject.NULL)
            .put("detailId", items.map { it.detailId }.distinct().singleOrNull())
            .put("items", itemArray)
            .toString()
    }

    companion object {
        /**
         * One shared monitor for the registry's read-modify-write in removeDevice and
         * upsertDevice, so that two concurrent edits cannot drop each other's change.
         */
        @JvmField
        val registryLock = Any()

        /**
         * Reverses encode. Any missing required key, unknown action name or unmatched process
         * value throws, so a malformed notice is rejected as a whole.
         */
        fun decode(raw: String): KdsNotice {
            val json = JSONObject(raw)
            val itemArray = json.getJSONArray("items")
            return KdsNotice(
                eventId = json.getString("eventId"),
                shopId = json.getLong("shopId"),
                orderId = json.getLong("orderId"),
                action = KdsNoticeAction.valueOf(json.getString("action")),
                tableName = json.getString("tableName"),
                items = (0 until itemArray.length()).map { index ->
                    val item = itemArray.getJSONObject(index)
                    // Required for each item, because encode always writes the array, even when it
                    // is empty.
                    val children = item.getJSONArray("children")
                        KdsNoticeItem(
                            itemId = item.getLong("itemId"),
                            detailId = item.getLong("detailId"),
                            name = item.getString("name"),
                            quantity = item.getString("quantity").toBigDecimal(),
                            process = item.getString("process").let { value ->
                                requireNotNull(OrderGoodsKdsProcess.entries.singleOrNull {
                                    it.storageValue == value
                                })
                            },
                            stallId = item.optLong("stallId").takeIf { it > 0L },
                            batchCreatedAtMillis = if (item.get("batchCreatedAtMillis") == JSONObject.NULL) {
                                null
                            } else item.getLong("batchCreatedAtMillis"),
                            children = (0 until children.length()).map { childIndex ->
                                val child = children.getJSONObject(childIndex)
                                KdsNoticeChild(
                                    child.getString("name"),
                                    child.getInt("quantity"),
                                    child.optLong("stallId").takeIf { it > 0L }
                                )
                            }
                        )
                },
                newTableName = json.optString("newTableName"),
                fromProcess = json.optString("fromProcess").takeIf { it.isNotBlank() }?.let { value ->
                    requireNotNull(OrderGoodsKdsProcess.entries.singleOrNull {
                        it.storageValue == value
                    })
                },
                deskId = json.optLong("deskId").takeIf { it > 0L },
                operationId = if (json.isNull("operationId")) null else json.getString("operationId")
            ).also {
                // Validation runs on the built object, so a notice with an empty items list still
                // passes, since all() is true on an empty list.
                require(it.eventId.isNotBlank() && it.shopId > 0L && it.orderId > 0L)
                require(it.items.all { item -> item.itemId > 0L && item.detailId > 0L && item.quantity.signum() > 0 })
                require(it.items.all { item -> item.batchCreatedAtMillis?.let { value -> value > 0L } ?: true })
                require(it.operationId?.isNotBlank() ?: true)
            }
        }

        /**
         * Stall ids are sorted so the same device set always encodes to the same string, whatever
         * the set's iteration order.
         */
        fun encodeKdsWorkDevices(devices: List<KdsWorkDevice>): String {
            val array = JSONArray()
            devices.forEach { device ->
                array.put(
                    JSONObject()
                        .put("shopId", device.shopId)
                        .put("sn", device.sn)
                        .put("displayName", device.displayName)
                        .put("responsibilities", KdsWorkResponsibility.format(device.responsibilities))
                        .put("boundStallIds", JSONArray(device.boundStallIds.sorted()))
                )
            }
            return array.toString()
        }

        /**
         * Reduces a free-text time range to a compact number-plus-unit string. The number is at
         * least 1, and 3 is used when no number parses, so "0" becomes 1.
         */
        fun normalizeOrderTimeRangeStorageValue(rawValue: String?): String {
            val raw = rawValue.orEmpty().trim()
            val compact = raw.lowercase(Locale.ROOT).replace(" ", "")
            KdsStationSettings.STORAGE_VALUE_PATTERN.matchEntire(compact)?.let { match ->
                val number = match.groupValues[1].toLongOrNull()?.coerceAtLeast(1L) ?: 3L
                val unit = match.groupValues[2]
                return "$number$unit"
            }

            // Fallback for text the compact pattern does not match: the first number found is
            // combined with a unit chosen in a fixed priority of minute, then day, then hour
            // markers, so text holding both a minute and an hour marker becomes minutes.
            val normalized = raw.lowercase(Locale.ROOT)
            val number = KdsStationSettings.NUMBER_PATTERN.find(normalized)
                ?.value
                ?.toLongOrNull()
                ?.coerceAtLeast(1L)
                ?: 3L
            val unit = when {
                KdsStationSettings.MINUTE_MARKERS.any(normalized::contains) -> 'm'
                KdsStationSettings.DAY_MARKERS.any(normalized::contains) -> 'd'
                KdsStationSettings.HOUR_MARKERS.any(normalized::contains) -> 'h'
                normalized.contains(Regex("""\b\d+\s*h\b""")) -> 'h'
                else -> return "3h"
            }
            return "$number$unit"
        }

        /**
         * Only builds the new registry string and writes nothing; callers write it themselves and
         * hold registryLock across the read and the write. An existing entry with the same serial
         * number is removed and the new device is added at the end of the list.
         */
        fun prepareKdsWorkRegistryUpsert(
            preferences: SharedPreferences,
            currentShopId: Long,
            device: KdsWorkDevice
        ): String {
            val normalizedSn = device.sn
            require(device.shopId == currentShopId && normalizedSn.isNotBlank())
            require(device.responsibilities.isNotEmpty() && device.boundStallIds.all { it > 0L }) {
                "KDS 注册职责或档口无效 device=$device"
            }
            // Records that readKdsWorkRegistry skips as invalid are not in this list, so writing
            // the result drops them from storage.
            val devices = readKdsWorkRegistry(preferences, currentShopId)
                .filterNot { it.sn == normalizedSn } + device
            return encodeKdsWorkDevices(devices)
        }

        /**
         * Returns an empty list when the key is absent. A non-positive shopId, a non-string value
         * or text that is not a JSON array is logged and rethrown. A single bad record is only
         * logged and skipped.
         */
        fun readKdsWorkRegistry(preferences: SharedPreferences, shopId: Long): List<KdsWorkDevice> {
            val raw = try {
                require(shopId > 0L)
                // The require sits inside the try so that a bad shopId is logged like any other
                // read failure before it is rethrown.
                preferences.all["devices"]
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logKdsWorkRegistryReadFailure(shopId, null, error)
            } ?: return emptyList()
            if (raw !is String) {
                val error = IllegalArgumentException(
                    "KDS 职责注册表类型错误 type=${raw.javaClass.name}"
                )
                logKdsWorkRegistryReadFailure(shopId, raw, error)
            }
            val array = try {
                JSONArray(raw)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logKdsWorkRegistryReadFailure(shopId, raw, error)
            }
            // Filled by parseRegistryDevice, so the first valid record with a given serial number
            // wins and later duplicates are skipped.
            val seenSerialNumbers = mutableSetOf<String>()
            return try {
                buildList {
                    for (index in 0 until array.length()) {
                        // An invalid record is logged and skipped; the rest of the registry is still read.
                        try {
                            add(parseRegistryDevice(array.getJSONObject(index), index, shopId, seenSerialNumbers))
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            Toaster.logSyncFailure(
                                "KdsWorkRegistry",
                                "隔离非法职责记录 shopId=$shopId index=$index",
                                array.get(index).toString(),
                                error
                            )
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logKdsWorkRegistryReadFailure(shopId, raw, error)
            }
        }

        /**
         * Counts the registered devices for the current shop and collects the union of their
         * responsibilities. The token is captured before the read and passed to withUnchanged with
         * the read result.
         */
        fun readSummary(context: Context): KdsSystemWorkSummary {
            val token = ShopDataScope.captureToken()
            val shopId = token.shopId
            val devices = readKdsWorkRegistry(registryPreferences(context, shopId), shopId)
            val currentDevices = ShopDataScope.withUnchanged(token) { devices }
            return KdsSystemWorkSummary(
                currentDevices.size,
                currentDevices.flatMap { it.responsibilities }.toSet()
            )
        }

        /**
         * Each shop id gets its own private preferences file. The application context is used so
         * that a short-lived context is not held on to.
         */
        fun registryPreferences(context: Context, shopId: Long): SharedPreferences =
            context.applicationContext.getSharedPreferences(
                "kds_system_work_registry_$shopId",
                Context.MODE_PRIVATE
            )

        /**
         * Sorts by process ordinal first and then by smaller quantity, which decides which slices
         * removals takes from first.
         */
        private val removalsOrder = Comparator<KdsQuantitySlice> { a, b ->
            val processOrder = a.process.ordinal.compareTo(b.process.ordinal)
            if (processOrder != 0) processOrder else a.quantity.compareTo(b.quantity)
        }

        // Takes the requested quantity from the slices in order; returns the amount removed per item id.
        fun removals(slices: List<KdsQuantitySlice>, quantity: BigDecimal): Map<Long, BigDecimal> {
            require(quantity.signum() >= 0)
            // Item ids must be unique, because each id is one key in the result map.
            require(slices.map { it.itemId }.distinct().size == slices.size)
            var remaining = quantity
            return buildMap {
                slices.sortedWith(removalsOrder).forEach { slice ->
                    require(slice.itemId > 0L && slice.quantity.signum() > 0)
                    val removed = slice.quantity.min(remaining)
                    if (removed.signum() > 0) {
                        put(slice.itemId, removed)
                    }
                    // Once remaining reaches zero the min is zero, so later slices are still
                    // checked but not added to the map.
                    remaining = remaining.subtract(removed)
                }
            }
        }

        /**
         * Captures the shop token before anything else. Nothing is written when no device has that
         * serial number; the serial number is compared as given, not trimmed.
         */
        fun removeDevice(context: Context, sn: String) {
            val token = ShopDataScope.captureToken()
            require(sn.isNotBlank())
            val preferences = registryPreferences(context, token.shopId)
            synchronized(registryLock) {
                val devices = readKdsWorkRegistry(preferences, token.shopId)
                val remaining = devices.filterNot { it.sn == sn }
                if (remaining.size != devices.size) {
                    val encoded = encodeKdsWorkDevices(remaining)
                    ShopDataScope.withUnchanged(token) {
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // already show the change, so the next read under the lock sees it.
                        preferences.edit().putString("devices", encoded).apply()
                    }
                }
            }
        }

        /**
         * A serial number that is blank after trimming returns at once and onSaved is never
         * called.
         */
        fun upsertDevice(
            context: Context,
            sn: String,
            displayName: String,
            responsibilities: Set<KdsWorkResponsibility>,
            boundStallIds: Set<Long>,
            onSaved: () -> Unit
        ) {
            val token = ShopDataScope.captureToken()
            val normalizedSn = sn.trim()
            if (normalizedSn.isBlank()) {
                return
            }
            val preferences = registryPreferences(context, token.shopId)
            synchronized(registryLock) {
                val shopId = token.shopId
                // No responsibility selected means the device takes all of them.
                val effectiveResponsibilities = responsibilities.ifEmpty { KdsWorkResponsibility.entries.toSet() }
                // Throws when a stall id is not positive. The empty-responsibility case cannot
                // fail here because it was replaced just above.
                val encoded = prepareKdsWorkRegistryUpsert(
                    preferences,
                    shopId,
                    KdsWorkDevice(shopId, normalizedSn, displayName, effectiveResponsibilities, boundStallIds)
                )
                val editor = preferences.edit().putString("devices", encoded)
                ShopDataScope.withUnchanged(token) {
                    editor.apply()
                    // Called while registryLock is still held and only after the edit has been
                    // applied.
                    onSaved()
                }
            }
        }

        /**
         * Throws on any invalid field; the caller catches the error and skips the record. A
         * missing sn, shopId or responsibilities key throws from get.
         */
        private fun parseRegistryDevice(
            json: JSONObject,
            index: Int,
            shopId: Long,
            seenSerialNumbers: MutableSet<String>
        ): KdsWorkDevice {
            val serialNumber = (json.get("sn") as? String)?.trim().orEmpty()
            require(serialNumber.isNotBlank() && serialNumber !in seenSerialNumbers) {
                "KDS 注册设备 SN 缺失或重复 index=$index"
            }
            // The shop id must be a JSON number holding an integer: going through toString makes a
            // value such as 5.0 fail toLongOrNull, and the record is rejected.
            val recordShopId = (json.get("shopId") as? Number)
                ?.toString()
                ?.toLongOrNull()
            require(recordShopId == shopId) {
                "KDS 注册设备不属于当前店铺 sn=$serialNumber shopId=$recordShopId"
            }
            // Stored as comma-separated storage values, matched ignoring case. One unknown entry
            // rejects the whole device, and repeated entries collapse into the set.
            val responsibilities = json.get("responsibilities")
                .let { requireNotNull(it as? String) }
                .split(',')
                .map { value ->
                    val normalized = value.trim()
                    KdsWorkResponsibility.entries.firstOrNull {
                        it.storageValue.equals(normalized, ignoreCase = true)
                    } ?: throw IllegalArgumentException(
                        "KDS 注册职责无效 sn=$serialNumber role=$value"
                    )
                }
                .toSet()
            require(responsibilities.isNotEmpty()) {
                "KDS 注册职责为空 sn=$serialNumber"
            }
            // A missing boundStallIds key means no bound stalls, but each entry that is present
            // must be a positive integral number.
            val stalls = if (json.has("boundStallIds")) json.getJSONArray("boundStallIds") else JSONArray()
            return KdsWorkDevice(
                shopId = shopId,
                sn = serialNumber,
                displayName = json.optString("displayName"),
                responsibilities = responsibilities,
                boundStallIds = (0 until stalls.length()).map { stallIndex ->
                    (stalls.get(stallIndex) as? Number)
                        ?.toString()
                        ?.toLongOrNull()
                        ?.takeIf { it > 0L }
                        ?: throw IllegalArgumentException(
                            "KDS 注册档口无效 sn=$serialNumber index=$stallIndex"
                        )
                }.toSet().also { seenSerialNumbers.add(serialNumber) }
            )
        }

        /**
         * Logs the failure and then rethrows the same error. Its Nothing return type lets callers
         * use it as the value of a catch branch or an elvis expression.
         */
        private fun logKdsWorkRegistryReadFailure(
            shopId: Long,
            raw: Any?,
            error: Exception
        ): Nothing {
            Toaster.logSyncFailure(
                "KdsWorkRegistry",
                "读取职责注册表失败 shopId=$shopId key=devices",
                raw?.toString(),
                error
            )
            throw error
        }
    }

}
