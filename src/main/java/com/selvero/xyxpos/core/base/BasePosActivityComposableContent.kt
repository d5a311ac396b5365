/*
 * Composable dispatcher that renders one piece of the activity's UI selected by id. Id 6 wraps the
 * full layout of id 1 in an authorized-action host. Id 1 lays out the page, the overlay, and the
 * approval, recovery and self-pay dialogs, and each dialog appears only while its activity flag is
 * set.
 */
package com.selvero.xyxpos.core.base

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionHost
import com.selvero.xyxpos.core.ui.dialog.CoreSelfPayOrderScanDialog
import com.selvero.xyxpos.core.ui.topbar.PosPageScaffold
import com.selvero.xyxpos.core.ui.topbar.PosTopBarApprovalDialogBridge

internal class BasePosActivityComposableContent(
    private val activity: BasePosActivity,
    private val id: Int,
) {
    @Composable
    fun invoke(): Any? =
        when (id) {
            0 -> activity.topBarBusinessDayText()

            1 ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Without the scaffold, the page content fills the box and has no top bar.
                    if (activity.usesPosPageScaffold) {
                        PosPageScaffold(
                            { activity.PageTopBar() },
                            Modifier,
                            { activity.PageContent() },
                        )
                    } else {
                        activity.PageContent()
                    }

                    // The overlay and dialogs come after the page inside the Box, so they draw on
                    // top of it.
                    activity.OverlayContent()
                    if (activity.approvalDialogVisible) {
                        PosTopBarApprovalDialogBridge.Content(
                            activity.approvalDialogInitialDetailId,
                            activity.approvalDialogSingleBatchOnly,
                            activity::dismissApprovalDialog,
                        )
                    }

                    // The dismiss lambda clears the flag, which removes this dialog on the next
                    // recomposition.
                    if (activity.recoveryTasksDialogVisible) {
                        PosTopBarApprovalDialogBridge.Content(
                            {
                                activity.recoveryTasksDialogVisible = false
                            },
                        )
                    }

                    // A non-null order id shows the scan dialog, and the dismiss lambda hides it
                    // again by setting the id back to null.
                    if (activity.pendingSelfPayOrderId != null) {
                        CoreSelfPayOrderScanDialog(
                            {
                                activity.pendingSelfPayOrderId = null
                            },
                            activity::confirmSelfPayOrderScan,
                        )
                    }
                }

            2 -> activity.PageTopBar()

            3 -> activity.PageContent()

            4 -> activity.TopBarLeadingContent()

            5 -> activity.PageTopBar()

            6 ->
                CoreAuthorizedActionHost(
                    activity.authorizedActions,
                    activity.requiresStaffAuthorization,
                ) {
                    // A nested instance with id 1 renders the whole page layout inside the host.
                    BasePosActivityComposableContent(activity, 1).invoke()
                }

            else -> activity.ScreenContent()
        }
}
