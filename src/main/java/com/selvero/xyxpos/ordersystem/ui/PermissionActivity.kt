/*
 * Runs the startup permission screen and then routes the app onward. Outside review mode, if every
 * required permission is already granted, onCreate skips the Compose page, draws a plain
 * background and routes after the first frame plus 400 ms. Otherwise permissionItems drives
 * PermissionPage, and requests go through Okio with PermissionRequestCallback, which calls back
 * into refreshPermissionState and completePermissionRequestIfReady. Routing loads the local device
 * assignment and opens either the ad main page through JumpCenter or ActivationActivity.
 * routeStarted is a one-shot guard checked by the entry points, so routing or finishing happens at
 * most once; in review mode the screen sets a result and finishes instead.
 */
package com.selvero.xyxpos.ordersystem.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.Trace

import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.sync.model.SyncDeviceType

import kotlin.jvm.internal.Ref

import com.selvero.xyxpos.ad.data.Okio

/**
 * 启动权限页面。
 */
class PermissionActivity : BaseActivity() {
    /**
     * Registered in a property initializer so registration happens while the activity is being
     * constructed. Whatever the settings screen returns, the callback only re-evaluates whether
     * routing can proceed.
     */
    private val fileSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        completePermissionRequestIfReady()
    }
    /**
     * Set to true just before routing or finishing starts, and never reset, so repeated triggers
     * from draw, resume, launcher and permission callbacks cannot start a second route.
     */
    private var routeStarted = false
    override val shouldSetContentOnCreate: Boolean
        get() = !skipPermissionContent
    private var skipPermissionContent = false
    /**
     * Compose state, so each assignment in refreshPermissionState recomposes ScreenContent.
     */
    private var permissionItems by mutableStateOf<List<PermissionUiState>>(emptyList())

    @Composable
    override fun ScreenContent() {
        val isReviewRequest = intent.getBooleanExtra(EXTRA_REVIEW, false)
        val items = permissionItems
        val allGranted = permissionItems.all { it.granted }
        // In review mode Continue is always enabled; otherwise only items marked required count,
        // and the all-files item is not marked required.
        val requiredGranted = isReviewRequest || permissionItems.filter { it.required }.all { it.granted }

        PermissionPage(
            items = items,
            allGranted = allGranted,
            onRequestAll = ::requestAllPermissions,
            onOpenSettings = ::openPermissionSettings,
            onContinue = {
                if (intent.getBooleanExtra(EXTRA_REVIEW, false)) {
                    // Review mode reports RESULT_OK only if public files are accessible at the
                    // moment of tapping, else RESULT_CANCELED, and the guard keeps a double tap
                    // from setting the result twice.
                    if (!routeStarted) {
                        routeStarted = true
                        setResult(
                            if (Okio.canAccessPublicFiles(this@PermissionActivity)) {
                                Activity.RESULT_OK
                            } else {
                                Activity.RESULT_CANCELED
                            }
                        )
                        finish()
                    }
                } else {
                    openNextPageAfterPermission()
                }
            },
            showSettings = !allGranted,
            compactSingle = isReviewRequest,
            onRequestPermission = ::requestPermission,
            continueEnabled = requiredGranted
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be decided before super.onCreate, because shouldSetContentOnCreate is derived from
        // it; the fast path applies only when this is not a review request and all required
        // permissions are already granted.
        skipPermissionContent = !intent.getBooleanExtra(EXTRA_REVIEW, false) &&
            Okio.areGranted(this, Okio.getRequiredPermissions())
        if (!skipPermissionContent) {
            // Fills permissionItems before the page is first composed.
            refreshPermissionState(this)
        }
        super.onCreate(savedInstanceState)
        if (!skipPermissionContent) {
            return
        }

        // 权限已齐全：先绘制一帧启动背景，再进入下一页
        val startupView = View(this).apply {
            setBackgroundResource(R.drawable.bg_base)
        }
        setContentView(startupView, ViewGroup.LayoutParams(-1, -1))
        // Shared one-shot flag: onDraw fires on every frame, and without this guard each frame
        // would post another delayed route.
        val started = Ref.BooleanRef()
        // Two paths reach the same draw listener: attach directly if the view is already in a
        // window, otherwise wait for attachment first.
        if (startupView.isAttachedToWindow) {
            startupView.viewTreeObserver.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
                override fun onDraw() {
                    if (started.element) return
                    started.element = true
                    startupView.postDelayed(
                        {
                            // The listener is removed inside the posted action rather than inside
                            // onDraw.
                            startupView.viewTreeObserver.removeOnDrawListener(this)
                            openNextPageAfterPermission()
                        },
                        400L
                    )
                }
            })
            return
        }
        startupView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                startupView.removeOnAttachStateChangeListener(this)
                startupView.viewTreeObserver.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
                    override fun onDraw() {
                        if (started.element) return
                        started.element = true
                        startupView.postDelayed(
                            {
                                startupView.viewTreeObserver.removeOnDrawListener(this)
                                openNextPageAfterPermission()
                            },
                            400L
                        )
                    }
                })
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }

    override fun onResume() {
        super.onResume()
        // Nothing to refresh after the fast path or once routing has begun. Otherwise, returning
        // from system settings re-reads grants and may continue automatically.
        if (skipPermissionContent || routeStarted) {
            return
        }
        refreshPermissionState(this)
        completePermissionRequestIfReady()
    }

    /**
     * Called on resume, from the file-settings result and from permission callbacks. Review mode
     * only finishes when public-file access was requested and is now available.
     */
    fun completePermissionRequestIfReady() {
        if (routeStarted || isFinishing) {
            return
        }

        if (intent.getBooleanExtra(EXTRA_REVIEW, false)) {
            if (intent.getBooleanExtra(EXTRA_REQUEST_PUBLIC_FILES, false) &&
                Okio.canAccessPublicFiles(this) &&
                !routeStarted
            ) {
                routeStarted = true
                setResult(
                    if (Okio.canAccessPublicFiles(this)) {
                        Activity.RESULT_OK
                    } else {
                        Activity.RESULT_CANCELED
                    }
                )
                finish()
            }
            return
        }

        // On API 30 and later, automatic continuation also needs all-files access, even though the
        // UI treats that item as optional. For example, on API 29 the list is just the required
        // permissions.
        val requiredPermissions = Okio.getRequiredPermissions() +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                listOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            } else {
                emptyList()
            }
        if (requiredPermissions.all { permission ->
                if (permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE) {
                    Okio.canManageAllFiles()
                } else {
                    Okio.isGranted(this, permission)
                }
            }
        ) {
            openNextPageAfterPermission()
        }
    }

    private fun requestPermission(permission: String) {
        // All-files access cannot be requested at runtime, so that item goes to the settings
        // screen, and its result comes back through fileSettingsLauncher.
        if (permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE) {
            openFileAccessSettings()
            return
        }
        Okio.requestRuntimePermissions(
            this,
            listOf(permission),
            PermissionRequestCallback(this, PermissionRequestStage.SINGLE)
        )
    }

    private fun requestAllPermissions() {
        Okio.requestRuntimePermissions(
            this,
            Okio.getPrimaryPermissions(),
            PermissionRequestCallback(this, PermissionRequestStage.PRIMARY)
        )
    }

    private fun openPermissionSettings() {
        Okio.openRuntimePermissionSettings(this, Okio.getRequiredPermissions())
    }

    private fun openActivationActivity() {
        startActivity(Intent(this, ActivationActivity::class.java))
        finish()
    }

    /**
     * Tries the app-specific all-files screen first; if no activity handles it, it falls back to
     * the general all-files list. Any other failure, or a failed fallback, shows an error notice
     * instead of leaving the user stuck.
     */
    fun openFileAccessSettings() {
        try {
            fileSettingsLauncher.launch(Okio.allFilesAccessSettingsIntent(this))
        } catch (exception: ActivityNotFoundException) {
            CoreLogger.e(TAG, "应用专属文件授权页不存在，尝试系统文件授权列表", exception)
            try {
                fileSettingsLauncher.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            } catch (fallbackException: Exception) {
                CoreLogger.e(TAG, "系统文件权限设置不可用", fallbackException)
                CoreProminentNoticeManager.showError(getString(R.string.permission_settings_unavailable))
            }
        } catch (exception: Exception) {
            CoreLogger.e(TAG, "打开系统文件授权失败", exception)
            CoreProminentNoticeManager.showError(getString(R.string.permission_settings_unavailable))
        }
    }

    internal fun openNextPageAfterPermission() {
        if (routeStarted) {
            return
        }
        // Re-checks only the required runtime permissions, not all-files access. When some are
        // missing it logs counts and refreshes the list, and it leaves routeStarted false so a
        // later trigger can retry.
        if (!Okio.areGranted(this, Okio.getRequiredPermissions())) {
            val requiredPermissions = Okio.getRequiredPermissions()
            val storagePermissions = Okio.getStoragePermissions()
            val primaryPermissions = Okio.getPrimaryPermissions()
            val missing = requiredPermissions.filter { !Okio.isGranted(this, it) }
            CoreLogger.w(
                TAG,
                "startup_route blocked: required=${requiredPermissions.size} primary=${primaryPermissions.size}" +
                    " storage=${storagePermissions.size} missing=${missing.size} list=$missing"
            )
            refreshPermissionState(this)
            return
        }

        // Set before launching so that calls arriving while the coroutine suspends return early.
        routeStarted = true
        Trace.launchIsolated(lifecycleScope) {
            val deviceType = loadCurrentLocalAssignment()
            // A null assignment (no shop, or offline continuation refused) sends the user to
            // activation.
            if (deviceType != null) {
                dispatchToBusinessRoute(deviceType)
            } else {
                openActivationActivity()
            }
        }
    }

    /**
     * For any type other than DINING_QUEUE, a pending initial import gets the first chance; if
     * resumePendingInitialImport reports it handled, its lambda may have opened activation with
     * the skip flag.
     */
    suspend fun dispatchToBusinessRoute(type: SyncDeviceType) {
        val dataToken = ShopDataScope.captureToken()
        if (type != SyncDeviceType.DINING_QUEUE) {
            val handledPendingImport = resumePendingInitialImport(this@PermissionActivity, dataToken) {
                startActivity(
                    Intent(this@PermissionActivity, ActivationActivity::class.java)
                        .putExtra(
                            "com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT",
                            true
                        )
                )
                finish()
            }
            if (handledPendingImport) {
                return
            }
        }
        // Any type other than AD_DISPLAY that reaches this point, DINING_QUEUE included, fails the
        // check with an IllegalStateException.
        check(type == SyncDeviceType.AD_DISPLAY) {
            "独立广告包收到其它设备用途 token=$dataToken type=$type"
        }
        CoreLogger.i(TAG, "startup_route -> AdMainActivity")
        val result = JumpCenter.dispatch(
            this,
            Uri.parse("ad://main:8686/main"),
            Bundle().apply {
                putBoolean("com.selvero.xyxpos.core.app.EXTRA_POST_LOGIN_DESTINATION", true)
            }
        )
        // Any dispatch outcome other than STARTED falls back to activation, which finishes this
        // activity itself.
        if (result != JumpDispatchResult.STARTED) {
            openActivationActivity()
        }
        if (result == JumpDispatchResult.STARTED) {
            finish()
        }
    }

    /**
     * Builds the same permission list that completePermissionRequestIfReady checks, then sorts it
     * by grant state. compareBy on a Boolean puts false first, so ungranted items are listed above
     * granted ones.
     */
    fun refreshPermissionState(context: Context) {
        val permissions = Okio.getRequiredPermissions() +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                listOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            } else {
                emptyList()
            }
        permissionItems = permissions
            .sortedWith(compareBy { permission ->
                if (permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE) {
                    Okio.canManageAllFiles()
                } else {
                    Okio.isGranted(this, permission)
                }
            })
            .map { permission ->
                PermissionUiState(
                    permission = permission,
                    granted = if (permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE) {
                        Okio.canManageAllFiles()
                    } else {
                        Okio.isGranted(context, permission)
                    },
                    required = permission != Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            }
    }

    companion object {
        private const val TAG = "PermissionActivity"
        private const val EXTRA_REVIEW = "com.selvero.xyxpos.permissions.REVIEW"
        private const val EXTRA_REQUEST_PUBLIC_FILES = "com.selvero.xyxpos.permissions.REQUEST_PUBLIC_FILES"
    }
}
