package com.selvero.xyxpos.setting

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.fenravel.system.sysapiservice.SysApiServiceStandIn
import com.hjq.toast.Toaster
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao_Impl
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.order.MasterDataSyncCommandDispatcher
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinator
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshots
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.core.sysapi.SysApiManager
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeType
import com.selvero.xyxpos.core.update.CoreAppUpdatePhase
import com.selvero.xyxpos.core.update.CoreAppUpdateProgress
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.testing.composeNodes
import com.selvero.xyxpos.testing.composeRoots
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

/** Job 17: the settings page opened by its route shows each section and acts on its rows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
@LooperMode(LooperMode.Mode.PAUSED)
class SettingActivityTest {
    /**
     * Each open() replaces it, so tearDown destroys only the latest activity; tests that reopen
     * destroy the earlier one themselves.
     */
    private var controller: ActivityController<SettingActivity>? = null

    @Before
    fun bindShop() {
        // Shop 7 matches the shop in the device JSON, the table area row and the order-report
        // preferences used below.
        ShopInfoManager.boundShopIdProvider = { 7L }
        // Toaster is initialised for each test, before any page can raise a toast.
        Toaster.init(RuntimeEnvironment.getApplication())
        forgetOpenedDatabase()
        // The database opens through onBackgroundThread, like every later direct write in these
        // tests.
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        // The printer list other tests committed is not this test's.
        PrinterConfigSnapshots.mutableState.value = null
    }

    @After
    fun tearDown() {
        // Each static set by a test goes back to null or its cleared state, so the next test sees
        // none of this one's devices, role or notice.
        controller?.pause()?.stop()?.destroy()
        ShopInfoManager.boundShopIdProvider = null
        SettingShopDeviceRepository.cachedDevices = null
        OrderSyncBridge.localDeviceInfoJsonProvider = null
        OrderSyncBridge.clearLocalRoleState()
        CoreProminentNoticeManager.mutableNoticeState.value = null
        // Drains work posted during destroy and the resets above.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun generalRowsActScreenLockTogglesAndDeviceNameOpensItsDialog() {
        val activity = open("general")
        // The current value is read first, so the test holds whichever way the stored flag starts
        // and can restore it.
        val locked = AppScreenLockStore.enabled.value
        click("Screen lock")
        assertEquals(!locked, AppScreenLockStore.enabled.value)
        // The toggle is stored beyond this activity, so the original value is written back.
        AppScreenLockStore.setEnabled(activity, locked)

        // Switches sections directly, without a new route, and settle lets the new rows compose.
        activity.selectSection(SettingSection.BUSINESS)
        settle()
        click("Device name")
        assertTrue(activity.deviceNameDialogVisible)
    }

    @Test
    fun businessOrderSourceAndVoicePromptAreStoredAndReadBackOnReopen() {
        val activity = open("business")
        val voice = activity.orderVoicePromptEnabled
        // Tapping Pad leaves Pad as the only stored order source, and the voice row flips its
        // flag.
        click("Pad")
        click("Order voice alert")
        // The save runs as a job, so the stored values are read only after it completes.
        settle { activity.businessPreferencesSaveJob?.isCompleted == true }
        val stored = loadBusinessPreferences(activity)
        assertEquals(setOf(SettingOptionKey.ORDER_SOURCE_PAD), stored.orderSourceOptions)
        assertEquals(!voice, stored.orderVoicePromptEnabled)

        // The first activity is destroyed before reopening, so the reopened one reads the stored
        // values rather than shared memory.
        controller?.pause()?.stop()?.destroy()
        val reopened = open("business")
        // The reopened page loads its preferences asynchronously, so the selection is awaited
        // before the asserts.
        settle { reopened.selectedOrderSourceOptions == stored.orderSourceOptions }
        assertEquals(stored.orderSourceOptions, reopened.selectedOrderSourceOptions)
        assertEquals(!voice, reopened.orderVoicePromptEnabled)
        // Writes back the ALL source and the original voice flag, and waits for that save, so
        // later tests start from them.
        reopened.saveBusinessPreferences(setOf(SettingOptionKey.ORDER_SOURCE_ALL), voice)
        settle { reopened.businessPreferencesSaveJob?.isCompleted == true }
    }

    @Test
    fun restartDeviceAsksTheSystemApiServiceToReboot() {
        // The system API service is bound first, so the row never falls back to a shell reboot.
        val context = RuntimeEnvironment.getApplication()
        // The service object records each call it receives by name, which the reboot check reads.
        val service = SysApiServiceStandIn("FV-SN-0002")
        // Registering the component with an intent filter and mapping the bind intent to the
        // service object makes bindService hand this binder to SysApiManager.
        val component = ComponentName("com.fenravel.system.sysapiservice", "com.fenravel.system.sysapiservice.SysApiService")
        val intent = Intent("fenravel.intent.action.SYS_API_SERVICE_BIND").setPackage(component.packageName)
        shadowOf(context.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(intent.action))
        }
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, component, service)
        SysApiManager.getInstance(context).bind(-1L, null)
        // Delivers the service connection on the main looper so sysApi is set before the page
        // opens.
        shadowOf(Looper.getMainLooper()).idle()
        try {
            assertNotNull(SysApiManager.getInstance(context).sysApi)
            open("general")
            click("Restart device")
            // The reboot runs off the click, so the recorded calls are awaited.
            settle { "reboot" in service.calls }
            assertTrue("reboot" in service.calls)
        } finally {
            // The finally clears the manager singleton. Through reflection it also resets two
            // private DeviceIdentifierUtils caches to null and false, so later tests do not read
            // values cached while the service was bound.
            SysApiManager.instance = null
            listOf("cachedDeviceSn" to null, "cachedDeviceSnConfirmed" to false).forEach { (name, value) ->
                DeviceIdentifierUtils::class.java.getDeclaredField(name).apply { isAccessible = true }
                    .set(DeviceIdentifierUtils, value)
            }
        }
    }

    @Test
    fun deviceSectionListsTheShopDevicesAndOffersMasterSwitchAndUnbind() {
        val activity = open("device")
        // The host is the current device, so the page offers it neither Make primary nor a
        // different row layout than its flags allow.
        val host = SettingShopDeviceUiState("Front POS", "SN-1", "10.0.0.2", "Online", true, "POS", "Primary", 1L, "SN-1", "CASHIER", isHost = true, isCurrentDevice = true)
        // The list is set directly on the activity, so no device fetch is needed.
        activity.shopDevicePageUiState = SettingShopDevicePageUiState(devices = listOf(host, slave))
        settle()

        val texts = texts()
        assertTrue(texts.containsAll(listOf("Equipment", "Refresh", "Front POS", "SN-1", "Bar POS", "SN-2")))
        // Only the secondary device offers to become primary; both can be unbound.
        assertEquals(1, texts.count { it == "Make primary" })
        assertEquals(2, texts.count { it == "Unbind" })

        click("Make primary")
        // The tap only records the target for a confirm dialog; clearing it below closes that
        // dialog before the next tap.
        assertEquals(slave, activity.shopDeviceMasterSwitchTarget)
        activity.shopDeviceMasterSwitchTarget = null
        settle()
        // Index 1 is the second Unbind, in the secondary device's row, since rows follow the list
        // order host then secondary.
        click("Unbind", index = 1)
        assertEquals(slave, activity.shopDeviceDeleteTarget)
        // A type switch in progress covers the page with its progress overlay.
        activity.deviceTypeSwitchInProgress = true
        // Its spinner never settles: a bounded number of frames, then the overlay's text.
        repeat(30) { shadowOf(Looper.getMainLooper()).runOneTask() }
        // runOneTask skips the layout a paused looper would not run anyway, so the roots are laid
        // out by hand before reading texts.
        composeRoots().forEach { it.measureAndLayoutForTest() }
        assertTrue(texts().contains(activity.getString(com.selvero.xyxpos.core.R.string.core_device_type_switching)))
        // The overlay is taken down so tearDown does not stop an activity still drawing the
        // spinner.
        activity.deviceTypeSwitchInProgress = false
        settle()
    }

    @Test
    fun makePrimaryOnADeviceMissingFromTheRuntimeListSaysItIsOffline() {
        // Only the secondary device is listed, and no runtime device list is set up.
        openDevicePageWith(slave)
        click("Make primary")
        click("Confirm")
        // The refusal arrives as a prominent notice after the confirm, so the test waits for one.
        settle { CoreProminentNoticeManager.noticeState.value != null }
        assertEquals("Offline devices cannot be primary", CoreProminentNoticeManager.noticeState.value?.message)
    }

    @Test
    fun confirmingADeviceUnbindHandsTheDeviceToTheUnbind() {
        val activity = openDevicePageWith(slave)
        click("Unbind")
        click("Confirm")
        // No runtime device list here: the unbind refuses the device, which stays listed.
        settle { CoreProminentNoticeManager.noticeState.value != null }
        assertEquals("Offline devices cannot be primary", CoreProminentNoticeManager.noticeState.value?.message)
        // The page list is unchanged, still the one device set by openDevicePageWith.
        assertEquals(listOf(slave), activity.shopDevicePageUiState.devices)
    }

    @Test
    fun savedTableAreasShowInTheAreaRow() {
        // Area 5 of shop 7 goes in through the generated DAO's insertion adapter from a background
        // thread.
        onBackgroundThread {
            (CoreDatabaseManager.getDatabase().deskAreaDao() as DeskAreaDao_Impl).__insertionAdapterOfDeskAreaEntity.insert(DeskAreaEntity(5L, "Hall", null, 7L))
        }
        // Both caches are cleared so the page reads the new area instead of a snapshot from an
        // earlier test.
        DeskInfoUtil.cachedDeskSnapshot = null
        TableDisplayAreaSettingsStore.cachedSettings = null
        val activity = open("business")
        // Choosing "Selected areas only" loads the areas; the area dialog then picks Hall and
        // saves, and the row summary becomes its name.
        click("Selected areas only")
        settle { texts().contains("Hall") }
        click("Show only selected area")
        click("Hall")
        click("Save")
        settle { activity.tableDisplayAreaSummary == "Hall" }
        assertEquals("Hall", activity.tableDisplayAreaSummary)
        assertTrue(texts().contains("Hall"))
        // Cleared again so later tests do not see Hall cached.
        TableDisplayAreaSettingsStore.cachedSettings = null
    }

    @Test
    fun aStoreSyncAsksForEveryStepAndClosesTheOnesNeverReported() {
        // The master answers every requested step but AD_SETTING, which never reports back.
        OrderSyncBridge.masterDataSyncCommandDispatcher = object : MasterDataSyncCommandDispatcher {
            override val application: Application = RuntimeEnvironment.getApplication()
            override suspend fun syncStoreConfiguration(
                tasks: Set<RealDataSyncTask?>,
                callerContext: CoroutineContext,
                onProgress: suspend (StoreConfigurationSyncProgress) -> Unit,
            ) = tasks.filter { it != RealDataSyncTask.AD_SETTING }
                .forEach { onProgress(StoreConfigurationSyncProgress(it, StoreConfigurationSyncStatus.SUCCEEDED)) }
            override suspend fun requestHostAdvertisements(): List<String>? = null
            override suspend fun switchMasterDevice(reason: String): CoreBusinessMessageDispatchResult? = null
            override suspend fun updateLocalDeviceDisplayName(displayName: String, scopeToken: ShopDataScopeToken, reason: String): CoreBusinessMessageDispatchResult? = null
            override suspend fun switchLocalDeviceType(deviceTypeValue: String, scopeToken: ShopDataScopeToken, reason: String): CoreBusinessMessageDispatchResult? = null
            override suspend fun requestLatestDeskDataFromMaster(): CoreBusinessMessageDispatchResult? = null
        }
        try {
            val activity = open("business")
            click("Sync store config")
            // The sync runs as a job; its end state is read only after the job completes.
            settle { activity.storeConfigurationSyncJob?.isCompleted == true }
            // The expected map covers every manual store task plus a null key. Worked: each
            // reported task ends SUCCEEDED, and AD_SETTING, never reported, ends FAILED when the
            // job closes.
            val expected = (RealDataSyncTask.manualStoreTasks + null).associateWith {
                if (it == RealDataSyncTask.AD_SETTING) StoreConfigurationSyncStatus.FAILED else StoreConfigurationSyncStatus.SUCCEEDED
            }
            assertEquals(expected, activity.storeConfigurationSyncState.items)
        } finally {
            // The dispatcher is cleared even when an assert fails, so later tests do not use this
            // object.
            OrderSyncBridge.masterDataSyncCommandDispatcher = null
        }
    }

    @Test
    fun aPrinterIsAddedEditedTestPrintedAndDeleted() {
        // The local device is a bound cashier of the shop, so the printer section is offered.
        val sn = DeviceIdentifierUtils.getDeviceSn(RuntimeEnvironment.getApplication())
        // The JSON marks this device bound, of type CASHIER, in shop 7, and carries the device's
        // own serial, so the page treats it as the shop's local cashier.
        OrderSyncBridge.localDeviceInfoJsonProvider = { """{"bind":true,"id":3,"deptId":7,"sn":"$sn","type":"CASHIER","name":"Front"}""" }
        val activity = open("general")
        // The printer section is selected only after the device type resolves, because the section
        // depends on it.
        settle { activity.generalSystemSummary.deviceTypeResolved }
        activity.selectSection(SettingSection.PRINTER)
        // The printer list is read off the main thread.
        settle { texts().containsAll(listOf("Receipt printer", "No receipt printers")) }
        assertTrue(texts().containsAll(listOf("Receipt printer", "No receipt printers")))

        click("Add printer")
        // The form's fields as the user fills them in.
        activity.printerDialogUiState = activity.printerDialogUiState!!.copy(
            printerName = "Counter",
            connectionMethod = PrinterConnectionMethodOption.ETHERNET,
            printerIp = "127.0.0.1"
        )
        settle()
        // A receipt printer goes on to its print scenes, and completes there.
        click("Next")
        assertTrue(texts().contains("Previous"))
        click("Complete")
        // The save completes asynchronously; the device list fills once it is stored.
        settle { activity.printerDevices.isNotEmpty() }
        val saved = activity.printerDevices.single()
        assertEquals("Counter", saved.name)
        // An Ethernet printer is stored with a Tcp connection whose host is the entered IP.
        assertEquals("127.0.0.1", (saved.connection as PrinterConnectionConfig.Tcp).host)
        // A completed save closes the dialog.
        assertNull(activity.printerDialogUiState)

        click("Counter")
        // Tapping the saved printer's row opens the dialog for editing that printer's id.
        assertEquals(saved.id, activity.printerDialogUiState!!.printerId)
        click("Print test receipt")
        // Toaster shows 100 ms after the call, so the wait is for the toast, not only the flag.
        settle { !activity.printerOperationRunning && ShadowToast.getTextOfLatestToast() == "Test print queued" }
        assertEquals("Test print queued", ShadowToast.getTextOfLatestToast())

        click("Delete")
        // The delete is asynchronous too; the empty list brings back the empty-state text.
        settle { activity.printerDevices.isEmpty() }
        assertTrue(activity.printerDevices.isEmpty())
        assertTrue(texts().contains("No receipt printers"))
    }

    @Test
    fun aPrinterCommittedElsewhereShowsInTheOpenPrinterList() {
        // The same bound-cashier setup as the add test, so the printer section is shown.
        val sn = DeviceIdentifierUtils.getDeviceSn(RuntimeEnvironment.getApplication())
        OrderSyncBridge.localDeviceInfoJsonProvider = { """{"bind":true,"id":3,"deptId":7,"sn":"$sn","type":"CASHIER","name":"Front"}""" }
        val activity = open("general")
        settle { activity.generalSystemSummary.deviceTypeResolved }
        activity.selectSection(SettingSection.PRINTER)
        settle()
        // As the USB printer registration stores a printer while the page is open.
        val state = create(PrinterOutputType.RECEIPT, BackendDeviceType.CASHIER)
            .copy(printerName = "Bar", connectionMethod = PrinterConnectionMethodOption.ETHERNET, printerIp = "127.0.0.1")
        val device = toDevice(activity, state)
        // The device is saved outside the page with an empty callback; the open list must pick it
        // up by itself.
        onBackgroundThread { CorePrintCoordinator().saveDevice(device) {} }
        settle { activity.printerDevices.isNotEmpty() }
        assertEquals(listOf(device.id), activity.printerDevices.map { it.id })
        assertTrue(texts().contains("Bar"))
    }

    @Test
    fun aReceiptPrinterAddedOnADiningQueueTerminalTakesItsQueueTickets() {
        // The add-printer form of a dining-queue terminal starts on USB with its device type's scenes; the
        // printer is stored with those scenes (a network address here, so no USB scan is needed).
        val state = create(PrinterOutputType.RECEIPT, BackendDeviceType.DINING_QUEUE)
            .copy(printerName = "Queue", connectionMethod = PrinterConnectionMethodOption.ETHERNET, printerIp = "127.0.0.1")
        val device = toDevice(RuntimeEnvironment.getApplication(), state)
        val coordinator = CorePrintCoordinator()
        // The same coordinator is used to save the printer and to look up printers for the ticket.
        onBackgroundThread { coordinator.saveDevice(device) {} }
        // A queue ticket as the dining-queue page queues it goes to that printer.
        val ticket = PrintRequest("dq", PrinterSceneType.CASHIER, PrinterDocumentType.DINING_QUEUE)
        // printersFor returns pairs whose first element is the printer; the ticket only has to
        // reach this one, whatever else is listed.
        assertTrue(onBackgroundThread { coordinator.printersFor(ticket, null) }.any { it.first.id == device.id })
    }

    @Test
    fun aPairedBluetoothPrinterIsChosenInTheDeviceChooser() {
        // The chooser the printer device card opens showed nowhere before: its state was set and never drawn.
        val context = RuntimeEnvironment.getApplication()
        // The Bluetooth connect permission is granted so the chooser can list bonded devices.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("AA:BB:CC:00:11:22")
        shadowOf(device).setName("Bar BT")
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // One bonded device with a name; the chooser lists only bonded devices here, so no scan
        // runs.
        shadowOf(adapter).setBondedDevices(setOf(device))
        val sn = DeviceIdentifierUtils.getDeviceSn(context)
        OrderSyncBridge.localDeviceInfoJsonProvider = { """{"bind":true,"id":3,"deptId":7,"sn":"$sn","type":"CASHIER","name":"Front"}""" }
        val activity = open("general")
        settle { activity.generalSystemSummary.deviceTypeResolved }
        activity.selectSection(SettingSection.PRINTER)
        settle()
        click("Add printer")
        // Switching the form to Bluetooth shows the device card with its Choose printer button.
        activity.printerDialogUiState = activity.printerDialogUiState!!.copy(connectionMethod = PrinterConnectionMethodOption.BLUETOOTH)
        settle()
        click("Choose printer")
        // Each chooser row shows the name, a line break, then "Bluetooth / " and the address.
        settle { texts().contains("Bar BT\nBluetooth / AA:BB:CC:00:11:22") }
        click("Bar BT\nBluetooth / AA:BB:CC:00:11:22")
        click("Confirm")
        // The chosen device is keyed by "bt_" plus its address. Confirm closes the chooser
        // overlay, and the form shows the device's name.
        assertEquals("bt_AA:BB:CC:00:11:22", activity.printerDialogUiState!!.selectedDeviceKey)
        assertNull(activity.printerDialogUiState!!.overlay)
        assertTrue(texts().contains("Bar BT"))
    }

    @Test
    fun checkUpdatesOnTheHostRunsTheUpdateCheckAndReportsItsFailure() {
        // The current update phase is saved first and restored at the end, since the progress
        // state is shared.
        val phase = CoreAppUpdateProgress.state.value.phase
        // Only a confirmed host checks; with no update source registered the check fails and says so.
        OrderSyncBridge.notifyLocalRoleChanged(true, true, null, "1.0.1", null, true, false)
        open("about")
        click("Check updates")
        // The failure shows as an error notice, so the test waits for one before checking the
        // phase.
        settle { CoreProminentNoticeManager.noticeState.value != null }
        assertEquals(CoreAppUpdatePhase.FAILED, CoreAppUpdateProgress.state.value.phase)
        assertEquals(CoreProminentNoticeType.ERROR, CoreProminentNoticeManager.noticeState.value?.type)
        assertEquals("Update failed", CoreProminentNoticeManager.noticeState.value?.message)
        CoreAppUpdateProgress.phase(phase)
    }

    @Test
    fun theRecoveryRowListsTheWaitingOrderReportsAndDeletesOne() {
        // Two order reports wait for the backend; one failed before.
        OrderReportQueue.preferences(RuntimeEnvironment.getApplication(), 7L).edit()
            .putStringSet("pending_ids", setOf("A100", "A101"))
            .putString("order_body_A100", "{}")
            .putString("order_error_A100", "timeout")
            .putString("order_body_A101", "{}")
            .commit()
        // The in-memory pending list is reloaded from the preferences written above.
        OrderReportQueue.refreshPendingTasks()
        open("general")
        click("Recovery")
        settle { texts().contains("A101") }
        // The failed report shows its stored error next to its id.
        assertTrue(texts().containsAll(listOf("A100", "timeout", "A101", "Order sync")))

        // The first Delete belongs to A100, the first listed, so only A101 remains.
        click("Delete")
        settle { OrderReportQueue.pendingTasks.value == listOf("A101") }
        assertEquals(listOf("A101"), OrderReportQueue.pendingTasks.value)
        assertTrue(!texts().contains("A100"))
        // The remaining report is removed so the queue is empty for later tests.
        OrderReportQueue.remove(listOf("A101"))
    }

    /** A secondary device of the shop that may become primary. */
    private val slave = SettingShopDeviceUiState("Bar POS", "SN-2", "10.0.0.3", "Online", true, "POS", "Secondary", 2L, "SN-2", "CASHIER", canSetMaster = true, showSetMaster = true)

    /** The device section, listing only [device]. */
    private fun openDevicePageWith(device: SettingShopDeviceUiState): SettingActivity {
        val activity = open("device")
        // Setting the list directly replaces any devices the page fetched on open.
        activity.shopDevicePageUiState = SettingShopDevicePageUiState(devices = listOf(device))
        settle()
        return activity
    }

    /**
     * The section name goes into the route's query, as JumpCenter builds it.
     */
    private fun open(section: String): SettingActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("pos://setting:8686/setting?section=$section"))
        controller = Robolectric.buildActivity(SettingActivity::class.java, intent).setup()
        return controller!!.get().also { settle() }
    }

    /** Runs frames and background work until [done] (5 s at most), then lays every Compose root out. */
    private fun settle(done: (() -> Boolean)? = null) {
        // The loop runs at least once, 10 rounds of 20 ms looper time and 5 ms real sleep each. It
        // repeats only while a condition is given, still false and the 5 s deadline not passed. It
        // never fails on timeout; callers assert afterwards.
        val until = System.currentTimeMillis() + 5000
        do {
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(5)
            }
        } while (done != null && !done() && System.currentTimeMillis() < until)
        // A paused looper does not run the view traversal that lays Compose out.
        composeRoots().forEach { it.measureAndLayoutForTest() }
    }

    /**
     * Flattens every text entry of every node, keeping duplicates, so callers can count rows with
     * the same label.
     */
    private fun texts(): List<String> = composeNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Taps the nearest clickable node above the [index]-th node showing [text]. */
    private fun click(text: String, index: Int = 0) {
        // A row below the fold is scrolled into view first.
        repeat(10) {
            // Once enough matches show, the remaining rounds return at once. Otherwise the first
            // scrollable node moves 300 px down and the page settles.
            if (texts().count { it == text } > index) return@repeat
            composeNodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                ?.let { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f) }
            settle()
        }
        fun target(): SemanticsNode? {
            // Indexing throws if fewer than index + 1 nodes show the text after scrolling, which
            // fails the test.
            var node: SemanticsNode? = composeNodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }[index]
            while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
            return node
        }
        // A row whose part is still being read shows its title but takes no taps yet.
        if (target() == null) settle { target() != null }
        // target() is evaluated again because the nodes found before settling may have been
        // replaced.
        target()!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }
}
