package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.util.concurrent.CancellationException

/**
 * Serialised read-modify-commit steps on one preference file, one shop at a time. Each shop's rows
 * are stored under the shop id, as the device stores beside it keep theirs.
 */
internal class CorePreferenceWrites(private val preferencesName: String) {
    private val gate = KeyedSuspendOperationGate()

    /** Runs [block] while no other write or exclusive read of [shopId] runs. */
    suspend fun <T> runExclusive(shopId: Long, block: suspend () -> T): T =
        gate.runExclusiveJoining(shopId) { block() }

    /**
     * Runs [block] with the preferences, the shop's key and a validation step: the shop scope of
     * [token] must be unchanged and [validateRuntimeBinding] must pass. A failure is logged with
     * [purpose] and rethrown.
     */
    suspend fun <T> mutate(
        context: Context,
        token: ShopDataScopeToken,
        purpose: String,
        validateRuntimeBinding: () -> Unit = {},
        block: suspend (SharedPreferences, String, () -> Unit) -> T,
    ): T = runExclusive(token.shopId) {
        val validate = {
            ShopDataScope.requireUnchanged(token)
            validateRuntimeBinding()
        }
        try {
            validate()
            val preferences = context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            block(preferences, token.shopId.toString(), validate)
        } catch (error: Exception) {
            if (error !is CancellationException) {
                CoreLogger.network(
                    "DeviceTypeUpload",
                    "preference write failed token=$token purpose=$purpose\n${error.stackTraceToString()}"
                )
            }
            throw error
        }
    }
}
