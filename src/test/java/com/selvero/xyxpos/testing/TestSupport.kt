package com.selvero.xyxpos.testing

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinator
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import retrofit2.SyncLocalConfigPrefs

/**
 * CoreDatabaseManager is a process-wide singleton while each Robolectric test gets a fresh data
 * directory: forget the database opened by an earlier test so init opens core_room.db anew.
 */
fun forgetOpenedDatabase() {
    val cached = CoreDatabaseManager::class.java.getDeclaredField("cachedDatabase").apply { isAccessible = true }
    (cached.get(null) as CoreRoomDatabase?)?.close()
    cached.set(null, null)
    CoreDatabaseManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    // The print coordinator's repository holds the database that was open when it was built: build it anew.
    val lazy = CorePrintCoordinatorStore.`coordinator$delegate`
    lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, { CorePrintCoordinator() })
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
}

/** Runs [block] on a worker thread, as the app opens and uses the database off the main thread. */
fun <T> onBackgroundThread(block: () -> T): T {
    var result: Result<T>? = null
    val thread = Thread { result = runCatching(block) }
    thread.start()
    thread.join()
    return result!!.getOrThrow()
}

/** The texts that the activity's Compose roots show, in semantics order. */
fun composeTexts(activity: ComponentActivity): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach(::walk)
    }
    composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return out
}

/** Compose roots in [view]'s tree. */
fun composeRoots(view: View): List<ViewRootForTest> {
    val roots = mutableListOf<ViewRootForTest>()
    fun find(view: View) {
        if (view is ViewRootForTest) roots += view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
    }
    find(view)
    return roots
}

/** The root views of every window: pages, their menus and dialogs. */
fun windowRoots(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    return global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
}

/** Compose roots of every window: pages, their menus and dialogs. */
fun composeRoots(): List<ViewRootForTest> = windowRoots().flatMap(::composeRoots)

/** Every semantics node of [roots] (every window's Compose roots), in order. */
fun composeNodes(roots: List<ViewRootForTest> = composeRoots()): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        out += node
        node.children.forEach(::walk)
    }
    roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return out
}

/**
 * A trusted offline identity of an assigned AD display of shop 7 with serial [sn]: its binding, the
 * cached activation and the committed LAN config, as a device activated here before keeps them.
 */
fun saveTrustedAdIdentity(app: Application, sn: String) {
    DeviceBindingStore.save(
        app,
        DeviceRemoteInfo(id = 11L, sn = sn, name = "Front", type = "AD_DISPLAY", bind = true, host = false, deptId = 7L, shopName = "Shop", isLocal = false),
        isLocal = false,
        rebindAllowed = true,
    )
    CorePreferenceCache.saveCachedActivationStatus(app)
    SyncLocalConfigPrefs(app).saveCommitted(
        SyncLocalDeviceConfig(sn, "Front", SyncChannelType.LAN, SyncDeviceType.AD_DISPLAY, 18961, 18962)
    )
}
