package com.selvero.xyxpos.start

import android.app.Activity
import android.app.ActivityThread
import android.app.AppOpsManager
import android.app.Application
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.UserHandle
import android.os.storage.StorageManager
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.Display
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import backend.ShopBackendStub
import com.alibaba.fastjson.JSON
import com.fenravel.system.sysapiservice.SysApiServiceStandIn
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.testing.composeNodes
import com.selvero.xyxpos.testing.composeRoots
import com.selvero.xyxpos.testing.windowRoots
import java.io.DataInputStream
import java.io.File
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import master.MasterPosStandIn
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import retrofit2.SyncLocalConfigPrefs
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.shadows.util.DataSource
import printer.NetworkPrinterStandIn

/**
 * The program's start (README, "Start"): a new device in Robolectric, an ad display's landscape
 * 1920x1080 screen, the manifest's application and launcher, the stand-ins on 127.0.0.1, and the
 * main looper in real time, driven by commands read one a line from standard input. It is no test:
 * `main` runs [run] in a Robolectric sandbox through JUnit.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = PosApplication::class, qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = [Start.Jobs::class, Start.Relaunch::class, Start.VideoDecoder::class])
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class Start {
    companion object {
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

        @JvmStatic
        fun main(args: Array<String>) {
            // With the backend, a shop id and a discovery port, this process is the shop's master POS (MasterPosStandIn).
            if (args.isNotEmpty()) System.setProperty("start.master", args.joinToString(" "))
            JUnitCore.runClasses(Start::class.java).failures.forEach { println(it.trace) }
            exitProcess(1)
        }
    }

    private val serial = "FV" + (10_000_000..99_999_999).random()
    private val input = LinkedBlockingQueue<String>()
    private val events = LinkedBlockingQueue<String>()
    private lateinit var app: Application
    private lateinit var backend: ShopBackendStub
    /** The app's pages, the top one last: it is resumed, the ones below are stopped. */
    private val pages = mutableListOf<ActivityController<out Activity>>()
    /** A system page the app opened (settings, all-files access), until it is answered or left. */
    private var systemPage: Intent? = null
    /** The system's permission dialog that is open: the request the page made. */
    private var permissionDialog: Intent? = null
    private var toastsSeen = 0
    private var speech: Any? = null
    private var spokenSeen = 0
    private var usbVolume: File? = null
    private lateinit var sysApi: SysApiServiceStandIn
    private var sysApiSeen = 0
    private val master by lazy {
        MasterPosStandIn(listOf(ProcessHandle.current().info().command().get(), "-Xmx1g",
            "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"), Start::class.java.name,
            backend.baseUrl())) { events.put(it) }
    }

    private fun say(line: String) {
        println(line)
        System.out.flush()
    }

    @Test
    fun run() {
        // The device's keystore, in both processes, before the application is created.
        java.security.Security.addProvider(keystore.AndroidKeyStoreStandIn())
        // Discovery probes go to this machine alone.
        LanSyncConfig.defaultBroadcastAddress = "127.0.0.1"
        System.getProperty("start.master")?.split(" ")?.let { (backendUrl, shop, port) ->
            PosNetworkConfig.baseUrlOverride = backendUrl
            val serve = Thread { MasterPosStandIn.serve(RuntimeEnvironment.getApplication(), shop.toLong(), port.toInt(), System.`in`.bufferedReader(), System.out) }
            serve.start()
            while (serve.isAlive) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)).also { Thread.sleep(20) }
            exitProcess(0)
        }
        Thread {
            generateSequence(::readLine).forEach(input::put)
            input.put("quit")
        }.apply { isDaemon = true }.start()
        // An uncaught error is printed with its stack (the app's own handler comes before this one).
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            events.put("uncaught exception in ${thread.name}: ${error.stackTraceToString()}")
        }
        // The device's clock shows the time of day; from here it moves with the wall clock (see the loop).
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        ShadowChoreographer.setPaused(true)
        backend = ShopBackendStub()
        PosNetworkConfig.baseUrlOverride = backend.baseUrl()
        val printer = NetworkPrinterStandIn { job -> events.put("print job:\n$job") }
        // The vendor's system API service is installed, so the application's start binds it.
        val service = ComponentName("com.fenravel.system.sysapiservice", "com.fenravel.system.sysapiservice.SysApiService")
        val bind = Intent("fenravel.intent.action.SYS_API_SERVICE_BIND").setPackage(service.packageName)
        val system = ActivityThread::class.java.getMethod("getSystemContext").invoke(RuntimeEnvironment.getActivityThread()) as Context
        shadowOf(system.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(bind.action))
        }
        ShadowInstrumentation::class.java
            .getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent", Intent::class.java, ComponentName::class.java, IBinder::class.java)
            .apply { isAccessible = true }
            .invoke(Shadow.extract(ShadowInstrumentation.getInstrumentation()), bind, service, SysApiServiceStandIn(serial).also { sysApi = it })
        app = RuntimeEnvironment.getApplication()
        // The device's shared storage, which Robolectric's device lacks.
        ShadowEnvironment.addExternalDir("sdcard")
        // Nothing granted: all-files access too is refused until the user allows it.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp-land-mdpi")
        // The speech engine's one offline voice; each engine the app makes reports itself ready (follow).
        ShadowTextToSpeech.addVoice(Voice("en-us-x-start", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) = events.put("activity started: ${activity.javaClass.name}")
            override fun onActivityDestroyed(activity: Activity) = events.put("activity finished: ${activity.javaClass.name}")
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
        })
        say("device SN $serial; shop backend ${backend.baseUrl()}; network printer 127.0.0.1:${printer.port()}")
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

        var clock = Instant.now()
        // The first page draws before the first command.
        var waitUntil = clock.plusSeconds(1)
        while (true) {
            val line = if (Instant.now() < waitUntil) null.also { Thread.sleep(10) } else input.poll(10, TimeUnit.MILLISECONDS)
            val now = Instant.now()
            try {
                // The main looper's clock follows the wall clock, in whole milliseconds.
                val step = Duration.between(clock, now).toMillis()
                clock = clock.plusMillis(step)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                draw()
                follow()
                while (events.isNotEmpty()) say(events.poll())
                if (line != null && line.isNotBlank()) {
                    val command = line.trim().substringBefore(' ')
                    val argument = line.trim().substringAfter(' ', "").trim()
                    when (command) {
                        "quit" -> exitProcess(0)
                        "wait" -> waitUntil = now.plusMillis((argument.toDouble() * 1000).toLong())
                        "screen" -> screen()
                        "tap" -> tap(argument, long = false)
                        "longtap" -> tap(argument, long = true)
                        // The list moves as the clock does; the next command comes when it has come to rest.
                        "scroll" -> if (scroll(argument)) waitUntil = now.plusSeconds(1)
                        "type" -> type(argument)
                        "allow" -> answer(granted = true)
                        "deny" -> answer(granted = false)
                        "open" -> open(Intent(Intent.ACTION_VIEW, Uri.parse(argument)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        "back" -> back()
                        "shot" -> shot(File(argument))
                        "bind" -> backend.bindDevice(serial, argument.toLong(), "Ad screen").also { say("bound $serial to shop $argument") }
                        "unbind" -> backend.unbindDevice(serial).also { say("unbound $serial") }
                            .also { master.handle(line, ShopDataScope.currentShopIdOrNull(), 0) }
                        "put" -> backend.put(argument.substringBefore(' '), JSON.parse(argument.substringAfter(' ')))
                            .also { say("backend answers ${argument.substringBefore(' ')}") }
                        "ads" -> backend.put("/organize/rest/shopInfo/ad/getAdInfoVO", MasterPosStandIn.adInfo(serial, File(argument)))
                            .also { backend.serveAds(File(argument)) }
                        "usb" -> mount(File(argument).absoluteFile)
                        "unusb" -> unmount()
                        else -> if (!master.handle(line, ShopDataScope.currentShopIdOrNull(), SyncLocalConfigPrefs(app).load(serial).lanBroadcastPort)) {
                            say("unknown command: $command")
                        }
                    }
                    follow()
                }
            } catch (error: Throwable) {
                // Thrown on the main thread: the default handler hears of it, as on a device.
                Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), error)
            }
            while (events.isNotEmpty()) say(events.poll())
        }
    }

    private val top: Activity? get() = pages.lastOrNull()?.get()

    private var frame: Canvas? = null

    /** A device's frame: the windows on screen that changed are drawn (Robolectric's windows draw nothing). */
    private fun draw() {
        val dirty = windows(display = null).filter { it.isDirty }
        if (dirty.isEmpty()) return
        val canvas = frame ?: app.resources.displayMetrics.let { Canvas(Bitmap.createBitmap(it.widthPixels, it.heightPixels, Bitmap.Config.ARGB_8888)) }.also { frame = it }
        dirty.forEach { root ->
            root.viewTreeObserver.dispatchOnPreDraw()
            root.draw(canvas)
            root.viewTreeObserver.dispatchOnDraw()
            // A shown TextureView gets its surface texture at its first frame, as a hardware-drawn window gives it.
            views(root).filterIsInstance<TextureView>().filter { it.isShown && it.surfaceTexture == null }.forEach {
                val surface = SurfaceTexture(false)
                TextureView::class.java.getDeclaredField("mSurface").apply { isAccessible = true }.set(it, surface)
                it.surfaceTextureListener?.onSurfaceTextureAvailable(surface, it.width, it.height)
            }
        }
    }

    /** Starts what the app asked to start, lets finished pages give way, and reports what was shown or said. */
    private fun follow() {
        // Robolectric hands the newest first; the system starts them in the order they were asked for.
        generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach(::open)
        // A page the app recreates is relaunched as a device does: a new instance given the old one's saved state.
        Relaunch.requested.toList().also { Relaunch.requested.clear() }.forEach { activity -> pages.find { it.get() === activity }?.let(::relaunch) }
        // The system's job runner: queued work runs in its service, off the main thread.
        while (true) Jobs.queued.poll()?.let { (job, work) ->
            val service = Robolectric.setupService(Class.forName(job.service.className) as Class<Service>)
            val handle = service.javaClass.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            Thread { handle.invoke(service, work.intent) }.start()
        } ?: break
        pages.filter { it.get().isFinishing }.forEach { page ->
            if (page === pages.last()) {
                page.pause()
                pages.remove(page)
                pages.lastOrNull()?.restart()?.resume()
                page.stop()
            } else {
                pages.remove(page)
            }
            page.destroy()
        }
        val toasts = shadowOf(app).shownToasts
        toasts.drop(toastsSeen).forEach { events.put("toast: ${toastText(it)}") }
        toastsSeen = toasts.size
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
            if (tts !== speech) {
                spokenSeen = 0
                speech = tts
                shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
            }
            val spoken = shadowOf(tts).spokenTextList
            spoken.drop(spokenSeen).forEach { events.put("spoken: $it") }
            spokenSeen = spoken.size
        }
        // What the device does on the system API's order: a reboot, a change of the system language.
        val calls = synchronized(sysApi.calls) { sysApi.calls.toList() }
        calls.drop(sysApiSeen).filter { it == "reboot" || it.startsWith("locale ") }.forEach { events.put("system API: $it") }
        sysApiSeen = calls.size
    }

    private fun relaunch(page: ActivityController<out Activity>) {
        val top = page === pages.last()
        val state = Bundle()
        if (top) page.pause().stop()
        page.saveInstanceState(state).destroy()
        @Suppress("UNCHECKED_CAST")
        pages[pages.indexOf(page)] = Robolectric.buildActivity(page.get().javaClass as Class<Activity>, page.get().intent).setup(state)
            .also { if (!top) it.pause().stop() }
    }

    private fun toastText(toast: Toast): String =
        ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(Shadow.extract(toast)) as String?
            ?: ShadowToast.getTextOfLatestToast().orEmpty()

    /** As the system starts an activity: one of the app's pages on top of the others, or a system page. */
    private fun open(intent: Intent) {
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            permissionDialog = intent
            events.put("permission request: ${intent.getStringArrayExtra(PERMISSION_NAMES).orEmpty().joinToString()} (allow / deny)")
            return
        }
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            top?.let { pages.last().pause().stop() }
            systemPage = intent
            events.put("system page: ${intent.action} ${intent.dataString.orEmpty()} (allow / deny / back)")
            return
        }
        val below = pages.toList()
        pages.lastOrNull()?.pause()
        // A cleared task's pages are finished before the new page starts: their work ends with them.
        val cleared = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        if (cleared) {
            below.lastOrNull()?.stop()
            below.forEach { it.destroy() }
            pages.clear()
        }
        @Suppress("UNCHECKED_CAST")
        pages += Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup()
        if (!cleared) below.lastOrNull()?.stop()
    }

    /** Leaves the open system page for the app's top page, with [result] for a page opened for one. */
    private fun leaveSystemPage(result: Int) {
        val page = systemPage ?: return
        systemPage = null
        val controller = pages.lastOrNull() ?: return
        controller.restart()
        runCatching { shadowOf(controller.get()).receiveResult(page, result, null) }
        controller.resume()
    }

    /** Answers the open permission request (or all-files access page) as the system dialog would. */
    private fun answer(granted: Boolean) {
        val activity = top ?: return say("no page")
        if (systemPage != null) {
            if (granted) {
                shadowOf(app.getSystemService(AppOpsManager::class.java))
                    .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            }
            say(if (granted) "allowed all-files access" else "denied all-files access")
            return leaveSystemPage(Activity.RESULT_CANCELED)
        }
        val request = permissionDialog ?: return say("no open request")
        permissionDialog = null
        val permissions = request.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
        if (granted) shadowOf(app).grantPermissions(*permissions)
        val results = IntArray(permissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(
            request,
            Activity.RESULT_OK,
            Intent().putExtra(PERMISSION_NAMES, permissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
        )
        say((if (granted) "allowed " else "denied ") + permissions.joinToString())
    }

    /**
     * The root views of the windows on screen: the top page's and those of its dialogs, menus and popups;
     * with [display] (the main screen unless said), only the windows on it.
     */
    private fun windows(display: Int? = Display.DEFAULT_DISPLAY): List<View> {
        fun owner(view: View): Activity? {
            var context = view.context
            while (context is ContextWrapper && context !is Activity) context = context.baseContext
            return context as? Activity
        }
        val below = pages.dropLast(1).map { it.get().window.decorView }
        return windowRoots().filter {
            it.isShown && it !in below && (owner(it) == null || owner(it) === top) && systemPage == null && (display == null || it.display?.displayId == display)
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** The Compose nodes of [root] that are laid out on it (a lazy list keeps some items it does not place). */
    private fun nodes(root: View): List<SemanticsNode> = composeNodes(composeRoots(root)).filter { it.layoutInfo.isPlaced }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun screen() {
        say("screen: ${systemPage?.let { "system page ${it.action}" } ?: top?.javaClass?.name ?: "none"}")
        windows().forEach { root ->
            nodes(root).forEach { node ->
                texts(node).forEach { say("  $it") }
                val clickable = SemanticsActions.OnClick in node.config || SemanticsActions.OnLongClick in node.config
                if (clickable && (listOf(node) + node.children).all { texts(it).isEmpty() } && node.children.isEmpty()) {
                    val b = node.boundsInWindow
                    say("  [control at ${b.center.x.toInt()},${b.center.y.toInt()}]")
                }
            }
            views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.forEach { say("  ${it.text}") }
        }
        ShadowToast.getLatestToast()?.takeIf { !shadowOf(it).isCancelled }?.let { say("  toast: ${toastText(it)}") }
    }

    /** Clicks the control showing [target] (or at "x,y"), nearest the text, in the topmost window first. */
    private fun tap(target: String, long: Boolean) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val point = Regex("(\\d+),(\\d+)").matchEntire(target)?.destructured?.let { (x, y) -> x.toFloat() to y.toFloat() }
        for (root in windows().reversed()) {
            val all = nodes(root)
            val node = if (point != null) {
                all.filter { action in it.config && it.boundsInWindow.contains(androidx.compose.ui.geometry.Offset(point.first, point.second)) }
                    .minByOrNull { it.boundsInWindow.width * it.boundsInWindow.height }
            } else {
                // "text#n": the n-th control showing that text.
                val (text, nth) = Regex("(.*)#(\\d+)").matchEntire(target)?.destructured?.let { (t, n) -> t to n.toInt() } ?: (target to 1)
                val shown = all.filter { node -> texts(node).any { it == text } }
                    .ifEmpty { all.filter { node -> texts(node).any { it.contains(text, ignoreCase = true) } } }
                shown.mapNotNull { generateSequence(it) { n -> n.parent }.firstOrNull { n -> action in n.config } }
                    .distinctBy { it.id }.getOrNull(nth - 1)
            }
            if (node != null) {
                node.config[action].action!!.invoke()
                return say("tapped ${texts(node).ifEmpty { node.children.flatMap(::texts) }.firstOrNull() ?: target}")
            }
            val view = views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString().contains(target, ignoreCase = true) }
            val control = generateSequence(view as View?) { it.parent as? View }.firstOrNull { if (long) it.isLongClickable else it.isClickable }
            if (control != null) {
                if (long) control.performLongClick() else control.performClick()
                return say("tapped $target")
            }
        }
        say("nothing shows \"$target\"")
    }

    /**
     * "x,y pixels": a finger's swipe over the list (or page) under that point, which moves its content by
     * that many pixels: positive shows what lies below, negative what lies above.
     */
    private fun scroll(argument: String): Boolean {
        val (x, y, by) = Regex("(\\d+),(\\d+) +(-?\\d+)").matchEntire(argument)?.destructured
            ?: return false.also { say("scroll <x>,<y> <pixels>") }
        val point = androidx.compose.ui.geometry.Offset(x.toFloat(), y.toFloat())
        for (root in windows().reversed()) {
            val node = nodes(root).filter { SemanticsActions.ScrollBy in it.config && it.boundsInWindow.contains(point) }
                .minByOrNull { it.boundsInWindow.width * it.boundsInWindow.height }
            if (node != null) {
                val vertical = node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null
                node.config[SemanticsActions.ScrollBy].action!!.invoke(if (vertical) 0f else by.toFloat(), if (vertical) by.toFloat() else 0f)
                return true.also { say("scrolled $by at $x,$y") }
            }
        }
        return false.also { say("nothing scrolls at $x,$y") }
    }

    /** Types into the focused field, or "label=text" into the field that label or hint names. */
    private fun type(argument: String) {
        val label = argument.substringBefore('=', "").takeIf { '=' in argument }
        val text = if (label != null) argument.substringAfter('=') else argument
        for (root in windows().reversed()) {
            val fields = nodes(root).filter { SemanticsActions.SetText in it.config }
            val field = if (label != null) {
                fields.firstOrNull { field -> (listOf(field) + field.children).any { n -> texts(n).any { it.contains(label, ignoreCase = true) } } }
            } else {
                fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.singleOrNull()
            }
            if (field != null) {
                field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
                return say("typed $text")
            }
            val edit = views(root).filterIsInstance<EditText>().firstOrNull {
                if (label != null) it.hint?.toString()?.contains(label, ignoreCase = true) == true else it.isFocused
            }
            if (edit != null) {
                edit.setText(text)
                return say("typed $text")
            }
        }
        say("no text field")
    }

    private fun back() {
        if (systemPage != null) return leaveSystemPage(Activity.RESULT_CANCELED).also { say("back") }
        val window = windows().lastOrNull()
        val activity = top ?: return say("no page")
        if (window != null && window !== activity.window.decorView) {
            window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        } else if (activity is ComponentActivity) {
            activity.onBackPressedDispatcher.onBackPressed()
        } else {
            activity.onBackPressed()
        }
        say("back")
    }

    /** Draws the windows on screen, each centred as a dialog is, into a PNG. */
    private fun shot(file: File) {
        val metrics = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { root ->
            canvas.save()
            canvas.translate(((bitmap.width - root.width) / 2).coerceAtLeast(0).toFloat(), ((bitmap.height - root.height) / 2).coerceAtLeast(0).toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("shot ${file.path} (${bitmap.width}x${bitmap.height})")
    }

    /** Mounts [folder] as a removable drive and announces it, as the system does. */
    private fun mount(folder: File) {
        folder.mkdirs()
        unmount()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("usb", folder, "USB", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true)
                .build()
        )
        usbVolume = folder
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder)))
        say("mounted $folder")
    }

    private fun unmount() {
        val folder = usbVolume ?: return
        val storage = shadowOf(app.getSystemService(StorageManager::class.java))
        val others = storage.volumeList.filter { it.directory != folder }
        storage.resetStorageVolumeList()
        others.forEach(storage::addStorageVolume)
        usbVolume = null
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(folder)))
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(folder)))
        say("unmounted $folder")
    }

    /** Keeps the work queued for a job, which Robolectric's job scheduler drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class Jobs : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        @Implementation
        override fun enqueue(job: JobInfo, work: JobWorkItem): Int = super.enqueue(job, work).also { queued += job to work }

        companion object {
            val queued = java.util.concurrent.ConcurrentLinkedQueue<Pair<JobInfo, JobWorkItem>>()
        }
    }

    /** Asks for a page's relaunch, as the system is asked: the calls made before it runs ask once. */
    @Implements(Activity::class)
    class Relaunch : ShadowActivity() {
        @RealObject
        private lateinit var page: Activity

        @Implementation
        override fun recreate() {
            requested += page
        }

        companion object {
            val requested = LinkedHashSet<Activity>()
        }
    }

    /**
     * The device's video decoder: a file (or address) plays for the length its MP4 movie header (`mvhd`) gives;
     * one without a movie header is refused while preparing, through the player's error listener.
     */
    @Implements(MediaPlayer::class)
    class VideoDecoder : ShadowMediaPlayer() {
        override fun doSetDataSource(source: DataSource) {
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            val length = runCatching {
                DataInputStream((if ("://" in path) URL(path).openStream() else File(path).inputStream()).buffered()).use(::movieLength)
            }.getOrDefault(0)
            addMediaInfo(source, MediaInfo(length, if (length > 0) 0 else -1))
            super.doSetDataSource(source)
        }

        @Implementation
        override fun prepareAsync() {
            super.prepareAsync()
            if (mediaInfo.duration <= 0) postEvent { _, player -> player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED) }
        }

        /** Milliseconds: the duration over the timescale of the `mvhd` box in `moov`, reading the boxes in order. */
        private fun movieLength(input: DataInputStream): Int {
            while (true) {
                val size = input.readInt().toUInt().toLong()
                val type = String(ByteArray(4).also(input::readFully), Charsets.US_ASCII)
                val body = if (size == 1L) input.readLong() - 16 else size - 8
                check(body >= 0)
                when (type) {
                    "moov" -> Unit // its boxes follow
                    "mvhd" -> {
                        val version = input.readInt() ushr 24
                        input.skipNBytes(if (version == 1) 16 else 8)
                        val timescale = input.readInt()
                        return ((if (version == 1) input.readLong() else input.readInt().toUInt().toLong()) * 1000 / timescale).toInt()
                    }
                    else -> input.skipNBytes(body)
                }
            }
        }
    }
}
