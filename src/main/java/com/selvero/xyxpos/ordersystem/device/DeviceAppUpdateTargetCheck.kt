/*
 * Confirms that the app update the sync leader offers still matches the package name, version,
 * length and SHA-256 a caller expects. It implements a four-argument function so it can be passed
 * where such a callback is wanted. Any mismatch throws CoreAppUpdateTargetChangedException, with
 * the whole leader reply in the message.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.update.CoreAppUpdateTargetChangedException
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

internal class DeviceAppUpdateTargetCheck(
    private val context: DeviceControlRequestContext,
    private val token: SyncLeaderFenceToken
) : Function4<String, String, Long, String, Unit> {
    override fun invoke(
        packageName: String,
        version: String,
        length: Long,
        sha256: String
    ) {
        context.requireCurrent()
        // invoke is not suspending, so runBlocking holds the calling thread until the leader
        // replies.
        val source = runBlocking(Dispatchers.IO) {
            captureSourceResponse(token, context)
        }
        val item = JSONObject(source.getString("manifest"))
            .getJSONArray("infoList")
            .getJSONObject(0)

        // Only the first infoList entry is compared, and the hash match ignores case, so "AB12"
        // equals "ab12".
        if (item.getString("packageName") != packageName ||
            item.getString("versionName") != version ||
            source.getLong("length") != length ||
            !source.getString("sha256").equals(sha256, ignoreCase = true)
        ) {
            throw CoreAppUpdateTargetChangedException(
                "APP_UPDATE_INSTALL_TARGET_CHANGED offer=$source version=$version length=$length sha256=$sha256"
            )
        }

        // Checked again because the context may have changed while waiting for the leader's reply.
        context.requireCurrent()
    }
}
