/*
 * Drives the dining-queue activity under Robolectric against a Room database opened for each test.
 * The setup binds shop 7 and terminal SN1 with local order authority, and points the network
 * config at a local backend. It seeds one staff row and a stored queue config with a single group
 * lettered A, then publishes that staff's login session. Each test opens the page through
 * openQueuePage, acts through the activity's own methods or through Compose semantics (click,
 * tap), and checks the page state and the diningQueueDao table. Every wait polls through
 * awaitUntil. tearDown must reset each static provider the setup set, because those objects
 * outlive the test instance.
 */
package com.selvero.xyxpos.pos.diningqueue

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueGroup
import com.selvero.xyxpos.core.diningqueue.DiningQueueRules
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.testing.composeNodes
import com.selvero.xyxpos.testing.composeRoots
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import backend.ShopBackendStub

/** Job 13: the dining-queue page opens the queue and a guest takes a number; the ticket lands in the database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp-land")
class DiningQueueActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own backend, and
     * tearDown closes it.
     */
    private val backend = ShopBackendStub()
    /**
     * Held so tearDown can take the current activity through pause, stop and destroy; a test that
     * reopens the page replaces it with the newer controller.
     */
    private var controller: ActivityController<DiningQueueActivity>? = null

    @Before
    fun bindShopAndStaff() {
        // The page's config refresh goes to the local backend stand-in (which refuses it unauthorised).
        PosNetworkConfig.baseUrlOverride = backend.baseUrl()
        // Shop 7 must match the rules' shop id, the config storage key and the shop passed to
        // every waiting(7L) query below.
        ShopInfoManager.boundShopIdProvider = { 7L }
        OrderSyncBridge.localSnProvider = { "SN1" }
        OrderSyncBridge.orderMutationAuthorityProvider = { OrderMutationAuthorityMode.LOCAL_AUTHORITY }
        // Called here before init and again in tearDown, so the database this test opens sits
        // between the two calls.
        forgetOpenedDatabase()
        // The single group carries the letter A, which is why issued numbers read like A001; the
        // parties of 2 and 3 guests used by the tests all go into it.
        val config = DiningQueueConfig(
            DiningQueueRules(7L, "001", emptySet(), 1, emptySet(), "UTC", 5, "", ""),
            listOf(DiningQueueGroup(1L, 10L, "Small", "A", 1, 4, emptySet())),
        )
        // All database work in the setup runs through onBackgroundThread, as the later reads of
        // the queue table also do.
        onBackgroundThread {
            CoreDatabaseManager.init(ApplicationProvider.getApplicationContext())
            val database = CoreDatabaseManager.getDatabase()
            // The staff row belongs to shop 7 and supports the POS terminal code, so the load
            // below finds exactly one account; single() fails the setup on zero or several.
            database.openHelper.writableDatabase.execSQL(
                "INSERT INTO employee_user (user_id, shop_id, username, lock_flag, name, support_terminal_codes) VALUES (11, 7, 'ann', '0', 'Ann', 'POS')",
            )
            // The config is encoded by the same manager that computes its key, so the page finds
            // and decodes it for shop 7 when it loads.
            database.coreKeyValueDao().insert(
                CoreKeyValueEntity(DiningQueueConfigManager.storageKey(7L), DiningQueueConfigManager.encode(config), 7L),
            )
            // This runs after the providers above are set, so the captured scope token and the SN1
            // session match the shop and terminal the page reads.
            PosStaffSession.publishLoginSessionInMemory(PosStaffSession.loadLoginStaffAccountsFromDatabase(
                com.selvero.xyxpos.core.data.shop.ShopDataScope.captureToken(),
            ).single(), "SN1", "POS-1")
        }
    }

    @After
    fun tearDown() {
        // Null-safe, so a test that never opened the page still tears down cleanly.
        controller?.pause()?.stop()?.destroy()
        // Drains main-thread work posted during destroy before the statics it may read are
        // cleared.
        shadowOf(Looper.getMainLooper()).idle()
        // Each provider goes back to null so the next test class starts unbound.
        PosStaffSession.clearCurrentLoginSessionCache()
        OrderSyncBridge.orderMutationAuthorityProvider = null
        OrderSyncBridge.localSnProvider = null
        ShopInfoManager.boundShopIdProvider = null
        PosNetworkConfig.baseUrlOverride = null
        forgetOpenedDatabase()
        backend.close()
    }

    /**
     * The condition is checked before any idling, so one that is already true returns at once.
     * Otherwise each round moves the main looper's clock 20 ms and sleeps 20 ms of real time.
     * After 8 s of wall-clock time, check throws "timed out waiting for <what>".
     */
    private fun awaitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // The clock moves on, so a menu's or dialog's enter animation ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // idleFor only runs main-looper tasks, so the real sleep gives the background database
            // and network work time to finish.
            Thread.sleep(20)
        }
    }

    /**
     * setup() takes the activity to resumed. The queue is only started once the config has loaded
     * and the page reports itself writable. The method returns only after the queue accepts and no
     * operation is busy.
     */
    private fun openQueuePage(): DiningQueueActivity {
        // The controller is stored before any wait, so tearDown still destroys the activity if a
        // wait below times out.
        val activity = Robolectric.buildActivity(DiningQueueActivity::class.java).setup().also { controller = it }.get()
        awaitUntil("the queue page to load") { activity.page.loaded && activity.page.config != null }
        assertTrue(activity.page.writable)
        activity.start()
        awaitUntil("the queue to open") { activity.page.snapshot.accepting && !activity.page.busy }
        return activity
    }

    /**
     * Clearing the prompt first keeps the wait from matching the Issued prompt of an earlier
     * ticket. print = false keeps printing out of the issue.
     */
    private fun DiningQueueActivity.take(guests: String, phone: String): DiningQueueTicket {
        prompt = null
        updateInput(DiningQueueInput(guests = guests, phone = phone, print = false))
        takeNumber()
        awaitUntil("the issued ticket") { prompt is DiningQueuePrompt.Issued && !page.busy }
        return (prompt as DiningQueuePrompt.Issued).result.ticket
    }

    /**
     * The condition is judged on page state after busy clears, so it sees the reloaded snapshot
     * rather than the one before the change.
     */
    private fun DiningQueueActivity.confirmAndWait(value: DiningQueuePrompt, shown: (DiningQueuePageState) -> Boolean) {
        confirm(value)
        awaitUntil("the confirmed change") { !page.busy && shown(page) }
    }

    @Test
    fun theQueueOpensAndATakenNumberIsStoredAsAWaitingTicket() {
        val activity = openQueuePage()
        // The first ticket of the group is numbered A001.
        val ticket = activity.take("3", "0812345")
        assertEquals("A001", ticket.number)
        val stored = onBackgroundThread { CoreDatabaseManager.getDatabase().diningQueueDao().waiting(7L) }
        assertEquals(listOf(ticket.id), stored.map { it.id })
        assertEquals(3, stored.single().guests)
        assertEquals("0812345", stored.single().phone)
        // The form starts afresh for the next guest, and the page reloads the queue from the table.
        assertEquals("", activity.input.guests)
        // The page reload runs asynchronously after the issue, so the snapshot is awaited rather
        // than read at once.
        awaitUntil("the page to show the ticket") { activity.page.snapshot.waiting.map { it.id } == listOf(ticket.id) }
    }

    @Test
    fun aMissedPartyRequeuedGoesBackBehindTheDeferCount() {
        val activity = openQueuePage()
        val first = activity.take("2", "0811111")
        val second = activity.take("2", "0822222")
        val third = activity.take("2", "0833333")

        // Worked order: waiting starts as [first, second, third]; the miss moves first into
        // history as MISSED, leaving [second, third].
        activity.confirmAndWait(DiningQueuePrompt.TicketAction(first, DiningQueueAction.MISS)) { page ->
            page.snapshot.history.any { it.id == first.id && it.status == "MISSED" }
        }
        activity.confirmAndWait(DiningQueuePrompt.TicketAction(first, DiningQueueAction.REQUEUE)) { page ->
            page.snapshot.waiting.any { it.id == first.id }
        }
        // The rules defer a requeued party by one: it waits again behind the next party only.
        assertEquals(listOf(second.id, first.id, third.id), activity.page.snapshot.waiting.map { it.id })
    }

    @Test
    fun aConfirmedResetClearsTheWaitingPartiesAndNumberingRestartsAtZero() {
        val activity = openQueuePage()
        // Two waiting tickets give the reset something to clear.
        activity.take("2", "0811111")
        activity.take("2", "0822222")

        activity.confirmAndWait(DiningQueuePrompt.Reset) { page -> page.snapshot.waiting.isEmpty() }
        // After a reset to zero numbering restarts at 0, two digits wide.
        assertTrue(activity.page.snapshot.nextIssueStartsFromZero)
        assertEquals("A00", activity.take("2", "0833333").number)
    }

    /** Reset and history are reached from the page itself: the management menu and the top-bar tabs. */
    @Test
    fun theMenuResetsTheQueueAndTheHistoryTabShowsClosedTickets() {
        val activity = openQueuePage()
        val first = activity.take("2", "0811111")
        // Dismisses the Issued prompt so the page's own menu can be reached.
        activity.prompt = null
        awaitUntil("the ticket on the page") { activity.page.snapshot.waiting.isNotEmpty() }

        click("More")
        click("Reset queue")
        // The menu item only raises the Reset prompt; nothing changes until Confirm is clicked.
        assertEquals(DiningQueuePrompt.Reset, activity.prompt)
        click("Confirm")
        awaitUntil("the reset") { !activity.page.busy && activity.page.snapshot.waiting.isEmpty() }

        assertFalse(activity.page.history)
        click("History")
        assertTrue(activity.page.history)
        click("Queue")
        assertFalse(activity.page.history)
        assertTrue(first.id !in activity.page.snapshot.waiting.map { it.id })
    }

    /**
     * The take form is the keypad panel: its digits fill the guest count until the phone field is
     * chosen, its erase key drops the last digit, and its take button issues the number.
     */
    @Test
    fun theKeypadFillsGuestsAndPhoneAndTheTakeButtonIssuesTheNumber() {
        val activity = openQueuePage()
        // Only the print flag changes, so the issue through the keypad prints nothing.
        activity.updateInput(activity.input.copy(print = false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Worked keys: 3 gives guests "3", 5 gives "35", and erase drops the last digit back to
        // "3".
        listOf("3", "5", "erase").forEach { tap("dining-queue-key-$it") }
        assertEquals("3", activity.input.guests)
        // The last match is taken, the top-most window's field. Requesting its focus moves the
        // keypad's target from guests to phone.
        val phoneField = nodes().last { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Enter a phone number") == true }
        phoneField.config[SemanticsActions.RequestFocus].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        "0812345".forEach { tap("dining-queue-key-$it") }
        assertEquals("0812345", activity.input.phone)

        tap("dining-queue-take")
        awaitUntil("the issued ticket") { activity.prompt is DiningQueuePrompt.Issued && !activity.page.busy }
        // single() also proves the keypad issued exactly one ticket.
        val stored = onBackgroundThread { CoreDatabaseManager.getDatabase().diningQueueDao().waiting(7L) }.single()
        assertEquals(3, stored.guests)
        assertEquals("0812345", stored.phone)
    }

    /** The call voice saved from the voice dialog is the one the page loads when it opens again. */
    @Test
    fun theSavedCallVoiceIsLoadedWhenThePageOpensAgain() {
        val activity = openQueuePage()
        activity.saveVoice(DiningQueueVoice(enabled = true, language = AppLanguage.SIMPLIFIED_CHINESE))
        awaitUntil("the saved voice") { activity.voice.enabled }
        // The first activity is destroyed before the new one opens, and controller then points at
        // the reopened activity for tearDown.
        controller?.pause()?.stop()?.destroy()
        val reopened = Robolectric.buildActivity(DiningQueueActivity::class.java).setup().also { controller = it }.get()
        // The voice loads off the main thread as the page opens; a page reading another key stays off.
        runCatching { awaitUntil("the voice load") { reopened.voice.enabled } }
        assertEquals(DiningQueueVoice(true, AppLanguage.SIMPLIFIED_CHINESE), reopened.voice)
    }

    /** Compose roots of every window: the page, its menus and dialogs. */
    private fun nodes(): List<SemanticsNode> {
        // Each root is measured and laid out first, so the semantics tree reflects the latest
        // state before it is read.
        composeRoots().forEach { it.measureAndLayoutForTest() }
        return composeNodes()
    }

    /** Taps the last clickable node showing [text] (a dialog's or menu's over the page's). */
    private fun click(text: String) {
        // Matches text exactly and takes the last match, so a dialog's or menu's node wins over
        // one with the same text beneath it.
        var node: SemanticsNode? = null
        awaitUntil("\"$text\" on screen") {
            node = nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            node != null
        }
        // Walks up from the text node to the first ancestor with a click action; if none has one,
        // the !! below fails the test.
        while (node != null && node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node!!.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        // 500 ms of looper time lets the click's recomposition and any enter animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /** Taps the last clickable node tagged [tag]. */
    private fun tap(tag: String) {
        var node: SemanticsNode? = null
        awaitUntil("$tag on screen") {
            // Matches the test tag exactly; the last match wins, as in click.
            node = nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.TestTag) == tag }
            node != null
        }
        // The tagged node or, for a button whose click sits inside it, its first clickable child.
        fun clickable(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.OnClick) != null) n else n.children.firstNotNullOfOrNull(::clickable)
        // The search is depth-first, taking the first clickable descendant in child order when the
        // tagged node has no click action itself.
        clickable(node!!)!!.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
