/*
 * Stores this device's LAN sync identity and the per-shop master records in one private
 * SharedPreferences file, with target holding the application Context and owner the preferences.
 * Reads fall back to defaults, while hasSavedConfig decides whether setup has finished; writes use
 * commit and return its result. Master keys include the sync environment and the shop id. A
 * pending-confirmation JSON entry whose sn and epoch match hides that master from loadMasterState,
 * and abandonFirstMasterProposal removes that entry.
 */
package retrofit2

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMasterState
import org.json.JSONObject

/**
 * The local sync device configuration (display name, device type, LAN ports) and the persisted
 * master state, kept in SharedPreferences. The library code that the first commit merged into this
 * class stands in SyncLocalConfigPrefsMergedLibraryCode (pending/).
 */
class SyncLocalConfigPrefs {
    /**
     * Saved only when the display name key exists and the stored type parses: a device_type of
     * "unknown" or "" gives false even though the key is present. The warning is logged only for
     * false.
     */
    fun hasSavedConfig(): Boolean {
        val prefs = prefs
        val hasName = prefs.contains(KEY_DISPLAY_NAME)
        val hasType = prefs.contains(KEY_DEVICE_TYPE)
        val displayName =
                prefs.getString(KEY_DISPLAY_NAME, "").orEmpty()
        val deviceType = prefs.getString(KEY_DEVICE_TYPE, "").orEmpty()

        val hasValidDeviceType = hasType && parseStoredDeviceType(deviceType) != null

        val saved = hasName && hasValidDeviceType
        if (!saved) {
            CoreLogger.w(
                    TAG,
                    "hasSavedConfig=$saved prefsName=$PREFS_NAME hasDisplayName=$hasName " +
                            "displayName=\"$displayName\" hasDeviceType=$hasType hasAssignedDeviceType=$hasValidDeviceType deviceType=\"$deviceType\" " +
                            "${if (!hasName)
                                " display_name 未写入 SharedPreferences (设备未完成同步初始化)"
                            else ""}"
            )
        }
        return saved
    }

    fun load(defaultClientId: String): SyncLocalDeviceConfig {
        val deviceSn =
                com.selvero.xyxpos.core.util.DeviceIdentifierUtils.getDeviceSn(context)
        val prefs = prefs
        // Missing, empty or whitespace-only names fall back to defaultClientId, and a stored name
        // is trimmed, so "  Till 2 " becomes "Till 2".
        val displayName =
                prefs.getString(KEY_DISPLAY_NAME, defaultClientId)
                        .orEmpty()
                        .trim()
                        .ifBlank { defaultClientId }
        // An unrecognized stored type becomes POS here, while loadDeviceTypeOrNull returns null
        // for the same value.
        val deviceType = parseStoredDeviceType(prefs.getString(KEY_DEVICE_TYPE, SyncDeviceType.POS.name))
                ?: SyncDeviceType.POS
        val lanBroadcastPort = prefs.getInt(KEY_LAN_BROADCAST_PORT, 18961)
        val lanTcpPort = prefs.getInt(KEY_LAN_TCP_PORT, 18962)
        return SyncLocalDeviceConfig(
            deviceSn,
            displayName,
            SyncChannelType.LAN,
            deviceType,
            lanBroadcastPort,
            lanTcpPort
        )
    }

    fun loadDeviceTypeOrNull(): SyncDeviceType? {
        // Because this goes through hasSavedConfig, a missing display name also gives null and
        // logs the warning.
        if (!hasSavedConfig()) {
            return null
        }
        return parseStoredDeviceType(
            prefs.getString(KEY_DEVICE_TYPE, "").orEmpty()
        )
    }

    fun saveCommitted(config: SyncLocalDeviceConfig): Boolean {
        // Every save removes the broker, topic, username and password keys, and the channel is
        // always written as LAN.
        val editor =
                prefs.edit()
                        .putString(KEY_DISPLAY_NAME, config.displayName)
                        .putString(KEY_CHANNEL_TYPE, SyncChannelType.LAN.name)
                        .remove(KEY_BROKER_URI)
                        .remove(KEY_TOPIC_PREFIX)
                        .remove(KEY_USERNAME)
                        .remove(KEY_PASSWORD)
                        .putString(KEY_DEVICE_TYPE, config.deviceType.name)
        editor.putInt(KEY_LAN_BROADCAST_PORT, config.lanBroadcastPort)
                .putInt(KEY_LAN_TCP_PORT, config.lanTcpPort)
        return editor.commit()
    }

    fun loadMasterState(shopId: Long?): SyncMasterState? {
        val prefs = prefs
        if (shopId == null) return null
        // A null shop id means there is no master; zero or a negative id throws
        // IllegalArgumentException.
        require(shopId > 0L)
        val sn = prefs.getString(masterSnKey(shopId), "").orEmpty()
        val since =
                prefs.getLong(masterSinceKey(shopId), 0L)
        // A master whose sn and since equal the pending proposal is still unconfirmed, so it is
        // reported as absent.
        if (sn.isBlank() || since <= 0L || pendingMatches(shopId, since, sn)) return null
        return SyncMasterState(
                shopId = shopId,
                masterSinceMillis = since,
                sn = sn
        )
    }

    /** 若待确认的首次主机 proposal 与 state 一致，撤销它以及与之对应的主机记录。 */
    fun abandonFirstMasterProposal(state: SyncMasterState, clear: () -> Unit): Boolean {
        val shopId = state.shopId
        val pendingSn = state.sn
        // A missing or different pending entry leaves nothing to abandon and still counts as
        // success.
        if (!pendingMatches(shopId, state.masterSinceMillis, pendingSn)) return true
        val editor = prefs.edit().remove(pendingKey(shopId))
        // The master keys are removed only if they still hold this exact proposal, so a different
        // master record stays in place.
        if (prefs.getString(masterSnKey(shopId), null) == state.sn &&
                        prefs.getLong(masterSinceKey(shopId), 0L) == state.masterSinceMillis
        ) {
            editor.remove(masterSnKey(shopId)).remove(masterSinceKey(shopId))
        }
        // 先执行清理回调，再提交 SP。
        clear()
        // If clear throws, the edits are never committed and the proposal stays pending.
        return editor.commit()
    }

    fun clearForDeviceUnbind(shopId: Long): Boolean {
        if (shopId <= 0L) return false

        // Removing device_type makes hasSavedConfig false afterwards; the display name and ports
        // are kept.
        val editor =
                prefs.edit()
                        .remove(KEY_DEVICE_TYPE)
                        .remove(masterSnKey(shopId))
                        .remove(masterSinceKey(shopId))
                        .remove(pendingKey(shopId))
        return editor.commit()
    }

    fun pendingMatches(shopId: Long, masterSinceMillis: Long, sn: String): Boolean {
        // Malformed JSON or a missing sn or epoch field throws JSONException.
        val raw = prefs.getString(pendingKey(shopId), null) ?: return false
        val json = JSONObject(raw)
        return json.getString("sn") == sn && json.getLong("epoch") == masterSinceMillis
    }

    private val prefs: SharedPreferences
        get() = owner as SharedPreferences

    companion object {
        private const val PREFS_NAME = "sync_local_device_config"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_CHANNEL_TYPE = "channel_type"
        private const val KEY_BROKER_URI = "broker_uri"
        private const val KEY_TOPIC_PREFIX = "topic_prefix"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_DEVICE_TYPE = "device_type"
        private const val KEY_LAN_BROADCAST_PORT = "lan_broadcast_port"
        private const val KEY_LAN_TCP_PORT = "lan_tcp_port"

        @JvmStatic
        fun parseStoredDeviceType(value: String?): SyncDeviceType? {
            // Matching ignores case and surrounding spaces, so " pos" matches POS; null, blank or
            // unknown names give null.
            val normalized = value.orEmpty().trim().uppercase()
            if (normalized.isBlank()) return null
            return SyncDeviceType.entries.firstOrNull { it.name == normalized }
        }

        @JvmStatic
        fun pendingKey(shopId: Long): String = "master_pending_confirmation.${CoreSyncEnvironment.current}.$shopId"

        @JvmStatic
        fun masterSnKey(shopId: Long): String = "master_sn.${CoreSyncEnvironment.current}.$shopId"

        @JvmStatic
        fun masterSinceKey(shopId: Long): String = "master_since_millis.${CoreSyncEnvironment.current}.$shopId"

        private const val TAG = "SyncLocalConfig"
    }

    /**
     * The two-argument constructor stores whatever it is given, and the context and prefs getters
     * cast these fields to Context and SharedPreferences.
     */
    @JvmField
    val target: Any?

    @JvmField
    val owner: Any?

    private val context: Context
        get() = target as Context

    constructor(target: Any?, owner: Any?) {
        this.target = target
        this.owner = owner
    }

    constructor(context: Context) {
        // Only the application context is stored, so an Activity passed in is not retained.
        val appContext = context.applicationContext
        this.target = appContext
        this.owner = appContext.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

}
