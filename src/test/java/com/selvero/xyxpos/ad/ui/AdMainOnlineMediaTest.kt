/*
 * Serves a 40,000-byte body from a local HttpServer on a system-chosen port and points one ALL_DAY
 * plan for this device's serial at it. It then starts AdMainActivity and turns the main looper
 * until the single playlist item's uri equals the expected cache file. Finally it checks that the
 * cached bytes match the served body and that no .part file is left in the cache folder.
 */
package com.selvero.xyxpos.ad.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import com.selvero.xyxpos.ad.data.EdgeToEdgeBase
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowEnvironment
import retrofit2.SyncLocalConfigPrefs
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

/**
 * Job 10 from the ad home's start: an online plan aimed at this device first plays from its remote
 * address while its media downloads into the shop's cache (.part, then renamed); the finished
 * download reloads the playlist, which then plays the cached file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AdMainOnlineMediaTest {
    /**
     * The bytes repeat 0 through 250 (it % 251), so a truncated or reordered download fails
     * assertArrayEquals. For example, index 251 holds 0 again.
     */
    private val media = ByteArray(40_000) { (it % 251).toByte() }
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port when
     * the URL is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/media/lunch.jpg") { exchange ->
            exchange.sendResponseHeaders(200, media.size.toLong())
            exchange.responseBody.use { it.write(media) }
        }
        start()
    }
    private val root: File = Files.createTempDirectory("ad-online").toFile()
    private var controller: ActivityController<AdMainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // stop(0) shuts the server down without waiting for open exchanges to finish.
        server.stop(0)
        ShopInfoManager.boundShopIdProvider = null
        AdRuntimePlaylistCache.cachedPlaylist = null
        ADManagerUtil.scopedCache = null
        forgetOpenedDatabase()
        root.deleteRecursively()
    }

    @Test
    fun onlineMediaIsDownloadedIntoTheShopCacheAndThenPlaysFromIt() {
        val app = RuntimeEnvironment.getApplication()
        val sn = DeviceIdentifierUtils.getDeviceSn(app)
        val storage = File(root, "sdcard").apply { mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.path)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        forgetOpenedDatabase()
        ShopInfoManager.boundShopIdProvider = { 7L }
        AdRuntimePlaylistCache.cachedPlaylist = null
        ADManagerUtil.scopedCache = null
        SyncLocalConfigPrefs(app).saveCommitted(
            SyncLocalDeviceConfig(sn, "Ad screen", SyncChannelType.LAN, SyncDeviceType.AD_DISPLAY, 18961, 18962)
        )
        val url = "http://127.0.0.1:${server.address.port}/media/lunch.jpg"
        onBackgroundThread {
            CoreDatabaseManager.init(app)
            val database = CoreDatabaseManager.getDatabase()
            database.adPlanDao().insertAll(
                listOf(AdPlanEntity(1L, null, null, null, sn, "plan 1", null, null, "ALL_DAY", null, null, true, 7L, true, 1L, null, null, null, null))
            )
            database.adMaterialDao().insertAll(
                listOf(AdMaterialEntity(11L, 1L, "Lunch", "IMAGE", url, null, 8000, null, null, null, 1, true, 7L, null, null, null, null, "v11"))
            )
        }
        // The same fileName arguments as the download target let the loop compare the item's uri
        // with this path directly.
        val cacheFile = File(app.filesDir, "advertisements/online/shop_7/" + EdgeToEdgeBase.fileName("online:11", url, "v11", false))

        controller = Robolectric.buildActivity(AdMainActivity::class.java).setup()
        val activity = controller!!.get()
        val deadline = System.currentTimeMillis() + 8_000
        // The loop keeps going while the item still points anywhere other than the cached path,
        // such as the remote URL. It gives up after 8 s, leaving the failure to the assertions.
        while (activity.uiState.value.items.singleOrNull()?.uri != cacheFile.absolutePath && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertEquals(listOf(cacheFile.absolutePath), activity.uiState.value.items.map { it.uri })
        assertArrayEquals(media, cacheFile.readBytes())
        // Checks the whole cache folder, not just the final file, for a leftover .part download.
        assertTrue(cacheFile.parentFile!!.listFiles()!!.none { it.name.endsWith(".part") })
    }
}
