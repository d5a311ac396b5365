package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.google.common.base.Preconditions
import okio._Util

// Top bar row content: home button, queue/history tabs and the terminal actions.
class DiningQueueActivityLambda18(
    private val activity: DiningQueueActivity,
    private val voiceIcon: Int,
    private val screenSettingsIcon: Int,
) : Function3<RowScope, ComposerImpl, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: RowScope, composer: ComposerImpl, changed: Int) {
        // When the composer reports no relevant change, the whole row is skipped and its previous
        // output stays.
        if (!composer.shouldExecute(changed and 1, (changed and 17) != 16)) {
            composer.skipToGroupEnd()
            return
        }
        val currentActivity = activity
        val isQueueTerminal = currentActivity.queueTerminal
        val policy = Composer.Empty

        // The home button appears only off the queue terminal. Both branches open a group under
        // their own key and share the single end(false) below.
        if (!isQueueTerminal) {
            composer.startReplaceGroup(-755818805)
            val homeAction = run {
                val tag = composer.changedInstance(currentActivity)
                var nextValue = composer.rememberedValue()
                // Callbacks are remembered and rebuilt only when the activity instance changes or
                // nothing is stored yet. Children therefore get a stable lambda across
                // recompositions.
                if (tag || nextValue === policy) {
                    nextValue = currentActivity::goHome
                    composer.updateRememberedValue(nextValue)
                }
                nextValue
            } as () -> Unit
            Preconditions.PosTopBarHomeButton(
                homeAction,
                Modifier.testTag("dining-queue-home"),
                composer,
                48,
                0,
            )
        } else {
            composer.startReplaceGroup(-1955460944)
        }
        composer.end(false)

        // Self-service shows one permanently selected tab with no click action. Otherwise the row
        // shows the queue and history tabs plus the voice and screen-settings actions.
        if (currentActivity.selfService) {
            composer.startReplaceGroup(-755815021)
            QueueTab(
                Impl23.stringResource(R.string.queue_self_service, composer),
                true,
                null,
                composer,
                432,
            )
            composer.end(false)
        } else {
            composer.startReplaceGroup(-1955328264)
            // The queue tab is selected exactly when history is off, and tapping it sets history
            // to false.
            QueueTab(
                Impl23.stringResource(R.string.queue_title, composer),
                !currentActivity.page.history,
                run {
                    val tag = composer.changedInstance(currentActivity)
                    var nextValue = composer.rememberedValue()
                    if (tag || nextValue === policy) {
                        nextValue = DiningQueueActivityLambda0(currentActivity, 7)
                        composer.updateRememberedValue(nextValue)
                    }
                    nextValue
                } as () -> Unit,
                composer,
                0,
            )
            // The history tab mirrors the queue tab: it is selected when history is on, and
            // tapping it sets history to true.
            QueueTab(
                Impl23.stringResource(R.string.queue_history, composer),
                currentActivity.page.history,
                run {
                    val tag = composer.changedInstance(currentActivity)
                    var nextValue = composer.rememberedValue()
                    if (tag || nextValue === policy) {
                        nextValue = DiningQueueActivityLambda0(currentActivity, 8)
                        composer.updateRememberedValue(nextValue)
                    }
                    nextValue
                } as () -> Unit,
                composer,
                0,
            )
            _Util.PickupTopBarAction_cf5BqRc(
                voiceIcon,
                0,
                4,
                0L,
                composer,
                Impl23.stringResource(R.string.queue_voice, composer),
                run {
                    val tag = composer.changedInstance(currentActivity)
                    var nextValue = composer.rememberedValue()
                    if (tag || nextValue === policy) {
                        // The voice action only sets voiceSettings to true.
                        nextValue = DiningQueueActivityLambda0(currentActivity, 9)
                        composer.updateRememberedValue(nextValue)
                    }
                    nextValue
                } as () -> Unit,
            )
            _Util.PickupTopBarAction_cf5BqRc(
                screenSettingsIcon,
                0,
                4,
                0L,
                composer,
                Impl23.stringResource(R.string.dining_queue_screen_settings, composer),
                run {
                    val tag = composer.changedInstance(currentActivity)
                    var nextValue = composer.rememberedValue()
                    if (tag || nextValue === policy) {
                        nextValue = currentActivity::openScreenSettings
                        composer.updateRememberedValue(nextValue)
                    }
                    nextValue
                } as () -> Unit,
            )
            composer.end(false)
        }

        // On a queue terminal, the staff hold area and the settings action are mutually exclusive,
        // chosen by selfService. Each else branch still opens and closes an empty group so the
        // group structure stays stable.
        if (currentActivity.queueTerminal && currentActivity.selfService) {
            composer.startReplaceGroup(-1954640870)
            DiningQueueStaffModeHoldArea(
                run {
                    val tag = composer.changedInstance(currentActivity)
                    var nextValue = composer.rememberedValue()
                    if (tag || nextValue === policy) {
                        nextValue = currentActivity::requestStaffModeReturn
                        composer.updateRememberedValue(nextValue)
                    }
                    nextValue
                } as () -> Unit,
                null,
                false,
                composer,
                0,
                6,
            )
            composer.end(false)
        } else {
            composer.startReplaceGroup(-1954558224)
            composer.end(false)
        }

        // The settings action uses fixed QueueInk rather than the default color passed to the
        // other actions.
        if (currentActivity.queueTerminal && !currentActivity.selfService) {
            composer.startReplaceGroup(-1954457257)
            val settingsContentDescription =
                Impl23.stringResource(R.string.core_base_settings, composer)
            val settingsAction = run {
                val tag = composer.changedInstance(currentActivity)
                var nextValue = composer.rememberedValue()
                if (tag || nextValue === policy) {
                    nextValue = currentActivity::openTerminalSettings
                    composer.updateRememberedValue(nextValue)
                }
                nextValue
            } as () -> Unit
            _Util.PickupTopBarAction_cf5BqRc(
                R.drawable.core_login_settings,
                0,
                0,
                QueueInk,
                composer,
                settingsContentDescription,
                settingsAction,
            )
            composer.end(false)
        } else {
            composer.startReplaceGroup(-1954234832)
            composer.end(false)
        }
    }
}
