/*
 * Lists each built-in background once, pairing a storage string with a gallery category and a
 * drawable. Entries of one category sit together, in the category order FOOD, CAFE, BAKERY, BAR,
 * GENERAL, so values() already yields them grouped as the gallery lists them. Each storage string
 * is a distinct snake_case form of its constant's name.
 */
package com.selvero.xyxpos.core.ui.background

import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * The built-in backgrounds. [storageId] names a preset outside the app (sync, stored settings);
 * [imageResId] is the drawable drawn for it.
 */
enum class AppBackgroundPreset(
    val storageId: String,
    val category: AppBackgroundCategory,
    val imageResId: Int,
) {
    /**
     * The storageId string, not the constant name, is the value that sync and stored settings
     * refer to. A constant can be renamed without touching it, but editing the string changes
     * which stored value selects this preset.
     */
    RestaurantNight("restaurant_night", AppBackgroundCategory.FOOD, R.drawable.app_background_restaurant_night),
    FastFood("fast_food", AppBackgroundCategory.FOOD, R.drawable.app_background_fast_food),
    Pizza("pizza", AppBackgroundCategory.FOOD, R.drawable.app_background_pizza),
    FoodTruck("food_truck", AppBackgroundCategory.FOOD, R.drawable.app_background_food_truck),
    Coffee("coffee", AppBackgroundCategory.CAFE, R.drawable.app_background_coffee),
    Tea("tea", AppBackgroundCategory.CAFE, R.drawable.app_background_tea),
    FruitDrink("fruit_drink", AppBackgroundCategory.CAFE, R.drawable.app_background_fruit_drink),
    Bakery("bakery", AppBackgroundCategory.BAKERY, R.drawable.app_background_bakery),
    Patisserie("patisserie", AppBackgroundCategory.BAKERY, R.drawable.app_background_patisserie),
    Bread("bread", AppBackgroundCategory.BAKERY, R.drawable.app_background_bread),
    AmberBar("amber_bar", AppBackgroundCategory.BAR, R.drawable.app_background_amber_bar),
    RooftopBar("rooftop_bar", AppBackgroundCategory.BAR, R.drawable.app_background_rooftop_bar),
    CraftPub("craft_pub", AppBackgroundCategory.BAR, R.drawable.app_background_craft_pub),
    /**
     * GENERAL holds the remaining twelve presets, from the original POS look through scenery,
     * textures, a gradient and the two brand colours.
     */
    OriginalPos("original_pos", AppBackgroundCategory.GENERAL, R.drawable.app_background_original_pos),
    Soft("soft", AppBackgroundCategory.GENERAL, R.drawable.app_background_soft),
    Mountain("mountain", AppBackgroundCategory.GENERAL, R.drawable.app_background_mountain),
    Forest("forest", AppBackgroundCategory.GENERAL, R.drawable.app_background_forest),
    Coast("coast", AppBackgroundCategory.GENERAL, R.drawable.app_background_coast),
    Geometry("geometry", AppBackgroundCategory.GENERAL, R.drawable.app_background_geometry),
    BlueGradient("blue_gradient", AppBackgroundCategory.GENERAL, R.drawable.app_background_blue_gradient),
    Stone("stone", AppBackgroundCategory.GENERAL, R.drawable.app_background_stone),
    Fabric("fabric", AppBackgroundCategory.GENERAL, R.drawable.app_background_fabric),
    Sand("sand", AppBackgroundCategory.GENERAL, R.drawable.app_background_sand),
    BrandLight("brand_light", AppBackgroundCategory.GENERAL, R.drawable.app_background_brand_light),
    /**
     * The trailing comma lets a new preset be appended as a single added line, keeping its
     * category block together.
     */
    BrandNavy("brand_navy", AppBackgroundCategory.GENERAL, R.drawable.app_background_brand_navy),
}
