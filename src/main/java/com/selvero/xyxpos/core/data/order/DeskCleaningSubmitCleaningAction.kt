/*
 * Keeps at most one pending desk-cleaning command per key in the core key-value table and clears
 * it once it has been handled. DeskCleaningSubmitCleaningAction reads the stored command, checks
 * it against the incoming one, and then either returns it unchanged or writes a new one under the
 * same key. Its reuse decision depends on a separate receipt row keyed by shop, source serial and
 * commandId. DeskCleaningSubmitReceiptAction runs afterwards and deletes the pending row only
 * while that row still holds the exact command it was given.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

import java.util.UUID

import org.json.JSONObject

/**
 * Returns the command to act on: the stored pending one when it can be reused, otherwise a newly
 * created one that is persisted first.
 */
internal class DeskCleaningSubmitCleaningAction(
    private val database: CoreRoomDatabase,
    private val key: String,
    private val command: DeskCleaningCommand,
) : () -> DeskCleaningCommand {
    override fun invoke(): DeskCleaningCommand {
        val incoming = command
        val sourceSn = incoming.sourceSn
        // Yields null when no row exists under key, which leads straight to creating a new
        // command.
        val current = database.coreKeyValueDao().getByKey(key)?.value?.let(::JSONObject)
            ?.let(DeskCleaningCommand::decode)
        if (current != null) {
            // Any difference in ownership or operator fields throws instead of overwriting, so a
            // second submit for the same key has to describe the same intent.
            if (
                current.shopId != incoming.shopId ||
                current.deskId != incoming.deskId ||
                current.sourceSn != sourceSn ||
                current.expectedRecordId != incoming.expectedRecordId ||
                current.automatic != incoming.automatic ||
                (
                    current.forceReset != incoming.forceReset ||
                        current.operatorId != incoming.operatorId ||
                        current.operatorName != incoming.operatorName
                    )
            ) {
                throw IllegalArgumentException("清台意图归属不匹配")
            }
            val receiptKey = "desk_clean_receipt:${current.shopId}:${current.sourceSn}"
            val currentReceipt = database.coreKeyValueDao().getByKey("$receiptKey:${current.commandId}")
            // A receipt stored under the current commandId must match the stored command's
            // encoding exactly; otherwise the two share an id but differ in content.
            if (currentReceipt != null && currentReceipt.value != current.encode().toString()) {
                throw IllegalArgumentException("清台命令身份冲突")
            }
            // A pending command without a receipt is reused; one that has a receipt gets replaced.
            if (currentReceipt == null) return current
        }
        // A fresh UUID keeps the replacement distinct from the command whose receipt already
        // exists.
        val command = DeskCleaningCommand(
            commandId = UUID.randomUUID().toString(),
            shopId = incoming.shopId,
            sourceSn = incoming.sourceSn,
            deskId = incoming.deskId,
            expectedRecordId = incoming.expectedRecordId,
            automatic = incoming.automatic,
            operatorId = incoming.operatorId,
            operatorName = incoming.operatorName,
            forceReset = incoming.forceReset,
        )
        command.requireValid()
        // Overwrites any earlier row under key, so only the latest command stays pending.
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(key = key, value = command.encode().toString()),
        )
        return command
    }
}

internal class DeskCleaningSubmitReceiptAction(
    private val database: CoreRoomDatabase,
    private val key: String,
    private val command: DeskCleaningCommand,
) : () -> Unit {
    override fun invoke() {
        val commandJson = command.encode().toString()
        // Matching on value as well as key makes the delete conditional: if a newer command has
        // replaced the row, nothing is removed.
        database.openHelper.writableDatabase.execSQL(
            "DELETE FROM core_key_value WHERE `key`=? AND value=?",
            arrayOf(key, commandJson),
        )
    }
}
