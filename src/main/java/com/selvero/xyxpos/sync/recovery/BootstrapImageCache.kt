/*
 * Maps image keys to hashed file names and trims a shop's transferred-image directory so it
 * matches the goods covers stored for that shop. prune reads the covers, rebuilds index.json from
 * the images on disk, reloads the index, then deletes hashed files that no cover needs. The token
 * is checked before each of these stages.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import com.selvero.xyxpos.core.ui.image.TransferredImageIndexLoader
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import kotlin.text.toHexString

object BootstrapImageCache {
    /**
     * Hashes the UTF-8 key with SHA-256 and writes it as lowercase hex, so every name is 64 hex
     * characters plus ".img". That is the form the cleanup regex in prune matches.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun imageName(key: String): String = MessageDigest.getInstance("SHA-256")
        .digest(key.toByteArray(Charsets.UTF_8))
        .toHexString() + ".img"

    suspend fun prune(token: ShopDataScopeToken): Set<String> {
        ShopDataScope.requireUnchanged(token)
        val context = checkNotNull(CoreDatabaseManager.applicationContext)
        val directory = CoreTransferredImages.directory(context, token.shopId).also { it.mkdirs() }
        val database = CoreDatabaseManager.database.openHelper.readableDatabase
        // Null and empty covers are excluded. DISTINCT and the set keep one entry per cover value.
        val values = buildSet {
            database.query(
                "SELECT DISTINCT cover FROM goods_info WHERE dept_id=? AND cover IS NOT NULL AND cover<>''",
                arrayOf(token.shopId)
            ).use { cursor ->
                while (cursor.moveToNext()) add(cursor.getString(0))
            }
        }
        // Index only the covers whose image file is present and non-empty
        val index = JSONObject()
        values.forEach { value ->
            val name = imageName(value)
            val file = File(directory, name)
            if (file.isFile && file.length() > 0L) index.put(value, name)
        }
        // Write to a pending file first, then swap it in as the live index
        val pending = File(directory, "index.pending")
        try {
            pending.writeText(index.toString(), Charsets.UTF_8)
            // The token is checked again after the write, so index.json is not replaced if the
            // scope changed while the pending file was being written.
            ShopDataScope.requireUnchanged(token)
            check(pending.renameTo(File(directory, "index.json")))
            TransferredImageIndexLoader.restore(context, token)
        } finally {
            // A successful rename leaves no pending file, so this only removes one left behind
            // when the write, the check or the rename failed.
            pending.delete()
        }
        // Delete image files in this directory that no cover refers to any more
        val expected = values.mapTo(hashSetOf(), ::imageName)
        directory.listFiles().orEmpty().forEach { file ->
            ShopDataScope.requireUnchanged(token)
            // Only files named like hashed images, including leftover ".img.pending" files, can be
            // deleted. The canonical parent check limits deletion to files that are really inside
            // this directory.
            if (
                file.isFile &&
                file.name.matches(Regex("[a-f0-9]{64}\\.img(?:\\.pending)?")) &&
                file.name !in expected &&
                file.canonicalFile.parentFile == directory.canonicalFile
            ) check(file.delete()) {
                "无法删除无引用图片 shopId=${token.shopId} path=$file"
            }
        }
        // Returns every cover value found, whether or not its image file exists.
        return values
    }
}
