package com.selvero.xyxpos.core.network

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.preference.CoreSecretStorage
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The device access token: held in memory by [CorePreferenceCache] (each confirmation gets a new
 * revision), persisted encrypted by [CoreSecretStorage], and renewed ahead of expiry through
 * [renewalState].
 */
object CoreAccessTokenStore {
    private const val ACCESS_TOKEN_KEY = "core_access_token"

    /** Renewal starts this long before the token expires, or at half its lifetime if shorter. */
    private const val RENEW_BEFORE_EXPIRY_MILLIS = 5L * 60L * 1000L

    private val persistScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("CoreAccessTokenStore"))

    private val loadLock = Any()

    @Volatile
    private var loaded = false

    private val mutableRenewalState = MutableStateFlow<CoreAccessTokenRenewal?>(null)

    val accessTokenState: StateFlow<String?> get() = CorePreferenceCache.accessTokenState

    val renewalState: StateFlow<CoreAccessTokenRenewal?> = mutableRenewalState.asStateFlow()

    /** The token in memory, else the persisted one (read once); null when there is none. */
    fun getAccessToken(context: Context): String? {
        accessTokenState.value?.let { return it }
        synchronized(loadLock) {
            if (!loaded) {
                loaded = true
                val stored = runCatching {
                    CoreSecretStorage.getString(context, ACCESS_TOKEN_KEY) {}
                }.onFailure { error ->
                    CoreLogger.w("CoreAccessTokenStore", "读取设备凭据失败 ${error.javaClass.simpleName}")
                }.getOrNull()
                if (!stored.isNullOrBlank() && accessTokenState.value == null) {
                    CorePreferenceCache.confirmAccessToken(stored)
                }
            }
        }
        return accessTokenState.value
    }

    /**
     * Confirms a token issued at [issuedAtElapsedMillis] (elapsed realtime) for [expiresInSeconds]
     * and schedules its renewal; a token without a lifetime is not renewed early.
     */
    fun confirmOAuthAccessToken(
        issuedAtElapsedMillis: Long,
        expiresInSeconds: Long?,
        accessToken: String?,
    ): CoreAccessTokenConfirmation {
        val confirmation = CorePreferenceCache.confirmAccessToken(accessToken)
        loaded = true
        val lifetimeMillis = (expiresInSeconds ?: 0L) * 1000L
        mutableRenewalState.value = if (accessToken.isNullOrBlank() || lifetimeMillis <= 0L) {
            null
        } else {
            val lead = minOf(RENEW_BEFORE_EXPIRY_MILLIS, lifetimeMillis / 2L)
            CoreAccessTokenRenewal(accessToken, issuedAtElapsedMillis + lifetimeMillis - lead)
        }
        return confirmation
    }

    /** Confirms that the device holds no token any more. */
    fun confirmClearAccessToken(): CoreAccessTokenConfirmation {
        mutableRenewalState.value = null
        loaded = true
        return CorePreferenceCache.confirmAccessToken(null)
    }

    /** Drops the token from memory; the stored copy is removed by the next persisted confirmation. */
    fun clearAccessToken() {
        confirmClearAccessToken()
    }

    /**
     * Writes the confirmed token (or removes it when the confirmation holds none). [validateOrigin]
     * runs before and while the slot is held; the write is refused once a newer confirmation
     * exists. Returns false when nothing was committed.
     */
    fun persistConfirmedAccessToken(
        context: Context,
        confirmation: CoreAccessTokenConfirmation,
        validateOrigin: () -> Unit,
    ): Boolean {
        val check = {
            validateOrigin()
            CorePreferenceCache.requireAccessTokenRevision(confirmation.revision)
        }
        check()
        val token = confirmation.tokenValue
        return if (token.isNullOrBlank()) {
            CoreSecretStorage.remove(context, ACCESS_TOKEN_KEY, check)
        } else {
            CoreSecretStorage.putString(context, ACCESS_TOKEN_KEY, token, check)
        }
    }

    /** [persistConfirmedAccessToken] on the IO pool; a refused or failed write is only logged. */
    fun persistInBackground(
        context: Context,
        confirmation: CoreAccessTokenConfirmation,
        description: String,
        validateOrigin: () -> Unit,
    ) {
        val appContext = context.applicationContext
        persistScope.launch {
            try {
                if (!persistConfirmedAccessToken(appContext, confirmation, validateOrigin)) {
                    CoreLogger.w("CoreAccessTokenStore", "设备凭据未写入 $description")
                }
            } catch (obsolete: CorePreferenceCache.AccessTokenRevisionObsoleteException) {
                CoreLogger.i("CoreAccessTokenStore", "设备凭据已被更新，放弃写入 $description")
            } catch (error: Exception) {
                CoreLogger.e("CoreAccessTokenStore", "设备凭据写入失败 $description", error)
            }
        }
    }
}
