/*
 * Turns one untyped chooser or field value into a new dialog state. The integer kind picks which
 * field changes. Each call casts the value, copies the `base` state captured at construction and
 * hands the copy to `onChange`. Repeated calls on one instance all start from that same snapshot,
 * so their changes do not stack.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.setting.PrinterRuntimeDefaults
import com.selvero.xyxpos.setting.currentDeviceType
import com.selvero.xyxpos.setting.withUsbDefaults
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState

/**
 * A single callback that updates one field picked by kind. A value of the wrong type throws
 * ClassCastException. Kinds 0-3 take a chooser's confirmed choice and close the chooser (the
 * dialog's overlay).
 */
internal class PrinterConfigDialogAction(
    private val onChange: (PrinterConfigDialogUiState) -> Unit,
    private val base: PrinterConfigDialogUiState,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> onChange(base.copy(kitchenScene = value as PrinterSceneEditorUiState, overlay = null))
            1 -> {
                // Set is covariant, so Set<Nothing> fits the scene's element type
                @Suppress("UNCHECKED_CAST")
                val types = value as Set<Nothing>
                onChange(base.copy(kitchenScene = base.kitchenScene.copy(kdsPrintActions = types), overlay = null))
            }
            2 -> {
                val next = value as PrinterConnectionMethodOption
                // Switching the connection method clears the selected device key and the IP, since
                // both belong to the previous method.
                var updated = base.copy(connectionMethod = next, selectedDeviceKey = null, printerIp = "", overlay = null)
                // Scenes reset to runtime defaults only while creating a printer and only on a
                // real change, so picking the same method again, or editing an existing printer,
                // keeps the configured scenes.
                if (base.mode == PrinterConfigDialogMode.CREATE && next != base.connectionMethod) {
                    updated = updated.copy(
                        frontDeskScene = PrinterRuntimeDefaults.frontDeskScene,
                        kitchenScene = PrinterRuntimeDefaults.kitchenScene
                    )
                    if (next == PrinterConnectionMethodOption.USB) {
                        // When the base state has no USB default device type, the current device's
                        // type is used instead.
                        updated = withUsbDefaults(updated, base.usbDefaultDeviceType ?: currentDeviceType())
                    }
                }
                onChange(updated)
            }

            // Only the option's key is stored, not the whole device option.
            3 -> onChange(
                base.copy(
                    selectedDeviceKey = (value as PrinterDeviceOption).optionKey,
                    overlay = null
                )
            )

            // From here on, the overlay keeps its current value.
            4 -> onChange(base.withKdsCopies(value as Int))
            5 -> onChange(base.copy(kdsAutoPrintOrder = value as Boolean))
            6 -> onChange(base.copy(printerIp = value as String))
            7 -> onChange(base.copy(printerName = value as String))
            8 -> onChange(base.copy(paperSpec = value as PrinterPaperSpecOption))
            // Kind 9 writes printerIp, the same field as kind 6. Every unlisted kind, such as 10
            // or 42, writes printerName like kind 7.
            9 -> onChange(base.copy(printerIp = value as String))
            else -> onChange(base.copy(printerName = value as String))
        }
    }
}
