/*
 * Renders a save/cancel selection dialog, titled with the connection-method string, over a
 * MutableState that holds a set of KDS work responsibilities. The instance is itself the
 * composable lambda. invoke builds two remembered objects from that state and passes them to
 * PrinterSimpleSelectDialogLayout: the one given onAction becomes the save action and the other
 * becomes the list body, while onDismiss goes to the cancel button.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.SettingActivityLambda13
import com.selvero.xyxpos.pos.diningqueue.DiningQueueScreenLambda8
import com.selvero.xyxpos.setting.dialog.KdsTextSettingDialogLambda4

/**
 * Spare copy: the connection-method branch (kind 2) that KdsWorkResponsibilityDialogLambda held,
 * with the constructor that selected it. It lists connection methods over a set of KDS work
 * responsibilities, and nothing constructs it; it stays in pending/ as a record.
 */
class KdsConnectionMethodDialogLambda(
    private val onDismiss: () -> Unit,
    private val onAction: (Set<KdsWorkResponsibility>) -> Unit,
    private val state: MutableState<Set<KdsWorkResponsibility>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        when (2) {
            else -> {
                val title = stringResource(R.string.setting_ui_connection_method)
                                // This object survives recomposition and is rebuilt only when
                                // onAction or state changes identity. It is passed below as the
                                // layout's onConfirm, so it has to be a no-argument action.
                                var selected =remember(onAction,state) {
                    DiningQueueScreenLambda8(4,state ,onAction)
                }
         // This one is keyed on state alone. It becomes the LazyColumn content builder, so the
         // rows it emits read the same state object that the save action was given.
         var onChange =    remember(state) {
                                        KdsTextSettingDialogLambda4 (state,17)
                                    }

                                    // The layout asks the scaffold not to dismiss on back press or
                                    // outside taps, so closing runs through its buttons.
                                    PrinterSimpleSelectDialogLayout(title, onDismiss, selected,onChange)
            }
        }
    }
}
