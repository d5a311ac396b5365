/*
 * Builds the ad playlist by merging media files from the public "Advertisements" folder with
 * online materials taken from the cached ad plans. loadPlaylist reads the local config and picks
 * the schedule window that is open now. It then builds the USB items and returns only those in
 * offline mode. Otherwise it builds the online items and maps remote URLs to files in a private
 * per-shop cache. There it migrates legacy copies, deletes stray files and starts downloads for
 * missing ones. The ShopDataScope token captured at the start is rechecked between steps, and
 * download state shared with AdMediaCacheRepository is guarded by its downloadLock.
 */
package com.selvero.xyxpos.ad.data

import android.content.Context
import android.os.Environment
import android.util.Log

import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.core.data.ad.AdPlaybackSchedulePolicy
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.ADTargetCache
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils

import java.io.File
import java.time.Instant
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

/**
 * The callback is only handed to the media cache repository, which owns downloads and the shared
 * cache state used by loadPlaylist.
 */
internal class AdRepository(context: Context, callback: () -> Unit) {

    /**
     * The application context is kept rather than the caller's, so the repository does not hold on
     * to an Activity.
     */
    internal val appContext: Context = context.applicationContext
    internal val mediaCacheRepository: AdMediaCacheRepository =
        AdMediaCacheRepository(appContext, callback)

    companion object {
        // Flattens the plans of every target cache and keeps those passing the time gate whose
        // targetSrc matches this device. Each active material with a usable URL becomes one item.
        // When onlinePlanScheduleCompleteGate is true, only plans with status false are dropped,
        // so every plan is used whatever the time. loadPlaylist uses that mode to decide which
        // files to cache, and the false mode for what plays now.
        fun buildOnlineItems(
            targetCaches: List<ADTargetCache>,
            onlineJoinedPlanNames: Set<String>?,
            onlinePlanScheduleCompleteGate: Boolean
        ): List<AdDisplayItemUiState> {
            val currentDeviceSn = DeviceIdentifierUtils.cachedDeviceSn()
            val allPlans = targetCaches.flatMap { it.plans }

            val timeFiltered = allPlans.filter { cache ->
                val plan = cache.plan
                if (onlinePlanScheduleCompleteGate) {
                    plan.status != false
                } else {
                    val now = System.currentTimeMillis()
                    val zone = CoreTimeManager.currentShopTimeZone()
                    val playEndTime = plan.playEndTime
                    val playStartTime = plan.playStartTime
                    when {
                        plan.status == false -> false
                        // All-day plans, and plans with neither a start nor an end time, always
                        // pass; a null from AdPlaybackSchedulePolicy.seconds drops the plan.
                        plan.playType.equals("ALL_DAY", ignoreCase = true) -> true
                        playStartTime.isNullOrBlank() && playEndTime.isNullOrBlank() -> true
                        else -> {
                            val startSeconds = AdPlaybackSchedulePolicy.seconds(0, playStartTime)
                                ?: return@filter false
                            val endSeconds = AdPlaybackSchedulePolicy.seconds(86400, playEndTime)
                                ?: return@filter false
                            val calendar = Calendar.getInstance(zone)
                            calendar.timeInMillis = now
                            // Seconds since midnight in the shop's zone; for example 13:05:20
                            // gives 47120.
                            val nowSeconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                                calendar.get(Calendar.MINUTE) * 60 +
                                calendar.get(Calendar.SECOND)
                            // 结束时间早于开始时间时视为跨天时段
                            if (startSeconds <= endSeconds) {
                                nowSeconds >= startSeconds && nowSeconds < endSeconds
                            } else {
                                // For a window from 22:00 (79200) to 02:00 (7200), 23:00 (82800)
                                // passes by the first test and 01:00 (3600) by the second.
                                nowSeconds >= startSeconds || nowSeconds < endSeconds
                            }
                        }
                    }
                }
            }

            // A plan with a missing or blank targetSrc never matches; the comparison trims both
            // sides and ignores case.
            val deviceFiltered = timeFiltered.filter { cache ->
                cache.plan.targetSrc?.trim().orEmpty().let { targetSrc ->
                    targetSrc.isNotBlank() && targetSrc.equals(currentDeviceSn.trim(), ignoreCase = true)
                }
            }

            val allMaterials = deviceFiltered.flatMap { it.adMaterials }
            val activeMaterials = allMaterials.filter { it.status != false }

            return activeMaterials.mapNotNull { material ->
                val id = material.id
                // The main url is preferred and thumbnailUrl is the fallback; a material with
                // neither is skipped.
                val rawUrl = material.url?.takeIf { it.isNotBlank() }
                    ?: material.thumbnailUrl?.takeIf { it.isNotBlank() }

                if (rawUrl == null) {
                    null
                } else {
                    val finalUrl = PosNetworkConfig.resolveImageUrl(rawUrl) ?: rawUrl.trim()
                    val displayName = if (material.name.isNullOrBlank()) id.toString() else material.name!!
                    val type = (material.type ?: "").trim().uppercase()
                    // A material counts as video if its type code says so or AdFileTypes
                    // recognises the resolved URL.
                    val isVideo = type in setOf("VIDEO", "VID", "MP4", "2") || AdFileTypes.isVideo(finalUrl)

                    val durationMs = material.duration
                    // Durations of 1000 or more are read as milliseconds, e.g. 4500 gives 4.
                    // Values from 1 to 999 are kept as seconds, e.g. 15 stays 15. Missing or
                    // non-positive values default to 30 for video and 5 otherwise.
                    val durationSeconds = when {
                        durationMs == null || durationMs <= 0 -> if (isVideo) 30 else 5
                        durationMs >= 1000 -> max(1, durationMs / 1000)
                        else -> durationMs
                    }

                    // Materials without a sort order sort after all ordered ones.
                    val sortOrder = material.sortOrder ?: Int.MAX_VALUE
                    val updateTime = material.updateTime ?: ""

                    AdDisplayItemUiState(
                        id = "online:$id",
                        name = displayName,
                        uri = finalUrl,
                        isVideo = isVideo,
                        durationSeconds = durationSeconds,
                        source = "online",
                        sortOrder = sortOrder,
                        cacheVersion = updateTime
                    )
                }
            }.filterBySchedule(onlineJoinedPlanNames)
                .distinctBy { it.id }
        }

        // A null set returns the list unchanged. Otherwise it keeps the items whose name is in the
        // set. If nothing matches, the whole list is returned rather than an empty one, so an
        // unmatched schedule does not blank playback.
        fun List<AdDisplayItemUiState>.filterBySchedule(
            joinedPlanNames: Set<String>?
        ): List<AdDisplayItemUiState> {
            if (joinedPlanNames == null) return this
            val filtered = filter { it.name in joinedPlanNames }
            return filtered.ifEmpty { this }
        }
    }

    /**
     * The next moment (epoch millis) after [now] at which a window of the local schedule starts or
     * ends, in the shop's time zone; null without a readable schedule.
     */
    fun nextScheduleBoundaryMillis(now: Instant): Long? {
        if (!Okio.canAccessPublicFiles(appContext)) return null
        val config = `GlideBuilder$1`.readLocalConfig() ?: return null
        val minutes = config.schedules
            .flatMap { listOf(WindowCompat.parseMinuteOfDay(it.startTime), WindowCompat.parseMinuteOfDay(it.endTime)) }
            .filterNotNull()
            .map { it % 1440 }
            .toSortedSet()
        if (minutes.isEmpty()) return null
        val zone = CoreTimeManager.currentShopTimeZone().toZoneId()
        val current = now.atZone(zone)
        val midnight = current.toLocalDate().atStartOfDay(zone)
        // Tomorrow's earliest boundary is appended, so first always finds one. For schedules
        // 08:00–12:00 and 22:00–02:00 at 23:00, today's 02:00, 08:00, 12:00 and 22:00 are all
        // past, so tomorrow's 02:00 is returned.
        return (minutes.map { midnight.plusMinutes(it.toLong()) } + midnight.plusDays(1).plusMinutes(minutes.first().toLong()))
            .first { it.isAfter(current) }
            .toInstant()
            .toEpochMilli()
    }

    /**
     * The token is checked before and after the request. Any failure, including a shop change, is
     * only logged, so the caller carries on with cached data. Cancellation is rethrown so the
     * coroutine still stops.
     */
    internal suspend fun refreshCurrentDeviceAdvertisementCache(token: ShopDataScopeToken) {
        val result = try {
            ShopDataScope.requireUnchanged(token)
            OrderSyncBridge.requestLatestAdvertisementData()
            Result.success(ShopDataScope.requireUnchanged(token))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        result.exceptionOrNull()?.let {
            Log.w("AdRepository", "广告后台刷新异常 shopId=${token.shopId}", it)
        }
    }

}

/**
 * Failures from the require, check and requireUnchanged calls below are not caught, so they reach
 * the caller.
 */
internal suspend fun AdRepository.loadPlaylist(
    refreshFromBackend: Boolean
): List<AdDisplayItemUiState> {
    val generation = ShopDataScope.captureToken()
    val canReadPublicFiles = Okio.canAccessPublicFiles(appContext)
    val local = if (canReadPublicFiles) `GlideBuilder$1`.readLocalConfig() else null
    // Names of the files in the first schedule open now. This is null when there is no config, no
    // open schedule or no named file, and null means no name filtering.
    val requestedActivePaths = local
        ?.let { config ->
            val calendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone())
            // Minute of day; 14:30 gives 870.
            val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
            config.schedules.firstOrNull { schedule ->
                val start = WindowCompat.parseMinuteOfDay(schedule.startTime) ?: return@firstOrNull false
                val end = WindowCompat.parseMinuteOfDay(schedule.endTime) ?: return@firstOrNull false
                // A schedule whose end is before its start runs past midnight
                if (end < start) now >= start || now < end else now in start until end
            }
        }
        ?.files
        ?.mapNotNull { it.name.takeIf(String::isNotBlank) }
        ?.toSet()
        ?.takeIf(Set<String>::isNotEmpty)
    val usbItems = if (!canReadPublicFiles) emptyList() else {
        val configsByName = (local?.schedules ?: emptyList())
            .flatMap { schedule -> schedule.files }
            .associateBy { file -> file.name }
        // Only files that AdFileTypes accepts as media are listed. A positive duration from the
        // config wins; otherwise images get 5 seconds and other media 30.
        val items = (File(Environment.getExternalStorageDirectory(), "Advertisements").listFiles() ?: emptyArray())
            .filter { file -> AdFileTypes.isMedia(file) }
            .map { file ->
                AdDisplayItemUiState(
                    id = "usb:${file.name}",
                    name = file.name,
                    uri = file.absolutePath,
                    isVideo = AdFileTypes.isVideo(file.name),
                    durationSeconds = configsByName[file.name]?.takeIf { it.duration > 0 }?.duration
                        ?: if (AdFileTypes.isImage(file.name)) 5 else 30,
                    source = "usb",
                    sortOrder = Int.MAX_VALUE,
                    cacheVersion = ""
                )
            }
        // Files named in the config come first (false sorts before true), then all files by name.
        with(AdRepository) { items.filterBySchedule(requestedActivePaths) }
            .sortedWith(compareBy<AdDisplayItemUiState> { configsByName[it.name] == null }.thenBy { it.name })
    }
    // With no config, mode is null and the comparison is false, so the online path is taken.
    if (local?.mode.equals("offline", ignoreCase = true)) {
        ShopDataScope.requireUnchanged(generation)
        return usbItems
    }
    if (refreshFromBackend) refreshCurrentDeviceAdvertisementCache(generation)
    val cacheList = ADManagerUtil.peekCacheList()
        ?: ADManagerUtil.refreshCache()
    val cacheRepository = mediaCacheRepository
    // Built with the complete gate and no name filter, so files for every enabled plan are cached
    // and kept, not only those playing now.
    val rebuiltOnlineItems = AdRepository.buildOnlineItems(cacheList, null, true)
    ShopDataScope.requireUnchanged(generation)
    check(!cacheRepository.closed.get()) { "\u5e7f\u544a\u7d20\u6750\u7f13\u5b58\u4ed3\u5e93\u5df2\u5173\u95ed" }
    val shopId = generation.shopId
    require(shopId > 0L) { "\u5e7f\u544a\u7f13\u5b58\u7f3a\u5c11\u771f\u5b9e\u5e97\u94fa" }
    val cacheDir = File(cacheRepository.context.applicationContext.filesDir, "advertisements/online/shop_$shopId")
    check(cacheDir.isDirectory || cacheDir.mkdirs()) {
        "\u5e7f\u544a\u79c1\u6709\u7f13\u5b58\u76ee\u5f55\u65e0\u6cd5\u521b\u5efa path=${cacheDir.absolutePath}"
    }
    // This list runs parallel to rebuiltOnlineItems by index. It holds null for items whose uri is
    // not http or https, which are used as they are.
    val cacheFiles = rebuiltOnlineItems.map { item ->
        if (item.uri?.startsWith("http://", ignoreCase = true) != true && item.uri?.startsWith("https://", ignoreCase = true) != true) {
            return@map null
        }
        val target = File(cacheDir, EdgeToEdgeBase.fileName(item.id, item.uri.orEmpty(), item.cacheVersion, item.isVideo))
        if (!AdMediaCacheRepository.isCompleteCacheFile(target)) {
            require(generation.shopId > 0L)
            // Move a complete file from the old public cache folder into the private cache
            val legacy = File(
                File(Environment.getExternalStorageDirectory(), "Advertisements/online/shop_${generation.shopId}"),
                target.name
            )
            if (AdMediaCacheRepository.isCompleteCacheFile(legacy)) {
                // The copy goes to a uniquely named .part file and is renamed only after its
                // length matches. The shop check runs before the rename, so a shop change discards
                // the copy. Errors are logged and the file is left for a download.
                val temp = File(target.parentFile, "${target.name}.${UUID.randomUUID()}.part")
                try {
                    legacy.copyTo(temp)
                    ShopDataScope.requireUnchanged(generation)
                    check(temp.length() == legacy.length() && temp.length() > 0L) {
                        "\u65e7\u5e7f\u544a\u7f13\u5b58\u8fc1\u79fb\u4e0d\u5b8c\u6574 source=$legacy target=$target"
                    }
                    check(temp.renameTo(target)) {
                        "\u65e7\u5e7f\u544a\u7f13\u5b58\u8fc1\u79fb\u63d0\u4ea4\u5931\u8d25 source=$legacy target=$target"
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CoreLogger.e(
                        "AdMediaCacheRepository",
                        "\u65e7\u5e7f\u544a\u7f13\u5b58\u8fc1\u79fb\u5931\u8d25 source=$legacy target=$target token=$generation",
                        e
                    )
                } finally {
                    // After a successful rename the temp file no longer exists, so this only
                    // removes a failed copy.
                    if (temp.exists()) temp.delete()
                }
            }
        }
        target
    }
    val expectedPaths = cacheFiles.mapNotNull { it?.absolutePath }.toSet()
    cacheRepository.expectedCacheScope = AdMediaCacheRepository.ExpectedCacheScope(generation, expectedPaths)
    // The snapshot is taken under the lock, so files that downloads are still writing are not
    // deleted below.
    val activeTempPaths = synchronized(cacheRepository.downloadLock) {
        cacheRepository.activeTempPaths.toSet()
    }
    // Unfinished downloads are only removed once they are older than a day
    val stalePartBefore = System.currentTimeMillis() - 86400000L
    (cacheDir.listFiles() ?: emptyArray())
        .filter { file ->
            file.isFile && file.absolutePath !in expectedPaths && file.absolutePath !in activeTempPaths &&
                (!file.name.endsWith(".part") || file.lastModified() < stalePartBefore)
        }
        .forEach { it.delete() }
    // A non-empty cache file replaces the remote uri. Otherwise the remote item is kept and a
    // download starts unless one is in flight for that path. The job is created lazily and put in
    // the map under the lock before it starts, so concurrent loads cannot launch a second
    // download.
    val onlineItemsWithCache = rebuiltOnlineItems.mapIndexed { index, item ->
        val cacheFile = cacheFiles[index] ?: return@mapIndexed item
        val uri = if (cacheFile.isFile && cacheFile.length() > 0L) cacheFile.absolutePath else item.uri
        if (uri == item.uri) {
            val absolutePath = cacheFile.absolutePath
            synchronized(cacheRepository.downloadLock) {
                if (!cacheRepository.closed.get() &&
                    !AdMediaCacheRepository.isCompleteCacheFile(cacheFile) &&
                    !cacheRepository.inFlightDownloads.containsKey(absolutePath)
                ) {
                    val job = cacheRepository.repositoryScope.launch(start = CoroutineStart.LAZY) {
                        cacheRepository.downloadToCache(cacheFile, item, generation, absolutePath)
                    }
                    cacheRepository.inFlightDownloads[absolutePath] = job
                    job.start()
                }
            }
            item
        } else {
            AdDisplayItemUiState(
                id = item.id,
                name = item.name,
                uri = uri,
                isVideo = item.isVideo,
                durationSeconds = item.durationSeconds,
                source = item.source,
                sortOrder = item.sortOrder,
                cacheVersion = item.cacheVersion
            )
        }
    }
    ShopDataScope.requireUnchanged(generation)
    val cachedItemById = onlineItemsWithCache.associateBy { it.id }
    // The time-gated build, filtered by the open schedule, decides what plays now; entries with a
    // matching id take the cached path found above.
    val onlineItems = AdRepository.buildOnlineItems(cacheList, requestedActivePaths, false).map { item ->
        cachedItemById[item.id] ?: item
    }
    // Online items are placed before USB items.
    val result = onlineItems + usbItems
    ShopDataScope.requireUnchanged(generation)
    return result
}
