/*
 * Keeps a customer-facing presentation on a secondary display in step with the page that currently
 * owns it. Pages hand content to renderSourceOnMain, which stores it as lastSourcePayload and,
 * unless the owner is paused, maps it through payloadForMode into lastRenderedPayload, swapping in
 * advertisement content when nothing else is to be shown. reconnectPresentation and
 * applyCurrentMode then reuse the showing presentation, create a new one, or dismiss it when
 * combined mode leaves order-type screens to system mirroring. Display, language and ad-cache
 * listeners, registered once by prepareAndInit, re-run these paths when hardware, language or
 * cached ads change. Most entry points move their state changes onto the main thread through
 * runOnMain, and nothing is shown until prepareAndInit has set displayMonitoringActive.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Display
import com.selvero.xyxpos.ad.data.EdgeToEdgeBase
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.io.File
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

object CustomerDisplayManager {
    /**
     * Held weakly so this process-wide object does not keep a finished page alive; once cleared,
     * reconnectPresentation does nothing until a new context is bound.
     */
    internal var ownerContextReference: WeakReference<Context>? = null
    internal var registeredDisplayManager: DisplayManager? = null
    internal var currentOwner: String? = null
    /**
     * When this equals currentOwner the owner is paused: renderSourceOnMain only records payloads,
     * and activePayloadForCurrentOwner answers IDLE, which payloadForMode turns into ads.
     */
    internal var stoppedOwner: String? = null
    internal var presentation: CustomerDisplayPresentation? = null
    /**
     * These flags make each registration happen at most once per process.
     */
    internal var displayListenerRegistered = false
    internal var languageListenerRegistered = false
    internal var adCacheListenerRegistered = false
    /**
     * Set only by prepareAndInit; until then reconnectPresentation returns immediately.
     */
    internal var displayMonitoringActive = false
    /**
     * Written on the IO dispatcher, so volatile keeps the once-only mode read visible to other
     * threads.
     */
    @Volatile
    private var contentModePrepared = false
    internal var displayLanguage: AppLanguage = AppLanguage.ENGLISH
    /**
     * Raw content last handed in by a page, kept even while paused so it can be replayed.
     */
    internal var lastSourcePayload = CustomerDisplayPayload()
    /**
     * What was actually sent to the presentation after the content-mode mapping.
     */
    internal var lastRenderedPayload = CustomerDisplayPayload()

    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stored as one value so the same listener instance is the one added to the ad cache
     * listeners.
     */
    internal val adCacheChangeListener = ::handleAdCacheChanged
    /**
     * A language change forces a new presentation, because applyCurrentMode only reuses one whose
     * displayLanguage matches.
     */
    internal val languageChangedListener: (AppLanguage) -> Unit = { language ->
        runOnMain {
            displayLanguage = language
            reconnectPresentation()
        }
    }

    // (detection completed, display hardware available)
    internal val _capabilityState = MutableStateFlow(
        CustomerDisplayCapabilityState(
            false,
            false
        )
    )
    /**
     * Starts as (false, false); the first field turns true once a DisplayManager has been
     * registered.
     */
    val capabilityState: StateFlow<CustomerDisplayCapabilityState> = _capabilityState.asStateFlow()

    /**
     * Compared against the lowercased URL with any query string removed.
     */
    private val VIDEO_SUFFIXES = listOf(".mp4", ".mov", ".m4v", ".avi", ".webm")
    /**
     * Matches H:MM or HH:MM with optional seconds, e.g. "8:30" or "23:59:59", anywhere in the
     * text.
     */
    private val TIME_PATTERN = Regex("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?")

    /**
     * Callbacks arrive on mainHandler, so they touch the shared state on the main thread.
     */
    internal val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            refreshCapabilityState()
            reconnectPresentation()
        }

        override fun onDisplayRemoved(displayId: Int) {
            refreshCapabilityState()
            val owner = currentOwner
            if (presentation?.display?.displayId == displayId) {
                dismissPresentation(closeOwner = false)
            }
            // Shows on another remaining display if one exists, otherwise reconnectPresentation
            // dismisses.
            reconnectPresentation(owner)
        }

        // Only a change to the display currently in use rebuilds the presentation, so it is
        // recreated against the updated display.
        override fun onDisplayChanged(displayId: Int) {
            refreshCapabilityState()
            if (presentation?.display?.displayId == displayId) {
                val owner = currentOwner
                dismissPresentation(closeOwner = false)
                reconnectPresentation(owner)
            }
        }
    }

    /**
     * The IO phase prepares settings and the ad cache before the main phase binds the owner,
     * registers listeners and shows content, so the first render already sees the cached mode and
     * ads.
     */
    suspend fun prepareAndInit(context: Context, owner: String) {
        withContext(Dispatchers.IO) {
            if (!contentModePrepared) {
                CustomerDisplaySettingsStore.readMode(context)
                contentModePrepared = true
            }
            try {
                prepareLocalAdvertisementCache()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                CoreLogger.w("CustomerDisplay", "客显广告缓存准备失败: ${error.message.orEmpty()}")
                runCatching { ADManagerUtil.refreshCache() }.onFailure { restoreError ->
                    CoreLogger.w("CustomerDisplay", "客显本地广告缓存恢复失败: ${restoreError.message.orEmpty()}")
                }
            }
        }
        withContext(Dispatchers.Main.immediate) {
            ownerContextReference = WeakReference(context)
            // Re-initialising a paused owner lifts its pause so its content renders again.
            if (stoppedOwner == owner) {
                stoppedOwner = null
            }
            currentOwner = owner
            displayMonitoringActive = true
            registerLanguageListener()
            registerDisplayListener(context)
            registerAdCacheListener()
            reconnectPresentation(owner)
        }
    }

    /**
     * The device serial lookup runs on IO first; the cache is then refreshed unless it is already
     * scoped to the current shop, and a null shop id always leads to a refresh.
     */
    private suspend fun prepareLocalAdvertisementCache() {
        withContext(Dispatchers.IO) {
            DeviceIdentifierUtils.cachedDeviceSn()
        }
        val shopId = ShopDataScope.currentShopIdOrNull()
        // The cache already belongs to the current shop, nothing to reload.
        if (shopId != null && ADManagerUtil.scopedCache?.shopId == shopId) return
        ADManagerUtil.refreshCache()
    }

    /**
     * Binds [ownerToken]'s page as the display's owner; a returning owner's stop is lifted, so its
     * content renders again.
     */
    fun bindOwnerContext(activity: Context, ownerToken: String) {
        runOnMain {
            ownerContextReference = WeakReference(activity)
            if (stoppedOwner == ownerToken) {
                stoppedOwner = null
            }
            currentOwner = ownerToken
        }
    }

    /**
     * Pauses [ownerToken]'s content while it still owns the display: the owner stays, its latest
     * content is kept for the replay on resume, and ads show meanwhile.
     */
    fun pauseOwner(ownerToken: String) {
        // Leaves lastSourcePayload untouched for replay; with stoppedOwner set, reconnecting
        // renders the IDLE payload, which becomes ads.
        runOnMain {
            if (currentOwner == ownerToken) {
                stoppedOwner = ownerToken
                reconnectPresentation(ownerToken)
            }
        }
    }

    /**
     * Clears the display for a stopping page that still owns it and was not paused already; a
     * newer owner is left alone.
     */
    fun clearIfOwnedAndNotStopped(ownerToken: String) {
        runOnMain {
            // Rendering must come before marking stopped, because renderSourceOnMain returns early
            // once stoppedOwner equals the owner; the IDLE payload also replaces
            // lastSourcePayload, so a later replay shows ads rather than older content.
            if (currentOwner == ownerToken && stoppedOwner != ownerToken) {
                renderSourceOnMain(CustomerDisplayPayload(mode = CustomerDisplayMode.IDLE, title = "", subtitle = ""))
                stoppedOwner = ownerToken
            }
        }
    }

    /**
     * On resume: the owner's stop is lifted and its last content shown again on a presentation
     * that is still up; otherwise the current mode is applied afresh.
     */
    fun replayLastOrApply(ownerToken: String) {
        if (stoppedOwner == ownerToken) {
            stoppedOwner = null
        }
        currentOwner = ownerToken
        val currentPresentation = presentation
        // A showing presentation just receives the stored content; otherwise the whole mode is
        // applied through reconnectPresentation.
        if (currentPresentation != null && currentPresentation.isShowing) {
            renderSourceOnMain(lastSourcePayload)
        } else {
            reconnectPresentation(ownerToken)
        }
    }

    /** Releases the display when the owning page is destroyed; a newer owner is left alone. */
    fun dismissFullscreen(ownerToken: String) {
        runOnMain {
            if (currentOwner == ownerToken) {
                dismissPresentation(closeOwner = true)
            }
            // Cleared whether or not the token still owns the display, so a reused token is not
            // treated as paused.
            if (stoppedOwner == ownerToken) {
                stoppedOwner = null
            }
        }
    }

    /**
     * IDLE has no content of its own; payloadForMode turns it into advertisement content.
     */
    fun showIdle() {
        val payload = CustomerDisplayPayload(mode = CustomerDisplayMode.IDLE, title = "", subtitle = "")
        runOnMain {
            renderSourceOnMain(payload)
        }
    }

    private fun registerLanguageListener() {
        if (languageListenerRegistered) return
        LanguageManager.addLanguageChangedListener(languageChangedListener)
        languageListenerRegistered = true
    }

    /**
     * Re-renders the stored content so newly cached ads are picked up on the next mapping.
     */
    private fun handleAdCacheChanged() {
        runOnMain {
            renderSourceOnMain(lastSourcePayload)
        }
    }

    private fun registerDisplayListener(context: Context) {
        if (displayListenerRegistered) return
        // Uses the application context when available; if the service is missing, nothing is
        // registered and the flag stays false, so a later call can retry.
        val displayManager = (context.applicationContext ?: context)
            .getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return
        registeredDisplayManager = displayManager
        // registeredDisplayManager must be set before refreshCapabilityState, which returns early
        // without it.
        displayListenerRegistered = true
        refreshCapabilityState()
        displayManager.registerDisplayListener(displayListener, mainHandler)
    }

    private fun registerAdCacheListener() {
        if (adCacheListenerRegistered) return
        adCacheListenerRegistered = true
        ADManagerUtil.cacheChangeListeners.add(adCacheChangeListener)
    }

    private fun refreshCapabilityState() {
        val displayManager = registeredDisplayManager ?: return
        // The first field is always true here; the second is true when a non-default display
        // exists.
        _capabilityState.value = CustomerDisplayCapabilityState(
            true,
            findPresentationDisplay(displayManager) != null
        )
    }

    /**
     * Does nothing unless monitoring is active and the owner context is still alive; with no
     * secondary display the presentation is dismissed.
     */
    internal fun reconnectPresentation(owner: String? = currentOwner) {
        if (!displayMonitoringActive) return
        val appContext = ownerContextReference?.get() ?: return
        val display = findPresentationDisplay(appContext)
        if (display == null) {
            dismissPresentation(closeOwner = false)
            return
        }
        applyCurrentMode(appContext, display, owner)
    }

    internal fun showPresentation(context: Context, display: Display, owner: String?) = applyCurrentMode(context, display, owner)

    private fun applyCurrentMode(context: Context, display: Display, owner: String?) {
        // A mode not yet read from settings defaults to COMBINED_CONTENT.
        val mode = CustomerDisplaySettingsStore.cachedMode ?: CustomerDisplayContentMode.COMBINED_CONTENT
        val sourcePayload = activePayloadForCurrentOwner()
        lastRenderedPayload = payloadForMode(mode, sourcePayload)

        // Under mirroring no presentation is kept; only the owner is recorded.
        if (shouldUseSystemMirroring(mode, sourcePayload)) {
            dismissPresentation(closeOwner = false)
            currentOwner = owner
            return
        }

        val currentPresentation = presentation
        // Reuse needs the same display, a showing presentation and a matching language; otherwise
        // the old one is dismissed and a new one created.
        if (
            currentPresentation != null &&
            currentPresentation.display.displayId == display.displayId &&
            currentPresentation.isShowing &&
            currentPresentation.displayLanguage == displayLanguage
        ) {
            currentOwner = owner
            currentPresentation.render(lastRenderedPayload)
            return
        }

        dismissPresentation(closeOwner = false)
        createPresentation(context, display, owner)
    }

    internal fun shouldUseSystemMirroring(
        mode: CustomerDisplayContentMode,
        payload: CustomerDisplayPayload
    ): Boolean {
        // Only COMBINED_CONTENT mirrors: COMBINED_CONTENT with PAYMENT gives true, while
        // ORDER_ONLY with PAYMENT gives false and renders on the presentation.
        if (mode != CustomerDisplayContentMode.COMBINED_CONTENT) return false
        return payload.mode in setOf(
            CustomerDisplayMode.ORDER,
            CustomerDisplayMode.SETTLEMENT,
            CustomerDisplayMode.PAYMENT,
            CustomerDisplayMode.MEMBER_SCAN_LOGIN,
            CustomerDisplayMode.MEMBER_INFO
        )
    }

    private fun createPresentation(context: Context, display: Display, owner: String?) {
        runCatching {
            val customerPresentation = CustomerDisplayPresentation(context, display, displayLanguage)
            // Assigned before show so that, if show or render throws, dismissPresentation in
            // onFailure dismisses and clears this instance.
            presentation = customerPresentation
            currentOwner = owner
            customerPresentation.show()
            customerPresentation.render(lastRenderedPayload)
        }.onFailure { error ->
            CoreLogger.w("CustomerDisplay", "副屏初始化失败: ${error.message.orEmpty()}")
            dismissPresentation(closeOwner = false)
        }
    }

    internal fun dismissPresentation(closeOwner: Boolean = false) {
        // Dismiss failures are ignored and the reference is cleared either way.
        presentation?.let { customerPresentation ->
            runCatching { customerPresentation.dismiss() }
        }
        presentation = null
        if (closeOwner) {
            currentOwner = null
        }
    }

    internal fun activePayloadForCurrentOwner(): CustomerDisplayPayload {
        val owner = currentOwner
        if (owner != null && stoppedOwner == owner) {
            return CustomerDisplayPayload(mode = CustomerDisplayMode.IDLE)
        }
        return lastSourcePayload
    }

    /**
     * Out-of-range parts are clamped: "9:05" gives 32700, "25:70" gives 23:59 = 86340, "from
     * 08:30:15" gives 30615; blank or unmatched text gives the fallback.
     */
    private fun extractTimeSeconds(fallback: Int, text: String?): Int {
        val value = text?.trim().orEmpty()
        if (value.isBlank()) return fallback
        val match = TIME_PATTERN.find(value) ?: return fallback
        val parts = match.value.split(':').mapNotNull { it.toIntOrNull() }
        if (parts.size < 2) return fallback
        val hour = parts.getOrNull(0)?.coerceIn(0, 23) ?: return fallback
        val minute = parts.getOrNull(1)?.coerceIn(0, 59) ?: 0
        val second = parts.getOrNull(2)?.coerceIn(0, 59) ?: 0
        return hour * 3600 + minute * 60 + second
    }

    private fun AdPlanEntity.isEnabledNow(): Boolean {
        // Only an explicit false disables a plan; a null status counts as enabled.
        if (status == false) return false
        if (playType.equals("ALL_DAY", ignoreCase = true) ||
            (playStartTime.isNullOrBlank() && playEndTime.isNullOrBlank())
        ) {
            return true
        }
        // Time of day is taken in the shop's time zone, not the device's.
        val now = Calendar.getInstance(CoreTimeManager.currentShopTimeZone())
        val nowSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 +
            now.get(Calendar.MINUTE) * 60 +
            now.get(Calendar.SECOND)
        val start = extractTimeSeconds(0, playStartTime)
        // A missing start means midnight (0) and a missing end the last second of the day (86399).
        val end = extractTimeSeconds(86399, playEndTime)
        // A start later than the end means the play window crosses midnight.
        return if (start <= end) {
            nowSeconds in start..end
        } else {
            nowSeconds >= start || nowSeconds <= end
        }
    }

    private fun matchesDeviceTarget(targetSrc: String?, deviceSn: String): Boolean {
        val targets = targetSrc?.trim().orEmpty()
        if (targets.isBlank() || deviceSn.isBlank()) return false
        // Targets may be separated by comma, semicolon or pipe and match case-insensitively: "A1;
        // b2" matches serial "B2"; a blank list or blank serial never matches.
        return targets.split(',', ';', '|')
            .map { it.trim() }
            .any { it.equals(deviceSn, ignoreCase = true) }
    }

    internal fun findPresentationDisplay(context: Context): Display? {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return null
        return findPresentationDisplay(displayManager)
    }

    internal fun findPresentationDisplay(displayManager: DisplayManager): Display? {
        // Prefers a non-default display in the presentation category, then any non-default
        // display; returns null when only the default display exists.
        return displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
            ?: displayManager.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
    }

    internal fun payloadForMode(
        mode: CustomerDisplayContentMode,
        payload: CustomerDisplayPayload
    ): CustomerDisplayPayload {
        // AD_ONLY always shows ads; the other modes show ads only for IDLE content and otherwise
        // return the payload unchanged.
        val effectiveMode = when (mode) {
            CustomerDisplayContentMode.AD_ONLY -> CustomerDisplayMode.AD
            CustomerDisplayContentMode.COMBINED_CONTENT,
            CustomerDisplayContentMode.ORDER_ONLY -> {
                if (payload.mode == CustomerDisplayMode.IDLE) CustomerDisplayMode.AD else payload.mode
            }
        }
        if (effectiveMode != CustomerDisplayMode.AD) {
            return payload
        }

        // Fallback texts come from the display language; without a live context they are empty.
        val context = ownerContextReference?.get()?.let { appContext ->
            LanguageManager.createTemporaryLanguageContext(appContext, displayLanguage)
        }
        val fallbackTitle = context?.getString(R.string.core_customer_display_advertisement).orEmpty()
        val fallbackSubtitle = context?.getString(R.string.core_customer_display_no_active_ad).orEmpty()
        val fallbackLoading = context?.getString(R.string.core_customer_display_ad_loading).orEmpty()
        // Plans targeted at this device win; if none are, only untargeted plans are used; a cache
        // read failure yields no plans and the fallback payload.
        val activePlans = runCatching {
            val deviceSn = DeviceIdentifierUtils.cachedDeviceSn()
            ADManagerUtil.peekCacheList().orEmpty()
                .flatMap { it.plans }
                .filter { it.plan.isEnabledNow() }
                .let { plans ->
                    val targeted = plans.filter { matchesDeviceTarget(it.plan.targetSrc, deviceSn) }
                    targeted.ifEmpty { plans.filter { it.plan.targetSrc.isNullOrBlank() } }
                }
        }.getOrElse { error ->
            CoreLogger.w("CustomerDisplay", "读取客显广告缓存失败: ${error.message.orEmpty()}")
            emptyList()
        }

        // The first plan supplies title and subtitle, while media are gathered from every active
        // plan.
        val selectedPlan = activePlans.firstOrNull()
            ?: return CustomerDisplayPayload(
                mode = CustomerDisplayMode.AD,
                title = fallbackTitle,
                subtitle = fallbackSubtitle,
                loadingText = fallbackLoading
            )
        val plan = selectedPlan.plan
        // Disabled materials are dropped, duplicates by id keep the first, ordering is by
        // sortOrder with missing values last then by id, and only materials of the current shop
        // remain.
        val materials = activePlans
            .flatMap { it.adMaterials }
            .filter { it.status != false }
            .distinctBy { it.id }
            .sortedWith(compareBy<AdMaterialEntity> { it.sortOrder ?: Int.MAX_VALUE }.thenBy { it.id })
            .mapNotNull { material ->
                if (material.deptId != ShopDataScope.currentShopIdOrNull()) return@mapNotNull null
                val original = material.url.orEmpty()
                val materialTypeText = material.type.orEmpty().lowercase(Locale.US)
                // A material counts as video by its type text or its URL suffix, but never with a
                // blank URL.
                val isVideo = (materialTypeText.contains("video") ||
                    materialTypeText in setOf("vid", "mp4", "2") ||
                    original.lowercase(Locale.US).substringBefore('?').let { path ->
                        VIDEO_SUFFIXES.any { path.endsWith(it) }
                    }) && original.isNotBlank()

                // Prefer a file already downloaded for the current shop over the remote address.
                val appContext = ownerContextReference?.get()?.applicationContext
                val shopId = ShopDataScope.currentShopIdOrNull()
                // A local path is tried first: the URL itself as an existing non-empty file, then
                // the derived file name under app storage and then external storage, and finally
                // the resolved remote URL.
                var localPath = ""
                if (shopId != null && material.deptId == shopId) {
                    val path = original.ifBlank { material.thumbnailUrl.orEmpty() }
                    if (path.isNotBlank()) {
                        val file = File(path)
                        localPath = if (file.isFile && file.length() > 0L) {
                            file.absolutePath
                        } else {
                            val remoteUrl = PosNetworkConfig.resolveImageUrl(path) ?: path
                            // This stricter video test only feeds the cached file name, separately
                            // from isVideo.
                            val isVideoFile = material.type.orEmpty().trim().uppercase(Locale.ROOT) in
                                setOf("VIDEO", "VID", "MP4", "2") ||
                                original.substringBefore('?').lowercase(Locale.ROOT).endsWith(".mp4")
                            val fileName = EdgeToEdgeBase.fileName(
                                "online:${material.id}",
                                remoteUrl,
                                material.updateTime.orEmpty(),
                                isVideoFile
                            )
                            val appCacheDir = appContext?.let {
                                require(shopId > 0L) { "广告缓存缺少真实店铺" }
                                File(it.applicationContext.filesDir, "advertisements/online/shop_$shopId")
                            }
                            require(shopId > 0L)
                            listOfNotNull(
                                appCacheDir,
                                File(Environment.getExternalStorageDirectory(), "Advertisements/online/shop_$shopId")
                            )
                                .asSequence()
                                .map { File(it, fileName) }
                                .firstOrNull { it.isFile && it.length() > 0L }
                                ?.absolutePath ?: remoteUrl
                        }
                    }
                }
                // Source order is local path, then original URL, then thumbnail; a material with
                // none is skipped.
                val source = localPath.ifBlank { original.ifBlank { material.thumbnailUrl.orEmpty() } }
                if (source.isBlank()) return@mapNotNull null
                CustomerDisplayMedia(
                    durationSeconds = material.duration
                        ?.takeIf { it > 0 }
                        ?.let { value -> if (value >= 1000) value / 1000 else value }
                        ?.coerceIn(1, 3600)
                        ?: if (isVideo) 30 else 5,
                    uri = source,
                    key = "online:${material.id}",
                    previewUri = material.thumbnailUrl
                        ?.takeIf(String::isNotBlank)
                        ?.let { PosNetworkConfig.resolveImageUrl(it) ?: it.trim() }
                        .orEmpty(),
                    isVideo = isVideo
                )
            }
        // Subtitle falls back from the position name to the raw target list; loading text appears
        // only when no media survived.
        return CustomerDisplayPayload(
            mode = CustomerDisplayMode.AD,
            title = plan.planName?.takeIf { it.isNotBlank() } ?: fallbackTitle,
            subtitle = plan.positionName?.takeIf { it.isNotBlank() } ?: plan.targetSrc.orEmpty(),
            loadingText = if (materials.isEmpty()) fallbackLoading else "",
            mediaItems = materials
        )
    }

    /**
     * The payload is stored before the pause check so paused content survives for replay; mirrored
     * content dismisses the presentation, and a missing presentation is rebuilt via
     * reconnectPresentation.
     */
    internal fun renderSourceOnMain(payload: CustomerDisplayPayload) {
        lastSourcePayload = payload
        val currentOwner = currentOwner
        if (currentOwner != null && stoppedOwner == currentOwner) return
        val mode = CustomerDisplaySettingsStore.cachedMode ?: CustomerDisplayContentMode.COMBINED_CONTENT
        lastRenderedPayload = payloadForMode(mode, payload)
        if (shouldUseSystemMirroring(mode, payload)) {
            dismissPresentation(closeOwner = false)
            return
        }
        val currentPresentation = presentation
        if (currentPresentation != null && currentPresentation.isShowing) {
            currentPresentation.render(lastRenderedPayload)
        } else {
            reconnectPresentation()
        }
    }

    /**
     * On the main thread the action runs at once; elsewhere it is posted, so its effects are not
     * yet visible when this returns.
     */
    internal fun runOnMain(action: () -> Unit) {
        val runnable = Runnable(action)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }
}
