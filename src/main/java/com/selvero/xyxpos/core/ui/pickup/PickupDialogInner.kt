/*
 * Lays out the pickup dialog as four stacked parts: a header row with title, subtitle and an
 * optional close button, an optional divider, a scrolling body and a footer row of actions. The
 * body column takes weight 1f, so the header and footer keep their measured height while the body
 * fills the rest and scrolls when its content overflows. Caller-supplied paddings are floats
 * scaled with sdp, while some gaps are fixed, such as the 32 end padding and 19 bottom padding on
 * the header.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle

@Composable
internal fun PickupDialogInner(
    title: String,
    subtitle: String,
    compact: Boolean,
    locked: Boolean,
    onDismiss: () -> Unit,
    showDivider: Boolean,
    sidePadding: Float,
    headerTopPadding: Float,
    dividerToContentGap: Float,
    footerBottomPadding: Float,
    footerItemGap: Float,
    titleFontSize: Int,
    titleFontWeight: FontWeight,
    bodyContent: @Composable ColumnScope.() -> Unit,
    footerActions: @Composable RowScope.() -> Unit,
) {
    Column(
        modifier = Modifier.Companion.fillMaxSize(),
    ) {
        // Only the start and top header padding follow the caller, while the end padding of 32 and
        // the bottom padding of 19 stay fixed in every mode.
        Row(
            modifier = Modifier.Companion
                .fillMaxWidth()
                .padding(
                    start = sidePadding.sdp,
                    top = headerTopPadding.sdp,
                    end = 32.sdp,
                    bottom = 19.sdp,
                ),
            verticalAlignment = Alignment.Companion.Top,
        ) {
            // Weight 1f gives the text column all the width the close button leaves, so long
            // titles wrap instead of pushing the button out of the row.
            Column(
                modifier = Modifier.Companion.weight(1f),
                verticalArrangement = Arrangement.spacedBy(9.sdp),
            ) {
                // Compact mode uses the caller's title size and weight with DiningQueueTextStyle,
                // while the regular branch ignores titleFontSize and titleFontWeight and uses
                // fixed sizes of 34 for the title and 22 for the subtitle.
                if (compact) {
                    Text(
                        text = title,
                        color = Color(0xFF191919),
                        style = DiningQueueTextStyle,
                        fontSize = sspAtLeast(13f, titleFontSize),
                        fontWeight = titleFontWeight,
                    )
                    // In compact mode a blank subtitle is left out, while the regular branch draws
                    // the subtitle Text whatever its value.
                    if (subtitle.isNotBlank()) {
                        Text(
                            text = subtitle,
                            color = Color(0xFF828487),
                            style = DiningQueueTextStyle,
                            fontSize = sspAtLeast(10f, 22),
                        )
                    }
                } else {
                    Text(
                        text = title,
                        color = Color(0xFF19191C),
                        fontSize = 34.ssp,
                        lineHeight = 51.ssp,
                    )
                    Text(
                        text = subtitle,
                        color = Color(0xFF828487),
                        fontSize = 22.ssp,
                        lineHeight = 33.ssp,
                    )
                }
            }
            // The close button is hidden while the dialog is locked
            if (!locked && compact) {
                // The touch, visual and icon sizes are all 40.
                CoreDialogCloseButton(
                    onClick = onDismiss,
                    containerColor = Color.Companion.Transparent,
                    contentColor = Color(0xFF4A4C4E),
                    touchSizeDp = 40f,
                    visualSizeDp = 40f,
                    iconSizeDp = 40f,
                )
            } else if (!locked) {
                // Regular unlocked mode sets only the container colour, so the other sizes and
                // colours are whatever CoreDialogCloseButton uses when they are not passed.
                CoreDialogCloseButton(
                    onClick = onDismiss,
                    containerColor = Color.Companion.Transparent,
                )
            }
        }

        // The divider spans the full width between header and body and is not inset by
        // sidePadding.
        if (showDivider) {
            HorizontalDivider(
                thickness = 1.sdp,
                color = Color(0xFFE4E4E4),
            )
        }

        // verticalScroll comes before padding, so the padding scrolls with the content, and the
        // fixed bottom padding of 28 leaves space between the body's end and the footer.
        Column(
            modifier = Modifier.Companion
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = sidePadding.sdp,
                    top = dividerToContentGap.sdp,
                    end = sidePadding.sdp,
                    bottom = 28.sdp,
                ),
        ) {
            bodyContent()
        }

        // The footer sits outside the scrolling column, so its actions stay in place however long
        // the body is, spaced by footerItemGap and aligned to the top.
        Row(
            modifier = Modifier.Companion
                .fillMaxWidth()
                .padding(
                    start = sidePadding.sdp,
                    top = 4.sdp,
                    end = sidePadding.sdp,
                    bottom = footerBottomPadding.sdp,
                ),
            horizontalArrangement = Arrangement.spacedBy(footerItemGap.sdp),
            verticalAlignment = Alignment.Companion.Top,
        ) {
            footerActions()
        }
    }
}
