/*
 * Keeps an in-memory access token with a revision counter, and an activation flag backed by the
 * "xyxpos_app_state" preferences. confirmAccessToken raises the revision under
 * accessTokenStateLock, stores the token and publishes non-blank tokens through accessTokenState.
 * requireAccessTokenRevision later throws when another confirmation has happened since a given
 * revision. The activation flag is read from preferences once by getCachedActivationActive. The
 * save and clear methods set the memory copy first and write with apply, while
 * saveCachedActivationStatusCommitted writes with commit and changes memory only if the write
 * succeeds.
 */
package com.selvero.xyxpos.core.preference

import android.content.Context
import com.selvero.xyxpos.core.network.CoreAccessTokenConfirmation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CorePreferenceCache {

    private val accessTokenStateLock = Any()

    /**
     * Subclassing CancellationException means kotlinx coroutines treat an outdated revision as
     * cancellation rather than as a failure.
     */
    class AccessTokenRevisionObsoleteException(message: String) : CancellationException(message)

    @Volatile
    private var accessToken: String? = null

    @Volatile
    private var accessTokenLoaded = false

    /**
     * Not volatile because every read and write of it happens inside accessTokenStateLock.
     */
    private var accessTokenRevision = 0L

    private val mutableAccessToken = MutableStateFlow<String?>(null)

    val accessTokenState: StateFlow<String?> = mutableAccessToken.asStateFlow()

    @Volatile
    private var activationCachedActive: Boolean = false

    @Volatile
    private var activationCachedLoaded: Boolean = false

    /** 清空本地激活缓存。 */
    fun clearCachedActivationStatus(context: Context) {
        // Memory changes before the apply write, so getCachedActivationActive returns false at
        // once, even while the disk write is still pending.
        activationCachedLoaded = true
        activationCachedActive = false
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("xyxpos_app_state", Context.MODE_PRIVATE)
        prefs.edit().remove("activation_cached_active").apply()
    }

    /** 确认准备好的Token。 */
    internal fun confirmAccessToken(
        accessToken: String?
    ): CoreAccessTokenConfirmation {
        // Raising the revision and storing the token under one lock ties each revision to its
        // token; after two confirmations, with revisions 1 and 2, a check for 1 throws.
        synchronized(accessTokenStateLock) {
            accessTokenRevision += 1L
            val revision = accessTokenRevision
            accessTokenLoaded = true

            CorePreferenceCache.accessToken = accessToken
            // Null or blank tokens publish null to observers, while the raw value is still kept in
            // accessToken.
            mutableAccessToken.value =
                accessToken.takeIf { !it.isNullOrBlank() }

            return CoreAccessTokenConfirmation(
                revision,
                accessToken
            )
        }
    }

    /** 读取缓存激活状态。 */
    fun getCachedActivationActive(context: Context): Boolean {
        // Preferences are read only on the first call, or until a save or clear sets the loaded
        // flag; later calls return the memory copy.
        if (!activationCachedLoaded) {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences("xyxpos_app_state", Context.MODE_PRIVATE)
            activationCachedActive = prefs.getBoolean("activation_cached_active", false)
            activationCachedLoaded = true
        }
        return activationCachedActive
    }

    /**
     * When invoked, runs validateOrigin and then the revision check for its confirmation; an
     * exception from either one goes to the invoker.
     */
    private class PersistConfirmedAccessTokenStored(
        private val validateOrigin: () -> Unit,
        private val confirmation: CoreAccessTokenConfirmation
    ) : () -> Unit {

        override fun invoke() {
            requireCurrent(validateOrigin, confirmation)
        }


    }

    /**
     * The function runs before the revision check, so a confirmation made while it runs still
     * fails the check.
     */
    private fun requireCurrent(function: () -> Unit, confirmation: CoreAccessTokenConfirmation) {
        function()
        requireAccessTokenRevision(revision = confirmation.revision)
    }

    /** 核对Token来源代次。 */
    fun requireAccessTokenRevision(revision: Long) {
        synchronized(accessTokenStateLock) {
            if (accessTokenRevision != revision) {
                throw AccessTokenRevisionObsoleteException(
                    "设备Token准备来源已变化 expected=$revision current=$accessTokenRevision"
                )
            }
        }
    }

    /** 保存缓存激活状态。 */
    fun saveCachedActivationStatus(context: Context) {
        activationCachedActive = true
        activationCachedLoaded = true
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("xyxpos_app_state", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("activation_cached_active", true).apply()
    }

    /**
     * commit blocks and reports whether the write succeeded; on false, the memory copy and the
     * loaded flag are left as they were.
     */
    fun saveCachedActivationStatusCommitted(
        context: Context,
        activationCachedActive: Boolean
    ): Boolean {
        val appContext = context.applicationContext

        val prefs = appContext.getSharedPreferences(
            "xyxpos_app_state",
            Context.MODE_PRIVATE
        )

        val success = prefs.edit()
            .putBoolean("activation_cached_active", activationCachedActive)
            .commit()

        if (!success) {
            return false
        }

        CorePreferenceCache.activationCachedActive = activationCachedActive
        activationCachedLoaded = true

        return true
    }

}
