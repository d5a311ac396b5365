/*
 * Describes one dish, keeping quantity, specification, ingredients and practices as strings, plus
 * a weightDishes flag and a unit name.
 */
package com.selvero.xyxpos.core.pickup

data class PickupDish(
    val id: Long,
    val name: String,
    val quantity: String,
    val specification: String,
    val ingredients: String,
    val practices: String,
    val weightDishes: Boolean,
    val unitName: String
)
