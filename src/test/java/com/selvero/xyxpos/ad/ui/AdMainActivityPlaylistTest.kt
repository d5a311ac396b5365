/*
 * Drives AdMainActivity under a paused main looper, with temporary external storage, a bound shop
 * id of 7 and a device saved as an ad display. Each test writes adConfig.txt and media into
 * Advertisements and may seed ad plans and materials on a background thread. It then starts the
 * activity and turns the looper until the UI state has items. One test checks how cached online
 * items and USB items are merged, ordered and timed. The other checks that only the current time
 * window plays and when the next reload falls due.
 */
package com.selvero.xyxpos.ad.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.ad.data.EdgeToEdgeBase
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
import java.nio.file.Files
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Job 8: the ad home builds its playlist from the local schedule (`adConfig.txt`), the USB files in
 * `Advertisements` and the cached online plans aimed at this device, and waits for the next
 * schedule boundary to load again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AdMainActivityPlaylistTest {
    private lateinit var root: File
    private lateinit var ads: File
    private var controller: ActivityController<AdMainActivity>? = null
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        root = Files.createTempDirectory("ad-home").toFile()
        val storage = File(root, "sdcard")
        ads = File(storage, "Advertisements").apply { mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.path)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // forgetOpenedDatabase runs in both setUp and tearDown, so each test's
        // CoreDatabaseManager.init comes after it.
        forgetOpenedDatabase()
        ShopInfoManager.boundShopIdProvider = { 7L }
        // Both caches are cleared here and again in tearDown, so one test's playlist cannot carry
        // into the next.
        AdRuntimePlaylistCache.cachedPlaylist = null
        ADManagerUtil.scopedCache = null
        // The page stays only on a device whose saved purpose is the ad display.
        val sn = DeviceIdentifierUtils.getDeviceSn(app)
        // The serial saved here comes from the same getDeviceSn call the first test uses to aim
        // plan 1 at this device.
        SyncLocalConfigPrefs(app).saveCommitted(
            SyncLocalDeviceConfig(sn, "Ad screen", SyncChannelType.LAN, SyncDeviceType.AD_DISPLAY, 18961, 18962)
        )
    }

    @After
    fun tearDown() {
        // The safe calls cover a test that failed before startAdHome set the controller. The idle
        // afterwards lets destroy-time work finish before the caches and database are reset.
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        ShopInfoManager.boundShopIdProvider = null
        AdRuntimePlaylistCache.cachedPlaylist = null
        ADManagerUtil.scopedCache = null
        forgetOpenedDatabase()
        root.deleteRecursively()
    }

    /**
     * Builds a plan aimed at target that carries 7L, the same value as the bound shop id. Without
     * start it is ALL_DAY; with start it is a TIME window running from start to end.
     */
    private fun plan(id: Long, target: String, start: String? = null, end: String? = null) = AdPlanEntity(
        id, null, null, null, target, "plan $id", null, null, if (start == null) "ALL_DAY" else "TIME",
        start, end, true, 7L, true, 1L, null, null, null, null,
    )

    /**
     * The 8000 appears as 8 in the expected online item. The version "v" plus the id also goes
     * into the cache file name.
     */
    private fun material(id: Long, planId: Long, name: String, url: String, type: String, sort: Int) = AdMaterialEntity(
        id, planId, name, type, url, null, 8000, null, null, null, sort, true, 7L, null, null, null, null, "v$id",
    )

    /**
     * Each argument is ((start, end), files), where each file is (name, duration), and size 1 and
     * sort 0 are fixed for every file. For example, ("00:00" to "24:00") to listOf("menu.jpg" to
     * 6) yields one schedule with one file lasting 6.
     */
    private fun writeSchedule(vararg windows: Pair<Pair<String, String>, List<Pair<String, Int>>>) {
        val schedules = windows.joinToString(",") { (window, files) ->
            val items = files.joinToString(",") { (name, duration) ->
                """{"name":"$name","size":1,"duration":$duration,"sort":0}"""
            }
            """{"startTime":"${window.first}","endTime":"${window.second}","files":[$items]}"""
        }
        // Every window goes into a single schedules array under mode online.
        File(ads, "adConfig.txt").writeText("""{"mode":"online","schedules":[$schedules]}""")
    }

    private fun startAdHome(): AdMainActivity {
        controller = Robolectric.buildActivity(AdMainActivity::class.java).setup()
        val activity = controller!!.get()
        // Waits up to 8 s of wall time for a non-empty list, idling the main looper between 10 ms
        // sleeps. On timeout it simply returns, and the test's own assertions then fail.
        val deadline = System.currentTimeMillis() + 8_000
        while (activity.uiState.value.items.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One more idle runs any work that was posted after the list was set.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun playlistJoinsCachedOnlinePlansOfThisDeviceWithTheScheduledUsbFiles() {
        val app = RuntimeEnvironment.getApplication()
        val sn = DeviceIdentifierUtils.getDeviceSn(app)
        File(ads, "menu.jpg").writeBytes(byteArrayOf(1, 2, 3))
        File(ads, "promo.mp4").writeBytes(byteArrayOf(4, 5, 6))
        // notes.txt sits in the folder but is not scheduled, and the expected list leaves it out.
        File(ads, "notes.txt").writeText("not an ad")
        writeSchedule(("00:00" to "24:00") to listOf("promo.mp4" to 12, "menu.jpg" to 0))
        val url = "https://ads.invalid/media/lunch.jpg"
        // The online image was downloaded before: its cache file stands in the shop's private cache.
        val cacheDir = File(app.filesDir, "advertisements/online/shop_7").apply { mkdirs() }
        // The name comes from the same fileName call and arguments as the expected item, so the
        // file is found as already cached and no fetch from the .invalid host is needed.
        File(cacheDir, EdgeToEdgeBase.fileName("online:11", url, "v11", false)).writeBytes(byteArrayOf(7, 7))
        onBackgroundThread {
            CoreDatabaseManager.init(app)
            val database = CoreDatabaseManager.getDatabase()
            // Plan 2 targets another serial, so its material 21 must not appear in the playlist.
            database.adPlanDao().insertAll(listOf(plan(1L, sn), plan(2L, "OTHER-SN")))
            database.adMaterialDao().insertAll(
                listOf(
                    material(11L, 1L, "Lunch", url, "IMAGE", 1),
                    material(21L, 2L, "Elsewhere", "https://ads.invalid/media/other.jpg", "IMAGE", 1),
                )
            )
        }

        val items = startAdHome().uiState.value.items

        // The expected order puts the online item first with sort 1, then the USB items with sort
        // Int.MAX_VALUE by name. menu.jpg is scheduled with duration 0, so it falls back to 5 s as
        // an image. promo.mp4 keeps its scheduled 12 and is marked as video.
        assertEquals(
            listOf(
                AdDisplayItemUiState(
                    "online:11", "Lunch", File(cacheDir, EdgeToEdgeBase.fileName("online:11", url, "v11", false)).absolutePath,
                    false, 8, "online", 1, "v11",
                ),
                // USB files named in the schedule come first, by name; their duration is the schedule's
                // when it is set, else 5 s for an image and 30 s for a video.
                AdDisplayItemUiState("usb:menu.jpg", "menu.jpg", File(ads, "menu.jpg").absolutePath, false, 5, "usb", Int.MAX_VALUE, ""),
                AdDisplayItemUiState("usb:promo.mp4", "promo.mp4", File(ads, "promo.mp4").absolutePath, true, 12, "usb", Int.MAX_VALUE, ""),
            ),
            items,
        )
    }

    @Test
    fun onlyTheCurrentWindowsFilesPlayAndTheNextBoundaryIsScheduled() {
        val zone = CoreTimeManager.currentShopTimeZone().toZoneId()
        // The windows are set relative to now in the shop's time zone. For example, at 10:30 the
        // current window is 09:30 to 11:30 and the later one is 12:30 to 13:30.
        val now = ZonedDateTime.now(zone)
        File(ads, "menu.jpg").writeBytes(byteArrayOf(1, 2, 3))
        File(ads, "promo.mp4").writeBytes(byteArrayOf(4, 5, 6))
        // The current window plays menu.jpg; promo.mp4 belongs to a later window.
        writeSchedule(
            (now.minusHours(1).format(hhmm) to now.plusHours(1).format(hhmm)) to listOf("menu.jpg" to 6),
            (now.plusHours(2).format(hhmm) to now.plusHours(3).format(hhmm)) to listOf("promo.mp4" to 9),
        )
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }

        val activity = startAdHome()

        assertEquals(listOf("usb:menu.jpg"), activity.uiState.value.items.map { it.id })
        // The page waits for the end of the current window to build the list again.
        assertTrue(activity.scheduleJob?.isActive == true)
        // The expected boundary is the current window's end: now plus 1 h, cut to the whole minute
        // because HH:mm drops seconds. For example, 10:30:45 gives 11:30:00.
        val boundary = now.plusHours(1).withSecond(0).withNano(0).toInstant().toEpochMilli()
        assertEquals(boundary, activity.repository.nextScheduleBoundaryMillis(Instant.now()))
    }
}
