/*
 * Builds a standalone SQLite file holding one shop's order data, master data and selected
 * key-value state from the app's Room database, only while the serving lease it started under
 * stays current. export checks the lease, has the shop's order-flow settings captured, and makes a
 * private VACUUM INTO copy of the live database where it can. It then attaches the new empty
 * output file to a TransferDatabase and fills it in one non-exclusive transaction through
 * writeInitialSnapshot. TransferDatabase runs the same statements on either Room's writable
 * connection or a plain connection to the copy. shopColumn and keyPredicate decide which rows
 * belong to the shop, and kitchenRows and permissionRows read chosen keys back from an attached
 * snapshot.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build

import androidx.sqlite.db.SupportSQLiteDatabase

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority.ServingMaster
import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger

import java.io.Closeable
import java.io.File
import java.util.UUID

internal object InitialOrderDatabaseSnapshot {
    /**
     * Order-side tables, each copied with only the rows whose shopColumn equals the shop id. As
     * with any CREATE TABLE AS, the copies keep the column names but get no keys, constraints or
     * indexes.
     */
    val tables = listOf(
        "order_info", "order_info_detail", "order_goods_item", "order_package_item", "order_payment",
        "order_payment_transaction", "order_tax_record", "order_additional_record", "order_flow_config",
        "order_process", "order_process_order_link", "order_process_upload_boundary", "order_process_upload_task",
        "order_backend_acknowledgement", "desk_record", "order_audit_request_snapshot", "handover_record",
        "member_recharge_record", "hold_order", "goods_inventory_lock", "order_approval_continuation",
        "dining_queue_ticket", "dining_queue_counter",
    )

    /**
     * Master-data tables, copied after the order tables. Each is filtered by shop unless it is
     * also in globalTables.
     */
    val masterTables = listOf(
        "employee_user", "desk_area", "desk_model", "desk_info", "goods_category", "goods_unit", "goods_label",
        "goods_info", "goods_package", "goods_inventory", "goods_specification", "goods_practice_category",
        "goods_practice", "goods_ingredient_category", "goods_ingredient", "ass_goods_specification",
        "ass_goods_practice", "ass_goods_ingredient", "ass_package_goods", "ass_goods_label", "shop_info",
        "shop_note", "shop_payee_bill", "shop_stall", "pay_channel", "shop_pay_channel", "mem_recharge_setting",
        "shop_scan_config", "shop_erase_config", "shop_additional_fee", "shop_tax_fee", "shop_service_fee",
        "shop_cash_denomination", "ad_plan", "ad_material",
    )

    /**
     * Master tables whose shop column is deptId. shopColumn checks its named cases first, so an
     * entry here only decides tables not named there.
     */
    val camelShopTables = setOf(
        "desk_area", "desk_model", "desk_info", "shop_payee_bill", "shop_stall", "shop_scan_config",
        "shop_erase_config", "shop_additional_fee", "shop_tax_fee", "shop_service_fee", "shop_cash_denomination",
        "ad_plan", "ad_material",
    )

    /**
     * Tables copied whole with no shop filter, so shopColumn is never asked about them.
     */
    val globalTables = setOf("pay_channel")

    /**
     * Fails before writing anything if the token has no table-status authority.
     * beforeTransactionCommit runs at every authority checkpoint, not only before the commit.
     */
    fun export(
        output: File,
        token: ShopDataScopeToken,
        beforeTransactionCommit: () -> Unit,
    ) {
        // The epoch and lease id read here are the baseline that every later ensureAuthority call
        // compares against.
        val dependencies = requireNotNull(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token))
        val servingMaster = ServingMaster(
            token.shopId,
            dependencies.leaderSn,
            dependencies.epoch,
            dependencies.leaseId,
        )
        // Stops the export once the serving lease it started under is no longer current.
        val ensureAuthority: () -> Unit = {
            val current = OrderSyncBridge.resolveTableStatusSnapshotAuthority(token)
            check(current != null && current.epoch == dependencies.epoch && current.leaseId == dependencies.leaseId)
            beforeTransactionCommit()
        }
        ensureAuthority()
        // Runs before any copy is taken, so whatever it writes to the database is already there
        // when the rows are read.
        ShopOrderFlowSettingsStore.capture(
            CoreDatabaseManager.database,
            token,
            dependencies.leaderSn,
            dependencies.leaseId,
            ensureAuthority,
            // The export re-stamps the shop's current settings unchanged.
            { ShopOrderFlowSettingsStore.read(CoreDatabaseManager.database, token) },
        )
        // The snapshot is always built into a freshly created empty file, never one that already
        // exists.
        require(!output.exists())
        // Only the file path of Room's database is used from here on.
        val roomDb = CoreDatabaseManager.database.openHelper
            .readableDatabase
        val dbPath = roomDb.path
        ensureAuthority()
        // The copy is made only on R and later, and only when the database has a real on-disk
        // path. Otherwise vacuumTarget is null and the snapshot is read from Room's live
        // connection instead.
        val vacuumTarget = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !dbPath.isNullOrBlank() &&
            dbPath != ":memory:"
        ) {
            // The copy gets a random name in the output's own directory.
            File(output.parentFile, "send-${UUID.randomUUID()}.db").also { file ->
                try {
                    // Uses a separate read-only connection to the live file. VACUUM INTO writes a
                    // compacted copy of it to the bound path.
                    SQLiteDatabase.openDatabase(
                        dbPath,
                        null,
                        SQLiteDatabase.OPEN_READONLY,
                    ).use { database ->
                        database.execSQL("VACUUM INTO ?", arrayOf(file.absolutePath))
                    }
                } catch (error: Exception) {
                    // A half-written copy is removed before the error propagates.
                    file.delete()
                    throw error
                }
            }
        } else {
            null
        }
        try {
            ensureAuthority()
            // Creates the empty target file before it is attached.
            SQLiteDatabase.openOrCreateDatabase(output, null).use { }
            // open uses a file connection on the copy when there is one, and Room's writable
            // database otherwise.
            TransferDatabase.open(vacuumTarget).use { transfer ->
                ensureAuthority()
                // Dashes are stripped so the UUID forms a valid bare identifier, because the alias
                // is spliced unquoted into ATTACH and every CREATE TABLE.
                val alias = "initial_export_${UUID.randomUUID().toString().replace("-", "")}"
                transfer.attach(output, alias)
                try {
                    // The transaction checks the lease before it begins, before the copy, and
                    // after the copy before commit. Any failed check ends it without success, so
                    // every table creation rolls back.
                    transfer.transaction(token, ensureAuthority, nonExclusive = true) {
                        writeInitialSnapshot(
                            db = transfer,
                            attached = alias,
                            token = token,
                            beforeCommit = ensureAuthority,
                            authority = servingMaster,
                            tableStatusDependencies = dependencies,
                        )
                    }
                } finally {
                    // This only acts on the Room connection. A file connection's attachment ends
                    // when close shuts that connection.
                    transfer.detach(alias)
                }
            }
            // The copy is dropped as soon as it is no longer needed. The finally below repeats the
            // delete for failure paths, and deleting a missing file just returns false.
            vacuumTarget?.delete()
            // A lease lost while the file was being written still fails the export here, before
            // the success log.
            ensureAuthority()
            CoreLogger.i(TAG, "snapshot exported shopId=${token.shopId} bytes=${output.length()}")
        } finally {
            vacuumTarget?.delete()
        }
    }

    /**
     * Runs inside the transaction with the output attached as attached. It copies the order
     * tables, then the master tables, then the key-value rows, with lease checks first and last.
     */
    private fun writeInitialSnapshot(
        db: TransferDatabase,
        attached: String,
        token: ShopDataScopeToken,
        beforeCommit: () -> Unit,
        authority: ServingMaster,
        tableStatusDependencies: TableStatusSnapshotAuthority,
    ) {
        beforeCommit()
        // For example, with shop id 42, order_info becomes CREATE TABLE attached.`order_info` AS
        // SELECT * FROM `order_info` WHERE `dept_id`=?, with 42 bound.
        tables.forEach { table ->
            db.execSQL(
                "CREATE TABLE $attached.`$table` AS SELECT * FROM `$table` WHERE `${shopColumn(table)}`=?",
                arrayOf(token.shopId),
            )
        }
        masterTables.forEach { table ->
            if (table in globalTables) {
                db.execSQL("CREATE TABLE $attached.`$table` AS SELECT * FROM `$table`", emptyArray())
            } else {
                db.execSQL(
                    "CREATE TABLE $attached.`$table` AS SELECT * FROM `$table` WHERE `${shopColumn(table)}`=?",
                    arrayOf(token.shopId),
                )
            }
        }
        // The shop id is a Long, so keyPredicate can splice it in as literal text and no arguments
        // are bound.
        db.execSQL(
            "CREATE TABLE $attached.core_key_value AS SELECT * FROM core_key_value WHERE ${keyPredicate(token.shopId)}",
            emptyArray(),
        )
        beforeCommit()
    }

    /**
     * Reads from the core_key_value table under alias, so a snapshot must already be attached
     * under that name. Returns a map from each full key to its decoded value. The colon after the
     * id keeps shop 7 from matching keys of shop 70.
     */
    fun kitchenRows(
        database: TransferDatabase,
        token: ShopDataScopeToken,
        alias: String,
    ) = database.query(
        "SELECT `key`,value FROM $alias.core_key_value WHERE `key` GLOB ?",
        arrayOf("kds_state:${token.shopId}:*"),
    ).use { cursor ->
        buildMap {
            while (cursor.moveToNext()) {
                put(cursor.getString(0), HandlerCompat.decodeState(cursor.getString(1)))
            }
        }
    }

    /**
     * Same pattern as kitchenRows, for role-permission keys delimited by dots. Each row keeps its
     * updated_at.
     */
    fun permissionRows(
        database: TransferDatabase,
        token: ShopDataScopeToken,
        alias: String,
    ): List<CoreKeyValueEntity> = database.query(
        "SELECT `key`,value,updated_at FROM $alias.core_key_value WHERE `key` GLOB ?",
        arrayOf("pos.role_permission.${token.shopId}.*"),
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    CoreKeyValueEntity(
                        key = cursor.getString(0),
                        value = cursor.getString(1),
                        updatedAt = cursor.getLong(2),
                    ),
                )
            }
        }
    }

    /**
     * Expects exactly one of the two connections. If both are set, roomDb is used; if neither is,
     * every call fails in checkNotNull.
     */
    class TransferDatabase(
        val roomDb: SupportSQLiteDatabase?,
        val fileDb: SQLiteDatabase?,
    ) : Closeable {
        /**
         * Holds an ATTACH that attach postponed; finish replays it at the start of each
         * transaction.
         */
        var attachment: Pair<File, String>? = null

        /**
         * Calls without arguments use the plain execSQL overload, and calls with arguments bind
         * them.
         */
        fun execSQL(sql: String, args: Array<Any?>) {
            if (roomDb != null) {
                if (args.isEmpty()) roomDb.execSQL(sql) else roomDb.execSQL(sql, args)
            } else if (args.isEmpty()) {
                checkNotNull(fileDb).execSQL(sql)
            } else {
                checkNotNull(fileDb).execSQL(sql, args)
            }
        }

        /**
         * Room binds the arguments as objects. rawQuery takes only strings, so each argument is
         * turned into its toString text, and a null becomes the text null.
         */
        fun query(sql: String, args: Array<Any?>): Cursor =
            roomDb?.query(sql, args) ?: checkNotNull(fileDb)
                .rawQuery(sql, args.map(Any?::toString).toTypedArray())

        /**
         * beforeTransition runs before begin, on entry to the try, before block and before commit.
         * scoped additionally runs the body inside ShopDataScope.withUnchanged for the token.
         */
        fun transaction(
            token: ShopDataScopeToken,
            beforeTransition: () -> Unit,
            scoped: Boolean = false,
            nonExclusive: Boolean = false,
            block: () -> Unit,
        ) {
            beforeTransition()
            if (roomDb != null) {
                if (nonExclusive) roomDb.beginTransactionNonExclusive() else roomDb.beginTransaction()
            } else if (nonExclusive) {
                checkNotNull(fileDb).beginTransactionNonExclusive()
            } else {
                checkNotNull(fileDb).beginTransaction()
            }
            // Records whether finish has reached its own endTransaction, so the transaction is
            // never ended twice.
            var ended = false

            // Ends the transaction itself, so the outer cleanup only runs if this was never reached.
            fun finish() {
                try {
                    beforeTransition()
                    // Inside a transaction, the platform keeps this thread on one connection.
                    // Running the postponed ATTACH here puts the alias on the same connection as
                    // block's statements.
                    attachment?.let { attachToFileDatabase(it.first, it.second) }
                    block()
                    beforeTransition()
                    // Reached only after block and the final check both succeed. Any throw before
                    // this leaves the transaction unmarked, and endTransaction then rolls it back.
                    roomDb?.setTransactionSuccessful() ?: checkNotNull(fileDb).setTransactionSuccessful()
                } finally {
                    // Set before ending, so the outer finally skips its own end even if
                    // endTransaction throws.
                    ended = true
                    roomDb?.endTransaction() ?: checkNotNull(fileDb).endTransaction()
                }
            }

            try {
                beforeTransition()
                if (scoped) {
                    ShopDataScope.withUnchanged(token) { finish() }
                } else {
                    finish()
                }
            } finally {
                // This path runs only when the check on entry or withUnchanged throws before
                // finish gets to run.
                if (!ended) {
                    roomDb?.endTransaction() ?: checkNotNull(fileDb).endTransaction()
                }
            }
        }

        /**
         * Room connections attach at once. File connections attach at once before P, and from P on
         * they postpone the attach to the next transaction. Only one postponed attach is allowed.
         */
        fun attach(file: File, alias: String) {
            if (roomDb != null) {
                roomDb.execSQL("ATTACH DATABASE ? AS $alias", arrayOf(file.absolutePath))
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                attachToFileDatabase(file, alias)
            } else {
                // Attached once the transaction has begun.
                check(attachment == null)
                attachment = file to alias
            }
        }

        fun attachToFileDatabase(file: File, alias: String) {
            val database = checkNotNull(fileDb)
            // The path is bound as an argument, while the alias has to be spliced into the SQL
            // text.
            val statement = database.compileStatement("ATTACH DATABASE ? AS $alias")
            statement.use {
                it.bindString(1, file.absolutePath)
                it.execute()
            }
        }

        /**
         * Only the Room connection is detached. The file connection's attachment ends with close.
         */
        fun detach(alias: String) {
            roomDb?.execSQL("DETACH DATABASE $alias")
        }

        /**
         * The Room connection belongs to CoreDatabaseManager and stays open.
         */
        override fun close() {
            fileDb?.close()
        }

        internal companion object {
            /**
             * The copy is opened read-write because the output is attached through this
             * connection, and a read-only connection would open attached databases read-only too.
             */
            fun open(vacuumSource: File?): TransferDatabase {
                if (vacuumSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return TransferDatabase(
                        roomDb = null,
                        fileDb = SQLiteDatabase.openDatabase(
                            vacuumSource.absolutePath,
                            null,
                            SQLiteDatabase.OPEN_READWRITE,
                        ),
                    )
                }
                val helper = CoreDatabaseManager.database.openHelper
                return TransferDatabase(helper.writableDatabase, null)
            }
        }
    }

    /**
     * Example mappings: desk_info is in camelShopTables and gives deptId, order_info gives
     * dept_id, and shop_info gives its own id column.
     */
    internal fun shopColumn(table: String) = when (table) {
        "desk_record" -> "deptId"
        "dining_queue_ticket", "dining_queue_counter" -> "shopId"
        "order_audit_request_snapshot", "order_approval_continuation", "employee_user" -> "shop_id"
        "shop_info" -> "id"
        in camelShopTables -> "deptId"
        else -> "dept_id"
    }

    /**
     * Builds the WHERE text selecting this shop's key-value rows, with the id spliced into each
     * GLOB pattern. In GLOB, * matches any run of characters and _ is literal; patterns without *
     * match one exact key. Operation keys are kept by the intent their value names. Refund-audit
     * keys are kept only when nothing follows the id but one colon-free segment: with shop 7,
     * order.refund.audit.v1:7:a matches and order.refund.audit.v1:7:a:b does not. Cache-task raw
     * and status keys are listed exactly.
     */
    internal fun keyPredicate(shopId: Long) =
        "(" +
            "`key` GLOB 'order_inventory_consumption_${shopId}_*' OR " +
            "`key` GLOB 'order_mutation_receipt:v2:${shopId}:*' OR " +
            "`key` GLOB 'order_mutation_publication:${shopId}:*' OR " +
            "`key` GLOB 'master_handoff_import:${shopId}:*' OR " +
            "`key` GLOB 'master_handoff_recovered:${shopId}:*' OR " +
            "`key` GLOB 'master_handoff_recovered_inventory:${shopId}:*' OR " +
            "`key` GLOB 'offline_business_completed:${shopId}:*' OR " +
            "`key` GLOB 'kds_state:${shopId}:*' OR " +
            "`key` GLOB 'kds_item_root:${shopId}:*' OR " +
            "`key` GLOB 'pickup_fact:${shopId}:*' OR " +
            "`key` GLOB 'pickup_receipt:${shopId}:*' OR " +
            "`key` GLOB 'pickup_screens:${shopId}' OR " +
            "`key` GLOB 'pickup_rules:${shopId}' OR " +
            "`key` GLOB 'pickup_received:${shopId}:*' OR " +
            "`key` GLOB 'pickup_clock:${shopId}' OR " +
            "`key` GLOB 'dining_queue:${shopId}:*' OR " +
            "`key` GLOB 'dining_queue_config:${shopId}' OR " +
            "`key` GLOB 'kds_notice_batch:${shopId}:*' OR " +
            "`key` GLOB 'kds_notice_before:${shopId}:*' OR " +
            "`key` GLOB 'kds_notice_pending:${shopId}:*' OR " +
            "`key` GLOB 'desk_open_receipt:${shopId}:*' OR " +
            "`key` GLOB 'desk_mutation_publication:${shopId}:*' OR " +
            "`key` GLOB 'table_status_snapshot:${shopId}:*' OR " +
            "`key` GLOB 'order_replica_version:${shopId}:*' OR " +
            "`key` GLOB 'inventory_replica_version:${shopId}:*' OR " +
            "`key` GLOB 'desk_edit_receipt:${shopId}:*' OR " +
            "`key` GLOB 'desk_clean_receipt:${shopId}:*' OR " +
            "`key` GLOB 'held_order_deletion_pending:${shopId}:*' OR " +
            "`key` GLOB 'master_payment_receipt:v1:${shopId}:*' OR " +
            "`key` GLOB 'payment.creation.intent.v1.${shopId}.*' OR " +
            "`key` GLOB 'payment.creation.remote.v1.${shopId}.*' OR " +
            "`key` GLOB 'payment.creation.pending.v1.${shopId}.*' OR " +
            "`key` GLOB 'master_recharge_command:v1:${shopId}:*' OR " +
            "`key` GLOB 'master_recharge_payment:v1:${shopId}:*' OR " +
            "`key` GLOB 'member_recharge_publication:${shopId}:*' OR " +
            "`key` GLOB 'goods_status_receipt:${shopId}:*' OR " +
            "`key` GLOB 'goods_status_publication:${shopId}:*' OR " +
            "`key` GLOB 'goods_status_snapshot:${shopId}:*' OR " +
            "`key` GLOB 'goods_catalog_snapshot:${shopId}:*' OR " +
            "`key` GLOB 'master_handover_command:v1:${shopId}:*' OR " +
            "`key` GLOB 'pos.shift_session_records.${shopId}' OR " +
            "`key` GLOB 'master_handover_pending:v1:${shopId}:*' OR " +
            "`key` GLOB 'master_handover_report_pending:v1:${shopId}:*' OR " +
            "`key` GLOB 'shift_open_pending:v1:${shopId}:*' OR " +
            "`key` GLOB 'real_data.shop_business_time.${shopId}.raw' OR " +
            "`key` GLOB 'shop_order_flow_settings:${shopId}' OR " +
            "`key` GLOB 'shop_order_flow_version:${shopId}' OR " +
            "`key` GLOB 'shop_order_flow_publication:${shopId}' OR " +
            "`key` GLOB 'pos.role_permission.${shopId}.*' OR " +
            "`key` GLOB 'role_permission_publication:${shopId}' OR " +
            "`key` GLOB 'shift_cash_command:v1:${shopId}:*' OR " +
            "`key` GLOB 'shift_cash_publication:v1:${shopId}:*' OR " +
            "`key` GLOB 'pos.shift.cash_reserve.${shopId}.*' OR " +
            "`key` GLOB 'pos.shift.modified_handover_cash.${shopId}.*' OR " +
            "`key` GLOB 'pos.shift.snapshot_version.${shopId}.*' OR " +
            "`key` GLOB 'order_void_confirmed:${shopId}:*' OR " +
            "`key` GLOB 'order_void_retained:${shopId}:*'" +
            " OR (`key` GLOB 'payment.creation.operation.v1.*' AND `value` GLOB " +
            "'payment.creation.intent.v1.${shopId}.*') OR (`key` GLOB " +
            "'order.refund.audit.v1:${shopId}:*' AND `key` NOT GLOB " +
            "'order.refund.audit.v1:*:*:*')" +
            ") OR `key` IN (${keys(shopId, defaultTaskNames()).joinToString(",") { "'$it'" }})"

    /** The master-data cache tasks a device pulls unless told otherwise. */
    private fun defaultTaskNames(): List<String> =
        RealDataSyncTask.entries.filter { it.enabledByDefault }.map { it.name }

    /** The state keys the named cache tasks keep for shopId: their raw payload and their status. */
    private fun keys(shopId: Long, taskNames: List<String>): List<String> =
        taskNames.mapNotNull { RealDataSyncTask.fromName(it)?.storageKeyForShop(shopId) }
            .flatMap { listOf("$it.raw", "$it.status") }

    /**
     * Tag for the success log in export.
     */
    private const val TAG = "DatabaseBootstrap"
}
