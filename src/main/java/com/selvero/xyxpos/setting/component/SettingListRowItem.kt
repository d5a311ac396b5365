/*
 * Draws one white, rounded settings row: a bold title, an optional status dot beside it, optional
 * caller content under the title, and a trailing area on the right. The trailing area is either
 * the caller's slot or SettingRowTrailing. SettingRowTrailing picks one layout from the row state,
 * in order of precedence: switch, then status, then value, action text and chevron.
 * SettingSwitchIndicator only draws a switch, so any toggling has to come through the row's
 * onClick. Disabled rows use DisabledRowTextColor and lose both the click handler and the chevron.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingStatusTone
import com.selvero.xyxpos.setting.bean.SettingRowUiState

    /**
     * 通用配置列表行。
     */
    @Composable
    fun SettingListRowItem(
        row: SettingRowUiState,
        modifier: Modifier = Modifier,
        onClick: (() -> Unit)? = null,
        contentBeforeTrailing: @Composable (() -> Unit)? = null,
        trailing: @Composable (() -> Unit)? = null,
    ) {
        // The click modifier is added only when a handler exists and row.enabled is true, so a
        // disabled row gets no click response at all. Chaining it after the caller's modifier
        // keeps whatever the caller already set.
        Surface(
            modifier = modifier.fillMaxWidth().then(
                if (onClick != null && row.enabled)
                    Modifier.clickable { onClick() }
                else
                    Modifier
            ),
            shape = RoundedCornerShape(10.sdp()),
            color = Color.White,
        ) {
            // Padding is uneven: 20 at the start for the title, and only 8 at the end so trailing
            // widgets sit close to the edge.
            Box(
                modifier = Modifier.padding(vertical = 5.sdp()).padding(
                    start = 20.sdp(), end = 8.sdp()
                ),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 左侧信息区占满剩余宽度
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        // The title is held to one line with ellipsis, so a long title cannot push
                        // the status dot or the trailing area out of the row.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CoreAutoSizeText(
                                text = row.title,
                                color = if (row.enabled) Color(0xFF333333) else DisabledRowTextColor,
                                fontSize = 28.ssp(),
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // A null or blank statusText hides this dot. Otherwise the dot is
                            // drawn beside the title whatever the trailing area shows, even when
                            // the caller supplies its own trailing content.
                            if (row.statusText?.isNotBlank() == true) {
                                Spacer(Modifier.width(12.sdp()))
                                Box(
                                    modifier = Modifier
                                        .size(12.sdp())
                                        .background(
                                            color = when (row.statusTone) {
                                                // The when is exhaustive over SettingStatusTone.
                                                // A new tone must also be mapped in
                                                // SettingRowTrailing.
                                                SettingStatusTone.NORMAL -> DisabledRowTextColor
                                                SettingStatusTone.SUCCESS -> Color(0xFF22C55E)
                                                SettingStatusTone.WARNING -> Color(0xFFF97316)
                                            },
                                            shape = CircleShape,
                                        ),
                                )
                            }
                        }
                        // Caller content stacks under the title row inside the weighted column, so
                        // it only gets the width left over beside the trailing area.
                        contentBeforeTrailing?.invoke()
                    }
                    Spacer(Modifier.width(15.sdp()))
                    // 右侧优先使用调用方传入的内容，未传入时使用默认尾部
                    if (trailing != null)
                        // A caller-supplied trailing replaces the default completely, so the row's
                        // switch, status and value are then not drawn on the right.
                        trailing()
                    else
                        SettingRowTrailing(state = row, modifier = Modifier)
                }
            }
        }
    }

    /**
     * Branches are checked in order and only the first match is drawn. For example, switchChecked
     * = false with statusText = "Online" shows just the switch in its off position. With
     * switchChecked = null and a blank statusText, the value, action and chevron branch is used.
     * The modifier has no default, so callers must pass one.
     */
    @Composable
    fun SettingRowTrailing(
        state: SettingRowUiState,
        modifier: Modifier,
    ) {
        when {
            state.switchChecked != null -> {
                SettingSwitchIndicator(
                    checked = state.switchChecked,
                    modifier = modifier,
                )
            }

            // Blank status text counts as absent here and falls through to the value branch.
            state.statusText?.isNotBlank() == true -> {
                Row(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(12.sdp())
                            .background(
                                color = when (state.statusTone) {
                                    SettingStatusTone.NORMAL -> DisabledRowTextColor
                                    SettingStatusTone.SUCCESS -> Color(0xFF22C55E)
                                    SettingStatusTone.WARNING -> Color(0xFFF97316)
                                },
                                shape = CircleShape,
                            ),
                    )
                    // Unlike the value text, status text keeps its dark colour on a disabled row.
                    // It may shrink down to 18.ssp to fit.
                    CoreAutoSizeText(
                        text = state.statusText,
                        color = Color(0xFF333333),
                        fontSize = 28.ssp(),
                        minFontSize = 18.ssp(),
                    )
                }
            }

            else -> {
                Row(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each piece is skipped when null or blank. spacedBy only adds gaps between
                    // children that are actually drawn, so a lone chevron gets no leading gap.
                    if (state.valueText?.isNotBlank() == true) {
                        CoreAutoSizeText(
                            text = state.valueText,
                            color = if (state.enabled) Color(0xFF333333) else DisabledRowTextColor,
                            fontSize = 28.ssp(),
                            minFontSize = 16.ssp(),
                        )
                    }
                    if (state.actionText?.isNotBlank() == true) {
                        CoreAutoSizeText(
                            text = state.actionText,
                            color = if (state.enabled) Color(0xFFFF5C00) else DisabledRowTextColor,
                            fontSize = 22.ssp(),
                            minFontSize = sspAtLeast(8f, 16),
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // The chevron is hidden on disabled rows, matching the click handler that
                    // SettingListRowItem drops for them.
                    if (state.showChevron && state.enabled)
                        Image(
                            painter = painterResource(R.drawable.ic_setting_chevron_right),
                            contentDescription = null,
                            modifier = Modifier.size(32.sdp()),
                            contentScale = ContentScale.Fit,
                        )
                }
            }
        }
    }

    /**
     * Draws a static pill with no input handling. The track is 48 tall; minus 4 of padding top and
     * bottom, that leaves exactly the 40 thumb. The track is 84 wide; minus 8 of padding, that
     * leaves 76, so the thumb moves 36 between its two positions. The corner radius of 100 is more
     * than half the height, so both ends are fully round.
     */
    @Composable
    fun SettingSwitchIndicator(
        checked: Boolean,
        modifier: Modifier,
    ) {
        Box(
            modifier = modifier
                .width(84.sdp())
                .height(48.sdp())
                .background(
                    color = if (checked) Color(0xFFFF5C00) else Color(0xFFE5E7EB),
                    shape = RoundedCornerShape(100.sdp()),
                )
                .padding(horizontal = 4.sdp(), vertical = 4.sdp())
        ) {
            // The checked state shows only through the thumb's alignment and the track colour, and
            // the thumb jumps between the two positions without animation.
            Box(
                modifier = Modifier
                    .align(if (checked) Alignment.CenterEnd else Alignment.CenterStart)
                    .size(40.sdp())
                    .background(color = Color.White, shape = CircleShape),
            )
        }
    }

    /**
     * Shared gray for disabled title, value and action text, and for the NORMAL status dot in both
     * places it is drawn.
     */
    val DisabledRowTextColor = Color(0xFF9CA3AF)
