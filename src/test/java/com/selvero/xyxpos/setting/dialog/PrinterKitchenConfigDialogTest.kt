/*
 * Shows PrinterKitchenConfigDialog for a kitchen scene whose selected stalls hold stall 5, and
 * checks that the stall summary names "Hot". The setup opens a fresh database and binds shop id 7.
 * The teardown unbinds the shop and forgets the database, so each test starts empty. With the
 * looper paused, the test itself runs the main looper's queued work.
 */
package com.selvero.xyxpos.setting.dialog

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState
import com.selvero.xyxpos.testing.composeNodes
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
@LooperMode(LooperMode.Mode.PAUSED)
class PrinterKitchenConfigDialogTest {

    @Before
    fun openDatabase() {
        forgetOpenedDatabase()
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        // The stalls inserted below carry shop id 7, so they belong to this bound shop.
        ShopInfoManager.boundShopIdProvider = { 7L }
    }

    @After
    fun closeDatabase() {
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    @Test
    fun theStallSummaryNamesTheSelectedStallOfTheShop() {
        onBackgroundThread {
            // Two stalls of the same shop: 5 is selected and 6 is not, so only "Hot" should be
            // named.
            CoreDatabaseManager.getDatabase().shopStallDao().insertAll(listOf(ShopStallEntity(5L, "Hot", 7L), ShopStallEntity(6L, "Cold", 7L)))
        }
        // Items mode SELECTED with stall set {5L} is what makes the summary name a single stall.
        val scene = PrinterSceneEditorUiState(
            20L, PrinterSceneType.KITCHEN, true, PrintDispatchPolicy.EACH, false, false,
            PrinterKitchenPrintItemsMode.SELECTED, emptyList(), setOf(5L), KdsPrintAction.entries.toSet(),
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PrinterKitchenConfigDialog(scene, {}, {}) }
        var texts = emptyList<String>()
        // The stalls are read off the main thread: let the loop run until they show or time runs out.
        for (i in 0 until 50) {
            // Each round runs the queued main-thread work, then gathers every text on screen; 50
            // rounds with 20 ms sleeps bound the wait to about one second plus work.
            shadowOf(Looper.getMainLooper()).idle()
            texts = composeNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            if ("Hot" in texts) break
            Thread.sleep(20)
        }
        // The collected texts are the failure message, showing what was on screen instead.
        assertTrue(texts.toString(), "Hot" in texts)
    }
}
