package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.ordersystem.advertisement.R

/** Composable bodies for the reset confirm dialog; [classId] selects which one [invoke] renders. */
class BusinessDataResetDialogsKtExternalSyntheticLambda7
/**
 * classId 0 lays out the dialog body. Any other id delegates to
 * BusinessDataResetConfirmDialogContent.
 */
private constructor(
    val onCancel: Function0<Unit>,
    val scope: BusinessDataResetScope,
    val onConfirm: Function0<Unit>,
    val classId: Int
) {
    // This form always selects the dialog-content entry, whatever id is passed.
    constructor(
        scope: BusinessDataResetScope,
        onCancel: Function0<Unit>,
        onConfirm: Function0<Unit>,
        extraField: Int
    ) : this(onCancel, scope, onConfirm, 1)

    // This form selects the body layout (id 0).
    constructor(
        onCancel: Function0<Unit>,
        scope: BusinessDataResetScope,
        onConfirm: Function0<Unit>
    ) : this(onCancel, scope, onConfirm, 0)

    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                // The column is padded 32 sdp on every side, with 20 sdp between the title,
                // description and button row.
                Column(
                    modifier = Modifier.padding(sdp(32)),
                    verticalArrangement = Arrangement.spacedBy(sdp(20)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title row receives onCancel, so closing from the title does the same as
                    // the cancel button. The title content is built from the scope, so each reset
                    // scope gets its own title.
                    CoreDialogTitleRow(onCancel) {
                        Text(
                            text = stringResource(
                                if (scope == BusinessDataResetScope.TABLES) R.string.setting_table_data_reset_action
                                else R.string.setting_business_data_reset_action
                            ),
                            color = Color(0xFF212521),
                            fontSize = ssp(28),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Table resets use their own description text.
                    Text(
                        text = stringResource(
                            if (scope == BusinessDataResetScope.TABLES) R.string.setting_table_data_reset_description
                            else R.string.setting_business_data_reset_description
                        ),
                        color = Color(4284903557L),
                        fontSize = ssp(20),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The boolean tells the shared button which style to use: false here for
                        // cancel, true below for confirm.
                        BusinessDataResetDialogButton(stringResource(R.string.core_action_cancel), false, onCancel)
                        BusinessDataResetDialogButton(stringResource(R.string.setting_business_data_reset_confirm), true, onConfirm)
                    }
                }
            }
            else -> {
                // The content is called with the same scope and callbacks.
                BusinessDataResetConfirmDialogContent(scope, onCancel, onConfirm)
            }
        }
    }
}
