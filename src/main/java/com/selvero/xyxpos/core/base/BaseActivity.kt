/*
 * Base activity for every page: it puts the window in immersive edge-to-edge mode, applies the app
 * language to the context and configuration, and builds a Compose root that stacks the page under
 * shared overlays. onCreate sets up the window and content, then a coroutine waits for the first
 * draw to complete a deferred and release the startup gate and page transition. onResume and
 * onPause activate and deactivate this instance's notice host id. Key dispatch turns scanner input
 * into scan results through buffer state held in CoreScannerInputManager, which is shared by all
 * activities. The page padding comes from resolveActivityVisibleInsets and is recomputed on every
 * global layout.
 */
package com.selvero.xyxpos.core.base

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.app.CoreHistorySyncPriority
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.storage.CoreStorageSpaceDialog
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionHost
import com.selvero.xyxpos.core.ui.device.CoreOfflineDeviceNoticeHost
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeHost
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.ui.PermissionActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.LazyThreadSafetyMode

/**
 * Subclasses supply ScreenContent and may override the open flags below to change what RootContent
 * shows and how startup is signalled.
 */
abstract class BaseActivity : ComponentActivity() {
    /**
     * When false, onCreate sets no content and onResume never activates the notice host, so a
     * subclass that sets its own content gets none of the shared overlays.
     */
    open val shouldSetContentOnCreate = true
    
    /**
     * Passed to CoreFirstFrameGate.markFirstFrameRendered once this page has drawn its first
     * frame.
     */
    open val marksStartupDestinationReady = true
    /**
     * When true, RootContent leaves out CoreMasterConnectionHost so the subclass can present the
     * connection state itself.
     */
    open val handlesMasterConnectionPresentation: Boolean
        get() = false
    /**
     * By default true only for PermissionActivity and its subclasses; the value is handed to
     * CoreMasterConnectionHost.
     */
    open val allowsMasterRecovery: Boolean
        get() = this is PermissionActivity

    /**
     * A non-null spec makes the page Surface transparent so the background drawn from it shows
     * through; null keeps the theme background colour.
     */
    open val activityBackgroundSpec: ActivityBackgroundSpec?
        get() = null

    /**
     * Design width handed to OrderSystemTheme, 1920 unless a subclass overrides it.
     */
    open val designWidthDp = 1920f

    /**
     * Uses elapsedRealtime, so the cost and sinceCreate values in the milestones are not skewed by
     * wall-clock changes.
     */
    private var createStartElapsedMillis: Long = 0L
    /**
     * True from launchSettings until onResume, or until every settings action fails; while true,
     * regaining focus does not hide the system bars again.
     */
    private var openingSystemSettings = false
    /**
     * Detach callback for the frame trace; invoked once in onDestroy, then cleared.
     */
    private var removeFrameTrace: (() -> Unit)? = null
    /**
     * Lazy, so the trace is created by the first access, which is the first line of onCreate.
     */
    val flowTrace: CoreFlowTrace by lazy { BaseActivityLambda3(this, 0).invoke() as CoreFlowTrace }
    /**
     * Completed once, after the first draw; a recreated activity starts with a fresh, uncompleted
     * deferred.
     */
    private val activityFirstFrameRendered = CompletableDeferred<Unit>()

    /**
     * 每个宿主实例拥有稳定 id，用于通知宿主的激活与停用。
     */
    internal val prominentNoticeHostId: String by lazy(LazyThreadSafetyMode.NONE) {
        "${javaClass.name}#${System.identityHashCode(this)}"
    }

    /**
     * Returns at once if the first frame has already been drawn, otherwise suspends until the
     * coroutine launched in onCreate completes the deferred.
     */
    suspend fun awaitActivityFirstFrame() {
        activityFirstFrameRendered.await()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Logged before super.onCreate so the trace covers the platform's own creation work.
        flowTrace.event("activity.create.begin", "restored=${savedInstanceState != null}")

        // Taken before super.onCreate, so the logged cost includes it.
        createStartElapsedMillis = SystemClock.elapsedRealtime()
        CoreLogger.recordMilestone("activity_on_create_start activity=${javaClass.simpleName} restored=${savedInstanceState != null}")
        super.onCreate(savedInstanceState)

        // The remover is kept so onDestroy can detach the trace from this window.
        removeFrameTrace = attachFrameTrace(window, flowTrace)
        
        // 注册语言变化监听器，确保语言切换时 UI 能实时更新
        LanguageManager.addLanguageChangedListener(appLanguageChangedListener)
        
        // 设置窗口软键盘模式：adjustNothing，键盘弹出时界面不做调整
        window.setSoftInputMode(
            (window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        
        // The status bar is transparent in both light and dark modes; the flags that follow hide
        // it anyway, along with the navigation bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT
            )
        )
        // Sticky immersive mode lets a swipe show the bars briefly without clearing the flags; the
        // same set is reapplied in onWindowFocusChanged and at the end of launchSettings, so keep
        // all three identical.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        )
        
        // The first-frame coroutine below runs whether or not content is set here.
        if (shouldSetContentOnCreate) {
            setContent {
                RootContent()
            }
        }
        // The first drawn frame releases whoever waits on this page, the startup gates and the
        // page transition that opened it.
        lifecycleScope.launch {
            HandlerCompat.awaitNextDraw(window.decorView)
            // Order matters: callers of awaitActivityFirstFrame are released first, then the
            // startup gate, then the transition.
            activityFirstFrameRendered.complete(Unit)
            CoreFirstFrameGate.markFirstFrameRendered(marksStartupDestinationReady)
            // The transition id defaults to 0 when the intent carries no extra, and it is passed
            // on even then.
            BaseActivityLambda2(intent.getLongExtra("com.selvero.xyxpos.core.extra.PAGE_TRANSITION_ID", 0L)).run()
        }

        // Measures onCreate alone; the first draw happens later, in the coroutine above.
        CoreLogger.recordMilestone(
            "activity_on_create_end activity=${javaClass.simpleName} " +
                "cost=${SystemClock.elapsedRealtime() - createStartElapsedMillis}ms"
        )

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new intent instead of the one that
        // created the activity.
        setIntent(intent)
        val transitionId = intent.getLongExtra("com.selvero.xyxpos.core.extra.PAGE_TRANSITION_ID", 0L)
        // Intents without a transition id end here, so only real page transitions are traced.
        if (transitionId == 0L) return
        // 把页面切换 id 挂到下一帧
        window.decorView.postOnAnimation {
            CoreLogger.i("PageTransition", "activity frame transitionId=$transitionId")
            BaseActivityLambda2(transitionId).run()
        }
    }

    /**
     * Undoes the registrations made in onCreate and onResume so the shared managers keep no
     * reference to this destroyed instance.
     */
    override fun onDestroy() {
        flowTrace.event("activity.destroy", "")
        removeFrameTrace?.invoke()
        removeFrameTrace = null
        CoreProminentNoticeManager.deactivateHost(prominentNoticeHostId)
        // 注销语言变化监听器
        LanguageManager.removeLanguageChangedListener(appLanguageChangedListener)
        CoreLogger.recordMilestone("activity_on_destroy activity=${javaClass.simpleName}")
        super.onDestroy()
    }

    override fun onResume() {
        flowTrace.event("activity.resume", "")
        super.onResume()
        // Cleared on return from settings, so the next focus gain restores immersive mode.
        openingSystemSettings = false
        // Activation follows shouldSetContentOnCreate because only RootContent places the
        // CoreProminentNoticeHost that uses this id.
        if (shouldSetContentOnCreate) {
            // 一次只有最新恢复的实例能呈现尚存的通知
            CoreProminentNoticeManager.activateHost(prominentNoticeHostId)
        }
        CoreLogger.recordMilestone(
            "activity_on_resume activity=${javaClass.simpleName} " +
                "sinceCreate=${SystemClock.elapsedRealtime() - createStartElapsedMillis}ms"
        )
    }

    override fun onPause() {
        // Deactivated before super.onPause, so notices are no longer routed to this host once it
        // starts pausing.
        CoreProminentNoticeManager.deactivateHost(prominentNoticeHostId)
        CoreLogger.recordMilestone("activity_on_pause activity=${javaClass.simpleName}")
        super.onPause()
    }
    
    /** 窗口重新获得焦点时，重新启用 Immersive 模式 */
    final override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only gaining focus reapplies the flags; while a settings screen opened by launchSettings
        // is showing, the bars stay visible.
        if (hasFocus && !openingSystemSettings) {
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                )
        }
    }
    
    /**
     * 监听语言变化，重新创建 Activity 以应用新语言
     */
    
    private val appLanguageChangedListener = LanguageManager.LanguageChangedListener {
        // recreate runs the whole lifecycle again, and attachBaseContext then wraps the new
        // context with the changed language.
        this@BaseActivity.recreate()
    }

    @Suppress("DEPRECATION")
    final override fun attachBaseContext(newBase: Context) {
        // Wrapping here means resources resolve in the app language from the first inflation on;
        // the method is final so subclasses cannot bypass it.
        super.attachBaseContext(LanguageManager.attach(newBase))
    }

    final override fun onConfigurationChanged(newConfig: Configuration) {
        // 配置变化时，确保应用语言设置
        LanguageManager.updateAppLanguage(applicationContext)
        // Both the application context and this activity are updated, because each has its own
        // resources.
        LanguageManager.updateAppLanguage(this)
        // The locale is written into newConfig before super runs, so the activity does not fall
        // back to the system locale; a null language leaves newConfig unchanged.
        LanguageManager.getAppLanguage(this)?.let { locale ->
            newConfig.setLocale(locale)
        }
        // Called last so the platform sees the adjusted configuration.
        super.onConfigurationChanged(newConfig)
    }

    /** 所有 Activity 共用的按键与扫码输入分发。 */
    final override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-downs count as interaction, so each physical press stamps the time once.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // 记录最近一次用户输入时间
            CoreHistorySyncPriority.window.let { it.lastInteractionMillis.set(it.clock()) }
        }

        // 扫码输入检测：所有页面走统一路径

        // 0. 基础过滤
        if (!CoreScannerInputManager.hasListeners()) {
            // With no scan listeners, every key goes through normal dispatch and the buffer is
            // left as it is.
            return super.dispatchKeyEvent(event)
        }

        // 1. ACTION_MULTIPLE：扫码枪一次送达的字符串直接积累到缓冲区，不发给系统
        val chars = event.characters
        // Scanners that deliver a whole string in one event arrive here; while a text field owns
        // input, on-screen keyboard strings are left for that field and only other devices are
        // captured.
        if (event.action == KeyEvent.ACTION_MULTIPLE && !chars.isNullOrEmpty() &&
            CoreScannerInputManager.hasListeners() &&
            (CoreScannerInputManager.textInputOwners.isEmpty() || event.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD)
        ) {
            val deviceId = event.deviceId
            // 设备变化时重置缓冲区
            val lockedDeviceId = CoreScannerInputManager.bufferedDeviceId
            // The buffer belongs to a single device; input from a different device discards its
            // partial scan.
            if (lockedDeviceId == null || lockedDeviceId != deviceId) {
                CoreScannerInputManager.inputBuffer.setLength(0)
                CoreScannerInputManager.lastInputElapsedMillis = 0L
                CoreScannerInputManager.bufferedDeviceId = deviceId
            }
            val currentElapsed = SystemClock.elapsedRealtime()
            // A gap of more than 800 ms drops a stale partial, e.g. a character at 1000 ms
            // followed by one at 1900 ms starts a new buffer; a device switch sets the last time
            // to 0, so it also clears here.
            if (currentElapsed - CoreScannerInputManager.lastInputElapsedMillis > 800L) {
                CoreScannerInputManager.inputBuffer.setLength(0)
            }
            CoreScannerInputManager.lastInputElapsedMillis = currentElapsed
            // Each line break ends a scan, e.g. "AB12\nC" dispatches "AB12" and leaves "C" in the
            // buffer for a later Enter.
            for (i in chars.indices) {
                val c = chars[i]
                if (c == '\n' || c == '\r') {
                    // Trimmed, so surrounding spaces never reach listeners, and a line break on an
                    // empty buffer dispatches nothing.
                    val capturedScan = CoreScannerInputManager.inputBuffer.toString().trim()
                    
                    // 清理状态，支持一次性多组扫描
                    CoreScannerInputManager.inputBuffer.setLength(0)
                    if (capturedScan.isNotEmpty()) {
                        CoreScannerInputManager.dispatchScanResult(capturedScan)
                    }
                } else {
                    CoreScannerInputManager.inputBuffer.append(c)
                }
            }
            // The whole string is consumed; no view receives it.
            return true
        }

        // This block only logs the buffer and listener counts on Enter; it changes nothing.
        if (event.action == KeyEvent.ACTION_DOWN &&
            (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            val deviceId = event.deviceId
            val listenerCount = CoreScannerInputManager.listeners.size
            val orderQrCount = CoreScannerInputManager.orderQrListeners.size
            val textOwnerCount = CoreScannerInputManager.textInputOwners.size
            val bufferLength = CoreScannerInputManager.inputBuffer.length
            CoreLogger.i(
                "ScannerInput",
                "enter device=$deviceId listeners=$listenerCount orders=$orderQrCount textOwners=$textOwnerCount length=$bufferLength"
            )
        }

        // 2. 逐键扫码输入：字符积累到缓冲区，回车时分发
        val hasListeners = CoreScannerInputManager.hasListeners()
        val noTextInputOwners = CoreScannerInputManager.textInputOwners.isEmpty()
        val keyCode = event.keyCode
        // The GRAVE..SLASH range covers the punctuation keys from grave to slash in KeyEvent's
        // numbering; comma and period lie outside it, so they are listed separately.
        val isScannerKey = keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ||
            keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z ||
            keyCode in KeyEvent.KEYCODE_GRAVE..KeyEvent.KEYCODE_SLASH ||
            keyCode == KeyEvent.KEYCODE_COMMA || keyCode == KeyEvent.KEYCODE_PERIOD ||
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        // The same device rule as the string path: with a text field owning input, only keys from
        // devices other than the on-screen keyboard are captured.
        if (hasListeners && (noTextInputOwners || event.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD) && isScannerKey) {
            // Only the key-ups whose key-down is consumed below are swallowed, so views never see
            // an up without its down, nor a down without its up.
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                    (event.unicodeChar > 0 && !event.isCtrlPressed && !event.isAltPressed))
            ) return true
            if (event.action == KeyEvent.ACTION_DOWN) {
                val deviceId = event.deviceId
                // 设备变化时重置缓冲区
                val lockedDeviceId = CoreScannerInputManager.bufferedDeviceId
                // Same reset as the string path, so both paths share one buffer, device lock and
                // timing.
                if (lockedDeviceId == null || lockedDeviceId != deviceId) {
                    CoreScannerInputManager.inputBuffer.setLength(0)
                    CoreScannerInputManager.lastInputElapsedMillis = 0L
                    CoreScannerInputManager.bufferedDeviceId = deviceId
                }
                val currentElapsed = SystemClock.elapsedRealtime()
                if (currentElapsed - CoreScannerInputManager.lastInputElapsedMillis > 800L) {
                    CoreScannerInputManager.inputBuffer.setLength(0)
                }
                CoreScannerInputManager.lastInputElapsedMillis = currentElapsed

                // Enter is consumed even when the buffer is blank, so while this device is
                // captured no view receives Enter.
                if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    val capturedScan = CoreScannerInputManager.inputBuffer.toString().trim()
                    CoreScannerInputManager.inputBuffer.setLength(0)
                    // After trim, isNotBlank matches isNotEmpty; only non-empty scans are
                    // dispatched.
                    if (capturedScan.isNotBlank()) {
                        CoreScannerInputManager.dispatchScanResult(capturedScan)
                    }
                    return true
                }

                // unicodeChar already applies the meta state, so Shift+A appends 'A'; Ctrl or Alt
                // combinations fall through to normal dispatch, as do their key-ups.
                val unicodeChar = event.unicodeChar
                if (unicodeChar > 0 &&
                    !event.isCtrlPressed && !event.isAltPressed
                ) {
                    CoreScannerInputManager.inputBuffer.append(unicodeChar.toChar())
                    return true
                }
            }
        }

        // Keys outside the scanner set, and keys from devices that are not captured, take normal
        // dispatch.
        return super.dispatchKeyEvent(event)
    }

    final override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Every touch action, moves included, stamps the interaction time.
        CoreHistorySyncPriority.window.let { it.lastInteractionMillis.set(it.clock()) }
        // Only down and up go inside a trace span; all other actions are dispatched directly.
        if (event.actionMasked != MotionEvent.ACTION_DOWN && event.actionMasked != MotionEvent.ACTION_UP) {
            return super.dispatchTouchEvent(event)
        }
        // 按下与抬起事件包在 input.dispatch 追踪区间内
        return flowTrace.span(
            "input.dispatch",
            "action=${event.actionMasked} x=${event.x} y=${event.y} eventTime=${event.eventTime}"
        ) {
            // Whatever span yields from this block is returned as the dispatch result.
            super.dispatchTouchEvent(event)
        }
    }

    /**
     * Each entry is used as an Intent action and tried in order; the first one that starts returns
     * true, and an empty list returns false.
     */
    fun launchSettings(activityClasses: List<String>, showSettingsFirst: Boolean): Boolean {
        // Set before the bars are shown, so the focus loss and gain around the launch do not put
        // immersive mode back.
        openingSystemSettings = true
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        )
        // Shows the navigation bar so the user can leave the settings screen.
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.navigationBars())
        activityClasses.forEach { className ->
            try {
                startActivity(Intent(className))
                if (showSettingsFirst) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        awaitActivityFirstFrame()
                    }
                }
                // Returning from inside forEach leaves launchSettings at the first action that
                // started.
                return true
            } catch (ignored: ActivityNotFoundException) {
            } catch (ignored: SecurityException) {
            }
        }
        // Reached only when no action could be started, so the window goes back to the immersive
        // state.
        openingSystemSettings = false
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        )
        return false
    }

    /**
     * Blank actions are dropped and Settings.ACTION_SETTINGS is appended as the last fallback;
     * distinct keeps the first position of each, so ("", X, ACTION_SETTINGS) becomes [X,
     * ACTION_SETTINGS].
     */
    fun openSystemSettings(vararg actions: String) = launchSettings(
        activityClasses = (actions.filter { it.isNotBlank() } + Settings.ACTION_SETTINGS).distinct(),
        showSettingsFirst = true
    )

    /**
     * Draws nothing by default; an override is drawn above the page but below the device,
     * connection and notice hosts and the storage dialog.
     */
    @Composable
    open fun FullScreenOverlay() {
    }

    /**
     * 主题根：背景、页面、全屏浮层、离线设备通知、主机连接、醒目通知与存储空间提醒依次叠放。
     */
    @Composable
    private fun RootContent() {
        // collectAsStateWithLifecycle stops collecting while the activity is below STARTED, and
        // the dialog shows the latest value on return.
        val storageWarningState = CoreStorageSpaceMonitor.warningState.collectAsStateWithLifecycle()
        // Keyed on the page's view: the storage check runs on the first composition of each view.
        val view = LocalView.current
        CoreLaunchedEffect(view) {
            checkStorageOnFirstComposition()
        }
        OrderSystemTheme(designWidthDp) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                ActivityBackground(activityBackgroundSpec)
                // Transparent only when a background spec is drawn beneath the Surface.
                val background = if (activityBackgroundSpec == null) {
                    MaterialTheme.colorScheme.background
                } else {
                    Color.Transparent
                }
                Surface(modifier = Modifier.fillMaxSize(), color = background) {
                    Content()
                }
                FullScreenOverlay()
                CoreOfflineDeviceNoticeHost(this@BaseActivity)
                // Skipped when the subclass presents the master connection itself.
                if (!handlesMasterConnectionPresentation) {
                    CoreMasterConnectionHost(this@BaseActivity, allowsMasterRecovery)
                }
                CoreProminentNoticeHost(prominentNoticeHostId, Modifier.fillMaxSize())
                // A null warning shows no dialog; a new warning value replaces the dialog and its
                // dismiss callback.
                val storageWarning = storageWarningState.value
                if (storageWarning != null) {
                    // The dismiss callback is remembered per warning value.
                    CoreStorageSpaceDialog(
                        storageWarning,
                        remember(storageWarning) { { storageWarning.onDismiss() } },
                    )
                }
            }
        }
    }

    /**
     * 页面区域：按可见窗口内边距留白，并向页面提供窗口尺寸与流程追踪。
     */
    @Composable
    private fun Content() {
        val decorView = window.decorView
        // The first value is computed synchronously, so the first frame is already padded; the
        // layout listener updates it later.
        val insetsState = remember(decorView) { mutableStateOf(resolveActivityVisibleInsets(decorView)) }
        // The listener is removed on dispose, so the view tree observer no longer updates this
        // state after the composition leaves.
        DisposableEffect(decorView) {
            val listener = BaseActivityLambda12(this@BaseActivity, decorView, insetsState)
            decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
            onDispose {
                decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
        val insets = insetsState.value
        // Insets are in pixels and are converted to dp with the current density before padding.
        val modifier = with(LocalDensity.current) {
            Modifier.fillMaxSize().absolutePadding(
                insets.left.toDp(),
                insets.top.toDp(),
                insets.right.toDp(),
                insets.bottom.toDp()
            )
        }
        Box(modifier, contentAlignment = Alignment.TopStart) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Read on each recomposition, but the portrait flag only takes effect when the
                // size keys rebuild the metrics.
                val configuration = resources.configuration
                // Metrics are rebuilt only when the max width or height changes.
                val metrics = remember(maxWidth, maxHeight) {
                    ComposeWindowMetrics(
                        maxWidth,
                        maxHeight,
                        configuration.orientation == Configuration.ORIENTATION_PORTRAIT,
                    )
                }
                // Everything under the page reads the window metrics and flow trace from these
                // locals.
                CompositionLocalProvider(
                    LocalComposeWindowMetrics provides metrics,
                    LocalFlowTrace provides flowTrace,
                ) {
                    ScreenContent()
                }
            }
        }
    }

    @Composable
    abstract fun ScreenContent()

    companion object {
        /** 根据可见窗口区域和系统栏状态计算 Activity 四边被遮挡的范围 */
        @JvmStatic
        fun resolveActivityVisibleInsets(view: View): ActivityVisibleInsets {
            // Worked case: a 1920x1080 view whose visible frame ends at 680 has a bottom overlap
            // of 400.
            val visibleFrame = Rect()
            view.getWindowVisibleDisplayFrame(visibleFrame)
            val width = view.width
            val height = view.height
            // Before layout the view size is 0 or the frame is empty, so no padding is applied.
            if (width <= 0 || height <= 0 || visibleFrame.isEmpty) {
                return ActivityVisibleInsets.Zero
            }
            var bottomOverlap = (height - visibleFrame.bottom).coerceAtLeast(0)
            val rootInsets = ViewCompat.getRootWindowInsets(view)
            // Falls back to 0 when the view has no root insets yet.
            var systemBarsBottom = rootInsets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
            val imeVisible = rootInsets?.isVisible(WindowInsetsCompat.Type.ime()) == true
            val navigationHidden = (view.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
            val navigationBarsBottom =
                rootInsets?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
            // 导航栏隐藏时，不超过导航栏高度的遮挡视为无遮挡
            if (navigationHidden && bottomOverlap <= navigationBarsBottom) {
                bottomOverlap = 0
            }
            val left = visibleFrame.left.coerceAtLeast(0)
            // With the status bar hidden, only the display cutout can block the top, so the
            // visible frame's top is ignored.
            val top = if ((view.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                rootInsets?.getInsets(WindowInsetsCompat.Type.displayCutout())?.top ?: 0
            } else {
                visibleFrame.top.coerceAtLeast(0)
            }
            val right = (width - visibleFrame.right).coerceAtLeast(0)
            if (navigationHidden) {
                // Hidden navigation contributes no system bar height to the keyboard case below.
                systemBarsBottom = 0
            }
            bottomOverlap = bottomOverlap.coerceAtLeast(0)
            // 遮挡超过高度的五分之一时视为软键盘
            val keyboardLikely = height > 0 && bottomOverlap > height / 5
            // When a keyboard is visible or likely, its height is not padded; only the system bar
            // height is used (0 with hidden navigation), so the page is not pushed up by the
            // keyboard.
            val bottom = if (!imeVisible && !keyboardLikely) {
                bottomOverlap
            } else if (systemBarsBottom >= 0) {
                systemBarsBottom
            } else {
                0
            }
            // Values are in pixels; Content converts them to dp.
            return ActivityVisibleInsets(left, top, right, bottom)
        }
    }
    
}
