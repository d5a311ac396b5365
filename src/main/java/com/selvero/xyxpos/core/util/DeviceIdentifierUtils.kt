/*
 * Resolves a device serial number and keeps it in a process-wide cache with a confirmed flag. A
 * serial read from SysApi is confirmed, saved to shared preferences and may replace any earlier
 * value. Values from the fallback chain in init are unconfirmed and cannot replace a confirmed
 * valid value. Every cache write goes through updateCachedDeviceSn, which posts change
 * notifications to listeners on the main thread and opens a one-shot latch once a valid value
 * exists. awaitDeviceSn lets background threads wait up to two seconds for that latch before
 * falling back to init.
 */
package com.selvero.xyxpos.core.util

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.sysapi.SysApiManager
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 设备标识工具
 *
 * 优先使用 SysApi 连接后确认的设备序列号；未确认时依次降级为
 * ro.serialno → ANDROID_ID → 本地生成并持久化的值。
 */
object DeviceIdentifierUtils {

    private const val TAG = "DeviceIdentifierUtils"

    /**
     * Listener callbacks are posted through this handler, so they run on the main thread whichever
     * thread updated the cache.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val deviceSnChangedListeners = CopyOnWriteArraySet<DeviceSnChangedListener>()
    /**
     * The first update that leaves a valid value counts this down, and later countDown calls do
     * nothing, so from then on awaitDeviceSn never blocks.
     */
    private val deviceSnReadyLatch = CountDownLatch(1)

    @Volatile private var cachedDeviceSn: String? = null
    /**
     * Nothing shown here resets this to false, and while it is true a valid cached value ignores
     * non-forced updates.
     */
    @Volatile private var cachedDeviceSnConfirmed = false

    interface DeviceSnChangedListener {
        fun onDeviceSnChanged(oldSn: String, newSn: String)
    }

    fun cachedDeviceSn(): String = cachedDeviceSn.orEmpty()

    /**
     * Only the exact lowercase "unknown" is dropped, after trimming, so it becomes "".
     */
    fun defaultDeviceDisplayName(): String = Build.MODEL.orEmpty().trim().takeIf { it != "unknown" }.orEmpty()

    /**
     * canApply is checked inside the lock, after the slow SysApi read, so the caller can drop a
     * result that went stale during the read.
     */
    fun refreshAfterSysApiConnected(context: Context, canApply: () -> Boolean) {
        val appContext = context.applicationContext
        val sysApiSn = runCatching {
            val sysApi = SysApiManager.getInstance(appContext).sysApi
            val serialNo = if (sysApi != null) {
                try {
                    sysApi.serialNo.takeUnless { TextUtils.isEmpty(it) }
                } catch (e: Exception) {
                    Log.w("SysApiDeviceHelper", "SysApi 获取序列号失败: " + e.message)
                    null
                }
            } else {
                null
            }
            serialNo.orEmpty()
        }.onFailure { CoreLogger.e(TAG, "SysApi读取设备SN失败", it) }
            .getOrDefault("")
        // The same preferences file also holds "generated_sn" from init, under a separate key.
        val prefs = appContext.applicationContext
            .getSharedPreferences("core_device_identifier", Context.MODE_PRIVATE)
        val sanitizedSysApiSn = sysApiSn.trim()
        val valid = isValidDeviceSn(sanitizedSysApiSn)
        // The stored confirmed serial is read only when SysApi gave nothing usable.
        val storedConfirmed = if (valid) {
            ""
        } else {
            prefs.getString("confirmed_sys_api_sn", "").orEmpty().trim()
        }
        // The editor is built outside the lock but applied only after canApply passes, so a
        // rejected refresh saves nothing.
        val persistEditor = if (valid) {
            prefs.edit().putString("confirmed_sys_api_sn", sanitizedSysApiSn)
        } else {
            null
        }
        synchronized(this) {
            if (!canApply()) {
                return
            }
            if (valid) {
                persistEditor!!.apply()
                // force=true lets a fresh SysApi serial replace an older confirmed one.
                updateCachedDeviceSn(sanitizedSysApiSn, confirmed = true, force = true)
            } else {
                // Fallback order is the confirmed cache, then the stored confirmed value; an
                // unconfirmed cache is left as it is, and cachedSn here is only logged.
                val cachedSn = if (cachedDeviceSnConfirmed && isValidDeviceSn(cachedDeviceSn.orEmpty())) {
                    cachedDeviceSn.orEmpty()
                } else if (isValidDeviceSn(storedConfirmed)) {
                    updateCachedDeviceSn(storedConfirmed, confirmed = true, force = false)
                } else {
                    cachedDeviceSn.orEmpty()
                }
                CoreLogger.w(TAG, "SysApi连接后未获取到有效SN，保留原值 cachedSn=$cachedSn")
            }
        }
    }

    /**
     * Returns "" when neither the cache nor storage holds a confirmed valid serial, and callers
     * test isNotBlank to choose a fallback.
     */
    internal fun restoreConfirmedDeviceSn(context: Context): String {
        val appContext = context.applicationContext
        val current = cachedDeviceSn.orEmpty()
        if (cachedDeviceSnConfirmed && isValidDeviceSn(current)) return current
        val prefs = appContext.applicationContext
            .getSharedPreferences("core_device_identifier", Context.MODE_PRIVATE)
        val stored = prefs.getString("confirmed_sys_api_sn", "").orEmpty().trim()
        return if (isValidDeviceSn(stored)) {
            updateCachedDeviceSn(stored, confirmed = true, force = false)
        } else {
            ""
        }
    }

    /**
     * Returns the value actually cached after the call. With confirmed "A" cached, candidate "B"
     * and force=false, it returns "A" and notifies no one.
     */
    internal fun updateCachedDeviceSn(candidate: String, confirmed: Boolean, force: Boolean): String {
        val oldSn: String
        val newSn: String
        val snChanged: Boolean
        var confirmedChanged = false
        synchronized(this) {
            val previous = cachedDeviceSn.orEmpty()
            // 已确认的有效值只有在强制更新时才会被覆盖
            if (!force && cachedDeviceSnConfirmed && isValidDeviceSn(previous)) {
                newSn = previous
                oldSn = previous
                snChanged = false
            } else {
                cachedDeviceSn = candidate
                newSn = candidate
                // The flag is only ever raised here, never lowered.
                if (confirmed && !cachedDeviceSnConfirmed) {
                    cachedDeviceSnConfirmed = true
                    confirmedChanged = true
                }
                oldSn = previous
                snChanged = previous != newSn
            }
        }
        // A first confirmation also notifies: unconfirmed "A" becoming confirmed "A" calls
        // onDeviceSnChanged("A", "A").
        if ((snChanged || confirmedChanged) && deviceSnChangedListeners.isNotEmpty()) {
            val targetOld = oldSn
            val targetNew = newSn
            mainHandler.post {
                for (listener in deviceSnChangedListeners) {
                    try {
                        listener.onDeviceSnChanged(targetOld, targetNew)
                    } catch (t: Throwable) {
                        CoreLogger.e(TAG, "设备SN变更监听回调失败", t)
                    }
                }
            }
        }
        // This runs outside the lock, because CountDownLatch is thread-safe on its own.
        if (isValidDeviceSn(newSn)) {
            deviceSnReadyLatch.countDown()
        }
        return newSn
    }

    /**
     * Checks the confirmed value first, then any valid cached value, and only then waits.
     */
    fun awaitDeviceSn(context: Context): String {
        val confirmed = restoreConfirmedDeviceSn(context)
        if (confirmed.isNotBlank()) return confirmed
        val current = cachedDeviceSn.orEmpty()
        if (isValidDeviceSn(current)) return current
        val startedAt = SystemClock.elapsedRealtime()
        // The main thread never blocks: getDeviceSn returns a non-blank cache or runs init.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CoreLogger.w(TAG, "主线程不能等待设备SN，立即使用稳定降级值")
            return getDeviceSn(context)
        }
        val ready = try {
            deviceSnReadyLatch.await(2_000L, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag for the caller, and the interrupt counts as a timeout.
            Thread.currentThread().interrupt()
            false
        }
        val resolved = cachedDeviceSn.orEmpty()
        if (!ready || !isValidDeviceSn(resolved)) {
            // init returns a confirmed or valid cached value if one has appeared, otherwise it
            // builds a fallback.
            val fallback = init(context)
            CoreLogger.w(TAG, "等待设备SN超时 cost=${SystemClock.elapsedRealtime() - startedAt}ms, fallbackSn=$fallback")
            return fallback
        }
        return resolved
    }

    fun getDeviceSn(context: Context): String {
        // Fast path without the lock. A blank cached value goes on to the locked path.
        cachedDeviceSn?.let { if (it.isNotBlank()) return it }
        synchronized(this) {
            CoreLogger.w(TAG, "设备SN缓存未初始化，触发兜底初始化")
            // The lock makes concurrent callers run init one at a time. Java monitors are
            // reentrant, so the nested lock in updateCachedDeviceSn cannot deadlock.
            return cachedDeviceSn ?: init(context)
        }
    }

    private fun init(context: Context): String {
        val confirmed = restoreConfirmedDeviceSn(context)
        if (confirmed.isNotBlank()) return confirmed
        val cached = cachedDeviceSn.orEmpty()
        if (isValidDeviceSn(cached)) return cached
        val appContext = context.applicationContext

        // 首选：系统属性序列号
        var sn = runCatching {
            // SystemProperties is not public SDK API, so it is reached by reflection, and any
            // failure becomes "" through runCatching.
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java, String::class.java)
            (method.invoke(null, "ro.serialno", "") as? String)?.trim().orEmpty()
        }.onFailure { CoreLogger.e(TAG, "系统属性读取失败 key=ro.serialno", it) }
            .getOrDefault("")
        val accepted = isValidDeviceSn(sn)

        // ANDROID_ID is read even when the serial property was accepted.
        val aid = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.onFailure { CoreLogger.e(TAG, "Android ID读取失败", it) }
            .getOrNull()
            .orEmpty()

        // 兜底：ANDROID_ID（排除已知固定假值 9774d56d682e549c）
        if (!accepted) {
            if (aid.isNotBlank() && aid != "9774d56d682e549c") {
                sn = aid
            } else {
                // 生成稳定的随机ID（应用安装期间保持不变）
                val prefs = appContext.applicationContext
                    .getSharedPreferences("core_device_identifier", Context.MODE_PRIVATE)
                val storedSn = prefs.getString("generated_sn", "")
                // The generated value is kept in preferences, so the same fallback returns across
                // restarts until app data is cleared.
                if (!storedSn.isNullOrBlank() && isValidDeviceSn(storedSn)) {
                    sn = storedSn
                } else {
                    val manufacturer = Build.MANUFACTURER
                    val model = Build.MODEL
                    val device = Build.DEVICE
                    // MANUFACTURER "Maker", MODEL "Pad 7" and DEVICE "pad7" give
                    // "Maker_Pad_7_pad7". This is cut to 32 characters, then "_" and 16 hex
                    // characters from a UUID are added.
                    val modelName = listOf(manufacturer, model, device)
                        .filter { !it.isNullOrBlank() }
                        .joinToString("_")
                        .ifBlank { "unknown_device" }
                        .replace(Regex("[^A-Za-z0-9_.-]"), "_")
                        .take(32)
                    val randomSuffix = UUID.randomUUID().toString()
                        .replace("-", "")
                        .take(16)
                    val generatedSn = "${modelName}_$randomSuffix"
                    sn = generatedSn
                    prefs.edit().putString("generated_sn", generatedSn).apply()
                }
            }
        }
        // The value is cached as unconfirmed, so a later SysApi refresh can replace it. If a
        // confirmed value arrived in the meantime, that value is returned instead.
        return updateCachedDeviceSn(sn, confirmed = false, force = false)
    }

    /**
     * The check ignores case and surrounding spaces, so " NULL " and "Unknow" are invalid while
     * "0" is valid.
     */
    internal fun isValidDeviceSn(value: String): Boolean {
        val normalized = value.trim()
        return normalized.isNotBlank() &&
            !normalized.equals("unknown", true) &&
            !normalized.equals("unknow", true) &&
            !normalized.equals("null", true)
    }
}
