/*
 * Gives core code three suspend operations, and each one switches dispatcher itself: listing image
 * files and restoring a pickup screen run on IO, and attaching an owner to the customer display
 * runs on Main. The display routine reads and writes shared fields on CustomerDisplayManager. It
 * registers its display, ad-cache and language listeners at most once each, guarded by boolean
 * flags, then posts the actual show or dismiss to that manager's main handler. Pickup restore
 * reads a JSON snapshot from PickupLocalSettings preferences, keyed by shop and sn, and applies it
 * only under the ShopDataScope token captured at the start.
 */
package com.selvero.xyxpos.core.storage

import android.content.Context
import android.hardware.display.DisplayManager
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayCapabilityState
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupLocalScreen
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.util.ADManagerUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.ad.data.Okio
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

object CoreLocalImageFiles {

    /**
     * Lists the files directly inside [path] (no recursion), sorted by name.
     * @throws SecurityException if public file access is not granted
     * @throws IOException if the directory cannot be read
     */
    suspend fun list(context: Context, path: String): List<File> = withContext(Dispatchers.IO) {
        // Checked before touching the path, so callers get a SecurityException rather than an
        // empty listing.
        if (!Okio.canAccessPublicFiles(context)) {
            throw SecurityException("Public file access not granted")
        }

        val dir = File(path)
        // listFiles returns null when the path is not a readable directory, and that becomes an
        // IOException; an empty directory yields an empty list instead.
        val files = dir.listFiles() ?: throw IOException("Cannot read image directory: $path")

        files
            .asSequence()
            .filterNot { it.name.startsWith("temp_") }
            .filter { it.isFile }
            .sortedBy { it.name.lowercase() }
            .map { it.absoluteFile }
            .toList()
    }

    /**
     * Attaches [owner] to the customer display and shows the presentation if a display is available.
     * Returns whether the presentation is (or will be) shown.
     */
    suspend fun showOnCustomerDisplay(context: Context, owner: String): Boolean = withContext(Dispatchers.Main) {
        val capabilityState = CustomerDisplayManager._capabilityState
        val mainHandler = CustomerDisplayManager.mainHandler
        CustomerDisplayManager.ownerContextReference = WeakReference(context)
        CustomerDisplayManager.currentOwner = owner
        // The first configuration locale sets the display language, which the fast path below
        // compares with the showing presentation, so a language change falls through to a full
        // show.
        val locale = context.resources.configuration.locales.get(0)
        CustomerDisplayManager.displayLanguage = AppLanguage.fromLocale(locale)
        if (CustomerDisplayManager.displayMonitoringActive && capabilityState.value.detectionCompleted) {
            val presentation = CustomerDisplayManager.presentation
            if (!capabilityState.value.available) {
                return@withContext false
            }
            // Already showing in the current language: just re-render the last payload
            if (presentation != null && presentation.isShowing &&
                presentation.displayLanguage == CustomerDisplayManager.displayLanguage
            ) {
                presentation.render(CustomerDisplayManager.lastRenderedPayload)
                return@withContext true
            }
        }
        CustomerDisplayManager.displayMonitoringActive = true
        // Each flag is set only after its registration, so repeated calls never add a listener
        // twice; if DisplayManager is unavailable, the flag stays false and the next call tries
        // again.
        if (!CustomerDisplayManager.displayListenerRegistered) {
            val displayManager =
                context.applicationContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            if (displayManager != null) {
                CustomerDisplayManager.registeredDisplayManager = displayManager
                displayManager.registerDisplayListener(CustomerDisplayManager.displayListener, mainHandler)
                CustomerDisplayManager.displayListenerRegistered = true
            }
        }
        if (!CustomerDisplayManager.adCacheListenerRegistered) {
            ADManagerUtil.cacheChangeListeners.add(CustomerDisplayManager.adCacheChangeListener)
            CustomerDisplayManager.adCacheListenerRegistered = true
        }
        if (!CustomerDisplayManager.languageListenerRegistered) {
            LanguageManager.languageChangedListeners.add(CustomerDisplayManager.languageChangedListener)
            CustomerDisplayManager.languageListenerRegistered = true
        }
        val display = CustomerDisplayManager.findPresentationDisplay(context)
        // Records the result of this lookup, which later calls read on the fast path above.
        capabilityState.value = CustomerDisplayCapabilityState(true, display != null)
        if (display == null) {
            CoreLogger.i("CustomerDisplay", "未发现可用副屏")
            // Show and dismiss are posted rather than run inline, so the returned Boolean reports
            // what was requested before the presentation actually changes.
            mainHandler.post { CustomerDisplayManager.dismissPresentation() }
            false
        } else {
            mainHandler.post { CustomerDisplayManager.showPresentation(context, display, owner) }
            true
        }
    }

    suspend fun restorePickupScreen(context: Context, sn: String): Unit = withContext(Dispatchers.IO) {
        val token = ShopDataScope.captureToken()
        val currentScreen = PickupRuntime.localScreen.value
        val store = PickupLocalSettings.preferences(context)
        // Shop id 12 and sn A1 give the key screen:12:A1, so entries for different shops or
        // devices sit under separate keys.
        val key = "screen:${token.shopId}:$sn"
        val snapshot = store.getString(key, null)?.let {
            val json = JSON.parseObject(it)
            PickupLocalScreen(
                json.getLongValue("shopId"),
                json.getString("sn").orEmpty(),
                PickupJson.screen(json.getString("config"))
            )
        }
        // Throws IllegalArgumentException when a stored entry names another shop or sn; with no
        // entry, snapshot is null and the compare-and-set below writes null.
        require(snapshot == null || snapshot.shopId == token.shopId && snapshot.sn == sn)
        // Applied only while the shop scope captured above is still current
        ShopDataScope.withUnchanged(token) {
            // Restored only over the screen read before the stored entry, so a newer one stays.
            PickupRuntime.screen.compareAndSet(currentScreen, snapshot)
        }
    }

}
