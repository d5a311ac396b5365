package com.selvero.xyxpos.ordersystem.activation

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import backend.ShopBackendStub
import com.hjq.language.MultiLanguages
import com.selvero.xyxpos.core.app.CoreApplicationInitializer
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.ServerConnectionProvider
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreNetworkConfig
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.OrderUtilDispatchAction
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.setting.SettingActivity
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.composeRoots
import com.selvero.xyxpos.testing.composeTexts
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.saveTrustedAdIdentity
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Job 3: the activation screen asks the backend about this device's SN and routes by the answer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "land")
@LooperMode(LooperMode.Mode.PAUSED)
class ActivationActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = ShopBackendStub()
    private var controller: ActivityController<ActivationActivity>? = null
    private var settings: ActivityController<SettingActivity>? = null

    @Before
    fun setUp() {
        // The checking screen spins an endless progress animation: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        // What PosApplication.onCreate sets up before its first screen, through its own initialisers.
        forgetOpenedDatabase()
        CoreDatabaseManager.applicationContext = app
        MultiLanguages.init(app)
        PosNetworkConfig.baseUrlOverride = backend.baseUrl()
        // The ad home's LAN discovery stays on this machine.
        LanSyncConfig.defaultBroadcastAddress = "127.0.0.1"
        CoreApplicationInitializer.initShopScope(app)
        @Suppress("UNCHECKED_CAST")
        ShopInfoManager.boundShopIdProvider = OrderUtilDispatchAction(27) as () -> Long?
        CoreApplicationInitializer.initNetworkOnly(app, ShopDataScope::currentShopIdOrNull)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        settings?.pause()?.stop()?.destroy()
        CoreDeviceOnlineStore.provider = null
        shadowOf(Looper.getMainLooper()).idle()
        // The ad home's LAN sync runtime, started once it opened, is closed with its ports.
        runBlocking { IndependentAdvertisementInitialization.scope.coroutineContext[Job]!!.children.forEach { it.join() } }
        OrderSyncTaskService.releaseManagerLocked()
        OrderSyncTaskService.localConfig = null
        LanSyncConfig.defaultBroadcastAddress = "255.255.255.255"
        PosNetworkConfig.baseUrlOverride = null
        ShopInfoManager.boundShopIdProvider = null
        DeviceBindingStore.boundShopIdSnapshot = null
        DeviceBindingStore.boundShopIdSnapshotInitialized = false
        CoreNetwork.defaultConfig = CoreNetworkConfig()
        CoreNetwork.retrofitCache.clear()
        CoreAccessTokenStore.clearAccessToken()
        CorePreferenceCache.clearCachedActivationStatus(app)
        forgetOpenedDatabase()
        backend.close()
        ShadowChoreographer.setPaused(false)
    }

    private fun start(): ActivationActivity =
        Robolectric.buildActivity(ActivationActivity::class.java).also { controller = it }.setup().get()

    private fun waitUntil(what: String, stepMillis: Long = 20L, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
            Thread.sleep(5L)
        }
    }

    private fun clickInLatestDialog(label: String) {
        fun shows(node: SemanticsNode): Boolean =
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true || node.children.any(::shows)
        fun button(): SemanticsNode? {
            var button: SemanticsNode? = null
            fun walk(node: SemanticsNode) {
                if (node.config.getOrNull(SemanticsActions.OnClick) != null && shows(node)) button = node
                node.children.forEach(::walk)
            }
            composeRoots(ShadowDialog.getLatestDialog().window!!.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
            return button
        }
        // The dialog's content is composed in its window's first layout, a frame after it shows.
        waitUntil("$label button") { button() != null }
        button()!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun anUnboundSnAsksForTheLanguageThenShowsItsSnBarcode() {
        val activity = start()
        // A first start whose SN the backend does not know offers the language first.
        waitUntil("language dialog") { ShadowDialog.getLatestDialog() != null }
        assertEquals(ActivationEntryStage.LANGUAGE_SELECTION, activity.entryStage)
        clickInLatestDialog(app.getString(R.string.core_language_dialog_confirm))
        waitUntil("inactive state") { activity.entryStage == ActivationEntryStage.ACTIVATION }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L))

        assertEquals(ActivationUiMode.INACTIVE, activity.uiState.mode)
        val sn = DeviceIdentifierUtils.getDeviceSn(app)
        // The landscape screen of an ad display shows the SN under its Code128 barcode.
        assertTrue(composeTexts(activity).contains(sn))
        // Asked again once the language was confirmed; no token was kept.
        assertTrue(backend.requests().count { it.path == "/auth/oauth2/token" && it.query["sn"] == sn } >= 2)
        assertEquals(null, CoreAccessTokenStore.accessTokenState.value)
    }

    @Test
    fun anInactiveSnIsCheckedAgainUntilTheBackendBindsIt() {
        val activity = start()
        waitUntil("language dialog") { ShadowDialog.getLatestDialog() != null }
        clickInLatestDialog(app.getString(R.string.core_language_dialog_confirm))
        waitUntil("inactive state") { activity.entryStage == ActivationEntryStage.ACTIVATION }
        val sn = DeviceIdentifierUtils.getDeviceSn(app)
        fun checks() = backend.requests().count { it.path == "/auth/oauth2/token" && it.query["sn"] == sn }
        // Polling goes on past its first re-check, one check every few seconds.
        waitUntil("first re-check") { checks() >= 3 }
        waitUntil("second re-check", stepMillis = 500L) { checks() >= 4 }
        assertEquals(ActivationUiMode.INACTIVE, activity.uiState.mode)
        // Bound meanwhile: the next check routes to the ad home.
        backend.bindDevice(sn, 7L, "Ad screen")
        waitUntil("routing", stepMillis = 500L) { activity.isFinishing }
        assertEquals("ad://main:8686/main", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aBoundSnKeepsItsTokenAndOpensTheAdHome() {
        val sn = DeviceIdentifierUtils.getDeviceSn(app)
        backend.bindDevice(sn, 7L, "Ad screen")
        val activity = start()
        waitUntil("routing") { activity.isFinishing }

        assertEquals("ad://main:8686/main", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(7L, DeviceBindingStore.load(app)?.deptId)
        // The backend's token is the current one, and its renewal is due before it expires.
        val token = CoreAccessTokenStore.accessTokenState.value!!
        assertEquals(token, CoreAccessTokenStore.renewalState.value?.accessToken)
        val devices = runBlocking { CoreNetwork.createService(BaseApiService::class.java).getKdsStalls(7L) }
        assertEquals(listOf(sn), devices.map { it.sn })
        assertEquals("Bearer $token", backend.requests().last().authorization)
    }

    @Test
    fun aFirstActivationStartsTheLanSyncRuntimeWhoseDeviceTheSettingsPageLists() {
        val sn = DeviceIdentifierUtils.getDeviceSn(app)
        backend.bindDevice(sn, 7L, "Ad screen")
        val activity = start()
        waitUntil("routing") { activity.isFinishing }
        // No restart: the ad display runs as a LAN peer of its shop from here.
        waitUntil("sync runtime", stepMillis = 100L) { OrderSyncTaskService.currentLocalDeviceType() == SyncDeviceType.AD_DISPLAY }
        // The settings page's device section (job 17) reads the runtime device list, as PosApplication hands it on.
        val posApp = PosApplication()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java).apply { isAccessible = true }.invoke(posApp, app)
        CoreDeviceOnlineStore.provider = ServerConnectionProvider(posApp)
        val page = Intent(Intent.ACTION_VIEW, Uri.parse("pos://setting:8686/setting?section=device"))
        val setting = Robolectric.buildActivity(SettingActivity::class.java, page).also { settings = it }.setup().get()
        waitUntil("device list") { setting.shopDevicePageUiState.devices.any { it.sn == sn } || setting.shopDevicePageUiState.errorMessage != null }
        assertEquals(null, setting.shopDevicePageUiState.errorMessage)
    }

    @Test
    fun aDeviceTheBackendUnboundAsksForTheLanguageOnceThenShowsItsSnBarcode() {
        // Activated here before (a trusted offline identity), but the backend no longer knows its SN.
        val sn = DeviceIdentifierUtils.getDeviceSn(app)
        saveTrustedAdIdentity(app, sn)
        val activity = start()
        waitUntil("language dialog") { ShadowDialog.getLatestDialog() != null }
        assertEquals(ActivationEntryStage.LANGUAGE_SELECTION, activity.entryStage)
        clickInLatestDialog(app.getString(R.string.core_language_dialog_confirm))
        fun checks() = backend.requests().count { it.path == "/auth/oauth2/token" && it.query["sn"] == sn }
        waitUntil("second answer") { checks() >= 2 && activity.entryStage != ActivationEntryStage.WAITING_FOR_NETWORK }

        // The language was asked once; the second inactive answer shows the SN to bind.
        assertEquals(ActivationEntryStage.ACTIVATION, activity.entryStage)
        assertEquals(ActivationUiMode.INACTIVE, activity.uiState.mode)
    }
}
