/*
 * Draws the header of the store configuration sync dialog as one row: a title filling the leftover
 * width and a tinted, rounded badge showing the synced and total counts. Both texts take their
 * color from the supplied ColorScheme and share the SemiBold weight.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Header row of the store configuration sync dialog: title and the synced/total count badge.
 */
class StoreConfigurationSyncDialogKtLambda2(
    @JvmField val colorScheme: ColorScheme,
    @JvmField val syncedCount: Int,
    @JvmField val totalCount: Int
) {

    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val weight = FontWeight.SemiBold
            val scheme = colorScheme
            // weight(1f) gives the title all remaining width, so the badge keeps its natural size
            // at the row's end.
            Text(
                text = stringResource(R.string.setting_sync_store_config),
                modifier = Modifier.weight(1.0f),
                color = scheme.onSurface,
                fontSize = 30.ssp(),
                fontWeight = weight,
            )
            // syncedCount and totalCount are passed to the format string in that order. The
            // background comes before the padding, so the primary color at 10% alpha fills the 12
            // by 6 sdp inner spacing too.
            Text(
                text = stringResource(R.string.setting_store_sync_success_count, syncedCount, totalCount),
                modifier = Modifier
                    .background(scheme.primary.copy(alpha = 0.1f), RoundedCornerShape(14.sdp()))
                    .padding(horizontal = 12.sdp(), vertical = 6.sdp()),
                color = scheme.onSurface,
                fontSize = 20.ssp(),
                fontWeight = weight,
            )
        }
    }
}
