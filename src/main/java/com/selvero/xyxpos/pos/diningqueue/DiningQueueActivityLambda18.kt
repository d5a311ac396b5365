/*
 * Composes the dining queue top bar row. It shows a home button only off the queue terminal. Then
 * it shows either one fixed self-service tab, or queue and history tabs with voice and
 * screen-settings buttons. Last, on a queue terminal, it shows either a staff-mode hold area or a
 * settings button. Each click handler is built with remember keyed on the activity. The tabs and
 * buttons read the activity's fields directly while composing. The RowScope receiver is never
 * used.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.topbar.PosTopBarHomeButton
import com.selvero.xyxpos.ordersystem.advertisement.R

// Top bar row content: home button, queue/history tabs and the terminal actions.
class DiningQueueActivityLambda18(
    private val activity: DiningQueueActivity,
    private val voiceIcon: Int,
    private val screenSettingsIcon: Int,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: RowScope) {
        val currentActivity = activity
        val isQueueTerminal = currentActivity.queueTerminal

        // The home button appears only off the queue terminal.
        if (!isQueueTerminal) {
            // Callbacks are remembered and rebuilt only when the activity instance changes.
            // Children therefore get a stable lambda across recompositions.
            val homeAction = remember(currentActivity) { currentActivity::goHome }
            PosTopBarHomeButton(
                homeAction,
                Modifier.testTag("dining-queue-home"),
            )
        }

        if (currentActivity.selfService) {
            // In self service, one tab is always shown as selected and gets a null click handler,
            // so it cannot switch pages.
            QueueTab(
                stringResource(R.string.queue_self_service),
                true,
                null,
            )
        } else {
            // Selection is the inverse of page.history, so exactly one of the two tabs is
            // selected. The click goes through DiningQueueActivityLambda6 case 1, which copies the
            // page with history set to false.
            QueueTab(
                stringResource(R.string.queue_title),
                !currentActivity.page.history,
                remember(currentActivity) { { DiningQueueActivityLambda6(currentActivity, 1)(false) } },
            )
            // Same route as the queue tab, but with true, so it opens the history page.
            QueueTab(
                stringResource(R.string.queue_history),
                currentActivity.page.history,
                remember(currentActivity) { { DiningQueueActivityLambda6(currentActivity, 1)(true) } },
            )
            // Sets voiceSettings to true directly. This has the same effect as
            // DiningQueueActivityLambda0 cases 5 and 9.
            PickupIconButton(
                voiceIcon,
                stringResource(R.string.queue_voice),
                remember(currentActivity) { { currentActivity.voiceSettings = true } },
            )
            // The screen-settings mutation runs inside the activity's openScreenSettings, the same
            // target as DiningQueueActivityLambda0 case 13.
            PickupIconButton(
                screenSettingsIcon,
                stringResource(R.string.dining_queue_screen_settings),
                remember(currentActivity) { currentActivity::openScreenSettings },
            )
        }

        // On a queue terminal, the staff hold area and the settings action are mutually exclusive,
        // chosen by selfService.
        if (currentActivity.queueTerminal && currentActivity.selfService) {
            // The hold area only receives the requestStaffModeReturn reference. The condition for
            // calling it is decided inside the hold area.
            DiningQueueStaffModeHoldArea(
                remember(currentActivity) { currentActivity::requestStaffModeReturn },
            )
        }

        if (currentActivity.queueTerminal && !currentActivity.selfService) {
            val settingsContentDescription = stringResource(R.string.core_base_settings)
            val settingsAction = remember(currentActivity) { currentActivity::openTerminalSettings }
            // Unlike the voice and screen buttons, this one passes QueueInk as a fourth argument.
            PickupIconButton(
                R.drawable.core_login_settings,
                settingsContentDescription,
                settingsAction,
                QueueInk,
            )
        }
    }
}
