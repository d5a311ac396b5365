package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.ui.image.CorePublicFileCache
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import okhttp3.Request

/** Opens [url] (already resolved) on the backend's client while [request] and [token] are current. */
internal fun CoreNetwork.Companion.openPublicResource(
    url: String,
    request: DeviceControlRequestContext,
    token: ShopDataScopeToken,
): CorePublicResource {
    request.requireCurrent()
    ShopDataScope.requireUnchanged(token)
    val config = defaultConfig
    val client = createOkHttpClient(config, config.defaultBaseUrl) { defaultConfig }
    val response = client.newCall(Request.Builder().url(url).get().build()).execute()
    val body = response.body
    if (!response.isSuccessful || body == null) {
        response.close()
        error("PUBLIC_RESOURCE_HTTP_${response.code} url=$url")
    }
    return CorePublicResource(body.byteStream(), body.contentLength(), response::close)
}

/** Answers a RESOURCE_META or RESOURCE_CHUNK request from a cached file. */
internal fun DeviceControlRequestContext.respondWithFile(
    action: String,
    requestPayload: org.json.JSONObject,
    file: CorePublicFileCache.Resource,
): org.json.JSONObject {
    val sha256 = file.sha256
    val source = file.file
    // Staleness is checked before any file access.
    requireCurrent()
    return if (action == "RESOURCE_META") {
        org.json.JSONObject()
            .put("length", source.length())
            .put("sha256", sha256)
    } else {
        // Any action other than META or CHUNK throws IllegalStateException.
        check(action == "RESOURCE_CHUNK") { "UNKNOWN_RESOURCE_ACTION" }
        val offset = requestPayload.getLong("offset")
        val size = requestPayload.getInt("size")
        // A chunk is served only for the same content hash, an offset inside the file and a size
        // from 1 to 131072 bytes.
        check(requestPayload.getString("sha256") == sha256 && offset in 0 until source.length() && size in 1..131072)
        // The last chunk is cut to what remains.
        val data = ByteArray(minOf(size.toLong(), source.length() - offset).toInt())
        java.io.RandomAccessFile(source, "r").use { input ->
            input.seek(offset)
            input.readFully(data)
        }
        org.json.JSONObject()
            .put("offset", offset)
            .put("body", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP))
    }
}
