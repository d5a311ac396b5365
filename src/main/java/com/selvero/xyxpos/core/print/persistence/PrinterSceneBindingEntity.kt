/*
 * Immutable row tying a printer id to a scene type per department, with dispatch and item-printing
 * options held as strings and flags.
 */
package com.selvero.xyxpos.core.print.persistence

data class PrinterSceneBindingEntity(
    val deptId: Long,
    val id: Long,
    val printerId: Long,
    val sceneType: String,
    val enabled: Boolean,
    val dispatchPolicy: String,
    val splitByComboItem: Boolean,
    val printDishCode: Boolean,
    val printItemsMode: String,
    val selectedStallIds: String,
    val kdsPrintActions: String
)
