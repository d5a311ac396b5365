package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import org.json.JSONObject

/**
 * Reads of the shop's database snapshot version (project code the shrinker had merged into the
 * printer SDK's XLog), from the keys MasterDataVersionStore names in core_key_value. Each read
 * checks the caller's origin and the shop scope before and after.
 */
internal object XLog {
    /** The shop's local change count; 0 before the first counted change. */
    fun localRevision(token: ShopDataScopeToken, checkCurrent: () -> Unit): Long =
        read(token, checkCurrent, MasterDataVersionStore.revisionKey(token.shopId))?.toLong() ?: 0L

    /** The snapshot version last imported and confirmed on this device, or null. */
    fun completed(token: ShopDataScopeToken, checkCurrent: () -> Unit): DatabaseSnapshotVersion? =
        read(token, checkCurrent, MasterDataVersionStore.prefix(token.shopId) + "completed")?.let {
            val version = JSONObject(it).getJSONObject("version")
            DatabaseSnapshotVersion(
                version.getInt("schema"),
                version.getLong("revision"),
                version.getLong("minimumRequestVersion"),
                version.getString("epoch"),
            )
        }

    /** The version a master exports now: schema, change count and cleanup boundary under its identity. */
    fun current(token: ShopDataScopeToken, masterIdentity: String, checkCurrent: () -> Unit): DatabaseSnapshotVersion {
        val database = CoreDatabaseManager.database
        val schema = database.openHelper.readableDatabase.version
        val revision = localRevision(token, checkCurrent)
        val minimum = MasterDataVersionStore.minimumRequestVersion(database, token)
        checkCurrent()
        return DatabaseSnapshotVersion(schema, revision, minimum, masterIdentity)
    }

    private fun read(token: ShopDataScopeToken, checkCurrent: () -> Unit, key: String): String? {
        checkCurrent()
        ShopDataScope.requireUnchanged(token)
        val value = CoreDatabaseManager.database.openHelper.readableDatabase
            .query("SELECT value FROM core_key_value WHERE `key`=?", arrayOf(key))
            .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        checkCurrent()
        ShopDataScope.requireUnchanged(token)
        return value
    }
}
