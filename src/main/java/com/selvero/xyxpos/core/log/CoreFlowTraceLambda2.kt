/*
 * Runs one of several small callbacks chosen by classId, reading its inputs from the untyped first
 * and second fields and casting them to the types that kind expects. Each kind is a self-contained
 * branch of invoke: a transactional employee write, two sync outbox reads, or fetching or creating
 * a keystore key pair.
 */
package com.selvero.xyxpos.core.log

import android.content.Context
import android.security.KeyPairGeneratorSpec
import com.selvero.xyxpos.core.data.staff.`TransactionExecutor$$ExternalSyntheticLambda0`
import com.selvero.xyxpos.core.data.staff.EmployeeSnapshotWriter
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.data.sync.isSameBusinessFact
import com.selvero.xyxpos.core.preference.CoreSecretStorage
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Calendar
import javax.security.auth.x500.X500Principal

/**
 * Shared body of several small callbacks; [classId] selects which one runs on [invoke]. Kinds
 * constructed: 6 (employee snapshot write), 8 and 9 (sync outbox reads), 19 (the secret-storage key
 * pair). The other kinds the first commit merged here stand in CoreFlowTraceLambda2SpareBranches
 * (pending/).
 */
class CoreFlowTraceLambda2(
    val first: Any?,
    val classId: Int,
    val second: Any?,
) : () -> Any? {

    /**
     * Takes the same values in a different order and narrows first to String; both constructors
     * set the same three fields.
     */
    constructor(second: Any?, first: String?, classId: Int) : this(first, classId, second)

    @Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    override fun invoke(): Any? {
        // Any classId without a branch returns Unit instead of throwing.
        return when (classId) {
            6 -> {
                val writer = first as EmployeeSnapshotWriter
                val entity = second as EmployeeUserEntity
                writer.database.runInTransaction(`TransactionExecutor$$ExternalSyntheticLambda0`(writer, 5, entity))
                // The count rises only after runInTransaction returns, so a transaction that
                // throws leaves rowCount unchanged.
                writer.rowCount++
                Unit
            }
            8 -> {
                val dao = second as SyncLedgerDao
                (dao as SyncLedgerDao_Impl).getOutbox(first as String)
            }
            // Returns whatever isSameBusinessFact yields for the entity's payloadJson compared
            // with the first string.
            9 -> isSameBusinessFact(
                (second as SyncOutboxEntity).payloadJson,
                first as String,
            )
            19 -> {
                val markAttempt = first as () -> Any?
                val context = second as Context
                var keyPair = CoreSecretStorage.findKeyPair()
                // markAttempt runs after the lookup either way, so a found key triggers it once
                // and a freshly generated key twice.
                markAttempt()
                if (keyPair == null) {
                    val start = Calendar.getInstance()
                    // Validity runs thirty years from now, so a key made during year Y expires
                    // during year Y+30.
                    val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
                    val spec = KeyPairGeneratorSpec.Builder(context)
                        .setAlias("xyxpos_secret_envelope_v1")
                        .setSubject(X500Principal("CN=OrderSystem Secret Storage"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.time)
                        .setEndDate(end.time)
                        .build()
                    // The RSA pair is generated inside the AndroidKeyStore provider under the
                    // spec's alias and returned as the result.
                    keyPair = KeyPairGenerator.getInstance(
                        "RSA",
                        "AndroidKeyStore",
                    ).apply { initialize(spec) }.generateKeyPair()
                    markAttempt()
                }
                keyPair
            }
            else -> Unit
        }
    }
}
