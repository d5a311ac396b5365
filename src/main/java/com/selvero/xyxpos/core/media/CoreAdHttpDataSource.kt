package com.selvero.xyxpos.core.media

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.FeeRows
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderRemoteSnapshotItems
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.IOException
import tv.danmaku.ijk.media.player.misc.IMediaDataSource

/** Helper class providing access to a remote resource. */
class CoreAdHttpDataSource : IMediaDataSource {
    @JvmField
    var uri: Any? = null
    @JvmField
    var position: Long = 0
    @JvmField
    var length: Long = 0
    @JvmField
    var source: Any? = null

    /**
     * Get the size of the media.
     *
     * @return the size of the media in bytes.
     * @throws IOException if an IO error occurs.
     */
    override fun getSize(): Long {
        val uri = this.uri as Uri?
        try {
            // Position is -1 after close, so the size is found by reopening at offset 0. An open
            // connection reuses the length from its last open.
            if (position < 0) {
                openAt(0)
            }
            return length
        } catch (exception: IOException) {
            CoreLogger.e("CoreAdHttpDataSource", "广告读取失败 url=$uri position=0", exception)
            try {
                close()
            } catch (closeException: IOException) {
                CoreLogger.e("CoreAdHttpDataSource", "广告连接关闭失败 url=$uri position=0", closeException)
            }
            throw exception
        }
    }

    /**
     * Open a connection to the remote resource at an offset.
     */
    fun openAt(position: Long) {
        // Close runs first and sets position to -1, so an open that throws leaves the source
        // marked closed.
        close()
        val source = this.source as DefaultHttpDataSource
        val dataSpec = DataSpec.Builder().setUri(uri as Uri).setPosition(position).build()
        val bytesToRead = source.open(dataSpec)

        this.position = position
        // A negative count means the length is unknown, and the previous length is kept. Example:
        // opening at 1000 with 4000 bytes left gives length 5000.
        if (bytesToRead >= 0) this.length = (position + bytesToRead)
    }

    /**
     * Read from the remote resource.
     *
     * @param position The first byte to be read.
     * @param buffer   into which the read data should be placed.
     * @param offset   The start offset into `buffer` at which data should be written.
     * @param max      The maximum number of bytes to read.
     * @return the number of bytes actually read or -1 if there is no
     * more data left to read.
     * @throws IOException if an IO error occurs.
     */
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, max: Int): Int {
        val uri = this.uri as Uri?
        if (max == 0) return 0
        val length = this.length
        // A negative length means unknown, so reads go to the source until it reports the end.
        if (length >= 0 && position >= length) return -1

        try {
            // A seek, or a read after close (position -1), reopens the connection at the requested
            // offset.
            if (this.position != position) {
                openAt(position)
            }

            // Perform the read.
            val source = this.source as DefaultHttpDataSource
            val bytesRead = source.read(buffer, offset, max)
            // A negative result marks end of input and must not move the position.
            if (bytesRead > 0) {
                this.position += bytesRead.toLong()
            }
            return bytesRead
        } catch (exception: IOException) {
            CoreLogger.e("CoreAdHttpDataSource", "广告读取失败 url=$uri position=$position", exception)
            try {
                // Closing sets position to -1, so the next read reopens.
                close()
            } catch (closeException: IOException) {
                CoreLogger.e(
                    "CoreAdHttpDataSource",
                    "广告连接关闭失败 url=$uri position=$position",
                    closeException
                )
            }
            throw exception
        }
    }

    /**
     * Close the resource.
     *
     * @throws IOException if an IO error occurs.
     */
    override fun close() {
        position = -1
        val source = this.source as DefaultHttpDataSource
        source.close()
    }

    // Order fee rows: [position] holds the order id, [length] the shop id,
    // [uri] the tax rows and [source] the additional rows.

    fun applyInCurrentTransaction(database: CoreRoomDatabase) {
        val shopId = length
        val orderId = position
        // The delete and insert below must share the order's transaction so they cannot be split.
        if (!database.inTransaction()) {
            throw IllegalStateException("后台费用明细必须随正式订单在同一事务保存")
        }
        val taxes = changedTaxes(database)
        // Null means no list was given or it matches the stored rows, which are then left alone.
        // An empty list clears them.
        if (taxes != null) {
            database.orderTaxRecordDao().deleteByOrderId(orderId, shopId)
            if (taxes.isNotEmpty()) {
                database.orderTaxRecordDao().insertAll(taxes)
            }
        }
        val additions = changedAdditions(database)
        if (additions != null) {
            database.orderAdditionalRecordDao().deleteByOrderId(orderId, shopId)
            if (additions.isNotEmpty()) {
                database.orderAdditionalRecordDao().insertAll(additions)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun changedAdditions(database: CoreRoomDatabase): List<OrderAdditionalRecordEntity>? {
        val additions = source as FeeRows<OrderAdditionalRecordEntity>? ?: return null
        val dao = database.orderAdditionalRecordDao()
        return changedRows(
            database,
            "order_additional_record",
            additions,
            dao.getByOrderId(position, length),
            { it.id },
            OrderRemoteSnapshotItems::mergeAdditionalRecordLocalTime
        )
    }

    /**
     * Returns the rows to store for this order, or null when they match the stored ones.
     */
    fun <T> changedRows(
        database: CoreRoomDatabase,
        table: String,
        rows: FeeRows<T>,
        local: List<T>,
        key: (T) -> Long?,
        merge: (T, T?) -> T
    ): List<T>? {
        val shopId = length
        val orderId = position
        val localById = local.associateBy(key)
        var complete = rows.complete
        val accepted = ArrayList<T>()
        // Every incoming row needs a non-null id, or requireNotNull throws and the whole
        // comparison fails.
        for (row in rows.rows) {
            // A row whose id is already stored for another order is skipped.
            val belongs = database.query(
                "SELECT order_id, dept_id FROM $table WHERE id = ?",
                arrayOf(requireNotNull(key(row)))
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    // A stored row with a null order or shop id also counts as another order's. An
                    // id not found yet is free to insert.
                    !cursor.isNull(0) && !cursor.isNull(1) &&
                        cursor.getLong(0) == orderId && cursor.getLong(1) == shopId
                } else {
                    true
                }
            }
            if (!belongs) {
                val json = JSON.toJSONString(row)
                CoreLogger.e(
                    "BackendOrderFees",
                    "费用主键归属冲突 table=$table orderId=$orderId shopId=$shopId row=$json",
                    null
                )
                // A skipped row makes the list incomplete, so stored rows are not dropped for lack
                // of it.
                complete = false
            }
            if (belongs) {
                accepted.add(row)
            }
        }
        // Each row merges with the stored row of the same id, or with null when new.
        var merged = accepted.map { merge(it, localById[key(it)]) }
        if (!complete) {
            // An incomplete list keeps the stored rows it does not mention.
            val mergedById = merged.associateBy(key)
            // Example: stored ids 1 and 2 with incomplete incoming id 2 gives stored 1, then
            // merged 2.
            merged = local.filter { !mergedById.containsKey(key(it)) } + merged
        }
        // Rows are compared as id maps, so order does not matter, and with duplicate ids the last
        // one wins.
        return if (merged.associateBy(key) != localById) merged else null
    }

    @Suppress("UNCHECKED_CAST")
    fun changedTaxes(database: CoreRoomDatabase): List<OrderTaxRecordEntity>? {
        val taxes = uri as FeeRows<OrderTaxRecordEntity>? ?: return null
        val dao = database.orderTaxRecordDao()
        return changedRows(
            database,
            "order_tax_record",
            taxes,
            dao.getByOrderId(position, length),
            { it.id },
            OrderRemoteSnapshotItems::mergeTaxRecordLocalTime
        )
    }

    /**
     * Only reads; true when applying would change either table.
     */
    fun needsRepair(db: CoreRoomDatabase): Boolean {
        return changedTaxes(db) != null || changedAdditions(db) != null
    }
}
