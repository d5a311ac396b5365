// Stand-in for the shop's master POS on the LAN: a second process of this program (its own sandbox
// and data folder) that runs the project's own sync code in the master role, a POS device of the
// shop the ad display is bound to, on 127.0.0.1 with its own ports. It finds the display the way a
// master does, by its discovery probe, sent to the display's configured discovery port on loopback.
package master

import android.app.Application
import com.selvero.xyxpos.ad.data.AdFileTypes
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueGroup
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueRules
import com.selvero.xyxpos.sync.diningqueue.DiningQueueOperations
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.core.data.order.OrderTerminalStateSweepRunScheduled2
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceUnbindNotice
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.LanMessageCodec
import com.selvero.xyxpos.sync.core.LanSyncLocator
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.order.OrderSyncTaskListener
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.recordDeviceUnbindNoticeTask
import com.selvero.xyxpos.sync.pickup.PickupSync
import com.selvero.xyxpos.sync.recovery.reconcileManualRefresh
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.PrintStream
import java.io.PrintWriter
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The display's side: `master start` launches [command] (this program in master mode) with the
 * shop id and the display's discovery port, forwards the master's commands to it and prints each
 * line it answers.
 */
class MasterPosStandIn(private val command: List<String>, private val print: (String) -> Unit) {
    private var process: Process? = null
    private var input: PrintWriter? = null

    /** Handles one line of the master's commands; false for any other line. */
    fun handle(line: String, shopId: Long?, discoveryPort: Int): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        when {
            words == listOf("master", "start") -> start(shopId ?: return true.also { print("master: no shop bound") }, discoveryPort)
            words == listOf("master", "stop") -> stop()
            words[0] in COMMANDS && process != null -> input!!.run { println(line.trim()); flush() }
            words[0] == "unbind" -> Unit
            words[0] in COMMANDS -> print("master: not started")
            else -> return false
        }
        return true
    }

    private fun start(shopId: Long, discoveryPort: Int) {
        if (process != null) return
        val started = ProcessBuilder(command + listOf(shopId.toString(), discoveryPort.toString()))
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process = started
        input = PrintWriter(started.outputStream)
        Thread { started.inputStream.bufferedReader().forEachLine { print("master: $it") } }.apply { isDaemon = true }.start()
    }

    fun stop() {
        val running = process ?: return
        input!!.run { println("quit"); flush() }
        if (!running.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) running.destroy()
        process = null
        print("master: stopped")
    }

    companion object {
        private val COMMANDS = setOf("call", "devices", "queue", "unbind")

        private fun adFiles(folder: File) = folder.listFiles().orEmpty().filter(AdFileTypes::isMedia).sortedBy { it.name }

        private fun adUrl(f: File) =
            CoreNetwork.resolvePublicResourceUrl(CoreNetwork.defaultConfig.defaultBaseUrl + "ads/" + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20"))

        /** The backend's ad settings (getAdInfoVO) for ad display [sn]: one all-day plan with the media of [folder]. */
        fun adInfo(sn: String, folder: File): JSONObject {
            val materials = adFiles(folder).mapIndexed { j, f ->
                JSONObject(mapOf("id" to 1001 + j, "planId" to 1, "name" to f.name, "type" to if (AdFileTypes.isVideo(f.name)) "VIDEO" else "IMAGE", "url" to adUrl(f), "sortOrder" to j, "status" to true))
            }
            val plan = JSONObject(mapOf("id" to 1, "planName" to "ads", "terminalType" to "AD_DISPLAY", "targetSrc" to sn, "playType" to "ALL_DAY", "status" to true, "publish" to true, "materialCount" to materials.size))
            return JSONObject(mapOf("adPlans" to JSONArray(listOf<Any>(plan)), "adMaterials" to JSONArray(materials)))
        }

        /**
         * The master's side, in its own process: a POS of shop [shopId] whose manager serves as the
         * shop's master, finding peers by probing [discoveryPort] on loopback; reads commands from
         * [input] and prints each answer to [out] until `quit`.
         */
        fun serve(app: Application, shopId: Long, discoveryPort: Int, input: BufferedReader, out: PrintStream) {
            val sn = DeviceIdentifierUtils.getDeviceSn(app)
            ShopInfoManager.boundShopIdProvider = { shopId }
            CoreDatabaseManager.init(app)
            val token = ShopDataScope.captureToken()
            // The shop's key, made and kept as a master POS keeps it (sealed with the device's keystore).
            val credentials = ShopSyncCredentialsStore.ensureForMaster(token) {}
            val udpPort = DatagramSocket(0).use { it.localPort }
            val tcpPort = ServerSocket(0).use { it.localPort }
            val config = SyncLocalDeviceConfig(sn, "Master POS", SyncChannelType.LAN, SyncDeviceType.POS, udpPort, tcpPort)
            val security = { _: Long ->
                ShopSyncCredentialsStore.current(token) {}.let { BusinessDataTransportSecurity(keyId = it?.keyId.orEmpty(), hmacKey = it?.bytes()) }
            }
            val manager = MasterSlaveSyncManager(
                LanSyncLocator(LanSyncConfig(discoveryPort, tcpPort, "127.0.0.1"), { emptyList() }, allowSubnetProbe = { false }),
                LanSyncTransport(LanSyncConfig(udpPort, tcpPort, "127.0.0.1")),
                LanMessageCodec, security, security,
            )
            manager.autoInitialize(
                SyncAutoInitRequest(
                    sn = sn, shopId = shopId, displayName = config.displayName, deviceType = SyncDeviceType.POS,
                    channelType = SyncChannelType.LAN, localLocation = SyncDeviceLocation("127.0.0.1", tcpPort),
                    kdsWorkResponsibilities = emptySet(), kdsBoundStallIds = emptySet(),
                    capabilities = SyncDeviceCapability.entries.toSet(), businessHmacKeyId = credentials.keyId,
                    persistedMasterState = SyncMasterState(shopId, sn, System.currentTimeMillis()), appVersion = "1.0",
                ),
                OrderSyncTaskListener(manager),
                emptyList(),
            )
            OrderSyncTaskService.publishInitializedManager(app, manager, config, token)
            val loop = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            // The presence loop (heartbeats) waits for a first page to draw; this master has no page.
            CoreFirstFrameGate.markFirstFrameRendered(true)
            loop.launch { OrderTerminalStateSweepRunScheduled2<Unit>(2, null, 3).invoke(this) }
            // The master probes the display's port again and again (on a LAN the display's own broadcast
            // finds it); a device that joined without the shop's key gets it as the master's manual
            // refresh hands it on.
            // The ad displays of the shop show the pickup screen (after `queue ...`, the dining-queue board);
            // true when that was saved just now (the displays read it every 3 s).
            var queueBoard = false
            var pickupScreens: List<PickupScreenConfig>? = null
            var pickupScreensSavedAt = 0L
            val showPickupScreens = lock@{
                val screens = manager.businessPeers.map { it.profile }.filter { it.deviceType == SyncDeviceType.AD_DISPLAY }
                    .map { PickupScreenConfig(it.sn, it.displayName, enabled = true, voice = true) }
                if (queueBoard || screens == pickupScreens) return@lock false
                PickupSync.saveScreens(PickupSync.Origin(manager, token, CoreDatabaseManager.database, manager.currentLocalLeaderFenceToken()), screens)
                pickupScreens = screens
                pickupScreensSavedAt = System.currentTimeMillis()
                true
            }
            loop.launch {
                while (true) {
                    manager.discoverPeers()
                    val keyless = manager.peers.filter { it.profile.businessHmacKeyId != credentials.keyId }.map { it.profile.sn }
                    runCatching {
                        if (keyless.isNotEmpty()) reconcileManualRefresh({}, manager, keyless, token)
                        synchronized(manager) { showPickupScreens() }
                    }
                    delay(2_000)
                }
            }
            out.println("started sn=$sn shop=$shopId tcp=127.0.0.1:$tcpPort")
            while (true) {
                val words = (input.readLine() ?: break).trim().split(Regex("\\s+"))
                if (words[0] == "quit") break
                runCatching {
                    val origin = PickupSync.Origin(manager, token, CoreDatabaseManager.database, manager.currentLocalLeaderFenceToken())
                    when (words[0]) {
                        "devices" -> manager.getPeers().forEach {
                            out.println("device ${it.profile.sn} ${it.profile.deviceType} ${it.profile.displayName} ${it.location.address}:${it.location.port}")
                        }
                        "call" -> {
                            // Once the display counts among the master's business peers (up to 30 s after it joined), it
                            // reads its screen within its next round (3 s), or, when its first read came just before
                            // and went unanswered, after that read's 15 s timeout and one more round.
                            val joining = System.currentTimeMillis() + 30_000
                            while (synchronized(manager) { queueBoard = false; showPickupScreens(); pickupScreens.isNullOrEmpty() } &&
                                System.currentTimeMillis() < joining) Thread.sleep(500)
                            Thread.sleep((pickupScreensSavedAt + 19_000 - System.currentTimeMillis()).coerceAtLeast(0))
                            PickupSync.announce(origin, PickupCall(UUID.randomUUID().toString(), shopId, 0L, words[1], System.currentTimeMillis(), 1, 0, null, "", ""))
                            out.println("called ${words[1]}")
                        }
                        "queue" -> runBlocking {
                            val db = CoreDatabaseManager.database
                            fun command(action: DiningQueueCommandAction, ticketId: String = "", guests: Int = 0) =
                                DiningQueueCommand(action, ticketId, guests, "000", false, UUID.randomUUID().toString(), false)
                            if (DiningQueueConfigManager.read(db, shopId) == null) {
                                // What a master holds from the backend's queue settings and its master data: one group, one empty table.
                                val rules = DiningQueueRules(shopId, "001", emptySet(), null, emptySet(), "UTC", null, "Number {queueNumber}, please", "")
                                val config = DiningQueueConfig(rules, listOf(DiningQueueGroup(1L, 1L, "Table", "A", 1, 99, setOf(1L))))
                                db.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(DiningQueueConfigManager.storageKey(shopId), DiningQueueConfigManager.encode(config)))
                                db.deskInfoDao().insert(DeskInfoEntity(1L, "1", 1, true, DeskStatusEnum.EMPTY.remoteValue, null, 1L, shopId, null))
                            }
                            // The queue's customer screens: every ad display of the shop shows the board and speaks the calls.
                            synchronized(manager) {
                                queueBoard = true
                                pickupScreens = null
                            }
                            DiningQueueSync.saveScreens(manager, token, DiningQueueSync.listScreens(manager, token).map { it.copy(enabled = true, voice = true) }) {}
                            when (words[1]) {
                                "take" -> DiningQueueRepository.write(token, {}) {
                                    if (!flag("accepting")) DiningQueueOperations.execute(this, token, sn, command(DiningQueueCommandAction.START))
                                    DiningQueueOperations.execute(this, token, sn, command(DiningQueueCommandAction.ISSUE, guests = words[2].toInt()))
                                }.let { out.println("queue took ${it.ticket!!.number} guests=${words[2]}") }
                                "call" -> {
                                    val ticket = db.diningQueueDao().waiting(shopId).first { it.number == words[2] }
                                    val result = DiningQueueRepository.write(token, {}) {
                                        DiningQueueOperations.execute(this, token, sn, command(DiningQueueCommandAction.CALL, ticketId = ticket.id))
                                    }
                                    out.println("queue called ${ticket.number}: ${result.announcementText}")
                                }
                                else -> out.println("unknown queue ${words[1]}")
                            }
                        }
                        "unbind" -> {
                            // After the operator's unbinding at the backend, the master's notice to the display: recorded
                            // as the project records it, then sent once (the app's outbox replay loop runs in no master here).
                            val display = manager.businessPeers.map { it.profile }.first { it.deviceType == SyncDeviceType.AD_DISPLAY }
                            val notice = CoreDeviceUnbindNotice(UUID.randomUUID().toString(), shopId, display.sn, null)
                            runBlocking { recordDeviceUnbindNoticeTask(token, notice)(this) }
                            val stored = CoreDatabaseManager.database.syncLedgerDao().getOutbox("device_unbind_${notice.requestId}")!!
                            val message = BusinessMessageCodec.decode(shopId, stored.payloadJson)
                            val result = OrderSyncTaskService.businessMessageManager.dispatch(message, token, database = CoreDatabaseManager.database)
                            out.println("sent ${message.type} ${message.body} to ${display.sn}: delivered=${display.sn in result.successSns}")
                        }
                        else -> out.println("unknown ${words[0]}")
                    }
                }.onFailure { out.println("failed ${words.joinToString(" ")}: $it") }
            }
            manager.close()
        }
    }
}
