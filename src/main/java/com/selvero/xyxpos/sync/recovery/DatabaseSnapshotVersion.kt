/*
 * Holds a value that identifies a database snapshot by schema, revision, minimum request version
 * and epoch, with value equality and a JSON form for logs and messages.
 */
package com.selvero.xyxpos.sync.recovery

import org.json.JSONObject

internal class DatabaseSnapshotVersion(
    val schema: Int,
    val revision: Long,
    val minimumRequestVersion: Long,
    val epoch: String,
) {
    /**
     * Two versions are equal only when all four fields match; the import compares completed
     * against version with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DatabaseSnapshotVersion) return false
        if (epoch != other.epoch) return false
        if (revision != other.revision) return false
        if (schema != other.schema) return false
        return minimumRequestVersion == other.minimumRequestVersion
    }

    /**
     * Hashes the same four fields that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int {
        var result = epoch.hashCode()
        result = 31 * result + revision.hashCode()
        result = 31 * result + schema
        result = 31 * result + minimumRequestVersion.hashCode()
        return result
    }

    override fun toString(): String =
        "DatabaseSnapshotVersion(epoch=$epoch, revision=$revision, schema=$schema, minimumRequestVersion=$minimumRequestVersion)"

    /**
     * Writes all four fields under their property names.
     */
    fun json(): JSONObject = JSONObject()
        .put("epoch", epoch)
        .put("revision", revision)
        .put("schema", schema)
        .put("minimumRequestVersion", minimumRequestVersion)
}
