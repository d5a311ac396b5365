/*
 * Describes one system install attempt of the app's own APK and carries it both ways: json writes
 * a schema-1 object whose fields parse reads back, and info rebuilds a CoreAppUpdateInfo from the
 * stored download details for a given source. The two EXTRA constants name the intent extras that
 * carry the attempt and session keys.
 */
package com.selvero.xyxpos.core.update

import org.json.JSONObject
import java.io.File

/**
 * 自身 APK 的一次系统安装 attempt。结果广播需同时匹配 attempt 与 sessionId
 * 才会更新这条记录。
 */
data class CoreAppInstallRecord(
    val packageName: String,
    val version: String,
    val path: String,
    val length: Long,
    val sha256: String,
    val scope: String?,
    val host: Boolean,
    val attempt: String,
    val sessionId: Int,
    val state: CoreAppInstallState,
    val status: Int?,
    val message: String,
) {
    /**
     * The file name passed in is the last segment of path, so "/files/update/app.apk" gives
     * "app.apk"; versionName, sha256 and source are set after construction.
     */
    fun info(source: CoreAppUpdateSource): CoreAppUpdateInfo {
        val info = CoreAppUpdateInfo(length, packageName, File(path).name)
        info.versionName = version
        info.sha256 = sha256
        info.source = source
        return info
    }

    /**
     * org.json drops a key that is put with a null value, so a null scope or status leaves the key
     * absent, which lets parse read it back as null; state is stored by its enum name.
     */
    fun json(): JSONObject {
        return JSONObject()
            .put("schema", 1)
            .put("packageName", packageName)
            .put("version", version)
            .put("path", path)
            .put("length", length)
            .put("sha256", sha256)
            .put("scope", scope)
            .put("host", host)
            .put("attempt", attempt)
            .put("sessionId", sessionId)
            .put("state", state.name)
            .put("status", status)
            .put("message", message)
    }

    companion object {
        const val EXTRA_ATTEMPT = "com.selvero.xyxpos.core.update.extra.ATTEMPT"
        const val EXTRA_SESSION = "com.selvero.xyxpos.core.update.extra.SESSION"

        /** Reads a record written by [json]; an absent scope or status reads as null. */
        @JvmStatic
        fun parse(json: JSONObject): CoreAppInstallRecord = CoreAppInstallRecord(
            packageName = json.getString("packageName"),
            version = json.getString("version"),
            path = json.getString("path"),
            length = json.getLong("length"),
            sha256 = json.getString("sha256"),
            scope = if (json.has("scope")) json.getString("scope") else null,
            host = json.getBoolean("host"),
            attempt = json.getString("attempt"),
            sessionId = json.getInt("sessionId"),
            state = CoreAppInstallState.valueOf(json.getString("state")),
            status = if (json.has("status")) json.getInt("status") else null,
            message = json.getString("message"),
        )
    }
}
