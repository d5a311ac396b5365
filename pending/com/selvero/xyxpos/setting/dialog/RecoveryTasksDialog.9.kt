package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.ordersystem.advertisement.R

@Composable
fun TableDisplayAreaModeRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Padding comes after clickable, so the whole padded area takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFF9FAFB),
                shape = RoundedCornerShape(sdp(10))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12))
    ) {
        // The indicator gets the same callback as the row, so a tap on either reports one click.
        // The caller owns the selection and sets `selected`.
        CoreDialogRadioIndicator(
            selected = selected,
            onClick = onClick,
        )
        Text(
            text = title,
            color = Color(0xFF111827),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * `checked` holds the ids of selected areas. Ids missing from `areas` are never drawn.
 */
@Composable
fun TableDisplayAreaOptionList(
    areas: List<DeskAreaEntity>,
    checked: Set<Long>,
    onToggleArea: (Long) -> Unit
) {
    // The height is capped, so a long area list scrolls inside the dialog instead of stretching
    // it.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = sdp(360)),
        verticalArrangement = Arrangement.spacedBy(sdp(10))
    ) {
        // Keys are area ids, so each row keeps its identity when the list changes. Ids must be
        // unique, because LazyColumn rejects duplicate keys.
        items(areas, key = { area -> area.id }) { area ->
            val areaId = area.id
            TableDisplayAreaOptionRow(
                area = area,
                checked = areaId in checked,
                onClick = { onToggleArea(areaId) }
            )
        }
    }
}

@Composable
fun TableDisplayAreaOptionRow(
    area: DeskAreaEntity,
    checked: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFFFFFFF),
                shape = RoundedCornerShape(sdp(10))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(20), vertical = sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(12))
    ) {
        CoreDialogCheckboxIndicator(
            checked = checked,
            onCheckedChange = { onClick() }
        )
        Text(
            text = area.name.orEmpty().ifBlank {
                stringResource(R.string.setting_unnamed_region_format, area.id)
            },
            color = Color(0xFF111827),
            fontSize = ssp(24)
        )
    }
}

fun labelRes(preset: AppBackgroundPreset): Int {
    // This has no else branch, so the compiler requires every preset to be listed. A new preset
    // must get a label here.
    return when (preset) {
        AppBackgroundPreset.RestaurantNight -> R.string.setting_background_preset_restaurant_night
        AppBackgroundPreset.FastFood -> R.string.setting_background_preset_fast_food
        AppBackgroundPreset.Pizza -> R.string.setting_background_preset_pizza
        AppBackgroundPreset.FoodTruck -> R.string.setting_background_preset_food_truck
        AppBackgroundPreset.Coffee -> R.string.setting_background_preset_coffee
        AppBackgroundPreset.Tea -> R.string.setting_background_preset_tea
        AppBackgroundPreset.FruitDrink -> R.string.setting_background_preset_fruit_drink
        AppBackgroundPreset.Bakery -> R.string.setting_background_preset_bakery
        AppBackgroundPreset.Patisserie -> R.string.setting_background_preset_patisserie
        AppBackgroundPreset.Bread -> R.string.setting_background_preset_bread
        AppBackgroundPreset.AmberBar -> R.string.setting_background_preset_amber_bar
        AppBackgroundPreset.RooftopBar -> R.string.setting_background_preset_rooftop_bar
        AppBackgroundPreset.CraftPub -> R.string.setting_background_preset_craft_pub
        AppBackgroundPreset.OriginalPos -> R.string.setting_background_preset_original_pos
        AppBackgroundPreset.Soft -> R.string.setting_background_preset_soft
        AppBackgroundPreset.Mountain -> R.string.setting_background_preset_mountain
        AppBackgroundPreset.Forest -> R.string.setting_background_preset_forest
        AppBackgroundPreset.Coast -> R.string.setting_background_preset_coast
        AppBackgroundPreset.Geometry -> R.string.setting_background_preset_geometry
        AppBackgroundPreset.BlueGradient -> R.string.setting_background_preset_blue_gradient
        AppBackgroundPreset.Stone -> R.string.setting_background_preset_stone
        AppBackgroundPreset.Fabric -> R.string.setting_background_preset_fabric
        AppBackgroundPreset.Sand -> R.string.setting_background_preset_sand
        AppBackgroundPreset.BrandLight -> R.string.setting_background_preset_brand_light
        AppBackgroundPreset.BrandNavy -> R.string.setting_background_preset_brand_navy
    }
}
