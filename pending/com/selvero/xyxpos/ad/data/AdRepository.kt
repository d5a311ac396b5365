package com.selvero.xyxpos.ad.data

import android.content.Context
import android.util.Log

import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.core.data.ad.AdPlaybackSchedulePolicy
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.util.ADTargetCache
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils

import java.time.Instant
import java.util.Calendar
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

internal class AdRepository(context: Context, callback: () -> Unit) {

    internal val appContext: Context = context.applicationContext
    internal val mediaCacheRepository: AdMediaCacheRepository =
        AdMediaCacheRepository(appContext, callback)

    companion object {
        fun buildOnlineItems(
            targetCaches: List<ADTargetCache>,
            onlineJoinedPlanNames: Set<String>?,
            onlinePlanScheduleCompleteGate: Boolean
        ): List<AdDisplayItemUiState> {
            val currentDeviceSn = DeviceIdentifierUtils.cachedDeviceSn()
            val allPlans = targetCaches.flatMap { it.plans }

            val timeFiltered = allPlans.filter { cache ->
                val plan = cache.plan
                // When the gate is set, only the plan status is checked and the time window is
                // ignored.
                if (onlinePlanScheduleCompleteGate) {
                    plan.status != false
                } else {
                    val now = System.currentTimeMillis()
                    val zone = CoreTimeManager.currentShopTimeZone()
                    val playEndTime = plan.playEndTime
                    val playStartTime = plan.playStartTime
                    when {
                        plan.status == false -> false
                        plan.playType.equals("ALL_DAY", ignoreCase = true) -> true
                        playStartTime.isNullOrBlank() && playEndTime.isNullOrBlank() -> true
                        else -> {
                            // A missing start means midnight and a missing end means end of day.
                            // An unparsable time drops the plan.
                            val startSeconds = AdPlaybackSchedulePolicy.seconds(0, playStartTime)
                                ?: return@filter false
                            val endSeconds = AdPlaybackSchedulePolicy.seconds(86400, playEndTime)
                                ?: return@filter false
                            val calendar = Calendar.getInstance(zone)
                            calendar.timeInMillis = now
                            val nowSeconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                                calendar.get(Calendar.MINUTE) * 60 +
                                calendar.get(Calendar.SECOND)
                            // 结束时间早于开始时间时视为跨天时段
                            if (startSeconds <= endSeconds) {
                                nowSeconds >= startSeconds && nowSeconds < endSeconds
                            } else {
                                // For a window from 22:00 (79200) to 02:00 (7200), 23:00 and 01:00
                                // pass but 12:00 fails. The end time is always exclusive.
                                nowSeconds >= startSeconds || nowSeconds < endSeconds
                            }
                        }
                    }
                }
            }

            // Plans with a blank target are dropped. Only plans aimed at this device's serial,
            // compared case-insensitively, are kept.
            val deviceFiltered = timeFiltered.filter { cache ->
                cache.plan.targetSrc?.trim().orEmpty().let { targetSrc ->
                    targetSrc.isNotBlank() && targetSrc.equals(currentDeviceSn.trim(), ignoreCase = true)
                }
            }

            val allMaterials = deviceFiltered.flatMap { it.adMaterials }
            val activeMaterials = allMaterials.filter { it.status != false }

            return activeMaterials.mapNotNull { material ->
                val id = material.id
                val rawUrl = material.url?.takeIf { it.isNotBlank() }
                    ?: material.thumbnailUrl?.takeIf { it.isNotBlank() }

                if (rawUrl == null) {
                    null
                } else {
                    val finalUrl = PosNetworkConfig.resolveImageUrl(rawUrl) ?: rawUrl.trim()
                    val displayName = if (material.name.isNullOrBlank()) id.toString() else material.name!!
                    val type = (material.type ?: "").trim().uppercase()
                    val isVideo = type in setOf("VIDEO", "VID", "MP4", "2") || AdFileTypes.isVideo(finalUrl)

                    val durationMs = material.duration
                    val durationSeconds = when {
                        // Values of 1000 or more are read as milliseconds and values from 1 to 999
                        // as seconds. For example, 2500 becomes 2 and 800 stays 800. A missing or
                        // non-positive duration becomes 30 for video and 5 otherwise.
                        durationMs == null || durationMs <= 0 -> if (isVideo) 30 else 5
                        durationMs >= 1000 -> max(1, durationMs / 1000)
                        else -> durationMs
                    }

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

        fun List<AdDisplayItemUiState>.filterBySchedule(
            joinedPlanNames: Set<String>?
        ): List<AdDisplayItemUiState> {
            if (joinedPlanNames == null) return this
            // This matches the display name, which falls back to the material id, against the
            // joined plan names.
            val filtered = filter { it.name in joinedPlanNames }
            // An empty filter result falls back to the unfiltered list, so a schedule that matches
            // no item never blanks the screen.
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
        return (minutes.map { midnight.plusMinutes(it.toLong()) } + midnight.plusDays(1).plusMinutes(minutes.first().toLong()))
            .first { it.isAfter(current) }
            .toInstant()
            .toEpochMilli()
    }

    internal suspend fun refreshCurrentDeviceAdvertisementCache(token: ShopDataScopeToken) {
        val result = try {
            // The token is checked before and after the request, so a shop switch during the
            // request is logged as a failure.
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
