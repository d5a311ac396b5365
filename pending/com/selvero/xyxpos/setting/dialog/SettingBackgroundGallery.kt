/*
 * Composable background picker: a horizontally scrolling row of category chips filters a grid of
 * background presets, which also holds a default tile and a custom-upload tile, with a formats
 * button and note below. The chosen category lives in local remembered state, while the caller
 * owns the selected preset and receives every click through the callbacks. Available width picks
 * the layout: at 500dp or more the grid has 3 columns under a 380dp height cap and the button and
 * note stack, while narrower widths get 4 columns, a 460dp cap and a side-by-side row. The enabled
 * flag is passed to each chip, tile and the button.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundCategory
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * A null selectedPreset marks the default tile as selected, and keyword serves as both the default
 * tile's title and the custom tile's subtitle.
 */
@Composable
internal fun SettingBackgroundGallery(
    keyword: String,
    customLabel: String,
    selectedPreset: AppBackgroundPreset?,
    enabled: Boolean,
    onDefault: () -> Unit,
    onFormats: () -> Unit,
    onPreset: (AppBackgroundPreset) -> Unit,
    onCustom: () -> Unit,
    modifier: Modifier,
) {
    // Null means the All filter. Plain remember keeps the choice across recompositions but drops
    // it when this composable leaves composition.
    val categoryState = remember { mutableStateOf<AppBackgroundCategory?>(null) }
    BoxWithConstraints(modifier = modifier) {
        // For example, 600dp gives 3 columns and a 380dp cap, while 360dp gives 4 columns and a
        // 460dp cap.
        val isWide = maxWidth >= 500.dp
        // Keyed on isWide, so the modifier is rebuilt only when the width crosses the 500dp
        // threshold.
        val galleryModifier = remember(isWide) {
            Modifier
                .fillMaxWidth()
                .heightIn(max = if (isWide) 380.dp else 460.dp)
        }
        // Read once so the chips, the filter and the grid all use the same category in a
        // composition. A chip writing categoryState triggers recomposition with the new value.
        val category = categoryState.value

        // The lambda parameter shadows the outer galleryModifier. The lambda is invoked once,
        // below, with that same value.
        val gallery: @Composable (Modifier) -> Unit = { galleryModifier ->
            Column(
                modifier = galleryModifier,
                verticalArrangement = Arrangement.spacedBy(sdp(16)),
            ) {
                // Horizontal scrolling keeps every chip reachable when the row is wider than the
                // screen.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(sdp(10)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The All chip is selected only while no category is set, and clicking it
                    // clears the filter.
                    BackgroundCategoryChip(stringResource(R.string.setting_background_all), category == null, enabled) {
                        categoryState.value = null
                    }
                    // The when has no else branch, so adding an AppBackgroundCategory entry will
                    // not compile until it is given a label here.
                    AppBackgroundCategory.entries.forEach { item ->
                        val labelId = when (item) {
                            AppBackgroundCategory.FOOD -> R.string.setting_background_category_food
                            AppBackgroundCategory.CAFE -> R.string.setting_background_category_cafe
                            AppBackgroundCategory.BAKERY -> R.string.setting_background_category_bakery
                            AppBackgroundCategory.BAR -> R.string.setting_background_category_bar
                            AppBackgroundCategory.GENERAL -> R.string.setting_background_category_general
                        }
                        BackgroundCategoryChip(stringResource(labelId), category == item, enabled) {
                            categoryState.value = item
                        }
                    }
                }

                // CAFE keeps only presets whose category is CAFE. Null keeps all presets in
                // declaration order. The result is recomputed only when the category changes.
                val filtered = remember(category) {
                    AppBackgroundPreset.entries.filter { category == null || it.category == category }
                }
                // A new grid state per category, so switching categories starts at the top
                val gridState = remember(category) { LazyGridState(0, 0) }

                // weight(1f) lets the grid fill whatever height remains in the capped column after
                // the chips and the formats row.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (isWide) 3 else 4),
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    state = gridState,
                    horizontalArrangement = Arrangement.spacedBy(sdp(14)),
                    verticalArrangement = Arrangement.spacedBy(sdp(14)),
                ) {
                    // The default tile appears only under All or GENERAL, and it is always drawn
                    // highlighted.
                    if (category == null || category == AppBackgroundCategory.GENERAL) {
                        item(key = "default", contentType = "image") {
                            BackgroundGalleryTile(
                                title = keyword,
                                subtitle = null,
                                preset = null,
                                selected = selectedPreset == null,
                                enabled = enabled,
                                highlighted = true,
                                onClick = onDefault,
                            )
                        }
                    }
                    // Preset enum names are unique among presets, which gives stable item keys,
                    // and contentType groups the tiles by category.
                    items(
                        filtered,
                        key = { it.name },
                        contentType = { it.category },
                    ) { preset ->
                        BackgroundGalleryTile(
                            title = stringResource(preset.labelRes()),
                            subtitle = null,
                            preset = preset,
                            selected = selectedPreset == preset,
                            enabled = enabled,
                            onClick = { onPreset(preset) },
                        )
                    }
                    // The custom-upload tile is appended after the presets under every category,
                    // including an empty filter result.
                    item(key = "custom", contentType = "custom") {
                        CustomUploadTile(
                            title = customLabel,
                            subtitle = keyword,
                            enabled = enabled,
                            onClick = onCustom,
                        )
                    }
                }

                // Defined as a lambda so the same button can be placed with a different modifier
                // in each of the two layouts below.
                val formatsButton: @Composable (Modifier) -> Unit =
                    { buttonModifier ->
                        DiningQueueButtonSetting(
                            text = stringResource(R.string.setting_background_view_formats),
                            onClick = onFormats,
                            enabled = enabled,
                            container = Color.Transparent,
                            backdrop = null,
                            iconStartResId = R.drawable.button_icon_detail,
                            contentTextColor = Color(0xFF1E9BF2),
                            buttonWidth = sdp(196),
                            buttonHeight = sdp(66),
                            horizontalPadding = sdp(36),
                            verticalPadding = sdp(5),
                            modifier = buttonModifier,
                        )
                    }

                // Wide layouts put a full-width button with the note beneath it. Narrow layouts
                // split one row by weights 1.1 : 1, so a 420dp row gives the button about 220dp
                // and the end-aligned note about 200dp.
                if (isWide) {
                    formatsButton(Modifier.fillMaxWidth())
                    Text(
                        text = stringResource(R.string.setting_background_formats),
                        fontSize = ssp(20),
                        color = Color(0xFF687382),
                    )
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        formatsButton(Modifier.weight(1.1f))
                        Text(
                            text = stringResource(R.string.setting_background_formats),
                            fontSize = ssp(20),
                            textAlign = TextAlign.End,
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF687382),
                        )
                    }
                }
            }
        }

        // The gallery lambda is rendered only here, with the width-dependent height cap.
        gallery(galleryModifier)
    }
}
