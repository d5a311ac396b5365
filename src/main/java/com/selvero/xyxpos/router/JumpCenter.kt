/*
 * Builds route URIs and opens pages in this app's own package through ACTION_VIEW intents,
 * returning a JumpDispatchResult for each attempt. dispatchWithFlags drops repeated taps by
 * comparing a key against the last accepted one: the key holds the source context, URI, normalized
 * extras and combined flags, and the check is made under a lock within a 600 ms window. An
 * accepted launch takes a new transition id in the shared CorePageTransitionGate, pushes that
 * gate's blocking deadline forward, and starts the activity with custom animations. On failure it
 * clears the gate if the transition is still its own, forgets the debounce record and shows an
 * error notice. jump and dispatch are thin wrappers, and errorOrNull turns results into text.
 */
package com.selvero.xyxpos.router

import android.app.Activity
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.util.concurrent.CancellationException

// 路由入口：URI 构造与页面跳转封装。
object JumpCenter {
    /**
     * A window measured on the uptime clock, within which an identical route key counts as a
     * duplicate.
     */
    private const val ROUTE_CLICK_DEBOUNCE_MS = 600L

    /**
     * The lock for the two fields below, which are read and written only inside
     * synchronized(routeClickGate).
     */
    private val routeClickGate = Any()
    private var lastRouteClickKey: RouteClickKey? = null
    private var lastRouteClickUptimeMillis = 0L

    // 构建一条带端口号的路由 Uri。
    fun buildUri(
        route: String,
        primaryName: String,
        detailName: String,
    ): Uri {
        return Uri.parse("$route://$primaryName:8686$detailName")
    }

    /**
     * Dispatches with no extra intent flags.
     */
    fun dispatch(
        context: Context,
        uri: Uri,
        bundle: Bundle?,
    ): JumpDispatchResult {
        return dispatchWithFlags(context, uri, bundle)
    }

    /**
     * Returns null when the page started or the tap was ignored as a duplicate, otherwise a short
     * error text.
     */
    fun jump(
        context: Context,
        uri: Uri,
        bundle: Bundle?,
    ): String? {
        return errorOrNull(dispatch(context, uri, bundle))
    }

    // 统一处理页面路由的防连点、动画和 Activity 启动。
    fun dispatchWithFlags(
        context: Context,
        uri: Uri,
        bundle: Bundle? = null,
        vararg flags: Int,
    ): JumpDispatchResult {
        // Used only for logging; with no flags this is an empty string.
        val traceContextValue = flags.joinToString(separator = "|")
        val startedAt = SystemClock.elapsedRealtime()
        val sourceName = ((context as? Activity)?.javaClass ?: context.javaClass).simpleName
        val traceUriText = uri.traceValue()
        val bundleKeysText = bundle?.keySet().orEmpty().joinToString("|").ifBlank { "none" }

        CoreLogger.d(
            "JumpCenter",
            "jump start source=$sourceName uri=$traceUriText bundleKeys=$bundleKeysText extra=$traceContextValue",
        )

        // Debounce uses the uptime clock, while the logged cost uses elapsedRealtime from
        // startedAt.
        val now = SystemClock.uptimeMillis()
        // Identity hash, so only taps from the same context instance can match.
        val sourceId = System.identityHashCode(context)
        val uriText = uri.traceValue()
        // Bundle does not compare by content, so the extras become a key-sorted map that lets
        // equal extras make equal keys.
        val normalizedArguments = normalizeRouteValue(bundle)
        // Flags are ORed, so passing A, B or B, A or A, A, B yields the same value.
        val normalizedFlags = flags.fold(0) { acc, item -> acc or item }
        val normalizedOptions = normalizeRouteValue(null)

        val routeClickKey = RouteClickKey(
            source = sourceId,
            operation = "jump",
            uri = uriText,
            arguments = normalizedArguments,
            flags = normalizedFlags,
            options = normalizedOptions,
        )
        // The check and the record happen atomically, and only accepted taps update the time. A
        // tap at 0 is accepted, one at 400 is ignored, and one at 700 is accepted because 700 - 0
        // >= 600.
        val isDuplicateClick = synchronized(routeClickGate) {
            val duplicate = lastRouteClickKey == routeClickKey &&
                now - lastRouteClickUptimeMillis < ROUTE_CLICK_DEBOUNCE_MS
            if (!duplicate) {
                lastRouteClickKey = routeClickKey
                lastRouteClickUptimeMillis = now
            }
            duplicate
        }
        if (isDuplicateClick) {
            logRouteFinish("jump", context, uri, startedAt, "duplicate_ignored")
            return JumpDispatchResult.DUPLICATE_IGNORED
        }

        // setPackage keeps resolution inside this app, and the caller's flags are added one by
        // one.
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            setPackage(context.packageName)
            bundle?.let { putExtras(it) }
            flags.forEach { flag ->
                addFlags(flag)
            }
        }
        // Marks this launch as the active transition so that later failure handling can tell
        // whether a newer launch replaced it.
        val startedTransitionId = CorePageTransitionGate.transitionSequence.incrementAndGet()
        CorePageTransitionGate.activeTransitionId.set(startedTransitionId)
        // 延长页面切换的拦截时间，只向后推迟，不会提前。
        val blockUntil = SystemClock.uptimeMillis() + 2500L
        // A compare-and-set retry loop. It stops once the stored deadline is already at or past
        // ours, or once our value is written. A stored 5000 with ours at 4000 stays at 5000.
        while (true) {
            val blockedUntil = CorePageTransitionGate.blockedUntilUptimeMillis.get()
            if (blockedUntil >= blockUntil ||
                CorePageTransitionGate.blockedUntilUptimeMillis.compareAndSet(blockedUntil, blockUntil)
            ) {
                break
            }
        }
        // Carries the transition id to the target page.
        intent.putExtra("com.selvero.xyxpos.core.extra.PAGE_TRANSITION_ID", startedTransitionId)
        try {
            CoreLogger.d(
                "JumpCenter",
                "stage=route.dispatch routeId=$startedTransitionId source=${context.javaClass.simpleName} uri=$uri",
            )
            // When FLAG_ACTIVITY_NO_ANIMATION is set, no options bundle is built and the plain
            // startActivity overload is used.
            val options = if ((intent.flags and Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
                null
            } else {
                ActivityOptions.makeCustomAnimation(
                    context,
                    R.anim.router_page_enter,
                    R.anim.router_page_exit,
                ).toBundle()
            }
            if (options != null) {
                context.startActivity(intent, options)
            } else {
                context.startActivity(intent)
            }
            logRouteFinish("jump", context, uri, startedAt, "success")
            return JumpDispatchResult.STARTED
        } catch (exception: ActivityNotFoundException) {
            // The gate is reset only if this launch is still the active one, which ends the
            // blocking at once. A newer transition is left untouched.
            if (CorePageTransitionGate.activeTransitionId.compareAndSet(startedTransitionId, 0L)) {
                CorePageTransitionGate.blockedUntilUptimeMillis.set(SystemClock.uptimeMillis())
            }
            // Forgets the debounce record so an immediate retry is not ignored as a duplicate.
            releaseFailedRouteAttempt(routeClickKey, now)
            CoreLogger.e(
                "JumpCenter",
                "route not found operation=jump uri=$uri bundle=${routeClickKey.arguments} flags=${intent.flags}",
                exception,
            )
            CoreProminentNoticeManager.showError(
                context.getString(R.string.core_page_open_failed_retry),
            )
            logRouteFinish("jump", context, uri, startedAt, "route_not_found")
            return JumpDispatchResult.ROUTE_NOT_FOUND
        } catch (throwable: Throwable) {
            if (CorePageTransitionGate.activeTransitionId.compareAndSet(startedTransitionId, 0L)) {
                CorePageTransitionGate.blockedUntilUptimeMillis.set(SystemClock.uptimeMillis())
            }
            releaseFailedRouteAttempt(routeClickKey, now)
            // Cancellation is rethrown after cleanup, without logging or a notice.
            if (throwable is CancellationException) {
                throw throwable
            }
            CoreLogger.e(
                "JumpCenter",
                "route launch failed operation=jump uri=$uri bundle=${routeClickKey.arguments} flags=${intent.flags}",
                throwable,
            )
            logRouteFinish("jump", context, uri, startedAt, "exception=${throwable.javaClass.simpleName}")
            // Exceptions become FAILED with a notice. Other throwables such as Errors are rethrown
            // after logging.
            if (throwable is Exception) {
                CoreProminentNoticeManager.showError(
                    context.getString(R.string.core_page_open_failed_retry),
                )
                return JumpDispatchResult.FAILED
            }
            throw throwable
        }
    }

    // 将跳转结果转换为错误文案，启动成功或重复点击被忽略时返回 null。
    fun errorOrNull(result: JumpDispatchResult): String? {
        return when (result) {
            JumpDispatchResult.STARTED, JumpDispatchResult.DUPLICATE_IGNORED -> null
            JumpDispatchResult.ROUTE_NOT_FOUND -> "route not found"
            JumpDispatchResult.FAILED -> "route launch failed"
        }
    }

    /**
     * Recursively converts a Bundle into a map with sorted keys and any array, primitive or
     * object, into a List. This makes key equality depend on content instead of identity, and
     * other values pass through unchanged.
     */
    private fun normalizeRouteValue(value: Any?): Any? {
        return when (value) {
            is Bundle -> {
                linkedMapOf<String, Any?>().also { normalized ->
                    value.keySet().sorted().forEach { key ->
                        normalized[key] = normalizeRouteValue(value.get(key))
                    }
                }
            }

            null -> null
            else -> {
                if (!value.javaClass.isArray) {
                    value
                } else {
                    List(java.lang.reflect.Array.getLength(value)) { index ->
                        normalizeRouteValue(java.lang.reflect.Array.get(value, index))
                    }
                }
            }
        }
    }

    private fun Uri.traceValue(): String {
        // A blank URI string is logged as "null".
        return toString().orEmpty().ifBlank { "null" }
    }

    private fun logRouteFinish(
        operation: String,
        context: Context,
        uri: Uri,
        startedAt: Long,
        result: String,
    ) {
        val sourceName = ((context as? Activity)?.javaClass ?: context.javaClass).simpleName
        val uriText = uri.traceValue()
        // Elapsed milliseconds since the start of the dispatch.
        val cost = SystemClock.elapsedRealtime() - startedAt
        CoreLogger.d(
            "JumpCenter",
            buildString {
                append(operation)
                append(" finish source=")
                append(sourceName)
                append(" uri=")
                append(uriText)
                append(" result=")
                append(result)
                append(" cost=")
                append(cost)
                append("ms")
            },
        )
    }

    // 记录最近一次路由点击，用于短时间内拦截重复页面跳转。
    private data class RouteClickKey(
        val source: Int,
        val operation: String,
        val uri: String,
        val arguments: Any?,
        val flags: Int,
        val options: Any?,
    )

    /**
     * Called from both failure paths with the key and time recorded for this attempt.
     */
    private fun releaseFailedRouteAttempt(
        routeClickKey: RouteClickKey,
        attemptUptime: Long,
    ) {
        synchronized(routeClickGate) {
            // Clears the record only if it is still this attempt's, so a later accepted tap's
            // record survives.
            if (lastRouteClickKey == routeClickKey && lastRouteClickUptimeMillis == attemptUptime) {
                lastRouteClickKey = null
                lastRouteClickUptimeMillis = 0L
            }
        }
    }

    fun settingActivityUri(section: String?): Uri {
        val baseUri = buildUri("pos", "setting", "/setting")
        val normalizedSection = section.orEmpty().ifBlank { null } ?: return baseUri
        return baseUri
            .buildUpon()
            .appendQueryParameter("section", normalizedSection)
            .build()
    }
}
